/*
 * Holds one static MultiModeHandler, built with argument 1, shared by every caller.
 */
package app.util;

import app.bridge.MultiModeHandler;

public abstract class SimpleApps {
    public static final MultiModeHandler instance = new MultiModeHandler(1);
}
