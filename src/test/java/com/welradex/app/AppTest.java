package com.welradex.app;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app started as the README's start starts it, on an xhdpi screen (2 px a dp). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public abstract class AppTest {
    public static final String ICON = "src/main/res/drawable/icon_logo.png";
    public AppDriver app;

    @Before
    public void startApp() {
        app = new AppDriver();
    }

    /** Calls an action from the page of appId (null: the edge page) and returns its answer. */
    public JSONObject call(String appId, String action, String json) throws Exception {
        return new JSONObject(app.answer(app.post(appId, action, json)));
    }

    public JSONObject call(String action, String json) throws Exception {
        return call(null, action, json);
    }

    public void assertShown(String line) {
        assertTrue(line + " not in " + app.output, app.output.contains(line));
    }

    public void openDemo() throws Exception {
        assertTrue(call("openSimpleApp", "{\"appId\":\"demo\",\"url\":\"https://demo.invalid/\",\"name\":\"Demo\",\"icon\":\"" + ICON + "\",\"screenType\":\"portrait\"}").getBoolean("success"));
    }
}
