/*
 * Logs each string result of a WebView evaluateJavascript call at debug level under the
 * WebAppInterface tag; every kind logs the same line.
 */
package app.bridge;

import android.util.Log;
import android.webkit.ValueCallback;

public final class LogValueCallback implements ValueCallback {
    public final int kind;

    public LogValueCallback(int i2) {
        this.kind = i2;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // The cast assumes a String result, which is what evaluateJavascript delivers to its
        // callback.
        String str = (String) obj;
        switch (this.kind) {
            case 0:
                Log.d("WebAppInterface", "evaluateJavascript s=" + str);
                break;
            default:
                Log.d("WebAppInterface", "evaluateJavascript s=" + str);
                break;
        }
    }
}
