/*
 * Sets up process-wide state at startup. The constructor and attachBaseContext publish the
 * instance and base context through static fields before onCreate runs. onCreate then prepares
 * MMKV storage, derives a channel name from the device brand, pre-initializes the Umeng SDK with
 * it and finally initializes EdgeLogicHolder.instance.
 */
package com.welradex.app;

import android.app.Application;
import android.content.Context;

import app.bridge.EdgeLogicHolder;

import app.util.FileUtils;

import com.tencent.mmkv.MMKV;

public class App extends Application {

    public static Context appContext;
    public static App instance;

    public App() {
        instance = this;
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        android.os.SystemClock.uptimeMillis();

        String rootDir = getFilesDir().getAbsolutePath();
        // Key-value files live in a local-data folder under the app's private files directory.
        MMKV.initialize(this, rootDir + "/local-data");

        String brand = android.os.Build.BRAND;
        android.util.Log.d("App", "testBrand=" + brand);
        String brand2 = null;
        brand = brand.toLowerCase();
        // Takes the first FileUtils.brands entry that contains the lower-cased brand, so brand
        // "ABC" matches an entry holding "abc". With no match the channel becomes "others".
        for (String e : FileUtils.brands) {
            if (e.contains(brand)) {
                brand2 = e;
                break;
            }
        }
        if (null == brand2) {
            brand2 = "others";
        }
        android.util.Log.d("App", "brand=" + brand2);

        String token = "YOUR_UMENG_APPKEY";
        String thisChannel = brand2;
        com.umeng.commonsdk.UMConfigure.preInit(this, token, thisChannel);
        com.umeng.commonsdk.UMConfigure.setLogEnabled(false);

        EdgeLogicHolder.instance.initialize(this);
    }
}
