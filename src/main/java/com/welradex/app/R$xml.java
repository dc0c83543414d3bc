/*
 * Integer ID of the XML resource, kept as a static field.
 */
package com.welradex.app;

public final class R$xml {

    private R$xml() {
    }

    public static int file_paths = 0x7f110000;
}
