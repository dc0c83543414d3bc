package handlers;

import android.view.ViewTreeObserver;

import com.welradex.app.view.SimpleAppActivity;

/**
 * PreDrawListener for a simple app: drawing waits until its page has loaded.
 */
public final class PreDrawHandler implements ViewTreeObserver.OnPreDrawListener {
    public final SimpleAppActivity activity;
    public final int kind;

    public PreDrawHandler(SimpleAppActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final boolean onPreDraw() {
        return activity.pageLoaded;
    }
}
