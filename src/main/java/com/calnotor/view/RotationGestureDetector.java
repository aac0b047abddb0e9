/*
 * Follows the angle of the line from pointer index 0 to pointer index 1 across touch events. When
 * the second finger goes down it records the starting angle. Each move computes the change since
 * the previous move, stores it and calls the listener, which reads it through getDeltaAngle.
 * Tracking stops when the pointers drop back to one or when the gesture ends or is cancelled.
 */
package com.calnotor.view;

import android.view.MotionEvent;

/**
 * Detects a two-finger twist. Each move reports the change of the angle of the line between the
 * first two pointers since the last report, in degrees (clockwise positive on screen).
 */
public class RotationGestureDetector {

    public interface RotationGestureListener {
        void onRotation(RotationGestureDetector rotationDetector);
    }

    private final RotationGestureListener mListener;
    private float mDeltaAngle;
    private float mLastAngle;
    private boolean mInProgress;

    public RotationGestureDetector(RotationGestureListener listener) {
        mListener = listener;
    }

    public float getDeltaAngle() {
        return mDeltaAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    mLastAngle = angle(event);
                    mDeltaAngle = 0f;
                    mInProgress = true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mInProgress || event.getPointerCount() < 2) {
                    return false;
                }
                float angle = angle(event);
                float delta = angle - mLastAngle;
                // atan2 jumps at plus or minus 180, so a raw step across it is folded back; going
                // from 170 to -170 gives -340, which becomes +20.
                if (delta > 180f) {
                    delta -= 360f;
                } else if (delta < -180f) {
                    delta += 360f;
                }
                mLastAngle = angle;
                mDeltaAngle = delta;
                // The listener is called only for a nonzero change, and true tells the caller the
                // event was used.
                if (delta != 0f && mListener != null) {
                    mListener.onRotation(this);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted, so 2 here means only one
                // finger will remain.
                if (event.getPointerCount() <= 2) {
                    mInProgress = false;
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

    /**
     * Works by pointer index, not pointer id, and returns degrees from -180 to 180; screen y grows
     * downward, so a positive change is clockwise.
     */
    private static float angle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
