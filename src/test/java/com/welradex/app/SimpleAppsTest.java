/*
 * Tests simple apps, which are pages the edge page opens, each in its own SimpleAppActivity kept
 * in app.simpleApps under its appId. The tests cover opening, reopening, closing, orientation,
 * init-script injection, moving screens between front and back, and lifecycle forwarding. They
 * also cover pinned shortcuts, messaging between pages and keep-screen-on. Output lines starting
 * with "[edge]" went to the main page, and lines starting with "[@demo]" went to the demo app's
 * page.
 */
package com.welradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import com.welradex.app.view.SimpleAppActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class SimpleAppsTest extends AppTest {

    /**
     * Valid only after the demo app has been opened, because the controller is looked up in
     * app.simpleApps by appId.
     */
    private SimpleAppActivity demo() {
        return app.simpleApps.get("demo").get();
    }

    @Test
    public void openedAppRunsInItsOwnActivityUntilClosed() throws Exception {
        openDemo();
        assertEquals("https://demo.invalid/", shadowOf(demo().webView).getLastLoadedUrl());
        assertShown("[edge] window.bridge.handleEvent('EVENT_SIMPLE_APP_STATUS', {\"appId\":\"demo\",\"status\":\"OPEN\",\"from\":\"ACTION_SIMPLE_APP\"})");
        JSONArray running = call("getRunningSimpleApp", "{}").getJSONArray("payload");
        assertEquals("demo", running.getJSONObject(0).getString("appId"));

        // Opening the same appId again reuses the running activity, so the map still holds one
        // entry.
        openDemo(); // brought to the front, not started again
        assertEquals(1, app.simpleApps.size());

        assertTrue(call("closeSimpleApp", "{\"appId\":\"demo\"}").getBoolean("success"));
        // Closing destroys the activity; its page gets ON_DESTROY, the edge page gets a CLOSE
        // status and the running list becomes empty.
        assertEquals(Lifecycle.State.DESTROYED, demo().getLifecycle().getCurrentState());
        assertShown("[@demo] window.bridge.handleEvent('EVENT_PAGE_ON_DESTROY', null)");
        assertShown("[edge] window.bridge.handleEvent('EVENT_SIMPLE_APP_STATUS', {\"appId\":\"demo\",\"status\":\"CLOSE\"})");
        assertEquals(0, call("getRunningSimpleApp", "{}").getJSONArray("payload").length());
    }

    @Test
    public void openSimpleAppWithoutAppIdFails() throws Exception {
        // Without an appId the action fails before any activity is created.
        assertFalse(call("openSimpleApp", "{\"url\":\"https://demo.invalid/\"}").getBoolean("success"));
        assertTrue(app.simpleApps.isEmpty());
    }

    @Test
    public void appWithoutAScreenTypeOpensInPortrait() throws Exception {
        // The request has no screenType field, and the activity falls back to portrait
        // orientation.
        assertTrue(call("openSimpleApp", "{\"appId\":\"demo\",\"url\":\"https://demo.invalid/\",\"name\":\"Demo\",\"icon\":\"" + ICON + "\"}").getBoolean("success"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, demo().getRequestedOrientation());
        assertEquals("https://demo.invalid/", shadowOf(demo().webView).getLastLoadedUrl());
    }

    @Test
    public void pageGetsAppInitWithItsEnvOnPageStart() throws Exception {
        openDemo();
        String appInit = new String(app.main.get().getAssets().open("edge-logic/script/app-init.js").readAllBytes(), "UTF-8");
        // The app-init.js asset is sent as a called function expression, wrapped in parentheses
        // and followed by its arguments; orElseThrow fails the test if no such line reached the
        // demo page.
        String init = app.output.stream().filter(line -> line.startsWith("[@demo] (" + appInit + ")(")).findFirst().orElseThrow();
        // The env passed to the init script carries the demo activity's own files dir.
        assertTrue(init.contains("\"fileDir\":\"" + demo().getFilesDir().getAbsolutePath() + "\""));
    }

    @Test
    public void screensMoveBetweenFrontAndBack() throws Exception {
        openDemo();
        // Bringing the simple app to the front stops the main activity.
        assertShown("[edge] window.bridge.handleEvent('EVENT_PAGE_ON_STOP', null)");
        // openMainPage moves the demo task back, while openMainPageV2 stops the demo page and
        // restarts the main one.
        assertTrue(call("demo", "openMainPage", "{}").getBoolean("success"));
        assertTrue(shadowOf(demo()).isTaskMovedToBack());
        assertTrue(call("demo", "openMainPageV2", "{}").getBoolean("success"));
        assertShown("[@demo] window.bridge.handleEvent('EVENT_PAGE_ON_STOP', null)");
        assertShown("[edge] window.bridge.handleEvent('EVENT_PAGE_ON_RESTART', null)");
        // Called from the edge page, moveActivityBack moves the main activity's task back.
        assertTrue(call("moveActivityBack", "{}").getBoolean("success"));
        assertTrue(shadowOf(app.main.get()).isTaskMovedToBack());
    }

    @Test
    public void simpleAppsOwnLifecycleAndBackKeyReachItsPage() throws Exception {
        openDemo();
        app.back("demo");
        app.simpleApps.get("demo").pause().resume();
        app.settle();
        assertShown("[@demo] window.bridge.handleEvent('EVENT_KEY_BACK', null)");
        assertShown("[@demo] window.bridge.handleEvent('EVENT_PAGE_ON_PAUSE', null)");
        assertShown("[@demo] window.bridge.handleEvent('EVENT_PAGE_ON_RESUME', null)");
    }

    @Test
    public void pinnedShortcutStartsTheAppThatTheEdgePageThenShows() throws Exception {
        assertTrue(call("addShortcut", "{\"appId\":\"demo\",\"name\":\"Demo\",\"icon\":\"" + ICON + "\"}").getBoolean("success"));
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The pinned shortcut's intent carries the action that later marks the open as coming from
        // a shortcut.
        assertEquals("ACTION_SHORTCUT_SIMPLE_APP", pinned.get(0).getIntent().getAction());

        // Launching from the shortcut creates the activity without a WebView and reports the
        // shortcut action as the source; the page loads only after the edge page sends the details
        // through setSimpleAppFromShortcut.
        app.shortcut("demo");
        assertShown("[edge] window.bridge.handleEvent('EVENT_SIMPLE_APP_STATUS', {\"appId\":\"demo\",\"status\":\"OPEN\",\"from\":\"ACTION_SHORTCUT_SIMPLE_APP\"})");
        assertNull(demo().webView);
        assertTrue(call("setSimpleAppFromShortcut", "{\"appId\":\"demo\",\"url\":\"https://demo.invalid/s\",\"name\":\"Demo\",\"icon\":\"" + ICON + "\",\"screenType\":\"landscape\"}").getBoolean("success"));
        assertEquals("https://demo.invalid/s", shadowOf(demo().webView).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the icon for real
    public void addShortcutWithoutAReadableIconFails() throws Exception {
        // The file has a .png name but holds text, so decoding it fails and addShortcut must
        // report failure.
        File notAnImage = new File(app.main.get().getFilesDir(), "icon.png");
        Files.write(notAnImage.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        assertFalse(call("addShortcut", "{\"appId\":\"demo\",\"name\":\"Demo\",\"icon\":\"" + notAnImage + "\"}").getBoolean("success"));
    }

    @Test
    public void edgeAndSimpleAppsMessageEachOther() throws Exception {
        openDemo();
        // The edge page addresses a simple app by its appId, while a simple app reaches the edge
        // page with appId "edge-logic"; an unknown appId fails.
        assertTrue(call("postEdgeLogicMessage", "{\"appId\":\"demo\",\"payload\":{\"n\":1}}").getBoolean("success"));
        assertShown("[@demo] window.bridge.handleEvent('EVENT_EDGE_LOGIC_MESSAGE', {\"n\":1})");
        assertTrue(call("demo", "postEdgeLogicMessage", "{\"appId\":\"edge-logic\",\"payload\":{\"n\":2}}").getBoolean("success"));
        assertShown("[edge] window.bridge.handleEvent('EVENT_EDGE_LOGIC_MESSAGE', {\"n\":2})");
        assertFalse(call("postEdgeLogicMessage", "{\"appId\":\"absent\",\"payload\":{}}").getBoolean("success"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() throws Exception {
        openDemo();
        assertTrue(call("demo", "keepScreenOn", "{\"on\":true}").getBoolean("success"));
        // settle runs after each call before the window flags are read, and the keep-screen-on bit
        // is masked out of the flags.
        app.settle();
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flag, demo().getWindow().getAttributes().flags & flag);
        call("demo", "keepScreenOn", "{\"on\":false}");
        app.settle();
        assertEquals(0, demo().getWindow().getAttributes().flags & flag);
    }
}
