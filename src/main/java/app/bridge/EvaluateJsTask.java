/*
 * Runs one call into the page's window.bridge object: kind 0 calls handleEvent, 1 calls callback
 * and any other kind calls callbackProgress, each with the request id and the payload. The id is
 * placed inside single quotes and the payload is inserted as is, so the payload must already be a
 * valid JavaScript expression, such as JSON text.
 */
package app.bridge;

import android.webkit.WebView;

public final class EvaluateJsTask implements Runnable {

    public final WebAppBridge bridge;
    public final String requestId;
    public final String payload;
    public final int kind;

    public EvaluateJsTask(WebAppBridge bridge, String requestId, String payload, int kind){
        this.kind = kind;
        this.bridge = bridge;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        WebView wv = bridge.webView;
        switch (kind) {
            case 0: {
                wv.evaluateJavascript("window.bridge.handleEvent('" + requestId + "', " + payload + ")", null);
                break;
            }
            case 1: {
                // Results of callback and progress calls go to LogValueCallback; the result of
                // handleEvent is ignored.
                wv.evaluateJavascript("window.bridge.callback('" + requestId + "', " + payload + ")", new LogValueCallback(0));
                break;
            }
            case 2: default: {
                wv.evaluateJavascript("window.bridge.callbackProgress('" + requestId + "', " + payload + ")", new LogValueCallback(1));
                break;
            }
        }
    }
}
