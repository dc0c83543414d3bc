/*
 * Answers a page's file input by storing the page's callback on the activity and launching the
 * picker intent that the WebView supplies through the activity's launcher. The picker result,
 * handled by the activity, later answers that stored callback.
 */
package handlers;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welradex.app.view.SimpleAppActivity;

/**
 * EdgeChromeClient's file chooser for a simple app: the picked file goes back to that app's page.
 */
public final class WebChromeHandler extends WebChromeClient {
    public final SimpleAppActivity activity;

    public WebChromeHandler(SimpleAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The callback is stored before the launch, so it is already in place when the result
        // comes back.
        activity.fileChooserCallback = filePathCallback;
        try {
            activity.activityLauncher.launch(fileChooserParams.createIntent());
            return true;
        } catch (ActivityNotFoundException e) {
            // No app can handle the intent, so the stored callback is dropped. Returning false
            // tells the WebView that this callback will not be invoked.
            activity.fileChooserCallback = null;
            return false;
        }
    }
}
