package handlers;

/**
 * A screen that motionSensors can switch the gyroscope and accelerometer listeners on and off for.
 */
public interface SensorListenerHost {
    void setSensorListening(boolean open, double updateInterval);
}
