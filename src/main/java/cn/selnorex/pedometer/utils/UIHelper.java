/*
 * Scales sizes from the 640 x 1136 design to this screen by the ratio of pixel counts, and
 * truncates the result toward zero.
 */
package cn.selnorex.pedometer.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Scales sizes given for a 640 x 1136 design screen to this screen. */
public class UIHelper {
    private static final float DESIGN_WIDTH = 640f;
    private static final float DESIGN_HEIGHT = 1136f;
    private DisplayMetrics dm;

    public UIHelper(Activity activity) {
        dm = activity.getResources().getDisplayMetrics();
    }

    public int computeHeightScale(int height) {
        // For example, 100 on a screen 1920 pixels tall gives 100 * 1920 / 1136 = 169.01, which
        // becomes 169.
        return (int) (height * dm.heightPixels / DESIGN_HEIGHT);
    }

    public int computeWidthScale(int width) {
        return (int) (width * dm.widthPixels / DESIGN_WIDTH);
    }
}
