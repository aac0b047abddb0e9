package com.calnotor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on the screen: taps sent to a window where a user's land, each a moment after the last (the app drops taps within 600 ms of another). */
public final class Finger {
    private Finger() {
    }

    /** A tap at (x, y) of the window. */
    public static void touch(View window, float x, float y) throws InterruptedException {
        Thread.sleep(610);
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap in the middle of a control, as it lies in its window. */
    public static void tap(View control) throws InterruptedException {
        int[] at = new int[2];
        control.getLocationInWindow(at);
        touch(control.getRootView(), at[0] + control.getWidth() / 2f, at[1] + control.getHeight() / 2f);
    }
}
