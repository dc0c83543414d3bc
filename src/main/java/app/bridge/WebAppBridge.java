/*
 * Connects a WebView page to native code. The constructor fills handlers with one handler object
 * per action name, and the shared handler classes are told which action to run by a number.
 * postMessage, the method the page can call, hands each request (id, action name and JSON) to a
 * background executor. Replies and events go back to the page as EvaluateJsTask runs posted to the
 * main-thread Handler, and getDeviceInfo tells the page its folders and the list of action names.
 * isAppPath and resolveZipEntry keep file paths inside given folders by comparing canonical paths.
 */
package app.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.util.HttpHelper;

import com.welradex.app.App;
import com.google.gson.Gson;

import haptic.HapticHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public final class WebAppBridge {
    public final WebView webView;
    public ContextWrapper context;
    /**
     * Reported by getDeviceInfo; they stay 0 until something assigns them from outside.
     */
    public float topBarHeight = 0.0f;
    public float bottomBarHeight = 0.0f;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps action name to handler; its key set is also what getDeviceInfo reports as supports.
     */
    public final HashMap handlers = new HashMap();
    public final HapticHelper hapticHelper;
    public final Runtime runtime = Runtime.getRuntime();

    public WebAppBridge(ContextWrapper contextWrapper, WebView webView) {
        this.context = contextWrapper;
        this.webView = webView;
        // Adding an action here also adds it to the supports list the page receives.
        handlers.put("getEnv", new JsBridgeHandler(this, 0));
        handlers.put("makeDir", new JsBridgeHandler(this, 2));
        handlers.put("createFile", new JsBridgeHandler(this, 14));
        handlers.put("deleteFile", new JsBridgeHandler(this, 25));
        handlers.put("renameFile", new JsBridgeHandler(this, 26));
        handlers.put("fileInfo", new JsBridgeHandler(this, 27));
        handlers.put("fileList", new JsBridgeHandler(this, 28));
        handlers.put("readFile", new JsBridgeHandler(this, 29));
        handlers.put("writeFile", new BridgeActionHandler(this, 0));
        handlers.put("httpRequest", new BridgeActionHandler(this, 1));
        handlers.put("unzip", new JsBridgeHandler(this, 11));
        handlers.put("openSimpleApp", new JsBridgeHandler(this, 22));
        handlers.put("closeSimpleApp", new BridgeActionHandler(this, 2));
        handlers.put("removeLoading", new BridgeActionHandler(this, 3));
        handlers.put("impactFeedback", new BridgeActionHandler(this, 4));
        handlers.put("databaseWrite", new BridgeActionHandler(this, 5));
        handlers.put("databaseRead", new BridgeActionHandler(this, 6));
        handlers.put("databaseDeleteKeys", new BridgeActionHandler(this, 7));
        handlers.put("databaseReadAll", new BridgeActionHandler(this, 8));
        handlers.put("databaseReadKeys", new JsBridgeHandler(this, 1));
        handlers.put("getRunningSimpleApp", new JsBridgeHandler(this, 3));
        handlers.put("addShortcut", new JsBridgeHandler(this, 4));
        handlers.put("moveActivityBack", new JsBridgeHandler(this, 5));
        handlers.put("getDeeplink", new JsBridgeHandler(this, 6));
        handlers.put("initUM", new JsBridgeHandler(this, 7));
        handlers.put("openMainPage", new JsBridgeHandler(this, 8));
        handlers.put("openMainPageV2", new JsBridgeHandler(this, 9));
        handlers.put("openDeeplink", new JsBridgeHandler(this, 10));
        handlers.put("setSimpleAppFromShortcut", new JsBridgeHandler(this, 12));
        handlers.put("initWeChatSDK", new JsBridgeHandler(this, 13));
        handlers.put("requestWeChatPay", new JsBridgeHandler(this, 15));
        handlers.put("keepScreenOn", new JsBridgeHandler(this, 16));
        handlers.put("recordEvent", new JsBridgeHandler(this, 17));
        handlers.put("saveImg", new JsBridgeHandler(this, 18));
        handlers.put("motionSensors", new JsBridgeHandler(this, 19));
        handlers.put("postEdgeLogicMessage", new JsBridgeHandler(this, 20));
        handlers.put("writeToClipboard", new JsBridgeHandler(this, 21));
        handlers.put("readFromClipboard", new JsBridgeHandler(this, 23));
        handlers.put("shareFile", new JsBridgeHandler(this, 24));
        HapticHelper helper = new HapticHelper(1);
        helper.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        this.hapticHelper = helper;
    }

    /**
     * buildResponse(true, "ok", gson) gives {"success":true,"payload":"ok"}, while a null payload
     * leaves the key out, as in {"success":false}; key order follows the HashMap, not insertion.
     */
    public static String buildResponse(boolean success, Serializable payload, Gson gson) {
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("success", success);
        if (payload != null) {
            obj.put("payload", payload);
        }
        return gson.toJson(obj);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring the target path plus a separator
     * as prefix rejects a sibling such as /d/out2 for target /d/out, and also an entry that
     * resolves to the target folder itself. Example: entry "../x" under /d/out resolves to /d/x
     * and throws IOException.
     */
    public static File resolveZipEntry(File file, ZipEntry zipEntry) throws IOException {
        File file2 = new File(file, zipEntry.getName());
        String canonicalPath = file.getCanonicalPath();
        if (file2.getCanonicalPath().startsWith(new StringBuilder(canonicalPath).append(File.separator).toString())) {
            return file2;
        }
        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
    }

    /** Whether path lies in the files or cache folder that getEnv gives a page, the only places a page may write. */
    public final boolean isAppPath(String path) {
        // The folder itself also counts. Example: with files folder /f, the path /f/../shared/a
        // canonicalizes to /shared/a and is refused; an IOException while resolving also yields
        // false.
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            for (File dir : new File[]{context.getFilesDir(), context.getCacheDir()}) {
                String dirPath = dir.getCanonicalPath();
                if (canonicalPath.equals(dirPath) || canonicalPath.startsWith(dirPath + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Answers the page's request requestId: window.bridge.callback(requestId, result). */
    public final void dispatchEvent(String requestId, String result) {
        // Mode 1 selects the callback form; dispatchMessage uses 0 and
        // MultiModeHandler.reportProgress uses 2.
        mainHandler.post(new EvaluateJsTask(this, requestId, result, 1));
    }

    public final HashMap getDeviceInfo() {
        // Snapshot of the registered action names, taken fresh on each call.
        ArrayList<String> arrayList = new ArrayList<>(handlers.keySet());
        HashMap<String, Object> deviceInfo = new HashMap<>();
        String brand = Build.BRAND;
        deviceInfo.put("brand", brand);
        deviceInfo.put("topBarHeight", topBarHeight);
        deviceInfo.put("bottomBarHeight", bottomBarHeight);
        deviceInfo.put("fileDir", context.getFilesDir().getAbsolutePath());
        deviceInfo.put("cacheDir", context.getCacheDir().getAbsolutePath());
        deviceInfo.put("supports", arrayList);
        String model = Build.MODEL;
        String cpuAbi = Build.CPU_ABI;
        // These defaults are kept when the package lookup throws.
        String versionName = "1.0.0";
        long versionCode = 1L;
        try {
            PackageInfo packageInfo = App.appContext.getPackageManager().getPackageInfo(App.appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.getLongVersionCode();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        String str = "android";
        deviceInfo.put("system", str);
        deviceInfo.put("brand", brand);
        deviceInfo.put("model", model);
        deviceInfo.put("cpu", cpuAbi);
        deviceInfo.put("cpus", runtime.availableProcessors());
        deviceInfo.put("versionCode", versionCode);
        deviceInfo.put("versionName", versionName);
        return deviceInfo;
    }

    /** Sends the page an event: window.bridge.handleEvent(eventName, payload). */
    public final void dispatchMessage(String eventName, String payload) {
        mainHandler.post(new EvaluateJsTask(this, eventName, payload, 0));
    }

    @JavascriptInterface
    public void postMessage(String requestId, String action, String msgJson) {
        // Runs on a WebView binder thread; passing the work to HttpHelper.executor lets the
        // JavaScript call return without waiting for the action.
        HttpHelper.executor.execute(new PostMessageTask(this, requestId, action, msgJson));
    }
}
