/*
 * Integer IDs of the colour resources, kept as static fields.
 */
package com.welradex.app;

public final class R$color {

    private R$color() {
    }

    public static int MainBackground = 0x7f050000;

    public static int Translucent = 0x7f050001;

    public static int White = 0x7f050002;
}
