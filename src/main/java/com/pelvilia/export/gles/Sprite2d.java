package com.pelvilia.export.gles;

import android.opengl.Matrix;

/**
 * A Drawable2d placed in 2D with a scale and a position, drawn through a FlatShadedProgram.
 */
public class Sprite2d {
    private final Drawable2d mDrawable;
    private final float[] mColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private float mPosX;
    private float mPosY;

    private final float[] mModelViewMatrix = new float[16];
    private final float[] mScratchMatrix = new float[16];
    private final float[] mIdentity = new float[16];

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
        Matrix.setIdentityM(mIdentity, 0);
    }

    public void setColor(float red, float green, float blue) {
        mColor[0] = red;
        mColor[1] = green;
        mColor[2] = blue;
    }

    public float[] getColor() {
        return mColor;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    /** Model matrix: scale, then move to the position. */
    public float[] getModelViewMatrix() {
        Matrix.setIdentityM(mModelViewMatrix, 0);
        Matrix.translateM(mModelViewMatrix, 0, mPosX, mPosY, 0.0f);
        Matrix.scaleM(mModelViewMatrix, 0, mScaleX, mScaleY, 1.0f);
        return mModelViewMatrix;
    }

    /**
     * Draws the sprite with texture textureId; stMatrix goes to the program as its tilt
     * (texture transform) matrix.
     */
    public void draw(FlatShadedProgram program, float[] projectionMatrix, int textureId, float[] stMatrix) {
        Matrix.multiplyMM(mScratchMatrix, 0, projectionMatrix, 0, getModelViewMatrix(), 0);
        program.draw(mScratchMatrix, mIdentity, mDrawable.getVertexArray(), 0,
                mDrawable.getVertexCount(), mDrawable.getCoordsPerVertex(),
                mDrawable.getVertexStride(), mDrawable.getTexCoordArray(), textureId,
                mDrawable.getTexCoordStride(), stMatrix);
    }
}
