/*
 * Wraps a Toast so that showing and ending run through a Handler on the main looper. show removes
 * any pending runnables and posts the show runnable after the delay; that runnable shows the toast
 * and posts the end runnable after the estimated display time. The end runnable and cancel both
 * call notifyCancel, which hands the toast to the listener and then drops it. Calling show again
 * before the first has appeared therefore replaces it, and only the latest request shows.
 */
package com.calnotor.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that can be shown after a delay (so a replaced toast has time to leave the screen) and
 * tells its listener when it is cancelled or has run its time.
 */
public class RepeatableToast {

    public interface OnCancelListener {
        void onCancelToast(Toast toast);
    }

    /**
     * Estimated on-screen times used only to time the end callback; any duration other than
     * Toast.LENGTH_LONG counts as short.
     */
    private static final long SHORT_DURATION_MS = 2000;
    private static final long LONG_DURATION_MS = 3500;

    private final Toast mToast;
    private final long mDurationMs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnCancelListener mOnCancelListener;
    private boolean mCancelled;

    private final Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops a show after cancel; show clears this flag before posting again.
            if (mCancelled) {
                return;
            }
            mToast.show();
            mHandler.postDelayed(mEndRunnable, mDurationMs);
        }
    };

    private final Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            notifyCancel();
        }
    };

    private RepeatableToast(Toast toast, int duration) {
        mToast = toast;
        mDurationMs = (duration == Toast.LENGTH_LONG) ? LONG_DURATION_MS : SHORT_DURATION_MS;
    }

    public static RepeatableToast makeText(Context context, CharSequence text, int duration) {
        return new RepeatableToast(Toast.makeText(context, text, duration), duration);
    }

    public static RepeatableToast makeText(Context context, int resId, int duration) {
        return new RepeatableToast(Toast.makeText(context, resId, duration), duration);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void show() {
        show(0);
    }

    /**
     * @param delayMillis time to wait before the toast appears
     */
    public void show(int delayMillis) {
        mCancelled = false;
        mHandler.removeCallbacks(mShowRunnable);
        mHandler.removeCallbacks(mEndRunnable);
        mHandler.postDelayed(mShowRunnable, Math.max(0, delayMillis));
    }

    public void cancel() {
        mCancelled = true;
        mHandler.removeCallbacks(mShowRunnable);
        mHandler.removeCallbacks(mEndRunnable);
        mToast.cancel();
        notifyCancel();
    }

    /**
     * The listener is cleared before it is called, so it fires at most once per
     * setOnCancelListener even if the end runnable and cancel both run, and a later show needs it
     * set again.
     */
    private void notifyCancel() {
        OnCancelListener listener = mOnCancelListener;
        mOnCancelListener = null;
        if (listener != null) {
            listener.onCancelToast(mToast);
        }
    }
}
