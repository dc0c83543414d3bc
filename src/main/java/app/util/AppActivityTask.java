/*
 * Wraps a single registerActivity call on the dispatcher as a Runnable. The app id, activity and
 * key are captured at construction and passed unchanged when the task runs.
 */
package app.util;

import app.bridge.MultiModeHandler;

import com.welradex.app.view.SimpleAppActivity;

public final class AppActivityTask implements Runnable {
    public final MultiModeHandler dispatcher;
    public final String appId;
    public final SimpleAppActivity activity;
    public final String activityKey;

    public AppActivityTask(MultiModeHandler dispatcher, String appId, SimpleAppActivity activity, String activityKey) {
        this.dispatcher = dispatcher;
        this.appId = appId;
        this.activity = activity;
        this.activityKey = activityKey;
    }

    @Override
    public final void run() {
        // The fields are final, so these are exactly the constructor's arguments, whenever and on
        // whichever thread run is called.
        dispatcher.registerActivity(appId, activity, activityKey);
    }
}
