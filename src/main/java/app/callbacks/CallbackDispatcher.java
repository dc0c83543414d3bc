/*
 * Delivers an activity result to a pending WebView file-chooser callback held on one of two
 * activities. The constructor fixes kind and target. When kind is 0, onActivityResult casts target
 * to MainActivity, and for any other kind it casts target to SimpleAppActivity. It turns the
 * result into a one-element Uri array or null, hands that to the activity's fileChooserCallback,
 * and then clears the field so that callback is answered only once.
 */
package app.callbacks;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.welradex.app.MainActivity;
import com.welradex.app.view.SimpleAppActivity;

// Shared callback implementation; for activity results, kind selects the receiving activity.
public final class CallbackDispatcher implements ActivityResultCallback {
    /**
     * 0 selects MainActivity and every other value selects SimpleAppActivity, so target must be of
     * the matching type or the cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                ActivityResult activityResult = (ActivityResult) result;
                Uri data;
                Uri[] uris;
                // A cancelled pick, a missing intent or an intent without a data
                // Uri yields null, which still answers the pending callback.
                if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null
                        && (data = activityResult.getData().getData()) != null) {
                    uris = new Uri[]{data};
                } else {
                    uris = null;
                }
                // The field is read once into a local, and if no callback is set the result is
                // simply dropped.
                ValueCallback callback = activity.fileChooserCallback;
                if (callback != null) {
                    callback.onReceiveValue(uris);
                    // Clearing the field after delivery keeps a later result from reaching a
                    // callback that has already been answered.
                    activity.fileChooserCallback = null;
                }
                return;
            }
            default: {
                SimpleAppActivity activity = (SimpleAppActivity) target;
                ActivityResult activityResult = (ActivityResult) result;
                Uri data;
                Uri[] uris;
                if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null
                        && (data = activityResult.getData().getData()) != null) {
                    uris = new Uri[]{data};
                } else {
                    uris = null;
                }
                ValueCallback callback = activity.fileChooserCallback;
                if (callback != null) {
                    callback.onReceiveValue(uris);
                    activity.fileChooserCallback = null;
                }
                return;
            }
        }
    }
}
