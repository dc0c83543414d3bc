/*
 * Dispatches one web-page request to a native Android operation and reports the outcome as a JSON
 * string. Each handler is built for a single opcode, and accept receives a request id and a JSON
 * parameter string, runs the branch for that opcode and replies through
 * webAppInterface.dispatchEvent keyed by the same id, usually as success plus an optional payload.
 * The branches cover file and directory work, clipboard, sharing, pinned shortcuts, task
 * navigation, deep links, WeChat registration and payment, analytics, MMKV keys, saving images,
 * sensors and messages between apps. Several branches share global state:
 * SimpleApps.instance.store, which maps appId to a running SimpleAppActivity,
 * MainActivity.instance, App.appContext and WeChat.instance. Opcodes 23 to 28 go to private
 * helpers, and any opcode without its own case reads a file.
 */
package app.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.util.SimpleApps;
import app.util.WeChat;

import handlers.SensorListenerHost;

import com.welradex.app.App;
import com.welradex.app.MainActivity;
import com.welradex.app.view.SimpleAppActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mmkv.MMKV;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Raw BiConsumer, so accept receives plain Objects and casts both to String; any argument that is
 * not a String throws ClassCastException before a reply is sent.
 */
public final class JsBridgeHandler implements BiConsumer {
    /**
     * Fixed at construction and used only by the switch in accept; 0 through 28 select named
     * operations, and every other value, negative or above 28, runs the read-file branch.
     */
    public final int opcode;
    /**
     * Supplies the context, the Runtime for shell commands, the isAppPath check, getDeviceInfo and
     * the dispatchEvent reply channel that all the branches use.
     */
    public final WebAppBridge webAppInterface;

    public JsBridgeHandler(WebAppBridge webAppInterface, int opcode) {
        this.opcode = opcode;
        this.webAppInterface = webAppInterface;
    }

    /**
     * Replies with the first clip item, coerced to text, as payload. A missing clipboard service,
     * no primary clip, an empty clip, a null coerced text and any thrown error all reply success
     * false. coerceToText also turns non-text items such as intents or URIs into text, so those
     * clips succeed too.
     */
    private void readClipboard(String rid, String params) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) this.webAppInterface.context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                return;
            }
            // Checking hasPrimaryClip first means getPrimaryClip is only read when the clipboard
            // reports content.
            if (!clipboardManager.hasPrimaryClip()) {
                this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                return;
            }
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            // With a zero item count, getItemAt(0) would throw, so an empty clip goes to the
            // failure reply below instead.
            if (primaryClip != null && primaryClip.getItemCount() != 0) {
                CharSequence text = primaryClip.getItemAt(0).coerceToText(this.webAppInterface.context);
                if (text == null) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("payload", text.toString());
                this.webAppInterface.dispatchEvent(rid, result.toString());
                return;
            }
            this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
        } catch (Throwable e) {
            this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
        }
    }

    /**
     * Takes filePath from the params, exposes the file through the FileProvider authority formed
     * from the package name plus .fileprovider, and opens the system share chooser. Success only
     * means the chooser was started, not that anything was shared. A missing file, a null
     * App.appContext, a path outside the provider's configured roots (getUriForFile throws
     * IllegalArgumentException) or any other error replies success false.
     */
    private void shareFile(String rid, String params) {
        try {
            String filePath = new JSONObject(params).getString("filePath");
            File file = new File(filePath);
            if (!file.exists()) {
                this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                Log.e("WebAppInterface", "文件不存在: " + filePath);
                return;
            }
            // The application context is used here instead of webAppInterface.context, which is
            // why the chooser needs FLAG_ACTIVITY_NEW_TASK below.
            Context context = App.appContext;
            if (context == null) {
                this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                Log.e("WebAppInterface", "context 为空");
                return;
            }
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // A wildcard type lets any share target offer itself, whatever the file's real format.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Gives the receiving app temporary read access to the content URI; without this grant
            // the target could not open the stream.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, "分享文件");
            // startActivity from a non-activity context requires NEW_TASK, or it throws.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
        } catch (Throwable e) {
            Log.e("WebAppInterface", "分享失败", e);
            this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
        }
    }

    /**
     * Deletes a file or a whole directory tree by running rm -rf through webAppInterface.runtime,
     * and success depends on the process exit code. A path that isAppPath rejects is answered with
     * failure before any work. A path that does not exist counts as success, so deleting the same
     * path twice succeeds both times.
     */
    private void deleteFile(String rid, String params) {
        Log.d("WebAppInterface", "deleteFile rid=" + rid + ",params=" + params);
        Gson gson = new Gson();
        String path = (String) gson.fromJson(params, Map.class).get("path");
        Log.d("WebAppInterface", "deleteFile path" + path);
        if (!this.webAppInterface.isAppPath(path)) {
            this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
            return;
        }
        File file = new File(path);
        boolean deleteSuccess = true;
        if (!file.exists()) {
            Log.d("WebAppInterface", "deleteFile: File does not exist, nothing to delete.");
        } else {
            try {
                // 通过 rm -rf 递归删除文件或目录
                Process process = this.webAppInterface.runtime.exec(new String[]{"rm", "-rf", file.getAbsolutePath()});
                // waitFor blocks this call until rm exits, and only exit code 0 counts as success.
                // destroy in finally releases the process even when waitFor is interrupted.
                try {
                    deleteSuccess = process.waitFor() == 0;
                } finally {
                    process.destroy();
                }
                // Logs whether the path still exists after rm, which cross-checks the exit-code
                // result.
                Log.d("WebAppInterface", "删除文件结果：" + file.exists());
                Log.d("WebAppInterface", "deleteFile: File deleted successfully.");
            } catch (Exception e) {
                // Failure to start the process or an interrupted wait ends here and reports
                // success false.
                Log.e("WebAppInterface", "deleteFile: Failed to delete file.", e);
                deleteSuccess = false;
            }
        }
        // The reply has no payload, only the deletion flag.
        String deleteFileRet = WebAppBridge.buildResponse(deleteSuccess, null, gson);
        Log.d("WebAppInterface", "deleteFile result: " + deleteFileRet);
        this.webAppInterface.dispatchEvent(rid, deleteFileRet);
    }

    /**
     * Moves from to to with File.renameTo once both paths pass isAppPath. Success needs an
     * existing source and a target that does not yet exist, so an existing target is never
     * replaced. Directories and regular files take the same renameTo call and are split only for
     * logging; a source that is neither stays false.
     */
    private void renameFile(String rid, String params) {
        Log.d("WebAppInterface", "renameFile rid=" + rid + ",params=" + params);
        Gson gson = new Gson();
        Map renameOptions = gson.fromJson(params, Map.class);
        String from = (String) renameOptions.get("from");
        String to = (String) renameOptions.get("to");
        Log.d("WebAppInterface", "renameFile from" + from);
        Log.d("WebAppInterface", "renameFile to" + to);
        // Both ends must pass isAppPath; if either fails, the reply goes out before the disk is
        // touched.
        if (!this.webAppInterface.isAppPath(from) || !this.webAppInterface.isAppPath(to)) {
            this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
            return;
        }
        File fromFile = new File(from);
        File toFile = new File(to);
        boolean renamed = false;
        if (!fromFile.exists()) {
            Log.d("WebAppInterface", ": Source path does not exist: " + from);
        } else if (toFile.exists()) {
            Log.d("WebAppInterface", " toFile 已存在");
        } else if (fromFile.isDirectory()) {
            // renameTo reports failure, for example across filesystems or without permission, by
            // returning false rather than throwing, and that value becomes the reply.
            renamed = fromFile.renameTo(toFile);
            if (renamed) {
                Log.d("WebAppInterface", ": Folder renamed successfully from " + from + " to " + to);
            } else {
                Log.d("WebAppInterface", ": Failed to rename folder from " + from + " to " + to);
            }
        } else if (fromFile.isFile()) {
            renamed = fromFile.renameTo(toFile);
            if (renamed) {
                Log.d("WebAppInterface", ": File renamed successfully from " + from + " to " + to);
            } else {
                Log.d("WebAppInterface", ": Failed to rename file from " + from + " to " + to);
            }
        } else {
            Log.d("WebAppInterface", ": The source path is neither a file nor a folder: " + from);
        }
        String renameFileRet = WebAppBridge.buildResponse(renamed, null, gson);
        Log.d("WebAppInterface", "renameFile result: " + renameFileRet);
        this.webAppInterface.dispatchEvent(rid, renameFileRet);
    }

    /**
     * Reports whether the path exists and, for an existing path, its type, its length and its
     * modifyTime in epoch milliseconds. The reply flag is always true; absence shows up as exists
     * false, not as a failure. Example: a 2048-byte file gives length 2048 and type FILE, while a
     * directory gives length 0 and type DIR.
     */
    private void getFileInfo(String rid, String params) {
        Log.d("WebAppInterface", "fileInfo rid=" + rid + ",params=" + params);
        Gson gson = new Gson();
        String path = (String) gson.fromJson(params, Map.class).get("path");
        Log.d("WebAppInterface", "fileInfo path" + path);
        HashMap<String, Object> fileInfo = new HashMap<>();
        File file = new File(path);
        boolean exists = file.exists();
        fileInfo.put("exists", exists);
        if (exists) {
            boolean isFile = file.isFile();
            // Directory length is forced to 0 because File.length is unspecified for directories.
            long length = isFile ? file.length() : 0L;
            // Any existing path that is not a regular file is reported as DIR.
            String type = isFile ? "FILE" : "DIR";
            long lastModified = file.lastModified();
            fileInfo.put("length", length);
            fileInfo.put("type", type);
            fileInfo.put("modifyTime", lastModified);
        }
        String fileInfoRet = WebAppBridge.buildResponse(true, fileInfo, gson);
        Log.d("WebAppInterface", "fileInfo result: " + fileInfoRet);
        this.webAppInterface.dispatchEvent(rid, fileInfoRet);
    }

    /**
     * Replies with the bare names, not full paths, of the direct children of a directory, with no
     * recursion and in whatever order File.listFiles returns them. A path that is not a directory,
     * including one that does not exist, throws IllegalArgumentException out to the caller of
     * accept rather than dispatching a reply.
     */
    private void listFiles(String rid, String params) {
        Log.d("WebAppInterface", "fileList rid=" + rid + ",params=" + params);
        Gson gson = new Gson();
        String path = (String) gson.fromJson(params, Map.class).get("path");
        Log.d("WebAppInterface", "fileList path=" + path);
        ArrayList<String> fileNames = new ArrayList<>();
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Path is not a directory: " + path);
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error or a permission failure; in that case the reply
        // carries an empty list.
        if (files != null) {
            for (File child : files) {
                fileNames.add(child.getName());
            }
        }
        Log.d("WebAppInterface", "fileList=" + fileNames);
        // Built here directly rather than through buildResponse: success true with the list of
        // names as payload.
        HashMap<String, Object> fileListRet = new HashMap<>();
        fileListRet.put("success", Boolean.TRUE);
        fileListRet.put("payload", fileNames);
        String fileListRetString = gson.toJson(fileListRet);
        Log.d("WebAppInterface", "fileList result: " + fileListRetString);
        this.webAppInterface.dispatchEvent(rid, fileListRetString);
    }

    /**
     * Casts both arguments to String and runs the branch selected by opcode. Every branch ends in
     * return, so each call performs exactly one operation. Exceptions that a branch does not
     * catch, such as malformed JSON in the Gson-parsed branches, go to the caller of accept.
     */
    @Override
    public final void accept(Object ridObject, Object paramsObject) {
        String rid = (String) ridObject;
        String params = (String) paramsObject;
        switch (this.opcode) {
            // Read-file branch, reached by every opcode that has no case of its own. It returns
            // the whole file as UTF-8 text in payload, and an IOException such as a missing file
            // gives success false.
            default:
                Log.d("WebAppInterface", "readFile rid=" + rid + ",params=" + params);
                Gson gson;
                Map<String, Object> fileData;
                String path;
                String content;
                HashMap<String, Object> readRet;
                String readRetString;
                gson = new Gson();
                fileData = gson.fromJson(params, Map.class);
                path = (String) fileData.get("path");
                Log.d("WebAppInterface", "readFile path=" + path);
                content = null;
                try {
                    // Loads the entire file into memory in one read; invalid UTF-8 byte sequences
                    // become replacement characters instead of raising an error.
                    content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                readRet = new HashMap<String, Object>();
                // content stays null only when the read threw, and that selects the failure reply;
                // an empty file gives an empty string and success true.
                if (content != null) {
                    readRet.put("success", Boolean.TRUE);
                    readRet.put("payload", content);
                } else {
                    readRet.put("success", Boolean.FALSE);
                }
                readRetString = gson.toJson(readRet);
                Log.d("WebAppInterface", "readFile result: " + readRetString);
                this.webAppInterface.dispatchEvent(rid, readRetString);
                return;
            // getEnv replies success with whatever getDeviceInfo returns as payload; the params
            // are only logged.
            case 0:
                String getEnvRet;
                Log.d("WebAppInterface", "getEnv rid=" + rid + ",params=" + params);
                getEnvRet = WebAppBridge.buildResponse(true, this.webAppInterface.getDeviceInfo(), new Gson());
                Log.d("WebAppInterface", "getEnv result: " + getEnvRet);
                this.webAppInterface.dispatchEvent(rid, getEnvRet);
                return;
            // Replies with every key in the MMKV instance named by collection. Opening an instance
            // by ID creates it when it is absent, so an unknown collection does not fail here.
            case 1:
                Log.d("WebAppInterface", "databaseReadKeys rid=" + rid + ",params=" + params);
                Map<String, Object> readKeysOptions;
                Gson gson2;
                gson2 = new Gson();
                readKeysOptions = (Map<String, Object>)gson2.fromJson(params, Map.class);
                this.webAppInterface.dispatchEvent(rid, WebAppBridge.buildResponse(true, MMKV.mmkvWithID((String)readKeysOptions.get("collection")).allKeys(), gson2));
                return;
            // makeDir creates the directory together with any missing parents, after the path
            // passes isAppPath.
            case 2:
                String makeDirRet;
                String path2;
                Log.d("WebAppInterface", "makeDir rid=" + rid + ",params=" + params);
                boolean makeDirFlag;
                Gson gson3;
                Map<String, Object> makeDirOptions;
                File fileForMakeDir;
                gson3 = new Gson();
                makeDirOptions = (Map<String, Object>) gson3.fromJson(params, Map.class);
                path2 = (String) makeDirOptions.get("path");
                Log.d("WebAppInterface", "makeDir path" + path2);
                if (!this.webAppInterface.isAppPath(path2)) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                fileForMakeDir = new File(path2);
                try {
                    makeDirFlag = fileForMakeDir.mkdirs();
                    // mkdirs returns false when the path already exists, so existence turns that
                    // back into success. Example: the first call for /x/a/b creates both levels
                    // and gets true, and a second call gets false from mkdirs, finds the path and
                    // still replies true. An existing regular file at the path also counts as
                    // success.
                    if (!makeDirFlag && fileForMakeDir.exists()) {
                        makeDirFlag = true;
                    }
                } catch (Exception e) {
                    makeDirFlag = false;
                    e.printStackTrace();
                }
                makeDirRet = WebAppBridge.buildResponse(makeDirFlag, null, gson3);
                Log.d("WebAppInterface", "makeDir result: " + makeDirRet);
                this.webAppInterface.dispatchEvent(rid, makeDirRet);
                return;
            // Lists the running simple apps from SimpleApps.instance.store, read as a HashMap from
            // appId to SimpleAppActivity. Each record holds the appId, the activity's task id and
            // the action of its current intent, such as ACTION_SIMPLE_APP or
            // ACTION_SHORTCUT_SIMPLE_APP from the launch branches here.
            case 3:
                // HashMap iteration order is unspecified, so the list order can differ between
                // calls.
                LinkedList<Map<String, Object>> simpleAppRecords = new LinkedList<>();
                for (Map.Entry appEntry : (Set<Map.Entry>) ((HashMap) SimpleApps.instance.store).entrySet()) {
                    HashMap<String, Object> appRecord = new HashMap<>();
                    appRecord.put("appId", appEntry.getKey());
                    appRecord.put("taskId", ((SimpleAppActivity) appEntry.getValue()).getTaskId());
                    appRecord.put("from", ((SimpleAppActivity) appEntry.getValue()).getIntent().getAction());
                    simpleAppRecords.add(appRecord);
                }
                this.webAppInterface.dispatchEvent(rid, WebAppBridge.buildResponse(true, simpleAppRecords, new Gson()));
                return;
            // Asks the launcher to pin a shortcut that opens SimpleAppActivity for appId in its
            // own task. It needs MainActivity.instance, a non-empty appId, name and icon path, and
            // an icon file that BitmapFactory can decode; any missing piece replies success false.
            // Success means the request was submitted, and the user or the launcher still decides
            // whether the shortcut appears.
            case 4:
                Log.d("WebAppInterface", "addShortcut rid=" + rid + ",params=" + params);
                Context context = MainActivity.instance;
                if (context == null) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                Gson gson4;
                Map<String, Object> addShortcutOptions;
                String appId;
                String shortLabel;
                String iconPath;
                PendingIntent pendingIntent;
                Bitmap iconBitmap;
                gson4 = new Gson();
                addShortcutOptions = (Map<String, Object>) gson4.fromJson(params, Map.class);
                appId = (String) addShortcutOptions.get("appId");
                shortLabel = (String) addShortcutOptions.get("name");
                iconPath = (String) addShortcutOptions.get("icon");
                // The icon is decoded before the checks; a missing or undecodable file gives a
                // null bitmap, which the check below turns into failure.
                iconBitmap = BitmapFactory.decodeFile(iconPath);
                if (TextUtils.isEmpty(appId)
                        || TextUtils.isEmpty(shortLabel)
                        || TextUtils.isEmpty(iconPath)
                        || iconBitmap == null) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                // The shortcut action ACTION_SHORTCUT_SIMPLE_APP and the appId extra are what the
                // launched SimpleAppActivity receives in its intent.
                Intent intent = new Intent(App.appContext, SimpleAppActivity.class);
                intent.setAction("ACTION_SHORTCUT_SIMPLE_APP");
                intent.putExtra("appId", appId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_DOCUMENT combined with MULTIPLE_TASK starts each launch as a separate task
                // entry, the same combination openSimpleApp uses.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // The shortcut ID is the intent's URI form, which holds the action, component,
                // flags and appId extra, so two requests for the same appId produce the same ID.
                ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context.getApplicationContext(), intent.toUri(Intent.URI_INTENT_SCHEME))
                        .setShortLabel(shortLabel)
                        .setLongLabel(shortLabel)
                        .setIcon(IconCompat.createWithBitmap(iconBitmap))
                        .setIntent(intent)
                        .build();
                // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
                // used there and FLAG_UPDATE_CURRENT on earlier versions. Its IntentSender is the
                // callback the system fires once the shortcut has been pinned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                ShortcutManagerCompat.requestPinShortcut(context.getApplicationContext(), shortcut, pendingIntent.getIntentSender());
                this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                return;
            // Sends the main activity's whole task to the background; nonRoot true lets it work
            // even when this activity is not the task root. A null MainActivity.instance replies
            // false.
            case 5:
                Activity activity = MainActivity.instance;
                if (activity == null) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                activity.moveTaskToBack(true);
                this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                return;
            // Returns the pending deep link stored on MainActivity and then clears it, so each
            // stored link is handed out once. A second call, or an empty link, replies success
            // false.
            case 6:
                String getDeepLinkRet;
                MainActivity mainActivity = MainActivity.instance;
                if (mainActivity == null) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                String deeplink;
                deeplink = mainActivity.deepLink;
                if (deeplink == null || deeplink.isEmpty()) {
                    getDeepLinkRet = "{\"success\":false}";
                } else {
                    HashMap<String, Object> getDeepLinkPayload;
                    getDeepLinkPayload = new HashMap<String, Object>();
                    getDeepLinkPayload.put("deeplink", deeplink);
                    getDeepLinkRet = WebAppBridge.buildResponse(true, getDeepLinkPayload, new Gson());
                }
                this.webAppInterface.dispatchEvent(rid, getDeepLinkRet);
                // Cleared after the reply is sent, whether or not a link was present.
                mainActivity.deepLink = null;
                return;
            // Records analytics policy consent as granted before calling UMConfigure.init for the
            // phone device type. The reply is success unless one of these calls throws.
            case 7:
                Log.d("WebAppInterface", "initUM rid=" + rid + ",params=" + params);
                UMConfigure.submitPolicyGrantResult(App.appContext, true);
                UMConfigure.init(App.appContext, UMConfigure.DEVICE_TYPE_PHONE, "");
                this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                return;
            // Sends the current simple app's task to the background, uncovering what lies beneath
            // it. webAppInterface.context must be a SimpleAppActivity, or the cast throws.
            case 8:
                Log.d("WebAppInterface", "openMainPage rid=" + rid + ",params=" + params);
                ((SimpleAppActivity) this.webAppInterface.context).moveTaskToBack(true);
                this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                return;
            // Starts MainActivity from the bridge's context; NEW_TASK lets startActivity work even
            // when that context is not an activity.
            case 9:
                Log.d("WebAppInterface", "openMainPageV2 rid=" + rid + ",params=" + params);
                Intent openMainPageIntent = new Intent(this.webAppInterface.context, MainActivity.class);
                openMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.webAppInterface.context.startActivity(openMainPageIntent);
                this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                return;
            // Opens any deeplink URL with an implicit ACTION_VIEW intent that the system resolves.
            // A missing deeplink key, bad JSON or no matching handler (ActivityNotFoundException)
            // replies success false.
            case 10:
                try {
                    JSONObject opt;
                    String deepLinkUrl;
                    opt = new JSONObject(params);
                    deepLinkUrl = opt.getString("deeplink");
                    Intent implicitIntent;
                    implicitIntent = new Intent();
                    implicitIntent.setAction(Intent.ACTION_VIEW);
                    implicitIntent.setData(Uri.parse(deepLinkUrl));
                    implicitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.appContext.startActivity(implicitIntent);
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                } catch (Throwable e) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Extracts the zip at path into outputPath, creating the output directory first;
            // isAppPath is applied to outputPath. Each entry's target File comes from
            // WebAppBridge.resolveZipEntry: directory entries become directories, and file entries
            // are copied in buffered chunks, creating parent folders and overwriting existing
            // files. An IOException stops the extraction and replies false, leaving entries
            // already written in place.
            case 11:
                String unzipRet;
                String outputPath;
                Log.d("WebAppInterface", "unzip rid=" + rid + ",params=" + params);
                boolean unzipSuccess;
                Gson gson5;
                Map<String, Object> unzipOptions;
                String unzipPath;
                File outputFile;
                unzipSuccess = false;
                gson5 = new Gson();
                unzipOptions = (Map<String, Object>) gson5.fromJson(params, Map.class);
                unzipPath = (String) unzipOptions.get("path");
                outputPath = (String) unzipOptions.get("outputPath");
                Log.d("WebAppInterface", "unzip path=" + unzipPath + ", outputPath=" + outputPath);
                if (!this.webAppInterface.isAppPath(outputPath)) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                outputFile = new File(outputPath);
                if (!outputFile.exists()) {
                    outputFile.mkdirs();
                }
                try {
                    ZipEntry entry;
                    // try-with-resources closes the zip stream, and the file stream it wraps, on
                    // both a normal finish and an error.
                    try (ZipInputStream zipInput = new ZipInputStream(new FileInputStream(unzipPath))) {
                        while ((entry = zipInput.getNextEntry()) != null) {
                            File entryOutputFile = WebAppBridge.resolveZipEntry(outputFile, entry);
                            if (entry.isDirectory()) {
                                // An existing directory counts as success; only a failed creation
                                // aborts the whole extraction.
                                if (!entryOutputFile.isDirectory() && !entryOutputFile.mkdirs()) {
                                    throw new IOException("Failed to create directory " + entryOutputFile);
                                }
                            } else {
                                File parentDir = entryOutputFile.getParentFile();
                                // Parent folders are created here because a zip does not have to
                                // list directory entries before the files inside them.
                                if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
                                    throw new IOException("Failed to create directory " + parentDir);
                                }
                                FileOutputStream fos = new FileOutputStream(entryOutputFile);
                                try {
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    // read returns -1 at the end of the current entry, so the loop
                                    // copies exactly one entry. Example: a 2500-byte entry may
                                    // arrive as reads of 1024, 1024 and 452 bytes.
                                    while ((len = zipInput.read(buffer)) > 0) {
                                        fos.write(buffer, 0, len);
                                    }
                                } catch (Throwable throwable) {
                                    try {
                                        fos.close();
                                    } catch (Throwable throwable2) {
                                        throwable.addSuppressed(throwable2);
                                    }
                                    throw throwable;
                                }
                                fos.close();
                            }
                            // Skips any unread data of the entry before getNextEntry moves on.
                            zipInput.closeEntry();
                        }
                    }
                    // Reached only when every entry has been processed without an IOException.
                    unzipSuccess = true;
                } catch (IOException e) {
                    Log.e("WebAppInterface", "Error unzipping file: " + e.getMessage());
                }
                unzipRet = WebAppBridge.buildResponse(unzipSuccess, null, gson5);
                this.webAppInterface.dispatchEvent(rid, unzipRet);
                return;
            // Hands the whole params object to applyParams on the running SimpleAppActivity for
            // appId. When no activity is registered under that appId nothing happens, yet the
            // reply is still success. A missing appId key, bad JSON or a throw from applyParams
            // replies false.
            case 12:
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String appId2 = jsonObject.getString("appId");
                    SimpleAppActivity activity2 = (SimpleAppActivity) ((HashMap) SimpleApps.instance.store).get(appId2);
                    if (activity2 != null) {
                        activity2.applyParams(jsonObject);
                    }
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                } catch (Throwable e) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Registers the given WeChat app ID through WeChat.instance; success only means the
            // call returned without throwing.
            case 13:
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String appId3 = jsonObject.getString("appId");
                    WeChat.instance.registerWeChat(appId3);
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                } catch (Throwable e) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Creates an empty file at path once it passes isAppPath. Unlike makeDir, an existing
            // path replies false. Parent directories are not created, so a missing parent makes
            // createNewFile throw IOException, and the reply is false.
            case 14:
                Log.d("WebAppInterface", "createFile rid=" + rid + ",params=" + params);
                Gson gson6;
                Map<String, Object> options;
                String filePath;
                File newFile;
                gson6 = new Gson();
                options = (Map<String, Object>) gson6.fromJson(params, Map.class);
                filePath = (String) options.get("path");
                Log.d("WebAppInterface", "createFile path" + filePath);
                if (!this.webAppInterface.isAppPath(filePath)) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                    return;
                }
                newFile = new File(filePath);
                // 检查文件是否存在，若不存在则继续
                boolean createFileSuccess;
                String createFileRet;
                createFileSuccess = false;
                if (newFile.exists()) {
                    Log.d("WebAppInterface", "createFile: File already exists");
                } else {
                    try {
                        // 尝试创建新文件
                        if (newFile.createNewFile()) {
                            Log.d("WebAppInterface", "createFile: File created successfully");
                            createFileSuccess = true;
                        } else {
                            Log.e("WebAppInterface", "createFile: Failed to create file");
                        }
                    } catch (IOException e) {
                        // 捕获并记录创建文件时的异常
                        Log.e("WebAppInterface", "createFile: IOException while creating file", e);
                    }
                }
                createFileRet = WebAppBridge.buildResponse(createFileSuccess, null, gson6);
                Log.d("WebAppInterface", "createFile result: " + createFileRet);
                this.webAppInterface.dispatchEvent(rid, createFileRet);
                return;
            // Builds a WeChat PayReq from seven string fields and sends it through the IWXAPI held
            // in WeChat.instance.store. When no IWXAPI is stored, nothing is sent and the reply is
            // false. Success means sendReq accepted the request, not that the payment completed.
            case 15:
                boolean invoked;
                invoked = false;
                try {
                    PayReq req;
                    IWXAPI iWXAPI;
                    boolean invokeWeChatSuccess;
                    JSONObject jsonObject;
                    String payAppId;
                    String partnerId;
                    String prepayId;
                    String packageValue;
                    String nonceStr;
                    String timeStamp;
                    String sign;
                    jsonObject = new JSONObject(params);
                    // getString throws JSONException for any missing field, which lands in the
                    // catch and replies false; it also turns a numeric timeStamp into its string
                    // form.
                    payAppId = jsonObject.getString("appId");
                    partnerId = jsonObject.getString("partnerId");
                    prepayId = jsonObject.getString("prepayId");
                    packageValue = jsonObject.getString("packageValue");
                    nonceStr = jsonObject.getString("nonceStr");
                    timeStamp = jsonObject.getString("timeStamp");
                    sign = jsonObject.getString("sign");
                    req = new PayReq();
                    req.appId = payAppId;
                    req.partnerId = partnerId;
                    req.prepayId = prepayId;
                    req.packageValue = packageValue;
                    req.nonceStr = nonceStr;
                    req.timeStamp = timeStamp;
                    req.sign = sign;
                    invokeWeChatSuccess = false;
                    iWXAPI = (IWXAPI) WeChat.instance.store;
                    if (iWXAPI != null) {
                        invokeWeChatSuccess = iWXAPI.sendReq(req);
                    }
                    invoked = invokeWeChatSuccess;
                    this.webAppInterface.dispatchEvent(rid, invoked ? "{\"success\":true}" : "{\"success\":false}");
                } catch (Throwable e) {
                    Log.e("WebAppInterface", "拉起微信支付", e);
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Toggles FLAG_KEEP_SCREEN_ON on the simple app's window. With the flag as mask,
            // setFlags sets it when on is true and clears it when false. Window changes must
            // happen on the UI thread, so the change is posted there, and the reply can go out
            // before the change takes effect.
            case 16:
                try {
                    JSONObject j2;
                    boolean keepScreenOn;
                    j2 = new JSONObject(params);
                    // getBoolean throws when on is missing, which replies false; it also accepts
                    // the strings true and false.
                    keepScreenOn = j2.getBoolean("on");
                    SimpleAppActivity simpleActivity = (SimpleAppActivity) this.webAppInterface.context;
                    simpleActivity.runOnUiThread(() -> simpleActivity.getWindow().setFlags(keepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                } catch (Throwable e) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Logs an analytics event through MobclickAgent. The optional params object becomes a
            // string map in which every value goes through optString, so numbers and nested
            // objects become their text. Without params, the map passed is null.
            case 17:
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String s = jsonObject.getString("event");
                    JSONObject o = jsonObject.optJSONObject("params");
                    HashMap<String, String> hashMap = null;
                    if (o != null) {
                        hashMap = new HashMap<>();
                        Iterator keys = o.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = o.optString(key);
                            // Empty values are dropped. Example: params {"a":1,"b":""} produce the
                            // map {a=1}, because b's empty string is skipped.
                            if (TextUtils.isEmpty(value)) {
                                continue;
                            }
                            hashMap.put(key, value);
                        }
                    }
                    MobclickAgent.onEvent(App.appContext, s, hashMap);
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                } catch (Throwable e) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Saves a base64 image into the shared Pictures collection through MediaStore. A
            // data:image/jpeg or data:image/png prefix is stripped and chooses the format; any
            // other input is decoded as-is and saved as JPEG. The bitmap is re-encoded under a
            // timestamped name. An empty imgBase64, undecodable data or a failed insert all end in
            // success false.
            case 18:
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String imgBase64 = jsonObject.optString("imgBase64");
                    if (!TextUtils.isEmpty(imgBase64)) {
                        // 提取 MIME 类型
                        String mimeType = "jpg";
                        // contains followed by replace removes the prefix wherever it appears in
                        // the string, not only at the start.
                        if (imgBase64.contains("data:image/jpeg;base64,")) {
                            imgBase64 = imgBase64.replace("data:image/jpeg;base64,", "");
                            mimeType = "jpg";
                        } else if (imgBase64.contains("data:image/png;base64,")) {
                            imgBase64 = imgBase64.replace("data:image/png;base64,", "");
                            mimeType = "png";
                        } else {
                            // 无法从头部提取时默认为 jpg
                        }

                        // 解码 Base64 字符串
                        byte[] decodedString = Base64.getDecoder().decode(imgBase64);
                        // The basic decoder rejects line breaks and other non-base64 characters
                        // with IllegalArgumentException. decodeByteArray returns null for bytes
                        // that are not an image, and the getWidth call below then throws. Both
                        // cases end in the failure reply.
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        // 将 Bitmap 转换为 URI
                        ContentResolver contentResolver = this.webAppInterface.context.getContentResolver();

                        // 创建 ContentValues 保存信息
                        ContentValues values = new ContentValues();
                        // Example: a png prefix gives MIME type image/png and a name like
                        // saved_image_<millis>.png, while no prefix gives image/jpg and a .jpg
                        // name.
                        String suffix = mimeType.equals("jpg") ? "jpg" : "png";
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "saved_image_" + System.currentTimeMillis() + "." + suffix);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + mimeType);
                        // RELATIVE_PATH takes effect from Android 10, where it places the file in
                        // the Pictures folder.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                        values.put(MediaStore.MediaColumns.WIDTH, decodedByte.getWidth());
                        values.put(MediaStore.MediaColumns.HEIGHT, decodedByte.getHeight());

                        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) {
                            OutputStream outputStream = contentResolver.openOutputStream(uri);
                            if (outputStream != null) {
                                // Quality 100 sets JPEG to its highest quality; PNG is lossless
                                // and ignores the value.
                                decodedByte.compress(mimeType.equals("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, outputStream);
                                outputStream.close();

                                // The path passed to the scanner is the path component of the
                                // content URI, with the stored MIME type.
                                MediaScannerConnection.scanFile(this.webAppInterface.context, new String[]{uri.getPath()}, new String[]{values.getAsString(MediaStore.MediaColumns.MIME_TYPE)}, null);

                                this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                                return;
                            }
                        }
                        // 插入或打开输出流失败时回调失败
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                return;
            // Switches sensor listening on or off in the host activity. open defaults to false and
            // updateInterval to -1.0 when absent, and SensorListenerHost decides what those values
            // mean. The context must implement SensorListenerHost, or the cast throws and the
            // reply is false.
            case 19:
                try {
                    JSONObject opt2 = new JSONObject(params);
                    ((SensorListenerHost) this.webAppInterface.context).setSensorListening(
                            opt2.optBoolean("open", false),
                            opt2.optDouble("updateInterval", -1.0)
                    );
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                } catch (Throwable e2) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Routes a message to another app. The appId edge-logic goes to EdgeLogicHolder, and
            // any other appId goes to the bridge of that running SimpleAppActivity, both under
            // EVENT_EDGE_LOGIC_MESSAGE with the payload as JSON text or null. An empty appId, or
            // an appId with no running activity, replies false.
            case 20:
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String targetAppId = jsonObject.optString("appId");
                    if (TextUtils.isEmpty(targetAppId)) {
                        this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                        return;
                    }
                    JSONObject message = jsonObject.optJSONObject("payload");
                    // optString returns an empty string for a missing key, which the emptiness
                    // check above has already turned away.
                    if (TextUtils.equals("edge-logic", targetAppId)) {
                        EdgeLogicHolder.instance.sendEvent("EVENT_EDGE_LOGIC_MESSAGE", (message != null) ? message.toString() : null);
                    } else {
                        SimpleAppActivity targetActivity = (SimpleAppActivity) ((HashMap) SimpleApps.instance.store).get(targetAppId);
                        if (targetActivity == null) {
                            this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                            return;
                        } else {
                            targetActivity.bridge.dispatchMessage("EVENT_EDGE_LOGIC_MESSAGE", (message != null) ? message.toString() : null);
                        }
                    }
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                } catch (Throwable throwable) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Puts text on the clipboard as a plain-text clip with the given label. Both keys are
            // required, and a missing one replies false through the catch.
            case 21:
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String str1 = jsonObject.getString("text");
                    String str2 = jsonObject.getString("label");
                    ClipboardManager clipboardManager = (ClipboardManager) this.webAppInterface.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager == null) {
                        this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                        return;
                    } else {
                        ClipData clip = ClipData.newPlainText(str2, str1);
                        clipboardManager.setPrimaryClip(clip);
                        this.webAppInterface.dispatchEvent(rid, "{\"success\":true}");
                    }
                } catch (Throwable throwable) {
                    this.webAppInterface.dispatchEvent(rid, "{\"success\":false}");
                }
                return;
            // Brings a running simple app's task to the front, or starts a new SimpleAppActivity
            // task for it. Only an empty or missing appId replies false.
            case 22:
                Log.d("WebAppInterface", "openSimpleApp rid=" + rid + ",params=" + params);
                Map<String, Object> openAppOptions;
                Intent openAppIntent;
                String openAppRet;
                SimpleAppActivity simpleAppActivity;
                openAppRet = "{\"success\":true}";
                openAppOptions = (Map<String, Object>)(new Gson()).fromJson(params, Map.class);
                // The lookup runs before the empty check; a null appId simply finds nothing in the
                // HashMap.
                simpleAppActivity = (SimpleAppActivity) ((HashMap) SimpleApps.instance.store).get((String)openAppOptions.get("appId"));
                if (simpleAppActivity == null) {
                    if (TextUtils.isEmpty((String) openAppOptions.get("appId"))) {
                        openAppIntent = null;
                    } else {
                        openAppIntent = new Intent(App.appContext, SimpleAppActivity.class);
                        openAppIntent.setAction("ACTION_SIMPLE_APP");
                        // 将参数按类型放入 Intent extras
                        for (String optionKey : openAppOptions.keySet()) {
                            // The instanceof chain picks the putExtra overload. Gson parses every
                            // JSON number in a Map as Double, so numbers arrive as double extras,
                            // and nested objects or lists are left out.
                            Object optionValue = openAppOptions.get(optionKey);
                            if (optionValue instanceof String) {
                                openAppIntent.putExtra(optionKey, (String) optionValue);
                                continue;
                            }
                            if (optionValue instanceof Integer) {
                                openAppIntent.putExtra(optionKey, ((Integer) optionValue).intValue());
                                continue;
                            }
                            if (optionValue instanceof Double) {
                                openAppIntent.putExtra(optionKey, ((Double) optionValue).doubleValue());
                                continue;
                            }
                            if (optionValue instanceof Boolean) {
                                openAppIntent.putExtra(optionKey, ((Boolean) optionValue).booleanValue());
                            }
                        }
                        // Same NEW_DOCUMENT plus MULTIPLE_TASK combination as the shortcut intent,
                        // so each start opens a separate task.
                        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    }
                    if (openAppIntent == null) {
                        openAppRet = "{\"success\":false}";
                    } else {
                        App.appContext.startActivity(openAppIntent);
                    }
                } else {
                    ((ActivityManager)App.appContext.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(simpleAppActivity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
                }
                // In the bring-to-front path the reply stays success true, because moveTaskToFront
                // returns no result; MOVE_TASK_NO_USER_ACTION tells the system the user did not
                // directly request the move.
                this.webAppInterface.dispatchEvent(rid, openAppRet);
                return;
            // Cases 23 to 28 delegate to the private helpers above, and each helper sends its own
            // reply.
            case 23:
                readClipboard(rid, params);
                return;
            case 24:
                shareFile(rid, params);
                return;
            case 25:
                deleteFile(rid, params);
                return;
            case 26:
                renameFile(rid, params);
                return;
            case 27:
                getFileInfo(rid, params);
                return;
            case 28:
                listFiles(rid, params);
                return;
        }
    }

}
