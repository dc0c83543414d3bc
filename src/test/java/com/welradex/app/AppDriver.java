package com.welradex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import app.bridge.EdgeLogicHolder;
import app.bridge.WebAppBridge;
import app.util.SimpleApps;
import app.util.HttpHelper;

import com.welradex.app.view.SimpleAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app under Robolectric as Android would: App from the manifest, then MainActivity as the
 * launcher. It plays the pages' part (calls through a page's bridge, the back key, links), lets the
 * app run until idle, starts the activities that the app asks for and keeps, in order, every
 * script that a WebView evaluated and every other intent that the app started.
 */
public final class AppDriver {
    public final ActivityController<MainActivity> main;
    public final Map<String, ActivityController<SimpleAppActivity>> simpleApps = new LinkedHashMap<>();
    /** "[edge] script", "[@appId] script" or "[intent] uri", in the order they happened. */
    public final List<String> output = new ArrayList<>();
    /** The intents started outside this app, as printed in output. */
    public final List<Intent> intents = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<WebView, String> screens = new HashMap<>();
    private final Map<WebView, String> loadedUrls = new HashMap<>();
    private int nextRid;

    public AppDriver() {
        // The app's holders are static and Robolectric keeps them from one test to the next.
        if (EdgeLogicHolder.instance.webView != null && EdgeLogicHolder.instance.webView.getContext() != RuntimeEnvironment.getApplication()) {
            EdgeLogicHolder.instance.webView = null;
            EdgeLogicHolder.instance.pageLoaded = false;
            EdgeLogicHolder.instance.initialize(App.instance);
        }
        ((HashMap) SimpleApps.instance.store).clear();
        RecordingWebView.evaluated.clear();
        step(); // the edge page, loading since App started, finishes before MainActivity shows it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, launcher.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activities.add(main);
        settle();
    }

    /** A page's native.postMessage(rid, action, json); appId null is the edge page. Returns the rid. */
    public String post(String appId, String action, String json) {
        String rid = String.valueOf(++nextRid);
        bridge(appId).postMessage(rid, action, json);
        settle();
        return rid;
    }

    /** The answer that window.bridge.callback got for rid, or null. */
    public String answer(String rid) {
        String prefix = "window.bridge.callback('" + rid + "', ";
        for (String line : output) {
            String script = line.substring(line.indexOf("] ") + 2);
            if (script.startsWith(prefix)) {
                return script.substring(prefix.length(), script.length() - 1);
            }
        }
        return null;
    }

    public WebAppBridge bridge(String appId) {
        return appId == null ? EdgeLogicHolder.instance.bridge : simpleApps.get(appId).get().bridge;
    }

    /** The back key on the main screen (appId null) or on that simple app. */
    public void back(String appId) {
        Activity activity = appId == null ? main.get() : simpleApps.get(appId).get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** A VIEW intent with that data, as a link opened outside the app. */
    public void link(String uri) {
        deliver(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)));
        settle();
    }

    /** The launcher opens the pinned shortcut of that simple app. */
    public void shortcut(String appId) {
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        for (ShortcutInfo shortcut : shortcuts.getPinnedShortcuts()) {
            if (appId.equals(shortcut.getIntent().getStringExtra("appId"))) {
                deliver(shortcut.getIntent());
            }
        }
        settle();
    }

    /** Runs the main looper and the bridge's executor until nothing is left to do. */
    public void settle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) HttpHelper.executor;
        long quietSince = 0;
        while (true) {
            if (step() || executor.getActiveCount() > 0) {
                quietSince = 0;
            } else if (quietSince == 0) {
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > 50_000_000L) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean progressed = false;
        for (Map.Entry<String, ActivityController<SimpleAppActivity>> app : simpleApps.entrySet()) {
            WebView view = app.getValue().get().webView;
            if (view != null) {
                screens.putIfAbsent(view, "@" + app.getKey());
            }
        }
        screens.putIfAbsent(EdgeLogicHolder.instance.webView, "edge");
        for (WebView view : screens.keySet()) {
            ShadowWebView shadow = shadowOf(view);
            String url = shadow.getLastLoadedUrl();
            if (url != null && !url.equals(loadedUrls.put(view, url))) {
                // what a WebView tells its client: page started, then page finished
                shadow.getWebViewClient().onPageStarted(view, url, null);
                shadow.getWebViewClient().onPageFinished(view, url);
                progressed = true;
            }
        }
        while (RecordingWebView.evaluated.size() > 0) {
            Map.Entry<WebView, String> script = RecordingWebView.evaluated.remove(0);
            output.add("[" + screens.getOrDefault(script.getKey(), "?") + "] " + script.getValue());
            progressed = true;
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            deliver(started);
            progressed = true;
        }
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing() && lifecycle(controller) != Lifecycle.State.DESTROYED) {
                toBack(controller);
                controller.destroy();
                progressed = true;
            }
        }
        return progressed;
    }

    /** Starts an intent as Android would: an activity of this app is started or handed the intent, any other is only printed. */
    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (resolved != null && resolved.activityInfo != null) {
                component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
            }
        }
        String appPackage = RuntimeEnvironment.getApplication().getPackageName();
        if (component == null || !component.getPackageName().equals(appPackage)) {
            output.add("[intent] " + intent.toUri(Intent.URI_INTENT_SCHEME));
            intents.add(intent);
            return;
        }
        intent.setComponent(component);
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller != main && lifecycle(controller).isAtLeast(Lifecycle.State.RESUMED)) {
                toBack(controller);
            }
        }
        if (component.getClassName().equals(MainActivity.class.getName()) && lifecycle(main) != Lifecycle.State.DESTROYED) {
            // singleTask: the running MainActivity comes to the front and gets the intent
            if (!lifecycle(main).isAtLeast(Lifecycle.State.STARTED)) {
                main.restart();
            }
            main.newIntent(intent);
            if (!lifecycle(main).isAtLeast(Lifecycle.State.RESUMED)) {
                main.resume();
            }
            return;
        }
        toBack(main);
        if (component.getClassName().equals(SimpleAppActivity.class.getName())) {
            ActivityController<SimpleAppActivity> controller = Robolectric.buildActivity(SimpleAppActivity.class, intent).setup();
            activities.add(controller);
            simpleApps.put(intent.getStringExtra("appId"), controller);
        }
    }

    private static void toBack(ActivityController<? extends Activity> controller) {
        if (lifecycle(controller).isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        if (lifecycle(controller).isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
    }

    private static Lifecycle.State lifecycle(ActivityController<? extends Activity> controller) {
        return ((androidx.appcompat.app.AppCompatActivity) controller.get()).getLifecycle().getCurrentState();
    }
}
