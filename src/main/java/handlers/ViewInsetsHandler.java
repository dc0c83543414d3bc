/*
 * Sends the keyboard's bottom inset, in dp, to the simple app's page each time the view's insets
 * are applied. It then returns the insets unchanged, so nothing is consumed here.
 */
package handlers;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.bridge.WebAppBridge;
import app.util.DisplayUnits;

import com.welradex.app.view.SimpleAppActivity;

/**
 * KeyboardInsetsListener for a simple app: the keyboard height in dp goes to that app's page.
 */
public final class ViewInsetsHandler implements OnApplyWindowInsetsListener {
    public final SimpleAppActivity activity;

    public ViewInsetsHandler(SimpleAppActivity activity) {
        this.activity = activity;
    }

    @Override public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        WebAppBridge bridge = activity.bridge;
        if (bridge != null) {
            // At density 2, a 600 px keyboard inset is sent as {"height": 300.0}. A hidden
            // keyboard has a zero inset and gives 0.0.
            String json = "{\"height\": " + DisplayUnits.pxToDp(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom) + "}";
            bridge.dispatchMessage("EVENT_KEYBOARD_STATUS", json);
        }
        return insets;
    }
}
