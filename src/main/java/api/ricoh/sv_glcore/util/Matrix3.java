/*
 * Holds a 3x3 double matrix as nine row-major fields (mRowCol) and provides products, transpose,
 * float export and rotation builders. Each operation returns a new Matrix3 or Vector3 and leaves
 * its operands unchanged. Rotation angles are in radians, since they go straight to Math.cos and
 * Math.sin.
 */
package api.ricoh.sv_glcore.util;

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
     * Starts as the identity matrix.
     */
    public Matrix3() {
        m11 = 1.0;
        m12 = 0.0;
        m13 = 0.0;
        m21 = 0.0;
        m22 = 1.0;
        m23 = 0.0;
        m31 = 0.0;
        m32 = 0.0;
        m33 = 1.0;
    }

    public Matrix3(double m11, double m12, double m13,
                   double m21, double m22, double m23,
                   double m31, double m32, double m33) {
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
     * Returns this × m2, so in a chain a.multi(b).multi(v) b acts on v first.
     */
    public Matrix3 multi(Matrix3 m2) {
        Matrix3 m1 = this;
        Matrix3 result = new Matrix3();
        result.m11 = m1.m11 * m2.m11 + m1.m12 * m2.m21 + m1.m13 * m2.m31;
        result.m12 = m1.m11 * m2.m12 + m1.m12 * m2.m22 + m1.m13 * m2.m32;
        result.m13 = m1.m11 * m2.m13 + m1.m12 * m2.m23 + m1.m13 * m2.m33;
        result.m21 = m1.m21 * m2.m11 + m1.m22 * m2.m21 + m1.m23 * m2.m31;
        result.m22 = m1.m21 * m2.m12 + m1.m22 * m2.m22 + m1.m23 * m2.m32;
        result.m23 = m1.m21 * m2.m13 + m1.m22 * m2.m23 + m1.m23 * m2.m33;
        result.m31 = m1.m31 * m2.m11 + m1.m32 * m2.m21 + m1.m33 * m2.m31;
        result.m32 = m1.m31 * m2.m12 + m1.m32 * m2.m22 + m1.m33 * m2.m32;
        result.m33 = m1.m31 * m2.m13 + m1.m32 * m2.m23 + m1.m33 * m2.m33;
        return result;
    }

    /**
     * Treats v as a column vector and returns M·v.
     */
    public Vector3 multi(Vector3 v) {
        double tx = m11 * v.getX() + m12 * v.getY() + m13 * v.getZ();
        double ty = m21 * v.getX() + m22 * v.getY() + m23 * v.getZ();
        double tz = m31 * v.getX() + m32 * v.getY() + m33 * v.getZ();
        return new Vector3(tx, ty, tz);
    }

    public Matrix3 transpose() {
        return new Matrix3(m11, m21, m31,
                m12, m22, m32,
                m13, m23, m33);
    }

    /**
     * Flattens in row-major order.
     */
    public float[] toFloat() {
        return new float[]{
                (float) m11, (float) m12, (float) m13,
                (float) m21, (float) m22, (float) m23,
                (float) m31, (float) m32, (float) m33};
    }

    /**
     * Flattens in column-major order, the layout GLES expects for glUniformMatrix3fv when its
     * transpose flag is false.
     */
    public float[] toFloatForUniform() {
        return new float[]{
                (float) m11, (float) m21, (float) m31,
                (float) m12, (float) m22, (float) m32,
                (float) m13, (float) m23, (float) m33};
    }

    /**
     * Standard counterclockwise rotation about z: rotateRoll(π/2) maps (1,0,0) to (0,1,0).
     */
    public static Matrix3 rotateRoll(double roll) {
        double c = Math.cos(roll);
        double s = Math.sin(roll);
        return new Matrix3(c, -s, 0,
                s, c, 0,
                0, 0, 1);
    }

    /**
     * The sine signs make this the transpose of the usual counterclockwise x rotation.
     */
    public static Matrix3 makeXRotation(double alpha) {
        double ca = Math.cos(alpha);
        double sa = Math.sin(alpha);
        return new Matrix3(1, 0, 0,
                0, ca, sa,
                0, -sa, ca);
    }

    /**
     * Rotation about y with the sine signs opposite to the usual right-handed form.
     */
    public static Matrix3 makeYRotation(double beta) {
        double cb = Math.cos(beta);
        double sb = Math.sin(beta);
        return new Matrix3(cb, 0, -sb,
                0, 1, 0,
                sb, 0, cb);
    }

    /**
     * The transpose of rotateRoll, so makeZRotation(g) equals rotateRoll(-g).
     */
    public static Matrix3 makeZRotation(double gamma) {
        double cg = Math.cos(gamma);
        double sg = Math.sin(gamma);
        return new Matrix3(cg, sg, 0,
                -sg, cg, 0,
                0, 0, 1);
    }

}
