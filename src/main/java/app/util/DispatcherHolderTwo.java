package app.util;

import app.bridge.MultiModeHandler;

public abstract class DispatcherHolderTwo {
    public static final MultiModeHandler instance = new MultiModeHandler(2);
}
