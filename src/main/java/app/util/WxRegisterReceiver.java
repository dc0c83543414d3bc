/*
 * Re-registers the app id with the WeChat open SDK each time a broadcast arrives. It uses the
 * IWXAPI instance held in the dispatcher's store field.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.bridge.MultiModeHandler;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public final class WxRegisterReceiver extends BroadcastReceiver {

    public final MultiModeHandler dispatcher;
    public final String appId;

    public WxRegisterReceiver(MultiModeHandler dispatcher, String appId) {
        this.dispatcher = dispatcher;
        this.appId = appId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // 收到广播时重新向微信注册应用
        IWXAPI wxAPI = (IWXAPI) dispatcher.store;
        boolean result = wxAPI.registerApp(appId);
        Log.d("j", "广播中注册给微信APP结果 " + result);
    }
}
