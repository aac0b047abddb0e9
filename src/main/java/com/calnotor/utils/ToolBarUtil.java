/*
 * Shows, hides or toggles an activity's support action bar together with the window's system UI
 * flags, and vertically centers a toolbar's children. The action bar methods do nothing when the
 * activity has no support action bar. LAYOUT_STABLE and LAYOUT_FULLSCREEN are set in both states,
 * so content is laid out the same way whether or not the status bar is hidden; only FULLSCREEN is
 * added while the bar is hidden.
 */
package com.calnotor.utils;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ToolBarUtil {
    /**
     * Flips between the two states depending on whether the action bar is currently showing.
     */
    public static void showOrHideTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                actionBar.hide();
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                actionBar.show();
            }
        }
    }

    /**
     * Returns false when the activity has no support action bar.
     */
    public static boolean isShowing(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            return actionBar.isShowing();
        }
        return false;
    }

    /**
     * Acts only when the bar is hidden, so repeated calls are harmless; initTitleBar instead shows
     * the bar and resets the flags unconditionally.
     */
    public static void showTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (!actionBar.isShowing()) {
                actionBar.show();
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    /**
     * Acts only when the bar is showing, and applies the same flags as the hide branch of
     * showOrHideTitleBar.
     */
    public static void hideTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    public static void initTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            actionBar.show();
        }
    }

    public static void setVirticalCenterLayout(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }

        // Re-applied after every layout pass because the toolbar's own layout resets child
        // positions. offsetTopAndBottom moves a child without requesting layout, so this does not loop.
        toolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = toolbar.getHeight();
                int count = toolbar.getChildCount();
                View child = null;
                for (int i = 0; i < count; i++) {
                    child = toolbar.getChildAt(i);
                    // Example: a toolbar height of 56, a child height of 24 and a top of 0 give an
                    // offset of 16, so the child moves down by 16. On a later pass, with the top
                    // already at 16, the move is 0.
                    int offset = (height - child.getHeight()) / 2;
                    child.offsetTopAndBottom(offset - child.getTop());
                }
            }
        });
    }
}
