/*
 * A 3x3 double matrix for rotations, with row-major fields m11..m33. Factories build the identity
 * and single-axis rotations; multi composes two matrices or applies one to a vector; conversions
 * give Euler angles, a transpose or float arrays. Every public operation returns a new object and
 * leaves this one unchanged. multi2 to multi5 all start from toInverted. They then either wrap the
 * inverse between fixed quarter-turn rotations or split it into angles with toVector or the
 * formulas in multi5.
 */
package com.galvitro.converterlibrary.utils;

import com.galvitro.mathlibrary.math.Vector3;

/**
 * ThetaJava Matrix3 class
 * <p>
 */
public class Matrix3 {

    /** 0,0要素 */
    private double m11;
    /** 0,1要素 */
    private double m12;
    /** 0,2要素 */
    private double m13;
    /** 1,0要素 */
    private double m21;
    /** 1,1要素 */
    private double m22;
    /** 1,2要素 */
    private double m23;
    /** 2,0要素 */
    private double m31;
    /** 2,1要素 */
    private double m32;
    /** 2,2要素 */
    private double m33;

    /**
     * コンストラクタ
     *
     * @param m11 11要素
     * @param m12 12要素
     * @param m13 13要素
     * @param m21 21要素
     * @param m22 22要素
     * @param m23 23要素
     * @param m31 31要素
     * @param m32 32要素
     * @param m33 33要素
     */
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
     * コンストラクタ
     *
     * @param matrix 3行3列のプロパティを持ったfloat配列
     */
    public Matrix3(float[] matrix) {
        // Reads nine values in row order, with indexes 0..2 forming the first row. An array
        // shorter than 9 throws ArrayIndexOutOfBoundsException.
        this.m11 = matrix[0];
        this.m12 = matrix[1];
        this.m13 = matrix[2];
        this.m21 = matrix[3];
        this.m22 = matrix[4];
        this.m23 = matrix[5];
        this.m31 = matrix[6];
        this.m32 = matrix[7];
        this.m33 = matrix[8];
    }

    /**
     * コンストラクタ
     * <p>
     * 単位行列を設定
     */
    private Matrix3() {
        // Identity. identity() returns it, and multi and toInverted start from it and overwrite
        // every entry.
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
     * 単位行列の作成と返す
     *
     * @return 単位行列
     */
    public static Matrix3 identity() {
        return new Matrix3();
    }

    /**
     * Roll方向回転行列の作成
     *
     * @param angle 角度
     * @return 回転行列
     */
    public static Matrix3 rotateRoll(double angle) {
        // Rotation about Z by an angle in radians. For example, PI/2 maps (1,0,0) to (0,1,0).
        double c = Math.cos(angle);
        double s = Math.sin(angle);

        return new Matrix3(c, -s, 0,
                s, c, 0,
                0, 0, 1);
    }

    /**
     * Yaw方向回転行列の作成
     *
     * @param angle 角度
     * @return 回転行列
     */
    public static Matrix3 rotateYaw(double angle) {
        // Rotation about Y. With PI/2, (0,0,1) maps to (1,0,0).
        double c = Math.cos(angle);
        double s = Math.sin(angle);

        return new Matrix3(c, 0, s,
                0, 1, 0,
                -s, 0, c);
    }

    /**
     * Pitch方向回転行列の作成
     *
     * @param angle 角度
     * @return 回転行列
     */
    public static Matrix3 rotatePitch(double angle) {
        // Rotation about X. With PI/2, (0,1,0) maps to (0,0,1).
        double c = Math.cos(angle);
        double s = Math.sin(angle);

        return new Matrix3(1, 0, 0,
                0, c, -s,
                0, s, c);
    }

    /**
     * 回転+ 中心座標の移動
     *
     * @return Rotation Matrix
     */
    public Matrix3 multi2(){

        // The result is P(-PI/2) · R(-PI/2) · inverse · R(PI/2) · P(PI/2), with P the X-axis and R
        // the Z-axis rotation. This is the inverse re-expressed in axes turned by those two
        // quarter turns. The rightmost factor acts on a vector first.
        Matrix3 m1 = this.toInverted();
        Matrix3 keikakuP = Matrix3.rotatePitch(Math.PI / 2);
        Matrix3 keikakuR = Matrix3.rotateRoll(Math.PI / 2);
        Matrix3 keikakuR2 = Matrix3.rotateRoll(-Math.PI / 2);
        Matrix3 keikakuP2 = Matrix3.rotatePitch(-Math.PI / 2);
        return keikakuP2.multi(keikakuR2).multi(m1).multi(keikakuR).multi(keikakuP);
    }


    /**
     * 回転 + 中心座標の移動(YAW)
     *
     * @param y Roll方向の回転角
     * @return Rotation Matrix
     */
    public Matrix3 multi3(double y){

        Matrix3 m1 = this.toInverted();
        Matrix3 keikakuP = Matrix3.rotatePitch(Math.PI / 2);
        Matrix3 keikakuR = Matrix3.rotateRoll(Math.PI / 2);
        Matrix3 keikakuR2 = Matrix3.rotateRoll(-Math.PI / 2);
        Matrix3 keikakuP2 = Matrix3.rotatePitch(-Math.PI / 2);
        // keikakuY is built with rotateRoll, a Z-axis rotation by y, and sits right after the
        // inverse. With y = 0 the result equals multi2.
        Matrix3 keikakuY = Matrix3.rotateRoll(y);
        return keikakuP2.multi(keikakuR2).multi(m1).multi(keikakuY).multi(keikakuR).multi(keikakuP);
    }


    public Matrix3 multi4(){
        // Splits the inverse into angles with toVector and rebuilds it as an X rotation by x, then
        // Z by y, then Y by -z. For the identity all three angles are 0, so the result is the
        // identity.
        Vector3 v = this.toInverted().toVector();
        return rotatePitch(v.getX()).multi(rotateRoll(v.getY())).multi(rotateYaw(-v.getZ()));
    }

    public Vector3 multi5(){
        Matrix3 m1 = this.toInverted();

        double x = 0;
        double y = 0;
        double z = 0;
        // The branch tests the inverse's m23, and the angles also read entries of the inverse m1. An
        // m23 of 1 or more gives x = -PI/2, and -1 or less gives x = PI/2, both with z = 0. For
        // the identity: x = asin(0) = 0, y = atan2(0, 1) = 0, z = atan2(0, 1) = 0.
        if( m1.m23 < 1) {
            if( m1.m23 > -1) {
                x = Math.asin(-m1.m23);
                y = Math.atan2(m1.m13, m1.m33);
                z = Math.atan2(m1.m21, m1.m22);
            }
            else {
                x = Math.PI / 2;
                y = -Math.atan2(-m1.m12, m1.m11);
                z = 0;
            }
        }
        else{
            x = -Math.PI / 2;
            y = -Math.atan2(-m1.m12, m1.m11);
            z = 0;
        }

        return new Vector3(x,y,z);
    }


    /**
     * 逆行列の作成
     *
     * @return 逆行列
     */
    private Matrix3 toInverted() {
        // Fills m with the adjugate (transposed cofactors) of this matrix and then divides by the
        // determinant. Example: diag(2,2,2) has adjugate diag(4,4,4) and det 8, giving
        // diag(0.5,0.5,0.5). A singular matrix (det 0) comes back as its unscaled adjugate.
        Matrix3 m = new Matrix3();
        m.m11 = this.m22 * this.m33 - this.m23 * this.m32;
        m.m12 = -(this.m12 * this.m33 - this.m13 * this.m32);
        m.m13 = this.m12 * this.m23 - this.m13 * this.m22;
        m.m21 = -(this.m21 * this.m33 - this.m23 * this.m31);
        m.m22 = this.m11 * this.m33 - this.m13 * this.m31;
        m.m23 = -(this.m11 * this.m23 - this.m13 * this.m21);
        m.m31 = this.m21 * this.m32 - this.m22 * this.m31;
        m.m32 = -(this.m11 * this.m32 - this.m12 * this.m31);
        m.m33 = this.m11 * this.m22 - this.m12 * this.m21;
        double det = m11 * m22 * m33 + m12 * m23 * m31 + m13 * m21 * m32
                - m11 * m23 * m32 - m12 * m21 * m33 - m13 * m22 * m31;

        if(det != 0) {
            m.m11 /= det;
            m.m21 /= det;
            m.m31 /= det;
            m.m12 /= det;
            m.m22 /= det;
            m.m32 /= det;
            m.m13 /= det;
            m.m23 /= det;
            m.m33 /= det;
        }

        return m;
    }

    /**
     * Matrix3をVector3に変換
     *
     * @return Vector3
     */
    public Vector3 toVector() {
        double x;
        double y;
        double z;

        // The third test is true when m31 is above 1, below -1 or NaN, since Double.compare then
        // gives the same sign against both bounds. Those cases and m31 = ±1 take the z = 0 branch.
        // Only m31 = -1 gives y = -PI/2; all the others get y = PI/2.
        if(Double.compare(this.m31, 1) == 0 ||
                Double.compare(this.m31, -1) == 0 ||
                Double.compare(this.m31, 1) == Double.compare(this.m31, -1)){
            z = 0;
            if(Double.compare(this.m31, -1) == 0) {
                y = -Math.PI / 2;
                x = z + Math.atan2(this.m12, this.m13);
            }
            else {
                y = Math.PI / 2;
                x = -z + Math.atan2(-this.m12, -this.m13);
            }
        }
        else {
            // General case, traced for the identity: y = asin(0) = 0, x = atan2(0, 1) = 0, z =
            // atan2(0, 1) = 0.
            y = Math.asin(this.m31);
            x = Math.atan2(this.m32 / Math.cos(y), this.m33 / Math.cos(y));
            z = Math.atan2(m21 / Math.cos(y), m11 / Math.cos(y));
        }

        return new Vector3(x, y, z);
    }

    /**
     * 回転のかけ算
     *
     * @param m Rotation Matrix
     * @return Rotation Matrix
     */
    public Matrix3 multi(Matrix3 m) {
        Matrix3 mr = new Matrix3();
        // Entry (i,j) is row i of this matrix dotted with column j of m. Applied to a vector,
        // a.multi(b) therefore applies b first.
        mr.m11 = this.m11 * m.m11 + this.m12 * m.m21 + this.m13 * m.m31;
        mr.m12 = this.m11 * m.m12 + this.m12 * m.m22 + this.m13 * m.m32;
        mr.m13 = this.m11 * m.m13 + this.m12 * m.m23 + this.m13 * m.m33;
        mr.m21 = this.m21 * m.m11 + this.m22 * m.m21 + this.m23 * m.m31;
        mr.m22 = this.m21 * m.m12 + this.m22 * m.m22 + this.m23 * m.m32;
        mr.m23 = this.m21 * m.m13 + this.m22 * m.m23 + this.m23 * m.m33;
        mr.m31 = this.m31 * m.m11 + this.m32 * m.m21 + this.m33 * m.m31;
        mr.m32 = this.m31 * m.m12 + this.m32 * m.m22 + this.m33 * m.m32;
        mr.m33 = this.m31 * m.m13 + this.m32 * m.m23 + this.m33 * m.m33;

        return mr;
    }

    /**
     * ベクトルと回転の積
     *
     * @param v Vector3
     * @return Vector3
     */
    public Vector3 multi(Vector3 v) {
        // Treats v as a column vector and returns this · v.
        double x = this.m11 * v.getX() + this.m12 * v.getY() + this.m13 * v.getZ();
        double y = this.m21 * v.getX() + this.m22 * v.getY() + this.m23 * v.getZ();
        double z = this.m31 * v.getX() + this.m32 * v.getY() + this.m33 * v.getZ();
        return new Vector3(x, y, z);
    }

    /**
     * 転置
     *
     * @return 転置 Rotation Matrix
     */
    public Matrix3 transpose() {
        return new Matrix3(this.m11, this.m21, this.m31,
                this.m12, this.m22, this.m32,
                this.m13, this.m23, this.m33);
    }

    /**
     * double型で保持していた値をfloat型に変更
     *
     * @return m11等のfloat変換されたデータ
     */
    public float[] toFloat() {
        // Row order, matching the float[] constructor, so new Matrix3(m.toFloat()) holds the same
        // values up to float rounding.
        float[] mf = new float[]{(float) this.m11, (float) this.m12, (float) this.m13,
                (float) this.m21, (float) this.m22, (float) this.m23,
                (float) this.m31, (float) this.m32, (float) this.m33
        };

        return mf;
    }

    /**
     * uniformデータ作成用のfloat変換
     *
     * @return 行列をfloat配列に変換したもの
     */
    public float[] toFloatForUniform() {
        // Column-major order, the layout glUniformMatrix3fv reads when its transpose argument is
        // false.
        float[] mf = new float[]{(float) this.m11, (float) this.m21, (float) this.m31,
                (float) this.m12, (float) this.m22, (float) this.m32,
                (float) this.m13, (float) this.m23, (float) this.m33
        };

        return mf;
    }

}
