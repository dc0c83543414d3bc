/*
 * Hosts a WebView owned by EdgeLogicHolder.instance rather than by this activity. onCreate moves
 * that WebView into web_container and points the bridge context here, and onDestroy detaches it
 * again. Lifecycle changes, the back key and deep-link URIs are forwarded to the web side through
 * sendEvent under fixed event names. The window is drawn edge to edge with transparent bars and a
 * 120 Hz refresh request. setSensorListening switches gyroscope and accelerometer updates on or
 * off.
 */
package com.welradex.app;

import app.callbacks.CallbackDispatcher;
import app.callbacks.KeyboardInsetsListener;
import app.callbacks.PreDrawListener;
import app.callbacks.SensorDataListener;
import app.callbacks.SystemBarInsetsListener;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import app.bridge.EdgeLogic;
import app.bridge.EdgeLogicHolder;

import handlers.SensorListenerHost;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SensorListenerHost {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static MainActivity instance;
    /**
     * Receives gyroscope events once setSensorListening registers it; accelListener receives
     * accelerometer events the same way.
     */
    public final SensorDataListener sensorListener = new SensorDataListener(0);
    public final SensorDataListener accelListener = new SensorDataListener(1);
    /**
     * The manager and both sensors are looked up on the first setSensorListening call and reused
     * afterwards.
     */
    public SensorManager sensorManager;
    public Sensor gyroscope;
    public Sensor accelerometer;
    public ActivityResultLauncher activityLauncher;
    public FrameLayout webContainer;
    public ValueCallback fileChooserCallback;
    /**
     * Last deep-link URI string seen by handleIntent; it stays set after the event is sent.
     */
    public String deepLink = null;

    /**
     * Turning on registers both listeners with a sampling period converted from seconds to
     * microseconds, so 0.02 s becomes 20000. Turning off removes each listener from every sensor
     * it was registered for.
     */
    @Override
    public final void setSensorListening(boolean open, double updateInterval) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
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
            sensorManager.registerListener(sensorListener, gyroscope, delayUs);
            sensorManager.registerListener(accelListener, accelerometer, delayUs);
        } else {
            sensorManager.unregisterListener(sensorListener);
            sensorManager.unregisterListener(accelListener);
        }
    }

    /**
     * Handles the launch intent from onCreate and later intents from onNewIntent. An intent
     * without a data URI is ignored. Otherwise the URI string is stored and sent as EVENT_DEEPLINK
     * with a JSON object holding one deeplink key.
     */
    public final void handleIntent(Intent newIntent) {
        if (null == newIntent) {
            return;
        }
        Uri data = newIntent.getData();
        if (null == data) {
            return;
        }
        deepLink = data.toString();
        android.util.Log.d("MainActivity", "saveDeepLink=" + deepLink);
        JSONObject json = new JSONObject();
        // Any exception from building the JSON or sending the event is printed and swallowed;
        // deepLink already holds the new value.
        try {
            json.put("deeplink", deepLink);
            String params = json.toString();
            EdgeLogicHolder.instance.sendEvent("EVENT_DEEPLINK", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * super is not called, so the system back action does not finish the activity. The web side
     * receives EVENT_KEY_BACK with no params and decides what happens.
     */
    @Override
    public final void onBackPressed() {
        EdgeLogicHolder.instance.sendEvent("EVENT_KEY_BACK", null);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        android.util.Log.d("MainActivity", "onConfigurationChanged 回调");
    }

    @Override
    public final void onContentChanged() {
        super.onContentChanged();
        android.util.Log.d("MainActivity", "onContentChanged 回调");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.util.Log.d("MainActivity", "onCreate");
        instance = this;

        setContentView(R$layout.activity_main);

        final View content = findViewById(android.R.id.content);
        ViewTreeObserver observer = content.getViewTreeObserver();
        observer.addOnPreDrawListener(new PreDrawListener());

        Window window = this.getWindow();

        // 状态栏颜色相关代码.
        {
            window.setNavigationBarContrastEnforced(false);

            {
                View decorView = window.getDecorView();
                int oldFlags = decorView.getSystemUiVisibility();
                // These flags let content lay out behind the status and navigation bars while the
                // bars stay visible.
                int newFlags = oldFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(newFlags);
            }

            // 设置为透明.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Colour 0 is fully transparent ARGB, so the page shows through the navigation bar and
            // its divider.
            window.setNavigationBarColor(0);
            window.setNavigationBarDividerColor(0);
            // The window must draw bar backgrounds, without translucent status, for the status bar
            // colour set below to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            {
                int oldFlags = window.getDecorView().getSystemUiVisibility();
                int newFlags = oldFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.getDecorView().setSystemUiVisibility(newFlags);
            }
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        } // 状态栏颜色相关代码.

        {
            WindowManager.LayoutParams params = window.getAttributes();
            // The rate is only a preference the system may not honour; onResume requests it again.
            params.preferredRefreshRate = 120.0f;
            this.getWindow().setAttributes(params);
        }

        {
            View decorView = window.getDecorView();
            // System bar insets are handled on the decor view, while keyboard insets are handled
            // on the content view through ViewCompat.
            decorView.setOnApplyWindowInsetsListener(new SystemBarInsetsListener());
        }
        {
            final View nativeBody = content;
            ViewCompat.setOnApplyWindowInsetsListener(nativeBody, new KeyboardInsetsListener());
        }

        // Result registration must happen before the activity is started, which is why it is done
        // in onCreate.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(0, this));

        this.webContainer = this.findViewById(R$id.web_container);
        EdgeLogic edgeLogic = EdgeLogicHolder.instance;
        {
            View childWebView = edgeLogic.webView;
            // The WebView outlives this activity and a view can have only one parent. It is
            // therefore removed from any earlier parent, since addView would otherwise throw.
            if (childWebView.getParent() != null) {
                ((ViewGroup) childWebView.getParent()).removeView(childWebView);
            }
            childWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.webContainer.addView(childWebView);
        }
        // Bridge calls that need an activity now use this one.
        edgeLogic.bridge.context = this;

        Intent intent = getIntent();
        handleIntent(intent);
    }

    /**
     * Sends the destroy event, then empties the container so the shared WebView is free for the
     * next onCreate. Sensors are unregistered only if setSensorListening ever created the manager.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        EdgeLogicHolder.instance.sendEvent("EVENT_PAGE_ON_DESTROY", null);

        instance = null;

        {
            ViewGroup viewGroup = this.webContainer;
            if (null != viewGroup) {
                viewGroup.removeAllViews();
            }
        }

        {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
                sensorManager.unregisterListener(accelListener);
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        android.util.Log.d("MainActivity", "onNewIntent");
        // An activity that is already running receives later deep links here rather than through
        // onCreate.
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Each lifecycle callback calls super first, then sends its fixed event name with null
        // params.
        EdgeLogicHolder.instance.sendEvent("EVENT_PAGE_ON_PAUSE", null);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        EdgeLogicHolder.instance.sendEvent("EVENT_PAGE_ON_RESTART", null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        EdgeLogicHolder.instance.sendEvent("EVENT_PAGE_ON_RESUME", null);
        {
            // The refresh rate is requested again each time the activity returns to the
            // foreground.
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.preferredRefreshRate = 120.0f;
            this.getWindow().setAttributes(params);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        EdgeLogicHolder.instance.sendEvent("EVENT_PAGE_ON_STOP", null);
    }
}
