/*
 * Converts a pixel count to dp by dividing by the system display density.
 */
package app.util;

import android.content.res.Resources;

public abstract class DisplayUnits {

    // 像素转为 dp
    public static float pxToDp(int px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
