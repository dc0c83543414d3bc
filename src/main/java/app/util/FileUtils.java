/*
 * Provides file and stream helpers: a Bundle converted to JSON, a file recreated empty, a whole
 * stream read as text, and a stream copied to disk with progress reports. writeStreamToFile builds
 * on resetFile. It writes into a ".writing" sibling and renames that to the target only after the
 * input ends, so the target path is not filled by a partial copy. Each method that takes a stream
 * closes that stream in its finally block, whether it succeeds or fails.
 */
package app.util;

import android.os.Bundle;
import android.util.Log;

import app.bridge.MultiModeHandler;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public abstract class FileUtils {

    public static final String[] brands = {"xiaomi", "redmi", "huawei", "honor", "samsung", "oppo", "vivo", "oneplus", "meizu"};

    /**
     * Copies every Bundle entry into a plain map so that Gson serialises all keys and values as
     * one JSON object.
     */
    public static String bundleToJson(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return new Gson().toJson(map);
    }

    /**
     * Leaves an empty file at the path. An existing file is deleted; otherwise missing parent
     * directories are created. The delete and mkdirs results are only logged. The return value
     * comes from createNewFile, so it is false if the delete failed and the file still exists, or
     * if creation throws.
     */
    public static boolean resetFile(File file) {
        if (file.exists()) {
            Log.d("a", file.getAbsolutePath() + " delete " + file.delete());
        } else {
            File superFile = file.getParentFile();
            if (superFile != null && !superFile.exists()) {
                Log.d("a", superFile.getAbsolutePath() + " mkdir " + superFile.mkdirs());
            }
        }
        try {
            return file.createNewFile();
        } catch (Throwable e) {
            Log.e("a", file.getAbsolutePath() + " createFile error", e);
            return false;
        }
    }

    /**
     * Reads in 1024-char chunks with the platform default charset and returns the full text. Each
     * close sits in its own try, so a failure closing the reader does not skip closing the raw
     * stream.
     */
    public static String readStream(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = bufferedReader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, len);
            }
            return stringBuilder.toString();
        } catch (Throwable e) {
            Log.d("a", "readFile error", e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached only when reading threw; callers get null instead of partial text.
        return null;
    }

    /**
     * Copies the stream into "<filePath>.writing" and reports an integer percent after each chunk.
     * Example: totalLength 2048, first 1024-byte read, 1024/2048*100 gives 50. A totalLength of 0
     * means the size is unknown and progress is skipped. If more bytes arrive than announced, the
     * percent passes 100.
     */
    public static boolean writeStreamToFile(String filePath, InputStream inputStream, long totalLength, MultiModeHandler requestHandler) {
        boolean success = false;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);
            final File writingFile = new File(filePath + ".writing");
            // If the temporary file cannot be prepared, nothing is read and the result stays
            // false.
            if (resetFile(writingFile)) {
                fileOutputStream = new FileOutputStream(writingFile);
                byte[] buffer = new byte[1024];
                int len;
                long totalLen = 0;
                while ((len = bufferedInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                    totalLen += len;
                    if (totalLength != 0) {
                        int percent = (int) (((double) totalLen / totalLength) * 100);
                        requestHandler.reportProgress(percent);
                    }
                }
                final File finishFile = new File(filePath);
                // The rename result becomes the return value. A failed rename leaves the data
                // under the ".writing" name.
                success = writingFile.renameTo(finishFile);
                Log.d("a", writingFile.getAbsolutePath() + " file rename finish " + success);
            }
        } catch (Throwable e) {
            Log.e("a", "writeFile inputStream error", e);
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable ignored) {
            }
            // The output file is closed last, after both input streams, each close guarded on its
            // own.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return success;
    }

}
