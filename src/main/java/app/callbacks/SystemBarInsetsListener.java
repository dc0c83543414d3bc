/*
 * Stores the stable top and bottom system-bar insets, converted by DisplayUnits.pxToDp, on the
 * shared WebAppBridge held by EdgeLogicHolder, and returns the insets unchanged.
 */
package app.callbacks;

import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import app.bridge.EdgeLogicHolder;
import app.bridge.WebAppBridge;

import app.util.DisplayUnits;

public final class SystemBarInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        float topBarHeight = DisplayUnits.pxToDp(insets.getStableInsetTop());
        float bottomBarHeight = DisplayUnits.pxToDp(insets.getStableInsetBottom());
        Log.d("MainActivity", "\u9876\u90e8\u680f\u9ad8\u5ea6=" + topBarHeight + " \u5e95\u90e8\u680f\u9ad8\u5ea6=" + bottomBarHeight);
        WebAppBridge screenInsets = EdgeLogicHolder.instance.bridge;
        // Unlike the keyboard listener, this sends no event; each inset pass simply overwrites the
        // previous heights.
        screenInsets.topBarHeight = topBarHeight;
        screenInsets.bottomBarHeight = bottomBarHeight;
        return insets;
    }
}
