/*
 * Converts between density-independent pixels and physical pixels using the display density,
 * rounding to the nearest int; at density 2.0, dpToPx(10) gives 20 and pxToDp(20) gives 10.
 */
package com.pelvilia.view.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class PixelUtil {
    private PixelUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * getPixelScaleFactor(context));
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / getPixelScaleFactor(context));
    }

    private static float getPixelScaleFactor(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (displayMetrics.density);
    }
}
