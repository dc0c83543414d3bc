/*
 * Forwards each reading of a motion sensor to the simple app's page as a JSON event, sent through
 * the activity's bridge. The event name is fixed when the handler is built, and readings that
 * arrive while the activity has no bridge are dropped.
 */
package handlers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.bridge.WebAppBridge;

import com.welradex.app.view.SimpleAppActivity;

/**
 * SensorDataListener for a simple app: the readings go to that app's page.
 * 0 selects gyroscope events; every other value selects accelerometer events.
 */
public final class SensorEventHandler implements SensorEventListener {
    public final SimpleAppActivity activity;
    public final int sensorKind;

    public SensorEventHandler(SimpleAppActivity activity, int sensorKind) {
        this.activity = activity;
        this.sensorKind = sensorKind;
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override public final void onSensorChanged(SensorEvent event) {
        // The bridge is read once, so the null check and the dispatch below use the same value.
        WebAppBridge bridge = activity.bridge;
        if (bridge == null) {
            return;
        }
        // Readings 1, 2 and 3 become {"x":1.0,"y":2.0,"z":3.0}. Only the first three values are
        // read, so the event must carry at least three.
        String json = "{\"x\":" + event.values[0] + ",\"y\":" + event.values[1] + ",\"z\":" + event.values[2] + "}";
        bridge.dispatchMessage(sensorKind == 0 ? "EVENT_GYRO" : "EVENT_ACCELEROMETER", json);
    }
}
