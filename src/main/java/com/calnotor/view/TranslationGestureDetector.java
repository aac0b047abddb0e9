/*
 * Turns a stream of touch events into per-move drag steps. onTouchEvent keeps the last pointer
 * position in mLastX/mLastY and, on each one-finger move, stores the step in mDeltaX/mDeltaY
 * before calling the listener, which reads them back through the getters during that call.
 * mInProgress gates moves: ACTION_DOWN sets it, and a second pointer, ACTION_UP or ACTION_CANCEL
 * clear it, so no step follows until a fresh ACTION_DOWN.
 */
package com.calnotor.view;

import android.view.MotionEvent;

/**
 * Detects a one-finger drag. Each move reports how far the pointer went since the last report, in
 * pixels. A second finger ends the drag until all fingers are lifted.
 */
public class TranslationGestureDetector {

    public interface TranslationGestureListener {
        void onTranslation(TranslationGestureDetector translationDetector);
    }

    private final TranslationGestureListener mListener;
    private float mDeltaX;
    private float mDeltaY;
    private float mLastX;
    private float mLastY;
    private boolean mInProgress;

    public TranslationGestureDetector(TranslationGestureListener listener) {
        mListener = listener;
    }

    public float getDeltaX() {
        return mDeltaX;
    }

    public float getDeltaY() {
        return mDeltaY;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDeltaX = 0f;
                mDeltaY = 0f;
                mInProgress = true;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                mInProgress = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mInProgress || event.getPointerCount() != 1) {
                    return false;
                }
                // Example: last (100, 50), pointer now at (103, 48) gives a step of (3, -2); the
                // last position then moves on, so the next step counts from (103, 48).
                mDeltaX = event.getX() - mLastX;
                mDeltaY = event.getY() - mLastY;
                mLastX = event.getX();
                mLastY = event.getY();
                // A zero step or no listener returns false, so the event is not reported as
                // consumed.
                if ((mDeltaX != 0f || mDeltaY != 0f) && mListener != null) {
                    mListener.onTranslation(this);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                return false;
            default:
                return false;
        }
    }
}
