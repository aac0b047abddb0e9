/*
 * Debounces taps across the whole app with one static timestamp: a tap is accepted only if more
 * than 600 ms have passed since the last accepted tap or the last click() call.
 */
package com.calnotor.utils;

public class CheckClickable {
    static final long CLICKABLE_TIME = 600; //タップ 連打防止のための時間(ms)
    static long mClickTime = 0;

    /**
     * 呼び出しと同時に時間更新する!
     *
     * @return trueならタップ可能
     */
    public static boolean isClickable() {
        long systime = System.currentTimeMillis();
        if (mClickTime + CLICKABLE_TIME < systime) {
            click();
            return true;
        }
        return false;
    }

    public static void click() {
        mClickTime = System.currentTimeMillis();
    }
}
