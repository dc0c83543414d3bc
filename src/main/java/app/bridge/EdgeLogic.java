/*
 * Owns one background WebView that loads the bundled edge-logic page and exposes a WebAppBridge to
 * it under the name native; sendEvent forwards native events to that page through the bridge.
 * initialize must run before sendEvent, because only initialize creates the bridge, and its work
 * always happens on the main thread.
 */
package app.bridge;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welradex.app.App;

public final class EdgeLogic {

    /**
     * Shared main-thread handler used to repost initialize from other threads.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebView webView = null;

    /**
     * Set to true by EdgeWebViewClient kind 0 once the page finishes loading.
     */
    public boolean pageLoaded;
    public WebAppBridge bridge;

    public static void configureWebView(final WebView handle) {
        handle.removeJavascriptInterface("searchBoxJavaBridge_");
        handle.removeJavascriptInterface("accessibility");
        handle.removeJavascriptInterface("accessibilityTraversal");

        WebSettings settings = handle.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBlockNetworkImage(false);

    }
    /**
     * 初始化WebView
     */
    public final void initialize(App ctx) {
        // The WebView must be created on the main thread, so a call from another thread reposts
        // itself and returns at once.
        if(!(Looper.myLooper() == Looper.getMainLooper())) {
            Runnable m = () -> initialize(ctx);
            mainHandler.post(m);
            return;
        }
        // Later calls do nothing, keeping one WebView and one bridge.
        if (this.webView != null) {
            return;
        }
        Log.d("e", "初始化EdgeLogic");
        this.webView = new WebView(ctx);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        configureWebView(webView);
        webView.setWebChromeClient(new EdgeChromeClient(0));
        webView.setWebViewClient(new EdgeWebViewClient(0, this));
        // Replaces the kind 0 client set two lines up, so the WebView ends up with kind 1, which
        // also handles the file picker.
        webView.setWebChromeClient(new EdgeChromeClient(1));
        // 注册JavaScript接口
        this.bridge = new WebAppBridge(ctx, webView);
        webView.addJavascriptInterface(bridge, "native");

        // 加载页面
        webView.loadUrl("file:///android_asset/edge-logic/index.html");
    }

    /**
     * 发送事件通知前端
     */
    public final void sendEvent(String event, String payload) {
        bridge.dispatchMessage(event, payload);
    }
}
