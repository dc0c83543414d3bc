/*
 * Forwards three-axis sensor readings to EdgeLogicHolder as JSON events. sensorKind, fixed at
 * construction, selects the event name: 0 sends EVENT_GYRO and any other value sends
 * EVENT_ACCELEROMETER. Both kinds build the same payload from values[0] to values[2]. Any
 * exception while building or sending is logged and swallowed, so the sensor callback keeps
 * running.
 */
package app.callbacks;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import app.bridge.EdgeLogicHolder;

import org.json.JSONObject;

public final class SensorDataListener implements SensorEventListener {
    public final int sensorKind;

    public SensorDataListener(int sensorKind) {
        this.sensorKind = sensorKind;
    }

    private final void notifyAccuracy(Sensor sensor, int accuracy) {}

    private final void notifySensorStatus(Sensor sensor, int accuracy) {}

    // Accuracy changes are ignored for both sensor kinds.
    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override public final void onSensorChanged(SensorEvent event) {
        switch (sensorKind) {
            case 0:
                try {
                    JSONObject values = new JSONObject();
                    values.put("x", event.values[0]);
                    values.put("y", event.values[1]);
                    values.put("z", event.values[2]);
                    // The payload is built by concatenating the floats, so x=0.5, y=-1.0, z=9.8
                    // gives {"x":0.5,"y":-1.0,"z":9.8}.
                    String json = "{\"x\":" + event.values[0] + ",\"y\":" + event.values[1] + ",\"z\":" + event.values[2]
                            + "}";
                    EdgeLogicHolder.instance.sendEvent("EVENT_GYRO", json);
                } catch (Throwable e) {
                    Log.e("MainActivity", "gyroListener error", e);
                }
                return;
            // Every kind other than 0 is treated as the accelerometer.
            default:
                try {
                    JSONObject values = new JSONObject();
                    values.put("x", event.values[0]);
                    values.put("y", event.values[1]);
                    values.put("z", event.values[2]);
                    String json = "{\"x\":" + event.values[0] + ",\"y\":" + event.values[1] + ",\"z\":" + event.values[2]
                            + "}";
                    EdgeLogicHolder.instance.sendEvent("EVENT_ACCELEROMETER", json);
                } catch (Throwable e) {
                    Log.e("MainActivity", "accListener error", e);
                }
                return;
        }
    }
}
