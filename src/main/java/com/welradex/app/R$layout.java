/*
 * Integer layout IDs; MainActivity inflates activity_main and SimpleAppActivity inflates
 * activity_sapp.
 */
package com.welradex.app;

public final class R$layout {

    private R$layout() {
    }

    public static int activity_main = 0x7f0b001c;

    public static int activity_sapp = 0x7f0b001d;
}
