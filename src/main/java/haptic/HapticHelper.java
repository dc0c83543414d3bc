package haptic;

/**
 * Holds the vibrator that the bridge sets and impactFeedback drives.
 */
public final class HapticHelper {
    public final int kind;
    public Object vibrator;

    public HapticHelper(int kind) {
        this.kind = kind;
    }
}
