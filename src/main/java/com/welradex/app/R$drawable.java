/*
 * Integer IDs of the drawable resources, kept as static fields.
 */
package com.welradex.app;

public final class R$drawable {

    private R$drawable() {
    }

    public static int bg_launch = 0x7f070079;

    public static int icon_logo = 0x7f070099;

    public static int logo_text_launcher = 0x7f07009a;
}
