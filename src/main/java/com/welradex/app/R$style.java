/*
 * Integer ID of the style resource, kept as a static field.
 */
package com.welradex.app;

public final class R$style {

    private R$style() {
    }

    public static int Theme_Main = 0x7f0f021e;
}
