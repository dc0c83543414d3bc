package app.callbacks;

import android.view.ViewTreeObserver;

import app.bridge.EdgeLogicHolder;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Returning false skips drawing until pageLoaded becomes true.
     */
    @Override public final boolean onPreDraw() {
        return EdgeLogicHolder.instance.pageLoaded;
    }
}
