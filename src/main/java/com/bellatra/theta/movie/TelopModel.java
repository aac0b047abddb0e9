/*
 * Holds one overlay image placed on screen: its bitmap, center, size, rotation angle, start and
 * duration, hidden flag, and the screen size its position and size are measured against. Each
 * instance takes the next value of a static counter as its id, so the first one is 1. fillMatrix
 * turns these values into an orthographic projection and a model matrix for a view of a given
 * pixel size.
 */
package com.bellatra.theta.movie;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Size;

public class TelopModel {
    private Bitmap mBitmap;
    private Point mCenter;
    private Size mSize;
    private float mAngle;
    private int mStart;
    private int mDuration;
    private boolean mIsHidden = false;
    private Size mScreenSize;
    private int mId;
    private static int _counter = 0;

    public TelopModel(Bitmap bitmap, int x, int y, int width, int height, float angle, int start, int duration,
            int screenWidth, int screenHeight
    ) {
        _counter++;
        mId = _counter;
        
        mBitmap = bitmap;
        mCenter = new Point(x, y);
        mSize = new Size(width, height);
        mAngle = angle;
        mStart = start;
        mDuration = duration;
        mScreenSize = new Size(screenWidth, screenHeight);
    }
    
    public int getId() {
        return mId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setCenter(Point center) {
        // Copies the point, so later changes to the caller's Point do not move this model.
        // getCenter returns the stored instance itself.
        mCenter = new Point(center);
    }

    public Point getCenter() {
        return mCenter;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public void setSize(int width, int height) {
        mSize = new Size(width, height);
    }

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        mAngle = angle;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setHidden(boolean isHidden) {
        mIsHidden = isHidden;
    }

    public Size getScreenSize() {
        return mScreenSize;
    }

    public void setScreenSize(Size size) {
        mScreenSize = size;
    }

    public void setScreenSize(int width, int height) {
        mScreenSize = new Size(width, height);
    }

    /**
     * Writes 16-float matrices into ortho and model at offset 0. orthoRatio selects the visible
     * part of the view as fractions; null selects all of it.
     */
    public void fillMatrix(float[] ortho, float[] model, int width, int height, RectF orthoRatio) {

        if (orthoRatio == null) {
            orthoRatio = new RectF(0f, 0f, 1f, 1f);
        }

        final RectF orthoSize = new RectF(orthoRatio.left * width, orthoRatio.top * height,
                orthoRatio.right * width, orthoRatio.bottom * height);

        // Centers the rectangle on the origin using integer halving. For a 1920x1080 view and the
        // full ratio it becomes (-960, -540, 960, 540). The top and bottom signs are flipped for
        // orthoM, so y points up.
        orthoSize.offset(-width / 2, -height / 2);

        android.opengl.Matrix.setIdentityM(ortho, 0);
        android.opengl.Matrix.orthoM(ortho, 0,
                orthoSize.left, orthoSize.right, -orthoSize.bottom, -orthoSize.top, -1f, 1f);

        final Size size = getSize();
        final Size screenSize = getScreenSize();
        final Point center = getCenter();

        int row = width;
        int column = height;

        // Swap the axes when the view and the telop screen differ in orientation.
        if (row  > column && screenSize.getWidth() < screenSize.getHeight()
                || row < column && screenSize.getWidth() > screenSize.getHeight()) {
            column = width;
            row = height;
        }
     
        // Size and center are scaled from screen-size units to view pixels. For example, a
        // 1920x1080 view and screen size, a size of 480x270 and a center of (480, 270) give a
        // 480x270 telop centered 480 right of and 270 below the view's center.
        final float telopWidth = row * ((float) size.getWidth() / screenSize.getWidth());
        final float telopHeight = column * ((float) size.getHeight() / screenSize.getHeight());

        final float x = row * ((float) center.x / screenSize.getWidth());
        final float y = column * ((float) center.y / screenSize.getHeight());

        android.opengl.Matrix.setIdentityM(model, 0);
        // These steps apply to a vertex in reverse order: scale the unit shape, rotate by -mAngle
        // degrees about z, then move to (x, -y). y is negated because screen y grows downward
        // while ortho y grows upward.
        android.opengl.Matrix.translateM(model, 0, x, -y, 0.0f);
        android.opengl.Matrix.rotateM(model, 0, -mAngle, 0, 0, 1);
        android.opengl.Matrix.scaleM(model, 0, telopWidth, telopHeight, 1.0f);
    }
}
