/*
 * A 3x3 double matrix stored row by row in fields named mRC. It multiplies by matrices and by
 * column vectors, transposes, inverts, builds rotations about single axes, and extracts
 * Euler-style angles. No public method changes an instance; each returns a new object. toInverted
 * feeds multi2, multi4 and multi5, and multi4 also runs toVector on the inverse and rebuilds a
 * rotation from those angles.
 */
package com.bellatra.theta.util;

import com.jalnevo.util.Vector3;

public class Matrix3 {
    private double m11;
    private double m12;
    private double m13;
    private double m21;
    private double m22;
    private double m23;
    private double m31;
    private double m32;
    private double m33;

    /**
     * Identity matrix; multi(Matrix3) and toInverted start from it and then overwrite all nine
     * entries.
     */
    public Matrix3() {
        m11 = 1;
        m12 = 0;
        m13 = 0;
        m21 = 0;
        m22 = 1;
        m23 = 0;
        m31 = 0;
        m32 = 0;
        m33 = 1;
    }

    /**
     * Reads the first nine elements in row-major order, so m[1] is row 1, column 2; an array
     * shorter than nine throws ArrayIndexOutOfBoundsException.
     */
    public Matrix3(float[] m) {
        m11 = m[0];
        m12 = m[1];
        m13 = m[2];
        m21 = m[3];
        m22 = m[4];
        m23 = m[5];
        m31 = m[6];
        m32 = m[7];
        m33 = m[8];
    }

    public Matrix3(double[] m) {
        m11 = m[0];
        m12 = m[1];
        m13 = m[2];
        m21 = m[3];
        m22 = m[4];
        m23 = m[5];
        m31 = m[6];
        m32 = m[7];
        m33 = m[8];
    }

    public Matrix3(double m11, double m12, double m13, double m21, double m22, double m23, double m31, double m32, double m33) {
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
     * Returns this × m with this on the left: entry (r, c) is row r of this dotted with column c
     * of m, so a.multi(b).multi(v) applies b to v first, then a.
     */
    public Matrix3 multi(Matrix3 m) {
        Matrix3 nm = new Matrix3();
        nm.m11 = m11 * m.m11 + m12 * m.m21 + m13 * m.m31 ;
        nm.m12 = m11 * m.m12 + m12 * m.m22 + m13 * m.m32;
        nm.m13 = m11 * m.m13 + m12 * m.m23 + m13 * m.m33;
        nm.m21 = m21 * m.m11 + m22 * m.m21 + m23 * m.m31;
        nm.m22 = m21 * m.m12 + m22 * m.m22 + m23 * m.m32;
        nm.m23 = m21 * m.m13 + m22 * m.m23 + m23 * m.m33;
        nm.m31 = m31 * m.m11 + m32 * m.m21 + m33 * m.m31;
        nm.m32 = m31 * m.m12 + m32 * m.m22 + m33 * m.m32;
        nm.m33 = m31 * m.m13 + m32 * m.m23 + m33 * m.m33;
        return nm;
    }

    /**
     * Treats v as a column vector and returns this × v.
     */
    public Vector3 multi(Vector3 v) {
        double x = m11 * v.getX() + m12 * v.getY() + m13 * v.getZ();
        double y = m21 * v.getX() + m22 * v.getY() + m23 * v.getZ();
        double z = m31 * v.getX() + m32 * v.getY() + m33 * v.getZ();
        return new Vector3(x, y, z);
    }

    public Matrix3 transpose() {
        return new Matrix3(m11, m21, m31, m12, m22, m32, m13, m23, m33);
    }

    /**
     * Row-major, the same order the array constructors read, so new Matrix3(m.toFloat()) rebuilds
     * m up to float precision.
     */
    public float[] toFloat() {
        return new float[]{(float)m11, (float)m12, (float)m13, (float)m21, (float)m22, (float)m23, (float)m31, (float)m32, (float)m33};
    }

    /**
     * Column-major, the transpose of toFloat, which is the layout OpenGL takes for a uniform
     * matrix uploaded without transposition.
     */
    public float[] toFloatForUniform() {
        return new float[]{(float)m11, (float)m21, (float)m31, (float)m12, (float)m22, (float)m32, (float)m13, (float)m23, (float)m33};
    }

    /**
     * Rotation about z: with radian = π/2, multi(Vector3) maps (1, 0, 0) to (0, 1, 0), up to
     * rounding in cos.
     */
    public static Matrix3 rotateRoll(final double radian) {
        double cos = Math.cos(radian);
        double sin = Math.sin(radian);
        return new Matrix3(
                cos, -sin, 0,
                sin, cos, 0,
                0, 0, 1
        );
    }

    /**
     * Rotation about y: with radian = π/2, (1, 0, 0) maps to (0, 0, -1).
     */
    public static Matrix3 rotateYaw(final double radian) {
        double cos = Math.cos(radian);
        double sin = Math.sin(radian);
        return new Matrix3(
                cos, 0, sin,
                0, 1, 0,
                -sin, 0, cos
        );
    }

    /**
     * Rotation about x: with radian = π/2, (0, 1, 0) maps to (0, 0, 1).
     */
    public static Matrix3 rotatePitch(final double radian) {
        double cos = Math.cos(radian);
        double sin = Math.sin(radian);
        return new Matrix3(
                1, 0, 0,
                0, cos, -sin,
                0, sin, cos
        );
    }

    /**
     * makeXRotation, makeYRotation and makeZRotation are the transposes of rotatePitch, rotateYaw
     * and rotateRoll, so makeXRotation(a) equals rotatePitch(-a).
     */
    public static Matrix3 makeXRotation(double radian) {
        double cos = Math.cos(radian);
        double sin = Math.sin(radian);
        return new Matrix3(
                1, 0, 0,
                0, cos, sin,
                0, -sin, cos
        );
    }

    public static Matrix3 makeYRotation(double radian) {
        double cos = Math.cos(radian);
        double sin = Math.sin(radian);
        return new Matrix3(
                cos, 0, -sin,
                0, 1, 0,
                sin, 0, cos
        );
    }

    public static Matrix3 makeZRotation(double radian) {
        double cos = Math.cos(radian);
        double sin = Math.sin(radian);
        return new Matrix3(
                cos, sin, 0,
                -sin, cos, 0,
                0, 0, 1
        );
    }

    /**
     * Computes Q⁻¹ · inv · Q with Q = rotateRoll(π/2) · rotatePitch(π/2), since the two left
     * factors multiply to Q's inverse. This expresses the inverse in axes turned by those two
     * quarter turns.
     */
    public Matrix3 multi2() {
        Matrix3 inv = toInverted();
        Matrix3 xRot = Matrix3.rotatePitch(Math.PI / 2);
        Matrix3 zRot = Matrix3.rotateRoll(Math.PI / 2);
        Matrix3 zRotInv = Matrix3.rotateRoll(-Math.PI / 2);
        Matrix3 xRotInv = Matrix3.rotatePitch(-Math.PI / 2);

        return xRotInv.multi(zRotInv).multi(inv).multi(zRot).multi(xRot);
    }

    /**
     * toVector returns its asin angle as the second component, so roll gets that angle, pitch gets
     * the first component, and yaw gets the negated third component. The rotation is rebuilt as
     * pitch · roll · yaw.
     */
    public Matrix3 multi4() {
        Vector3 inv = toInverted().toVector();
        Matrix3 roll = Matrix3.rotateRoll(inv.getY());
        Matrix3 yaw = Matrix3.rotateYaw(-inv.getZ());
        Matrix3 pitch = Matrix3.rotatePitch(inv.getX());

        return pitch.multi(roll).multi(yaw);
    }

    /**
     * Returns angles of the inverse in (x, y, z) order, unlike toVector's (y, x, z). For example,
     * if inv is the identity, m23 is 0, so x = asin(0) = 0, y = atan2(0, 1) = 0 and z = 0.
     */
    public Vector3 multi5() {
        Matrix3 inv = toInverted();
        final double x;
        final double y;
        final double z;

        // The range check and the angles both use the inverted matrix
        if (inv.m23 < 1d) {
            if (inv.m23 > -1d) {
                // The two guards above keep -inv.m23 strictly inside (-1, 1), the range where asin
                // is defined and cos x is not zero.
                x = Math.asin(-inv.m23);
                y = Math.atan2(inv.m13, inv.m33);
                z = Math.atan2(inv.m21, inv.m22);
            } else {
                // m23 <= -1
                // Not a unique solution: z is fixed at 0
                x = Math.PI / 2;
                z = 0;
                y = -Math.atan2(-inv.m12, inv.m11);
            }
        } else {
            // m23 >= +1
            // Not a unique solution: z is fixed at 0
            x = -Math.PI / 2;
            z = 0;
            y = -Math.atan2(-inv.m12, inv.m11);
        }
        return new Vector3(x, y, z);
    }

    /**
     * Builds the adjugate (transposed cofactors) and divides it by the determinant. For diag(2, 2,
     * 2), each diagonal cofactor is 4 and det is 8, giving 0.5. When det is exactly 0, the
     * division is skipped and the adjugate itself is returned.
     */
    private Matrix3 toInverted() {
        Matrix3 result = new Matrix3();

        result.m11 = m22 * m33 - m23 * m32;
        result.m12 = -(m12 * m33 - m13 * m32);
        result.m13 = m12 * m23 - m13 * m22;
        result.m21 = -(m21 * m33 - m23 * m31);
        result.m22 = m33 * m11 - m13 * m31;
        result.m23 = -(m23 * m11 - m13 * m21);
        result.m31 = m21 * m32 - m31 * m22;
        result.m32 = -(m32 * m11 - m12 * m31);
        result.m33 = m11 * m22 - m12 * m21;

        // Determinant by the rule of Sarrus over the nine entries.
        double detA = m11 * m22 * m33
                + m12 * m23 * m31
                + m13 * m21 * m32
                - m13 * m22 * m31
                - m12 * m21 * m33
                - m11 * m23 * m32;

        if(detA != 0) {
            result.m11 /= detA;
            result.m12 /= detA;
            result.m13 /= detA;
            result.m21 /= detA;
            result.m22 /= detA;
            result.m23 /= detA;
            result.m31 /= detA;
            result.m32 /= detA;
            result.m33 /= detA;
        }
        return result;
    }

    /**
     * Treats m31 as sin x, then takes y from m32 and m33 and z from m21 and m11. The result is
     * returned as (y, x, z), so callers see the asin angle as the second component. For the
     * identity, m31 = 0, so all three angles are 0.
     */
    public Vector3 toVector() {
        final double x;
        final double y;
        final double z;
        // Check for Gimbal lock (m31 not strictly between -1 and +1)
        if (Double.compare(m31, 1) == 0 || Double.compare(m31, -1) == 0 || (Double.compare(m31, 1) == Double.compare(m31, -1))) {
            // Solution is not unique, z is fixed at 0
            z = 0;
            // The condition above also holds for m31 > 1, m31 < -1 and NaN, because Double.compare
            // then returns the same value for both bounds. All of these except exactly -1 take the
            // π/2 branch, keeping asin away from them.
            if(Double.compare(m31, -1) == 0) {
                x = -Math.PI / 2;
                // z is 0 in this branch, so the z + and -z + terms leave the atan2 result
                // unchanged.
                y = z + Math.atan2(m12, m13);
            } else {
                x = Math.PI / 2;
                y = -z + Math.atan2(-m12, -m13);
            }
        } else {
            // Not a gimbal lock => Valid solution
            x = Math.asin(m31);
            // x from asin lies strictly inside (-π/2, π/2), so cos x is positive and dividing both
            // atan2 arguments by it leaves the angle unchanged.
            y = Math.atan2(m32 / Math.cos(x), m33 / Math.cos(x));
            z = Math.atan2(m21 / Math.cos(x), m11 / Math.cos(x));
        }
        return new Vector3(y, x, z);
    }
}
