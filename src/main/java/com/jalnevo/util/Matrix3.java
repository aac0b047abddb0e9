/*
 * Holds a 3x3 matrix of doubles in row-major fields, starting as the identity. It provides matrix
 * and column-vector products, transposition and a flat float copy. Every operation returns a new
 * object and leaves its inputs unchanged.
 */
package com.jalnevo.util;

public class Matrix3 {

    /**
     * Field mRC is row R, column C; these defaults form the identity matrix.
     */
    private double m11 = 1;
    private double m12 = 0;
    private double m13 = 0;
    private double m21 = 0;
    private double m22 = 1;
    private double m23 = 0;
    private double m31 = 0;
    private double m32 = 0;
    private double m33 = 1;

    public Matrix3() {
    }

    public Matrix3(double m11, double m12, double m13, double m21, double m22, double m23, double m31,
                   double m32, double m33) {
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
        this.m31 = m31;
        this.m32 = m32;
        this.m33 = m33;
    }

    /**
     * Computes this × matrix3 with this on the left, so a.multi(b) generally differs from
     * b.multi(a). Each entry is a row of this dotted with a column of the argument; for example,
     * result.m12 uses row 1 of this and column 2 of matrix3.
     */
    public Matrix3 multi(Matrix3 matrix3) {
        Matrix3 result = new Matrix3();
        result.m11 = this.m11 * matrix3.m11 + this.m12 * matrix3.m21 + this.m13 * matrix3.m31;
        result.m12 = this.m11 * matrix3.m12 + this.m12 * matrix3.m22 + this.m13 * matrix3.m32;
        result.m13 = this.m11 * matrix3.m13 + this.m12 * matrix3.m23 + this.m13 * matrix3.m33;
        result.m21 = this.m21 * matrix3.m11 + this.m22 * matrix3.m21 + this.m23 * matrix3.m31;
        result.m22 = this.m21 * matrix3.m12 + this.m22 * matrix3.m22 + this.m23 * matrix3.m32;
        result.m23 = this.m21 * matrix3.m13 + this.m22 * matrix3.m23 + this.m23 * matrix3.m33;
        result.m31 = this.m31 * matrix3.m11 + this.m32 * matrix3.m21 + this.m33 * matrix3.m31;
        result.m32 = this.m31 * matrix3.m12 + this.m32 * matrix3.m22 + this.m33 * matrix3.m32;
        result.m33 = this.m31 * matrix3.m13 + this.m32 * matrix3.m23 + this.m33 * matrix3.m33;
        return result;
    }

    /**
     * Treats vector3 as a column vector, so each output component is one row of the matrix dotted
     * with (x, y, z).
     */
    public Vector3 multi(Vector3 vector3) {
        double o1 = m11 * vector3.getX() + m12 * vector3.getY() + m13 * vector3.getZ();
        double o2 = m21 * vector3.getX() + m22 * vector3.getY() + m23 * vector3.getZ();
        double o3 = m31 * vector3.getX() + m32 * vector3.getY() + m33 * vector3.getZ();
        return new Vector3(o1, o2, o3);
    }

    public Matrix3 transpose() {
        return new Matrix3(m11, m21, m31, m12, m22, m32, m13, m23, m33);
    }


    /**
     * Writes row by row, so entry mRC lands at index 3*(R-1)+(C-1), for example m23 at 5; the cast
     * to float drops precision.
     */
    public float[] toFloat() {
        float[] result = new float[9];
        result[0] = (float) m11;
        result[1] = (float) m12;
        result[2] = (float) m13;
        result[3] = (float) m21;
        result[4] = (float) m22;
        result[5] = (float) m23;
        result[6] = (float) m31;
        result[7] = (float) m32;
        result[8] = (float) m33;
        return result;
    }
}
