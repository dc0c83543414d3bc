/*
 * Dispatches one message from the page to the handler registered in the bridge's handlers map
 * under its action name, passing the request id and message JSON.
 */
package app.bridge;

import android.util.Log;

import java.util.function.BiConsumer;

public final class PostMessageTask implements Runnable {

    public final WebAppBridge bridge;
    public final String requestId;
    public final String action;
    public final String msgJson;

    public PostMessageTask(WebAppBridge w, String requestId, String action, String msgJson) {
        this.bridge = w;
        this.requestId = requestId;
        this.action = action;
        this.msgJson = msgJson;
    }

    @Override
    public final void run() {
        final String requestId = this.requestId;
        final String action = this.action;
        final String msgJson = this.msgJson;
        Log.d("WebAppInterface", "postMessage , rid = " + requestId + " , action = " + action + " , msgJson = " + msgJson);
        WebAppBridge b = bridge;
        // 根据action选择handler
        BiConsumer<String, String> handler = (BiConsumer<String, String>) b.handlers.get(action);
        // An unknown action is only logged, so no reply is sent for that request id.
        if (handler == null) {
            Log.e("WebAppInterface", "no such action , return");
        } else {
            // Any throwable from a handler becomes a failure reply under the same id, so the page
            // is not left waiting.
            try {
                handler.accept(requestId, msgJson);
            } catch (Throwable t) {
                Log.e("WebAppInterface", "interface error", t);
                b.dispatchEvent(requestId, "{\"success\":false}");
            }
        }
    }
}
