/*
 * Chrome client whose kind decides two behaviours: kinds 0 and 1 send page console output to the
 * Android log and mark it handled, and kind 1 alone opens the system file picker, storing the
 * WebView's callback on MainActivity for the result.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welradex.app.MainActivity;

public final class EdgeChromeClient extends WebChromeClient {
    public final int kind;

    public EdgeChromeClient(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage){
        switch (kind) {
            case 0: case 1: {
                // A null message goes to the default handling instead of being logged.
                if(consoleMessage == null){
                    return super.onConsoleMessage(null);
                } else {
                    Log.d("e" , "[EdgeLogic Console] " + consoleMessage.message());
                }
                return true;
            }
            default: {
                return super.onConsoleMessage(consoleMessage);
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        switch (kind) {
            case 0: default: {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
            case 1: {
                // The callback is stored before launching so the activity result can reach it; if
                // no activity handles the intent it is cleared, and false tells the WebView no
                // chooser was shown.
                MainActivity.instance.fileChooserCallback = filePathCallback;
                try {
                    Intent intent = fileChooserParams.createIntent();
                    MainActivity.instance.activityLauncher.launch(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    MainActivity.instance.fileChooserCallback = null;
                    return false;
                }
            }
        }
    }
}
