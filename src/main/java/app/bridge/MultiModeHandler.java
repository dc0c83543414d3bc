/*
 * Plays one of several unrelated roles chosen by kind, reading the two Object fields primary and
 * store differently for each role. Kind 5 is a grouped pool: primary maps each PoolKey to a
 * LinkedEntry group, and store is the head sentinel of a circular list. addToLruEntry appends
 * groups at the tail, pollFromLru moves a group to the front and takes from it, and evictEldest
 * drains groups from the tail. The default kind keeps open app activities by appId in store, with
 * a main-thread Handler in primary; calls from other threads are re-posted to that Handler. Each
 * method casts the fields to the types it expects, so it only works on an instance built with the
 * matching layout.
 */
package app.bridge;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.welradex.app.App;
import com.welradex.app.view.SimpleAppActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util.ActionTask;
import app.util.AppActivityTask;
import app.util.WxRegisterReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import recycle.LinkedEntry;
import recycle.PoolKey;

public final class MultiModeHandler {
    public static final int DEFAULT_MODE = 0;
    public static final int FALLBACK_MODE = 0;
    public final int kind;
    public final Object primary;
    /**
     * Not final because registerWeChat replaces it with the IWXAPI it creates.
     */
    public Object store;

    /**
     * Takes kind, then primary, then store; the four-argument constructor takes store before
     * primary, so switching constructors swaps the roles of the two objects.
     */
    public MultiModeHandler(int i2, Object obj, Object obj2) {
        this.kind = i2;
        this.primary = obj;
        this.store = obj2;
    }

    public MultiModeHandler(Object obj, Object obj2, int i2, boolean z) {
        this.kind = i2;
        this.store = obj;
        this.primary = obj2;
    }

    /**
     * Sends JSON such as {"appId":"a1","status":"OPEN","from":"shortcut"} as
     * EVENT_SIMPLE_APP_STATUS; a null from, as closeApp passes, leaves that key out because
     * JSONObject.put with null removes it. Any Throwable is swallowed, so reporting never breaks
     * opening or closing an app.
     */
    public static void reportAppStatus(String appId, String status, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId", appId);
            jsonObject.put("status", status);
            jsonObject.put("from", from);
            EdgeLogicHolder.instance.sendEvent("EVENT_SIMPLE_APP_STATUS", jsonObject.toString());
        } catch (Throwable unused) {
        }
    }

    /**
     * Kind 5 only. A key seen for the first time gets a new group at the tail, the least recently
     * used end; values pile up in the group's list, and pollFromLru or evictEldest later take the
     * last one added.
     */
    public void addToLruEntry(PoolKey key, Object obj) {
        HashMap map = (HashMap) this.primary;
        LinkedEntry entry = (LinkedEntry) map.get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            entry.prev = entry;
            // link the new entry in at the tail, just before the head sentinel
            LinkedEntry head = (LinkedEntry) this.store;
            entry.prev = head.prev;
            entry.next = head;
            head.prev = entry;
            entry.prev.next = entry;
            map.put(key, entry);
        } else {
            // The map already holds an equal key in the existing group, so the passed-in one is
            // released rather than kept.
            key.release();
        }
        if (entry.values == null) {
            entry.values = new ArrayList();
        }
        entry.values.add(obj);
    }

    public void closeApp(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // The app map in store is only read or changed on the main thread; a call from another
        // thread is handed to the main-thread Handler as an ActionTask instead.
        if (!Looper.getMainLooper().isCurrentThread()) {
            ((Handler) this.primary).post(new ActionTask(this, appId, 0));
        } else {
            ((HashMap) this.store).remove(appId);
            reportAppStatus(appId, "CLOSE", null);
        }
    }

    /**
     * Unlike closeApp, an empty appId is not filtered here; an unknown id just finds no activity
     * and does nothing.
     */
    public void finishApp(String appId) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            ((Handler) this.primary).post(new ActionTask(this, appId, 1));
            return;
        }
        SimpleAppActivity simpleAppActivity = (SimpleAppActivity) ((HashMap) this.store).get(appId);
        if (simpleAppActivity != null) {
            simpleAppActivity.finishAndRemoveTask();
        }
    }

    /**
     * Kind 14: store keeps each key once, in first-seen order, and primary maps the key to its
     * list. Repeated calls return the same list object, so callers add to it in place;
     * synchronized stops two threads from creating two lists for one key.
     */
    public synchronized List getOrCreateList(String str) {
        List list;
        if (!((ArrayList) this.store).contains(str)) {
            ((ArrayList) this.store).add(str);
        }
        list = (List) ((HashMap) this.primary).get(str);
        if (list == null) {
            list = new ArrayList();
            ((HashMap) this.primary).put(str, list);
        }
        return list;
    }

    /**
     * Looks up or creates the key's group and moves it to the front, just after the head, which
     * marks it as most recently used, then takes its newest value. An unknown key still leaves an
     * empty group behind, which evictEldest removes later; with no values the result is null.
     */
    public Object pollFromLru(PoolKey key) {
        HashMap map = (HashMap) this.primary;
        LinkedEntry entry = (LinkedEntry) map.get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            map.put(key, entry);
        } else {
            key.release();
        }
        // unlink the entry and move it right after the head sentinel
        LinkedEntry previous = entry.prev;
        previous.next = entry.next;
        entry.next.prev = previous;
        LinkedEntry head = (LinkedEntry) this.store;
        entry.next = head.next;
        entry.prev = head;
        LinkedEntry following = entry.next;
        following.prev = entry;
        entry.prev.next = entry;
        ArrayList arrayList = entry.values;
        int size = arrayList != null ? arrayList.size() : 0;
        if (size > 0) {
            return entry.values.remove(size - 1);
        }
        return null;
    }

    /**
     * A second activity for the same appId replaces the first in the map, and an OPEN status is
     * then reported with from.
     */
    public void registerActivity(String appId, SimpleAppActivity simpleAppActivity, String from) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            ((Handler) this.primary).post(new AppActivityTask(this, appId, simpleAppActivity, from));
            return;
        }
        ((HashMap) this.store).put(appId, simpleAppActivity);
        Log.d("j", "快捷方式排查：" + appId + "加到前台");
        reportAppStatus(appId, "OPEN", from);
    }

    /**
     * store then holds the API object; each call also registers one more receiver for the refresh
     * broadcast on the application context.
     */
    public void registerWeChat(String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(App.appContext, appId, true);
        this.store = api;
        Log.d("j", "注册给微信APP结果 " + api.registerApp(appId));
        App.appContext.registerReceiver(new WxRegisterReceiver(this, appId), new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Needs primary to be a WebAppBridge and store a String. Progress 42 becomes the payload
     * {"progress":42}, posted to the bridge's main-thread Handler as an EvaluateJsTask of mode 2.
     */
    public void reportProgress(int i2) {
        Log.d("WebAppInterface", "onProgress progress=" + i2);
        String str = "{\"progress\":" + i2 + "}";
        WebAppBridge webAppBridge = (WebAppBridge) this.primary;
        String str2 = (String) this.store;
        webAppBridge.mainHandler.post(new EvaluateJsTask(webAppBridge, str2, str, 2));
    }

    /**
     * Walks from the tail, the least recently polled group, toward the head and returns the newest
     * value of the first non-empty group. Example: if tail group C is empty and B holds [x, y], C
     * is unlinked, dropped from the map and its key released, then y is returned. Returns null
     * once the walk reaches the head.
     */
    public Object evictEldest() {
        LinkedEntry head = (LinkedEntry) this.store;
        LinkedEntry entry = head.prev;
        Object obj = null;
        while (true) {
            boolean atHead = entry.equals(head);
            Object key = entry.key;
            if (atHead) {
                return null;
            }
            ArrayList arrayList = entry.values;
            int size = arrayList != null ? arrayList.size() : 0;
            if (size > 0) {
                obj = entry.values.remove(size - 1);
            }
            if (obj != null) {
                return obj;
            }
            // empty group: drop it from the list and the map
            LinkedEntry previous = entry.prev;
            previous.next = entry.next;
            entry.next.prev = previous;
            ((HashMap) this.primary).remove(key);
            ((PoolKey) key).release();
            // Unlinking left entry.prev untouched, so this still steps toward the head.
            entry = entry.prev;
            obj = null;
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 5:
                // Lists groups from the front; groups k1 with 2 values and k2 with none print as
                // GroupedLinkedMap( {k1:2}, {k2:0} ).
                StringBuilder sb = new StringBuilder("GroupedLinkedMap( ");
                LinkedEntry head = (LinkedEntry) this.store;
                LinkedEntry entry = head.next;
                boolean z = false;
                while (!entry.equals(head)) {
                    z = true;
                    sb.append('{');
                    sb.append(entry.key);
                    sb.append(':');
                    ArrayList arrayList = entry.values;
                    sb.append(arrayList != null ? arrayList.size() : 0);
                    sb.append("}, ");
                    entry = entry.next;
                }
                if (z) {
                    // Trims the trailing ", " only when at least one group was printed.
                    sb.delete(sb.length() - 2, sb.length());
                }
                sb.append(" )");
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * kind picks the field layout: 5 sets up the pool, 13 an AtomicReference with an ArrayMap, 14
     * the ordered key list with its map, and any other kind the app map with a main-thread
     * Handler. Kind 2 leaves both fields null.
     */
    public MultiModeHandler(int i2) {
        this.kind = i2;
        switch (i2) {
            case 2:
                this.primary = null;
                break;
            case 5:
                this.store = new LinkedEntry(null);
                this.primary = new HashMap();
                break;
            case 13:
                this.store = new AtomicReference();
                this.primary = new ArrayMap();
                break;
            case 14:
                this.store = new ArrayList();
                this.primary = new HashMap();
                break;
            default:
                this.store = new HashMap();
                this.primary = new Handler(Looper.getMainLooper());
                break;
        }
    }
}
