/*
 * Embeds a Matrix3 in the upper-left of a 4x4 matrix with a zero last row and column except m44 =
 * 1, and writes it out for a shader uniform. Entries pass through Matrix3.toFloat, so they are
 * rounded to float on the way in.
 */
package com.bellatra.theta.util;

public class Matrix4 {
    private double m11;
    private double m12;
    private double m13;
    private double m14;
    private double m21;
    private double m22;
    private double m23;
    private double m24;
    private double m31;
    private double m32;
    private double m33;
    private double m34;
    private double m41;
    private double m42;
    private double m43;
    private double m44;

    public Matrix4(Matrix3 m) {
        float[] fm = m.toFloat();

        this.m11 = fm[0];
        this.m12 = fm[1];
        this.m13 = fm[2];
        this.m14 = 0;

        this.m21 = fm[3];
        this.m22 = fm[4];
        this.m23 = fm[5];
        this.m24 = 0;

        this.m31 = fm[6];
        this.m32 = fm[7];
        this.m33 = fm[8];
        this.m34 = 0;

        this.m41 = 0;
        this.m42 = 0;
        this.m43 = 0;
        this.m44 = 1;
    }

    /**
     * Column-major, 16 floats: the first four are column 1 (m11, m21, m31, m41), matching OpenGL's
     * uniform layout without transposition.
     */
    public float[] toFloatForUniform() {
        return new float[]{(float)m11, (float)m21, (float)m31, (float)m41, (float)m12, (float)m22, (float)m32, (float)m42, (float)m13, (float)m23, (float)m33, (float)m43, (float)m14, (float)m24, (float)m34, (float)m44};
    }
}
