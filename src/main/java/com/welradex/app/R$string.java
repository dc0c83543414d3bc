/*
 * Integer ID of the string resource, kept as a static field.
 */
package com.welradex.app;

public final class R$string {

    private R$string() {
    }

    public static int app_name = 0x7f0e001c;
}
