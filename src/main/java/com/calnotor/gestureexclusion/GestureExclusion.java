/*
 * Builds and applies system gesture exclusion rectangles for a view: one strip OMIT_WIDTH dp wide
 * down each side edge, starting at the top and at most MAX_HEIGHT dp tall. The layout wrappers
 * call onLayout to rebuild the two strips from the new bounds and apply them, and call onDraw to
 * apply the last built list again. Every path checks for API level 29 (Q) first and does nothing
 * below it.
 */
package com.calnotor.gestureexclusion;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class GestureExclusion {

    private static final int OMIT_WIDTH = 20; // dp
    private static final int MAX_HEIGHT = 200; // dp

    /**
     * Reused across layouts: it is empty until the first onLayout, and after that it holds exactly
     * two rects, left edge first.
     */
    private List<Rect> exclusionRects = new ArrayList<>();

    public static void setSystemGestureExclusionRects(View view, List<Rect> rects) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setSystemGestureExclusionRects(rects);
        }
    }

    public static void setSystemGestureExclusionRects(Window window, List<Rect> rects) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setSystemGestureExclusionRects(rects);
        }
    }

    public void onLayout(View view, int l, int t, int r, int b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final float density = view.getResources().getDisplayMetrics().density;
            // Truncating dp to px: at density 2.75, 20 dp gives 55 px and 200 dp gives 550 px.
            final int omitWidth = (int)(OMIT_WIDTH * density);
            final int maxHeight = (int)(MAX_HEIGHT * density);

            exclusionRects.clear();
            // exclusion rects are in the view's local coordinates
            int width = r - l;
            int height = b - t;
            // height + 1 > maxHeight is the same as height >= maxHeight. With width 1080, height
            // 1920 and maxHeight 550, the strips are (0,0,55,550) and (1025,0,1080,550); a view
            // 300 px tall gets strips 300 px tall.
            if(height + 1 > maxHeight) {
                exclusionRects.add(new Rect(0, 0, omitWidth, maxHeight));
                exclusionRects.add(new Rect(width - omitWidth, 0, width, maxHeight));
            }else{
                exclusionRects.add(new Rect(0, 0, omitWidth, height));
                exclusionRects.add(new Rect(width - omitWidth, 0, width, height));
            }

            // Passes the field's own list, so onDraw can apply the same rects later without
            // rebuilding them.
            setSystemGestureExclusionRects(view, exclusionRects);
        }
    }

    public void onDraw(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setSystemGestureExclusionRects(view, exclusionRects);
        }
    }
}
