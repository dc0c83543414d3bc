package handlers;

import android.view.View;
import android.view.WindowInsets;

import app.bridge.WebAppBridge;
import app.util.DisplayUnits;

import com.welradex.app.view.SimpleAppActivity;

/**
 * SystemBarInsetsListener for a simple app: the bar heights in dp go to that app's bridge for getEnv.
 */
public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
    public final SimpleAppActivity activity;

    public WindowInsetsHandler(SimpleAppActivity activity) {
        this.activity = activity;
    }

    @Override public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        WebAppBridge bridge = activity.bridge;
        if (bridge != null) {
            bridge.topBarHeight = DisplayUnits.pxToDp(insets.getStableInsetTop());
            bridge.bottomBarHeight = DisplayUnits.pxToDp(insets.getStableInsetBottom());
        }
        return insets;
    }
}
