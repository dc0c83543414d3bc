/*
 * Holds one static MultiModeHandler, built with argument 2, shared by every caller.
 */
package app.util;

import app.bridge.MultiModeHandler;

public abstract class WeChat {
    public static final MultiModeHandler instance = new MultiModeHandler(2);
}
