/*
 * Carries out one kind of native request coming from the web page, with the action chosen by the
 * int kind fixed at construction. The actions are writing a file, an HTTP request, closing a
 * simple app, a plain acknowledgement, a vibration, and writing, reading, deleting or listing
 * string entries in an MMKV collection. accept takes a request id and a JSON parameter string,
 * does the work and answers through WebAppBridge.dispatchEvent under that same id, so the page can
 * match the reply to its call. Gson parses parameters into a Map in which strings stay String,
 * arrays become List and numbers become Double, so the String casts below expect string fields.
 */
package app.bridge;

import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import app.util.SimpleApps;
import app.util.HttpHelper;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import haptic.HapticHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeActionHandler implements BiConsumer<String, String> {

    public final WebAppBridge bridge;
    /**
     * Selects the branch in accept: 0 to 7 map to specific actions and any other value reads a
     * whole collection.
     */
    public final int kind;

    public BridgeActionHandler(WebAppBridge bridge, int kind){
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void accept(String rid, String params) {
        WebAppBridge b = bridge;
        Gson gson = new Gson();
        switch (kind) {
            case 0: {
                // 写文件Action
                Log.d("WebAppInterface", "writeFile rid=" + rid + ",params=" + params);
                // A missing path or data comes back as null; a null data throws at getBytes, and
                // PostMessageTask turns that throw into a failure reply.
                Map<String, String> paramsMap = gson.fromJson(params, Map.class);
                String filePath = paramsMap.get("path");
                String data = paramsMap.get("data");

                Log.d("WebAppInterface", "writeFile path=" + filePath);
                // A path refused by isAppPath gets a failure reply without touching the disk.
                if (!b.isAppPath(filePath)) {
                    b.dispatchEvent(rid, "{\"success\":false}");
                    break;
                }

                boolean success = true;
                try {
                    // CREATE with TRUNCATE_EXISTING makes a new file or overwrites an existing one
                    // from its start, so shorter text leaves no old bytes behind; a missing parent
                    // directory raises IOException and yields success false.
                    Files.write(Paths.get(filePath), data.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                String resultStr2 = WebAppBridge.buildResponse(success, null, gson);
                Log.d("WebAppInterface", "writeFile result: " + resultStr2);
                b.dispatchEvent(rid, resultStr2);
                break;
            }
            case 1: {
                // http请求Action
                Log.d("WebAppInterface", "httpRequest rid=" + rid + ",params=" + params);
                JSONObject paramsJSO;
                try {
                    paramsJSO = new JSONObject(params);
                    // outputFilePath is checked only when present; a request without it goes
                    // straight to the HTTP call.
                    if (paramsJSO.has("outputFilePath") && !b.isAppPath(paramsJSO.getString("outputFilePath"))) {
                        b.dispatchEvent(rid, "{\"success\":false}");
                        break;
                    }
                    // Carries the bridge and this request id into HttpHelper along with the parsed
                    // parameters.
                    MultiModeHandler multiModeHandler = new MultiModeHandler(0, b, rid);
                    JSONObject payload = HttpHelper.httpRequest(paramsJSO, multiModeHandler);
                    JSONObject responseJsonObj = new JSONObject();
                    // success mirrors whether HttpHelper returned a payload; org.json drops a key
                    // put with null, so a failed request replies with success false and no payload
                    // field.
                    responseJsonObj.put("success", payload != null);
                    responseJsonObj.put("payload", payload);
                    String resultStr = responseJsonObj.toString();
                    Log.d("WebAppInterface", "httpRequest resultStr=" + resultStr);
                    b.dispatchEvent(rid , resultStr);
                } catch (JSONException e) {
                    // Malformed params JSON is rethrown unchecked; when run through
                    // PostMessageTask, its catch logs it and sends the failure reply.
                    throw new RuntimeException(e);
                }
                break;
            }
            case 2: {
                // 关闭轻应用Action
                Log.d("WebAppInterface", "closeSimpleApp rid=" + rid + ",params=" + params);
                Map m = gson.fromJson(params, Map.class);
                String appId = (String) m.get("appId");
                SimpleApps.instance.finishApp(appId);
                b.dispatchEvent(rid , WebAppBridge.buildResponse(true, null, gson));
                break;
            }
            case 3: {
                Log.d("WebAppInterface", "removeLoading rid=" + rid + ",params=" + params);
                // Only acknowledges; params are logged but not used.
                b.dispatchEvent(rid , WebAppBridge.buildResponse(true, null, gson));
                break;
            }
            case 4: {
                Log.d("WebAppInterface", "impactFeedback rid=" + rid + ",params=" + params);
                try {
                    JSONObject jo = new JSONObject(params);
                    // Defaults are 50 ms and -1, which is VibrationEffect.DEFAULT_AMPLITUDE; for
                    // example {"duration":120} vibrates 120 ms at the device's default strength.
                    int duration = jo.optInt("duration" , 50);
                    int amplitude = jo.optInt("amplitude" , -1);
                    final HapticHelper hapticHelper = b.hapticHelper;
                    Vibrator vibrator = (Vibrator) hapticHelper.vibrator;
                    // Without a vibrator nothing vibrates, yet the reply still reports success.
                    if (vibrator != null) {
                        // createOneShot rejects a duration of zero or less and an amplitude
                        // outside 1 to 255 other than -1; that throw lands in the catch below and
                        // sends success false.
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
                    }
                    b.dispatchEvent(rid, WebAppBridge.buildResponse(true, null, gson));
                } catch (Throwable t){
                    b.dispatchEvent(rid, "{\"success\":false}");
                }
                break;
            }
            case 5: {
                // 写入数据库的Action
                Log.d("WebAppInterface", "databaseWrite rid=" + rid + ",params=" + params);
                Map m = gson.fromJson(params, Map.class);
                String collection = (String) m.get("collection");
                String key = (String) m.get("key");
                // A numeric or boolean value fails this String cast, because Gson yields Double or
                // Boolean for those.
                String value = (String) m.get("value");
                // Each collection name opens its own MMKV instance, so equal keys in different
                // collections do not collide.
                MMKV mmkv = MMKV.mmkvWithID(collection);
                mmkv.putString(key, value);
                b.dispatchEvent(rid, WebAppBridge.buildResponse(true, null, gson));
                break;
            }
            case 6: {
                // 从数据库读取的Action
                Log.d("WebAppInterface", "databaseRead rid=" + rid + ",params=" + params);
                Map m = gson.fromJson(params, Map.class);
                String collection = (String) m.get("collection");
                String key = (String) m.get("key");
                MMKV mmkv = MMKV.mmkvWithID(collection);
                // A key never written reads as an empty string, so the reply cannot tell a missing
                // key from a stored empty value.
                String value = mmkv.getString(key, "");
                b.dispatchEvent(rid, WebAppBridge.buildResponse(true, value, gson));
                break;
            }
            case 7: {
                // 从数据库删除指定key的Action
                Log.d("WebAppInterface", "databaseDeleteKey rid=" + rid + ",params=" + params);
                Map m = gson.fromJson(params, Map.class);
                String collection = (String) m.get("collection");
                // keys must be a JSON array of strings; a missing array makes size() throw, while
                // keys that are absent are removed without error.
                List<String> keysToDelete = (List<String>) m.get("keys");
                MMKV mmkv = MMKV.mmkvWithID(collection);
                for (int i = 0; i < keysToDelete.size(); i++) {
                    String keyToDelete = keysToDelete.get(i);
                    mmkv.remove(keyToDelete);
                }
                b.dispatchEvent(rid, WebAppBridge.buildResponse(true, null, gson));
                break;
            }
            default: {
                // 把整个集合读取出来
                Log.d("WebAppInterface", "databaseReadAll rid=" + rid + ",params=" + params);
                // Reached for any kind outside 0 to 7; copies every key with its string value into
                // a map sent as the payload.
                MMKV mmkv = MMKV.mmkvWithID((String) gson.fromJson(params, Map.class).get("collection"));
                HashMap<String, String> all = new HashMap<>();
                for (String key : mmkv.allKeys()) {
                    all.put(key, mmkv.getString(key, ""));
                }
                b.dispatchEvent(rid, WebAppBridge.buildResponse(true, all, gson));
                break;
            }
        }
    }
}
