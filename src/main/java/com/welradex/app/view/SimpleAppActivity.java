/*
 * Runs one web-based simple app, identified by appId, in its own activity and WebView. onCreate
 * first asks SimpleApps.instance for an activity already stored under that appId. If one exists,
 * it brings that task forward and finishes itself. Otherwise it reads the page parameters from
 * intent extras and calls showPage, or, on a shortcut launch, registers and leaves the parameters
 * to applyParams. showPage builds the window, orientation, task entry and a WebView exposing a
 * WebAppBridge as native. Lifecycle changes and the back key reach the page through that bridge,
 * and finishing or destroying the activity calls closeApp.
 */
package com.welradex.app.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import app.bridge.EdgeLogic;
import app.bridge.EdgeWebViewClient;
import app.bridge.MultiModeHandler;
import app.bridge.WebAppBridge;

import app.callbacks.CallbackDispatcher;

import app.util.SimpleApps;
import util.ScreenUtils;

import com.welradex.app.App;
import com.welradex.app.R$id;
import com.welradex.app.R$layout;

import handlers.ViewInsetsHandler;
import handlers.WindowInsetsHandler;
import handlers.SensorEventHandler;
import handlers.PreDrawHandler;
import handlers.WebChromeHandler;
import handlers.SensorListenerHost;

import java.util.HashMap;

import org.json.JSONObject;

public class SimpleAppActivity extends AppCompatActivity implements SensorListenerHost {

    public static final int DEFAULT_MODE = 0;
    /**
     * Registered against the gyroscope by setSensorListening; accelListener is registered against
     * the accelerometer.
     */
    public final SensorEventHandler gyroListener = new SensorEventHandler(this, 0);
    public final SensorEventHandler accelListener = new SensorEventHandler(this, 1);
    /**
     * Guards showPage so the layout is inflated and the URL loaded at most once per activity.
     */
    public boolean initialized = false;
    public boolean pageLoaded = false;
    public WebView webView;
    /**
     * Page parameters come from ACTION_SIMPLE_APP intent extras or from applyParams. showPage ends
     * the activity if appId, url, name or icon path is empty.
     */
    public String appId;
    public String url;
    public String appName;
    public String iconPath;
    /**
     * "landscape" selects landscape; any other value, including null, selects portrait.
     */
    public String orientation;
    public boolean fullscreen;
    /**
     * These request dark status-bar and navigation-bar icons, and apply only in portrait when not
     * fullscreen.
     */
    public boolean topBarContentBlack;
    public boolean bottomBarContentBlack;
    /**
     * Created in showPage and cleared in onDestroy; while it is null, the back key and lifecycle
     * callbacks send nothing to the page.
     */
    public WebAppBridge bridge;
    public SensorManager sensorManager;
    public Sensor gyroscope;
    public Sensor accelerometer;
    public ActivityResultLauncher activityLauncher;
    public ValueCallback fileChooserCallback;

    /**
     * Looks up the manager and both sensors on first use. It then either registers both listeners
     * with a sampling period converted from seconds to microseconds (0.05 s gives 50000), or
     * unregisters them from all sensors.
     */
    @Override
    public final void setSensorListening(boolean open, double updateInterval) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        }
        if (gyroscope == null) {
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        if (accelerometer == null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // 注册传感器监听器, 采样间隔为 updateInterval 秒.
        if (open) {
            int delayUs = (int) (updateInterval * 1e6);
            sensorManager.registerListener(gyroListener, gyroscope, delayUs);
            sensorManager.registerListener(accelListener, accelerometer, delayUs);
        } else {
            sensorManager.unregisterListener(gyroListener);
            sensorManager.unregisterListener(accelListener);
        }
    }

    public final void showPage() {
        // View work must happen on the main thread. A call from another thread re-posts itself
        // there and returns, and the re-posted call repeats every check below.
        if (!Looper.getMainLooper().isCurrentThread()) {
            this.runOnUiThread(this::showPage);
            return;
        }
        if (initialized) {
            android.util.Log.d("SimpleAppActivity", "SimpleApp忽略重复初始化");
            return;
        }

        // The icon must decode to a bitmap because it becomes the task icon further down. An
        // unreadable icon or any empty field ends the activity and its task, leaving initialized
        // false.
        Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(url) || TextUtils.isEmpty(appName) || TextUtils.isEmpty(iconPath) || bitmap == null) {
            this.finishAndRemoveTask();
            return;
        }
        this.setContentView(R$layout.activity_sapp);

        View decorView = this.getWindow().getDecorView();
        {
            {
                Window window = this.getWindow();

                View rootView = window.getDecorView();
                int oldFlags = rootView.getSystemUiVisibility();

                // The window must draw bar backgrounds, without translucent status, for the
                // transparent bar colours set below to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                {
                    window.setNavigationBarContrastEnforced(false);
                    window.setNavigationBarDividerColor(0);
                    window.setNavigationBarColor(0);
                    window.setStatusBarColor(android.graphics.Color.TRANSPARENT);

                    android.view.WindowManager.LayoutParams lp = window.getAttributes();
                    // SHORT_EDGES lets the page extend into a display cutout along the short edges
                    // of the screen.
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(lp);
                }

                // From Android 11 the newer API stops the window fitting system windows. Older
                // versions get the equivalent layout flags, ORed onto the flags read before any
                // change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11 SDK 30
                    try {
                        window.setDecorFitsSystemWindows(false);
                    } catch (Exception e) {
                        android.util.Log.e("UiUtils", "setActivityUi error", e);
                    }
                } else {
                    int newFlags = oldFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    rootView.setSystemUiVisibility(newFlags);
                }

            }

            // A null value is mapped to the empty string because switching on a null String
            // throws. So "landscape" gives landscape plus applyScreenLayout, while "portrait",
            // null or "auto" give portrait.
            switch (orientation == null ? "" : orientation) {
                case "landscape":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ScreenUtils.applyScreenLayout(this);
                    break;
                case "portrait":
                default:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // Fullscreen portrait uses the same ScreenUtils layout as landscape. Otherwise
                    // the light-bar flags turn bar icons dark when requested.
                    if (fullscreen) {
                        ScreenUtils.applyScreenLayout(this);
                    } else {
                        int flags = decorView.getSystemUiVisibility();
                        if (topBarContentBlack) {
                            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        }
                        if (bottomBarContentBlack) {
                            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        }
                        decorView.setSystemUiVisibility(flags);
                    }
                    break;
            }
        }

        // The app name and icon become this task's label and icon in the recent-apps list.
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(appName, bitmap);
        this.setTaskDescription(taskDescription);

        {
            View content = getWindow().getDecorView();
            content.setOnApplyWindowInsetsListener(new WindowInsetsHandler(this));
        }

        webView = this.findViewById(R$id.web);
        webView.setWebViewClient(new EdgeWebViewClient(1, this));
        webView.setWebChromeClient(new WebChromeHandler(this));
        // A zero colour makes the WebView background transparent.
        webView.setBackgroundColor(0);
        EdgeLogic.configureWebView(webView);
        bridge = new WebAppBridge(this, webView);
        // Page scripts reach the bridge as the global object native; onDestroy removes it under
        // the same name.
        webView.addJavascriptInterface(bridge, "native");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        String theUrl = url;
        webView.loadUrl(theUrl);

        // Set only after the load has started, so every early return above leaves it false.
        initialized = true;
    }

    /**
     * optString returns an empty string for a missing key, so absent fields make showPage end the
     * activity, and a missing screenType falls back to portrait. Boolean flags default to false,
     * and appId is overwritten from params.
     */
    public final void applyParams(JSONObject params) {
        appId = params.optString("appId");
        url = params.optString("url");
        appName = params.optString("name");
        iconPath = params.optString("icon");
        orientation = params.optString("screenType");
        fullscreen = params.optBoolean("fullscreen", false);
        topBarContentBlack = params.optBoolean("topBarContentBlack", false);
        bottomBarContentBlack = params.optBoolean("bottomBarContentBlack", false);

        showPage();
    }

    /**
     * closeApp runs after finish, after finishAndRemoveTask and again in onDestroy, so it can be
     * called more than once for the same appId.
     */
    @Override
    public final void finish() {
        super.finish();
        SimpleApps.instance.closeApp(appId);
    }

    @Override
    public final void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        SimpleApps.instance.closeApp(appId);
    }

    /**
     * super is not called, so back does not close the activity. The page gets EVENT_KEY_BACK, and
     * before showPage nothing happens.
     */
    @Override
    public final void onBackPressed() {
        WebAppBridge snapshot = bridge;
        if (snapshot != null) {
            snapshot.dispatchMessage("EVENT_KEY_BACK", null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View content = findViewById(android.R.id.content);
        {
            ViewTreeObserver observer = content.getViewTreeObserver();
            observer.addOnPreDrawListener(new PreDrawHandler(this, 0));
        }

        {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.preferredRefreshRate = 120.0f;
            this.getWindow().setAttributes(params);
        }

        Intent intent = this.getIntent();
        {
            String action = intent.getAction();
            android.util.Log.d("SimpleAppActivity", "action = " + action);
        }
        String theAppId = intent.getStringExtra("appId");
        // Without an appId the activity ends at once and skips the inset and result-launcher setup
        // below.
        if (TextUtils.isEmpty(theAppId)) {
            this.finishAndRemoveTask();
        } else {
            MultiModeHandler dispatcher = SimpleApps.instance;
            // Reads the store as a HashMap keyed by appId to find an activity already running this
            // app.
            Activity result = (SimpleAppActivity) ((HashMap) dispatcher.store).get(theAppId);

            String actionTemp = intent.getAction();
            // do-while(false) is a block that break can leave, so every path except the
            // existing-activity one reaches the setup after it.
            do {
                if (null != result) {
                    android.app.ActivityManager activityManager = (ActivityManager) App.appContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
                    // The existing activity's task is brought forward and this duplicate closes
                    // itself without further setup.
                    activityManager.moveTaskToFront(result.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
                    this.finishAndRemoveTask();
                    return;
                }
                appId = theAppId;
                // ACTION_SIMPLE_APP carries every page parameter as an extra.
                // ACTION_SHORTCUT_SIMPLE_APP only registers and leaves showPage to applyParams.
                // Any other action ends the activity.
                if (!TextUtils.equals(actionTemp, "ACTION_SIMPLE_APP")) {
                    boolean processed = TextUtils.equals(actionTemp, "ACTION_SHORTCUT_SIMPLE_APP");
                    if (processed) {
                        dispatcher.registerActivity(theAppId, this, this.getIntent().getAction());
                        break;
                    }
                    this.finishAndRemoveTask();
                    break;
                }
                url = intent.getStringExtra("url");
                appName = intent.getStringExtra("name");
                iconPath = intent.getStringExtra("icon");
                orientation = intent.getStringExtra("screenType");
                fullscreen = intent.getBooleanExtra("fullscreen", false);
                topBarContentBlack = intent.getBooleanExtra("topBarContentBlack", false);
                bottomBarContentBlack = intent.getBooleanExtra("bottomBarContentBlack", false);
                showPage();
                dispatcher.registerActivity(theAppId, this, this.getIntent().getAction());
            } while (false);
            {
                View nativeBody = content;
                ViewCompat.setOnApplyWindowInsetsListener(nativeBody, new ViewInsetsHandler(this));
            }
            // Result registration must happen before the activity starts, hence here in onCreate.
            activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(5, this));
        }
    }

    /**
     * The destroy event is sent while the bridge still exists. After that, the JavaScript
     * interface is removed, the WebView is destroyed and the app is closed in SimpleApps.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        {
            WebAppBridge snapshot = bridge;
            if (snapshot != null) {
                snapshot.dispatchMessage("EVENT_PAGE_ON_DESTROY", null);
            }
        }
        // Any exception during WebView teardown is printed, and finally clears the field either
        // way.
        try {
            if (null != webView) {
                webView.removeJavascriptInterface("native");
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            webView = null;
        }
        bridge = null;

        {
            String theAppId = appId;
            SimpleApps.instance.closeApp(theAppId);
        }

        {
            // Sensors are unregistered only if setSensorListening ever created the manager.
            if (sensorManager != null) {
                sensorManager.unregisterListener(gyroListener);
                sensorManager.unregisterListener(accelListener);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Each lifecycle callback reads bridge once into a local and sends its event only after
        // showPage has created the bridge.
        WebAppBridge snapshot = bridge;
        if (snapshot != null) {
            snapshot.dispatchMessage("EVENT_PAGE_ON_PAUSE", null);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        WebAppBridge snapshot = bridge;
        if (snapshot != null) {
            snapshot.dispatchMessage("EVENT_PAGE_ON_RESTART", null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebAppBridge snapshot = bridge;
        if (snapshot != null) {
            snapshot.dispatchMessage("EVENT_PAGE_ON_RESUME", null);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        WebAppBridge snapshot = bridge;
        if (snapshot != null) {
            snapshot.dispatchMessage("EVENT_PAGE_ON_STOP", null);
        }
    }
}
