/*
 * WebView client shared by the edge-logic WebView (kind 0, owner an EdgeLogic) and simple-app
 * pages (any other kind, owner a SimpleAppActivity). owner is cast to match kind, so a mismatched
 * pair fails with ClassCastException. Both kinds set the owner's pageLoaded flag when a page
 * finishes loading.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.FileUtils;
import com.welradex.app.view.SimpleAppActivity;
import com.google.gson.Gson;

public final class EdgeWebViewClient extends WebViewClient {
    public final int kind;
    public final Object owner;

    public EdgeWebViewClient(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        switch (kind) {
            case 0: {
                super.onPageFinished(webView, url);
                ((EdgeLogic) owner).pageLoaded = true;
                return;
            }
            case 1: default: {
                super.onPageFinished(webView, url);
                ((SimpleAppActivity) owner).pageLoaded = true;
                return;
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        switch (kind) {
            // Kind 0 cancels every navigation the page requests, keeping it on the bundled page.
            case 0: {
                return true;
            }
            case 1: default: {
                return super.shouldOverrideUrlLoading(webView, request);
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (kind) {
            case 0: default: {
                super.onPageStarted(webView, url, bitmap);
                return;
            }
            case 1: {
                SimpleAppActivity simpleAppActivity = (SimpleAppActivity) owner;
                super.onPageStarted(webView, url, bitmap);
                try {
                    // The asset is wrapped as (source)(deviceInfoJson), so app-init.js must be a
                    // single function expression; it runs on each page start with the device info
                    // serialized by Gson.
                    String appHelperScript = "(" + FileUtils.readStream(simpleAppActivity.getAssets().open("edge-logic/script/app-init.js")) + ")("
                            + new Gson().toJson(simpleAppActivity.bridge.getDeviceInfo()) + ")";
                    webView.evaluateJavascript(appHelperScript, null);
                } catch (Throwable e) {
                    // Errors, including a missing asset, are only logged and the page keeps
                    // loading.
                    android.util.Log.e("SimpleAppActivity", "app-init错误", e);
                }
                return;
            }
        }
    }
}
