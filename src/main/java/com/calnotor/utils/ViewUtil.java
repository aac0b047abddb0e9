/*
 * View helpers shared by the home lists and the editors: dp to px, fade and slide in/out, and the
 * scale a view inherits from its parents.
 */
package com.calnotor.utils;

import android.content.Context;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

public class ViewUtil {
    /**
     * Duration in milliseconds used by the one-argument fade overloads.
     */
    private static final int DEFAULT_ANIMATION_TIME = 200;

    /**
     * Scales dp by the display density from the context's resources, so 8 dp on a density-2 screen
     * gives 16 px.
     */
    public static float convertDpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static void visibleViewWithAnimation(View view) {
        visibleViewWithAnimation(view, DEFAULT_ANIMATION_TIME);
    }

    public static void visibleViewWithAnimation(View view, int duration) {
        if (view == null) {
            return;
        }
        // The animator of a view is reused between calls, and cancelling it first means the end
        // action of a running hide never runs, so it cannot set the view INVISIBLE after this
        // fade-in starts.
        view.animate().cancel();
        // Only a view that is not already visible starts from alpha 0, so a fade-out that was cut
        // short reverses from its current alpha instead of flashing.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        // Clears any listener left on the reused animator so it does not fire for this fade.
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void hideViewWithAnimation(View view) {
        hideViewWithAnimation(view, DEFAULT_ANIMATION_TIME);
    }

    public static void hideViewWithAnimation(final View view, int duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        // The view becomes INVISIBLE, keeping its layout space, only when the fade ends normally.
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Slides the view up from below its own height while it fades in.
     */
    public static void visibleViewWithSlideAnimation(View view, int duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            // The start offset is the current height, which is 0 before the first layout, so an
            // unmeasured view appears without sliding.
            view.setTranslationY(view.getHeight());
            view.setVisibility(View.VISIBLE);
        }
        view.animate().translationY(0f).setDuration(duration).setListener(null);
    }

    public static void hideViewWithSlideAnimation(final View view, int duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        // After sliding down by its own height the view turns INVISIBLE, so the next slide-in
        // resets its offset and slides up again.
        view.animate().translationY(view.getHeight()).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Product of the scales of the view and all its parents.
     */
    public static PointF getParentTraverseScale(View view) {
        // Multiplies in each ancestor while the parent is a View and stops at the first parent
        // that is not, so a view at 0.5 inside a parent at 2 gives 1.0 on that axis.
        PointF scale = new PointF(view.getScaleX(), view.getScaleY());
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View parentView = (View) parent;
            scale.x *= parentView.getScaleX();
            scale.y *= parentView.getScaleY();
            parent = parentView.getParent();
        }
        return scale;
    }
}
