/*
 * Integer view IDs; the activities use them to look up their WebView or its container.
 */
package com.welradex.app;

public final class R$id {

    private R$id() {
    }

    public static int web = 0x7f0801f1;

    public static int web_container = 0x7f0801f2;
}
