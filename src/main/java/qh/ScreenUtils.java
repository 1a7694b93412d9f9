/*
 * Reads the display's pixel width from system resources, so no Context is needed.
 */
package qh;

import android.content.res.Resources;

public class ScreenUtils {
    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
