/*
 * Registered as Robolectric's shadow for WebView, it adds a pair of view and script to a static
 * list on each evaluateJavascript call and then delegates to ShadowWebView, so tests can tell
 * which view received which script.
 */
package com.welradex.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that any WebView was asked to evaluate, in order (Robolectric runs no JavaScript). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so every WebView in the process appends to this one list.
     */
    public static final List<Map.Entry<WebView, String>> evaluated = new ArrayList<>();

    @RealObject
    private WebView realView;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(new AbstractMap.SimpleEntry<>(realView, script));
        super.evaluateJavascript(script, callback);
    }
}
