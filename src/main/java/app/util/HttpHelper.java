/*
 * Performs one blocking HTTP request described by a JSON parameter object. It returns the status
 * code, the flattened headers, and either the body text or whether saving the body to a file
 * succeeded. httpRequest reads the url, method, timeouts, headers and body from the parameters. In
 * file mode it passes the connection's input stream and the Content-Length to
 * FileUtils.writeStreamToFile, which reports progress through the given handler. headersToJson
 * turns the header map into the JSON put under "headers".
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import app.bridge.MultiModeHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class HttpHelper {

    // 线程池
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    // 将Map<String,List<String>>的响应头转换为JSONObject，同一header的多个值直接拼接
    public static JSONObject headersToJson(Map<String, List<String>> httpHeaders) {
        JSONObject httpHeaderJson = new JSONObject();
        for (String key : httpHeaders.keySet()) {
            List<String> valList = httpHeaders.get(key);
            if (valList == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (String v : valList) {
                sb.append(v);
            }
            try {
                // HttpURLConnection lists the status line under a null key, so it ends up under
                // the empty-string key.
                httpHeaderJson.put(key != null ? key : "", sb.toString());
            } catch (Throwable e) {
                Log.d("b", "headerMapToJson error", e);
            }
        }
        return httpHeaderJson;
    }

    // 发起请求和读取响应
    public static JSONObject httpRequest(JSONObject params, MultiModeHandler requestHandler) {
        final String method;
        final String url = params.optString("url");
        // optString yields "" for an absent url, so a missing or empty url returns null before any
        // connection is opened.
        if (TextUtils.isEmpty(url)) {
            Log.e("b", "httpRequest request url is null");
            return null;
        }
        method = params.optString("method", "GET");

        JSONObject result;
        HttpURLConnection connection = null;
        PrintWriter writer = null;
        BufferedReader bodyReader = null;
        try {
            final URL urlInstance = new URL(url);
            connection = (HttpURLConnection) urlInstance.openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            // Both timeouts are in milliseconds and default to 5000 when the parameter is absent.
            connection.setConnectTimeout(params.optInt("connectTimeout", 5000));
            connection.setReadTimeout(params.optInt("readTimeout", 5000));
            // 设置请求头
            JSONObject headers = params.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> iterator = headers.keys(); iterator.hasNext(); ) {
                    final String headerKey = iterator.next();
                    connection.setRequestProperty(headerKey, headers.optString(headerKey));
                }
            }
            final String bodyStr = params.optString("body");
            // A request body is sent only when non-empty. setDoOutput must come before
            // getOutputStream.
            if (!TextUtils.isEmpty(bodyStr)) {
                connection.setDoOutput(true);
                writer = new PrintWriter(connection.getOutputStream());
                writer.write(bodyStr);
                writer.flush();
            }

            result = new JSONObject();
            // 输出响应状态码
            result.put("code", connection.getResponseCode());
            // 输出头信息
            final Map<String, List<String>> httpHeaders = connection.getHeaderFields();
            result.put("headers", headersToJson(httpHeaders));

            // Kept separate so that a failure reading the body still returns code and headers. For
            // example, a 404 makes getInputStream throw, and the result then has no "body" key.
            try {
                // The mere presence of outputFilePath selects file mode, whatever its value.
                if (!params.has("outputFilePath")) {
                    // 读取响应体
                    bodyReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    char[] buffer = new char[1024];
                    int len;
                    while ((len = bodyReader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, len);
                    }
                    result.put("body", stringBuilder.toString());
                } else {
                    long totalLength = 0;
                    // The Content-Length match ignores case. Without that header totalLength stays
                    // 0, which turns off progress. An unparsable value throws here and leaves
                    // outputFileSuccess unset.
                    for (String key : httpHeaders.keySet()) {
                        if ("content-length".equalsIgnoreCase(key)) {
                            totalLength = Long.parseLong(httpHeaders.get(key).get(0));
                            break;
                        }
                    }
                    Log.d("b", "totalLength=" + totalLength);
                    // 写入输出文件
                    result.put("outputFileSuccess", FileUtils.writeStreamToFile(params.getString("outputFilePath"), connection.getInputStream(), totalLength, requestHandler));
                }
            } catch (Throwable e) {
                Log.e("b", "getInputStream error", e);
            }
            return result;
        } catch (Throwable e) {
            Log.e("b", "httpRequest error", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
            try {
                if (bodyReader != null) {
                    bodyReader.close();
                }
            } catch (Throwable e) {
                Log.e("b", "httpRequest close bodyReader error", e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after an outer failure, such as a malformed URL, a connection error or a body
        // write error.
        return null;
    }

}
