/*
 * Carries the drawing parameters of one transition layer: bitmap and tilt matrix, alpha, blur,
 * pixel size and a 4x4 transform. The transform defaults to identity. setMatrix stores a copy of
 * the given array, while getMatrix returns the stored array itself. is2DTexture classifies the
 * layer from its size.
 */
package com.bellatra.theta.movie.transition;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.util.Size;

import com.bellatra.theta.util.Matrix3;

import java.util.Arrays;

public class TransitionTextureType {
    private float alpha = 1.0f;
    private int blur = 0;
    private Bitmap imageBitmap;
    private Size size;
    private Matrix3 tiltMatrix;
    private float[] matrix;

    public TransitionTextureType() {
        matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
    }

    public boolean is2DTexture() {
        // Returns false when no size is set or when the width is exactly twice the height. For
        // example, 4000x2000 gives false and 1920x1080 gives true.
        return size != null && size.getWidth() != size.getHeight() * 2;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * The bitmap and its tilt matrix are stored together; the transitions pass null for both to
     * blank a layer.
     */
    public void setImageBitmap(Bitmap imageBitmap, Matrix3 matrix) {
        this.imageBitmap = imageBitmap;
        this.tiltMatrix = matrix;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public int getBlur() {
        return blur;
    }

    public void setBlur(int blur) {
        this.blur = blur;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public float[] getMatrix() {
        return matrix;
    }

    public void setMatrix(float[] matrix) {
        // Copying lets callers keep modifying their own array afterwards, which the slide
        // transitions rely on.
        this.matrix = Arrays.copyOf(matrix, matrix.length);
    }

    public Matrix3 getTiltMatrix() {
        return tiltMatrix;
    }
}
