/*
 * Slides the next image in from the right over the stationary previous image. Both layers stay
 * fully opaque. The back layer keeps an identity matrix, while the front layer's matrix is
 * translated along x in proportion to the remaining progress. Every rate change rebuilds both
 * layers, and outside the time window both layers are cleared to null.
 */
package com.bellatra.theta.movie.transition;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.util.Size;

import com.bellatra.theta.util.Matrix3;

public class TransitionSlideInVideo extends Transition {
    private Bitmap prevBitmap;
    private Bitmap nextBitmap;
    private Matrix3 prevTiltMatrix;
    private Matrix3 nextTiltMatrix;

    private final static float VIDEO_RATE = 0.3f;

    public TransitionSlideInVideo(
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

        // A time before the start or after the end leaves no layers to draw, so both layers become
        // null.
        if(transitionRate < 0 || transitionRate > 1) {
            setFront(null);
            setBack(null);
            return;
        }

        TransitionTextureType f = new TransitionTextureType();
        TransitionTextureType b = new TransitionTextureType();

        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // setMatrix copies the array, so the back layer keeps the identity even though the same
        // array is translated further down for the front layer.
        b.setMatrix(matrix);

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
        f.setAlpha(1.0f);
        b.setAlpha(1.0f);
        // Both bitmaps must be non-null within the window, since their dimensions are read here.
        f.setSize(new Size(nextBitmap.getWidth(), nextBitmap.getHeight()));
        b.setSize(new Size(prevBitmap.getWidth(), prevBitmap.getHeight()));
        // The offset is 2 * (1 - rate): rate 0 gives 2, one full -1..1 span to the right; rate 0.5
        // gives 1; rate 1 gives 0, which is centered.
        float distance = 1.0f - transitionRate;
        float v = distance * 2;
        Matrix.translateM(matrix, 0, v, 0,0);
        f.setMatrix(matrix);

        setFront(f);
        setBack(b);
    }
}
