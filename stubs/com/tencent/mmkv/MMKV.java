/*
 * Stand-in for the MMKV key-value store, whose native library loads only on Android devices.
 * It has only the members that this app calls. Each collection (mmapID) is a properties file
 * in the root folder given to initialize, written on every change, so values last across restarts.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class MMKV {
    private static File rootDir;
    private static final Map<String, MMKV> collections = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                values.load(in);
            }
        }
    }

    public static synchronized String initialize(Context context, String rootDir) {
        MMKV.rootDir = new File(rootDir);
        MMKV.rootDir.mkdirs();
        collections.clear();
        return rootDir;
    }

    /**
     * Called before initialize, rootDir is null and the file is created in the working directory;
     * MMKV itself throws IllegalStateException there.
     */
    public static synchronized MMKV mmkvWithID(String mmapID) {
        MMKV collection = collections.get(mmapID);
        if (collection == null) {
            try {
                collection = new MMKV(new File(rootDir, URLEncoder.encode(mmapID, "UTF-8")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            collections.put(mmapID, collection);
        }
        return collection;
    }

    /**
     * Returns nothing here, whereas MMKV's putString returns the SharedPreferences.Editor it
     * implements.
     */
    public synchronized void putString(String key, String value) {
        values.setProperty(key, value);
        save();
    }

    public synchronized String getString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        save();
    }

    public synchronized String[] allKeys() {
        return values.stringPropertyNames().toArray(new String[0]);
    }

    private void save() {
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
