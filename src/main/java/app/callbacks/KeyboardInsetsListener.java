/*
 * Reports the on-screen keyboard's bottom inset, converted by DisplayUnits.pxToDp, as a JSON event
 * {"height": h} through EdgeLogicHolder. It returns the insets unchanged so that later inset
 * handling still sees them.
 */
package app.callbacks;

import android.util.Log;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.bridge.EdgeLogicHolder;

import app.util.DisplayUnits;

public final class KeyboardInsetsListener implements OnApplyWindowInsetsListener {
    @Override public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        String json = "{\"height\": " + DisplayUnits.pxToDp(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom) + "}";
        Log.d("MainActivity", "\u952e\u76d8\u771f\u5b9e\u9ad8\u5ea6\uff1a" + json);
        EdgeLogicHolder.instance.sendEvent("EVENT_KEYBOARD_STATUS", json);
        return insets;
    }
}
