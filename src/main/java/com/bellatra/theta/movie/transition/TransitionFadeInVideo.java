/*
 * Cross-fades from the previous image to the next one over the time window. The front layer is the
 * next bitmap, with alpha rising from 0 to 1 and blur falling from 30 to 0. The back layer is the
 * previous bitmap, shown opaque and unblurred. Every rate change builds fresh layer objects and
 * publishes them through setFront and setBack. Outside the window, both layers are cleared to
 * null.
 */
package com.bellatra.theta.movie.transition;

import android.graphics.Bitmap;
import android.util.Size;

import com.bellatra.theta.util.Matrix3;

public class TransitionFadeInVideo extends Transition {
    private Bitmap prevBitmap;
    private Bitmap nextBitmap;
    private Matrix3 prevTiltMatrix;
    private Matrix3 nextTiltMatrix;

    private final static float VIDEO_RATE = 0.3f;

    /**
     * Calls calcRate at the end, so the layers already match the start time before setCurrentTime
     * is ever called.
     */
    public TransitionFadeInVideo(
        Bitmap prevBitmap, Matrix3 prevTiltMatrix,
        Bitmap nextBitmap, Matrix3 nextTiltMatrix,
        int startTime, int endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.prevBitmap = prevBitmap;
        this.nextBitmap = nextBitmap;
        this.prevTiltMatrix = prevTiltMatrix;
        this.nextTiltMatrix = nextTiltMatrix;

        calcRate();
    }

    public Bitmap getPrevBitmap() {
        return prevBitmap;
    }

    public Bitmap getNextBitmap() {
        return nextBitmap;
    }

    protected void calcRate() {
        super.calcRate();

        // A rate outside 0..1 means the current time is outside the window, so both layers become
        // null and callers must handle that case.
        if(transitionRate < 0 || transitionRate > 1) {
            setFront(null);
            setBack(null);
            return;
        }

        TransitionTextureType f = new TransitionTextureType();
        TransitionTextureType b = new TransitionTextureType();

        if(transitionRate < VIDEO_RATE) {
            f.setImageBitmap(nextBitmap, nextTiltMatrix);
            b.setImageBitmap(null, null);
        } else if (transitionRate > 1.0f - VIDEO_RATE) {
            f.setImageBitmap(null, null);
            b.setImageBitmap(prevBitmap, prevTiltMatrix);
        } else {
            f.setImageBitmap(nextBitmap, nextTiltMatrix);
            b.setImageBitmap(prevBitmap, prevTiltMatrix);
        }
        f.setImageBitmap(nextBitmap, nextTiltMatrix);
        b.setImageBitmap(prevBitmap, prevTiltMatrix);
        f.setAlpha(transitionRate);
        b.setAlpha(1.0f);
        // Blur is derived from alpha with int truncation. Rate 0.5 gives 30 - 15 = 15, and rate
        // 0.99 gives 30 - (int)29.7 = 1.
        f.setBlur(30 - (int)(f.getAlpha() * 30));
        b.setBlur(0);
        // Both bitmaps must be non-null whenever the rate is within 0..1, because their dimensions
        // are read here.
        f.setSize(new Size(nextBitmap.getWidth(), nextBitmap.getHeight()));
        b.setSize(new Size(prevBitmap.getWidth(), prevBitmap.getHeight()));

        setFront(f);
        setBack(b);
    }
}
