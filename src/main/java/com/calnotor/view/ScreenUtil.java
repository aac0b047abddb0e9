package com.calnotor.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Layout sizes for views drawn edge to edge.
 */
public class ScreenUtil {

    /**
     * Layout params that make a view cover the whole screen, under the status and navigation bars.
     *
     * @param context context of the screen
     * @param keepAspect true to keep the view square to the shorter side of the screen
     */
    public static FrameLayout.LayoutParams getFullscreenLayoutParams(Context context, boolean keepAspect) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (width <= 0 || height <= 0) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (keepAspect) {
            width = height = Math.min(width, height);
        }
        return new FrameLayout.LayoutParams(width, height);
    }
}
