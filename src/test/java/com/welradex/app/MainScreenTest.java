/*
 * Tests the main activity that hosts the shared edge-logic WebView. The checks cover how it is
 * wired at start and how lifecycle and back-key events are forwarded as handleEvent scripts. They
 * also cover how window insets are converted to dp, how a deep link is delivered once, and what
 * getEnv reports. Each check reads the activity from app.main and the scripts the page received
 * through assertShown or app.output.
 */
package com.welradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsCompat;

import app.bridge.EdgeLogicHolder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test
    public void startShowsTheEdgePageFullScreen() {
        MainActivity activity = app.main.get();
        // EdgeLogicHolder.instance holds the page's WebView and bridge; the test requires both to
        // be bound to this activity.
        WebView edge = EdgeLogicHolder.instance.webView;
        assertSame(activity.findViewById(R$id.web_container), edge.getParent());
        assertEquals("file:///android_asset/edge-logic/index.html", shadowOf(edge).getLastLoadedUrl());
        // The bridge object is exposed to page script under the name "native".
        assertSame(EdgeLogicHolder.instance.bridge, shadowOf(edge).getJavascriptInterface("native"));
        assertSame(activity, EdgeLogicHolder.instance.bridge.context);
        assertTrue(new File(activity.getFilesDir(), "local-data").isDirectory());
        int edgeToEdge = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Only the two layout flags are masked, so other visibility bits may be set without
        // failing the test.
        assertEquals(edgeToEdge, activity.getWindow().getDecorView().getSystemUiVisibility() & edgeToEdge);
        assertShown("[edge] window.bridge.handleEvent('EVENT_PAGE_ON_RESUME', null)");
    }

    @Test
    public void lifecycleAndBackKeyReachTheEdgePage() {
        // Drives the controller through pause, stop, restart and resume, then a back key, then a
        // final pause, stop and destroy.
        app.main.pause().stop().restart().resume();
        app.back(null);
        app.main.pause().stop().destroy();
        app.settle();
        // Starts at the first PAUSE line, and the next three output lines must be STOP, RESTART
        // and RESUME with nothing between them.
        int at = app.output.indexOf("[edge] window.bridge.handleEvent('EVENT_PAGE_ON_PAUSE', null)");
        String[] events = {"PAUSE", "STOP", "RESTART", "RESUME"};
        for (int i = 0; i < events.length; i++) {
            assertEquals("[edge] window.bridge.handleEvent('EVENT_PAGE_ON_" + events[i] + "', null)", app.output.get(at + i));
        }
        assertShown("[edge] window.bridge.handleEvent('EVENT_KEY_BACK', null)");
        assertShown("[edge] window.bridge.handleEvent('EVENT_PAGE_ON_DESTROY', null)");
    }

    @Test
    public void keyboardAndSystemBarsAreMeasuredInDp() throws Exception {
        View decor = app.main.get().getWindow().getDecorView();
        // A 48 px status bar and a 96 px navigation bar go to the decor view, while the IME inset
        // is sent separately to the content view.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), Insets.of(0, 48, 0, 0))
                .setInsetsIgnoringVisibility(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 96)).build());
        View content = app.main.get().findViewById(android.R.id.content);
        content.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.of(0, 0, 0, 600)).build().toWindowInsets());
        app.settle();
        // The expected values imply 2 px per dp: the 600 px keyboard becomes 300.0, and at 159 the
        // bars become 48/2 = 24 and 96/2 = 48.
        assertShown("[edge] window.bridge.handleEvent('EVENT_KEYBOARD_STATUS', {\"height\": 300.0})");
        JSONObject env = call("getEnv", "{}").getJSONObject("payload");
        assertEquals(24.0, env.getDouble("topBarHeight"), 0);
        assertEquals(48.0, env.getDouble("bottomBarHeight"), 0);
    }

    @Test
    public void deepLinkIsSentThenAnsweredOnce() throws Exception {
        app.link("welradex://open?id=7");
        // The JSON payload writes each slash of the link as \/.
        assertShown("[edge] window.bridge.handleEvent('EVENT_DEEPLINK', {\"deeplink\":\"welradex:\\/\\/open?id=7\"})");
        assertEquals("welradex://open?id=7", call("getDeeplink", "{}").getJSONObject("payload").getString("deeplink"));
        // The link is handed out once; a second getDeeplink reports failure.
        assertFalse(call("getDeeplink", "{}").getBoolean("success"));

        assertTrue(call("openDeeplink", "{\"deeplink\":\"https://example.com/page\"}").getBoolean("success"));
        // app.intents records started intents; the first one must be the ACTION_VIEW opening the
        // given URL.
        Intent view = app.intents.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
    }

    @Test
    public void getEnvDescribesTheDeviceAndEveryAction() throws Exception {
        JSONObject env = call("getEnv", "{}").getJSONObject("payload");
        assertEquals(android.os.Build.BRAND, env.getString("brand"));
        assertEquals(android.os.Build.MODEL, env.getString("model"));
        assertEquals(android.os.Build.CPU_ABI, env.getString("cpu"));
        assertEquals(app.main.get().getFilesDir().getAbsolutePath(), env.getString("fileDir"));
        assertEquals(app.main.get().getCacheDir().getAbsolutePath(), env.getString("cacheDir"));
        assertEquals("1.0.0", env.getString("versionName"));
        JSONArray supports = env.getJSONArray("supports");
        // Exactly 39 action names are listed, and removeLoading must be both listed and callable.
        assertEquals(39, supports.length());
        assertTrue(supports.toString().contains("\"removeLoading\""));
        assertTrue(call("removeLoading", "{}").getBoolean("success"));
    }
}
