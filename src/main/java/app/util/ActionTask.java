/*
 * Wraps one dispatcher call for an activity key as a Runnable, so whichever thread runs it
 * performs either a close or a finish.
 */
package app.util;

import app.bridge.MultiModeHandler;

public final class ActionTask implements Runnable {
    public final int type;
    public final MultiModeHandler dispatcher;
    public final String activityKey;

    public ActionTask(MultiModeHandler dispatcher, String activityKey, int type) {
        this.type = type;
        this.dispatcher = dispatcher;
        this.activityKey = activityKey;
    }

    @Override
    public final void run() {
        // Type 0 selects closeApp; every other value, including negatives, falls through to
        // finishApp.
        switch (type) {
            case 0:
                dispatcher.closeApp(activityKey);
                break;
            default:
                dispatcher.finishApp(activityKey);
                break;
        }
    }
}
