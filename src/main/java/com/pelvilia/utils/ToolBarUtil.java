/*
 * Static helpers that show or hide an activity's support action bar together with the status bar,
 * and that vertically center a Toolbar's children. Every show path sets LAYOUT_STABLE and
 * LAYOUT_FULLSCREEN so content keeps laying out under the system bars. Every hide path adds
 * FULLSCREEN to hide the status bar too. With no support action bar, each method does nothing and
 * isShowing returns false.
 */
package com.pelvilia.utils;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ToolBarUtil {

    /**
     * Flips the current state: a showing bar is hidden along with the status bar, and a hidden bar
     * is shown with the status bar back.
     */
    public static void showOrHideTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null){
            if (actionBar.isShowing()) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
                actionBar.hide();
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                actionBar.show();
            }
        }
    }

    public static boolean isShowing(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            return actionBar.isShowing();
        }
        return false;
    }

    public static void showTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        // Unlike initTitleBar, this does nothing when the bar is already showing.
        if(actionBar != null && !actionBar.isShowing()){
            actionBar.show();
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public static void hideTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        }
    }

    /**
     * Shows the bar and sets the flags unconditionally. Because setSystemUiVisibility replaces all
     * flags, this clears a FULLSCREEN left by an earlier hide.
     */
    public static void initTitleBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            actionBar.show();
        }
    }

    public static void setVirticalCenterLayout(final Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        // Runs after every layout of the toolbar and places each child's top at half the spare
        // height. A 56-pixel toolbar with a 40-pixel child gives top 8, and a child taller than
        // the toolbar gets a negative top.
        toolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = toolbar.getHeight();
                int childCount = toolbar.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = toolbar.getChildAt(i);
                    child.setTop((height - child.getHeight()) / 2);
                }
            }
        });
    }
}
