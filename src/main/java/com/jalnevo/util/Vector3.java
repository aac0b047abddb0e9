/*
 * Double-precision 3D vector math in which every arithmetic, rotation and angle method returns a
 * new Vector3 and leaves the receiver as it was, while the setters edit it in place. Rotations
 * take angles in degrees and angle methods return degrees; angleX and angleZ supply the angles
 * that rotate uses to turn an arbitrary axis onto Y and back.
 */
package com.jalnevo.util;

public class Vector3 {

    private double x;
    public double getX() {
        return this.x;
    }
    public void setX(double x) {
        this.x = x;
    }
    private double y;
    public double getY() {
        return this.y;
    }
    public void setY(double y) {
        this.y = y;
    }
    private double z;
    public double getZ() {
        return this.z;
    }
    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Compares components exactly, with no tolerance; when rounding matters, test the difference
     * with isAlmostZero instead.
     */
    public boolean equals(Vector3 v) {
        return this.x == v.x && this.y == v.y && this.z == v.z;
    }
    public Vector3() {
        this(0.0, 0.0, 0.0);
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    public Vector3(double m) {
        this.x = m;
        this.y = m;
        this.z = m;
    }
    public Vector3(Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }
    /**
     * Reads only the first three entries, so the array needs at least three.
     */
    public Vector3(float[] v) {
        this.x = v[0];
        this.y = v[1];
        this.z = v[2];
    }
    public float[] toFloat() {
        return new float[]{(float)x, (float)y, (float)z};
    }
    /**
     * Appends w = 1, the homogeneous form of a point for use with a 4x4 transform.
     */
    public float[] toFloat4() {
        return new float[]{(float)x, (float)y, (float)z, 1};
    }

    public Vector3 add(Vector3 u) {
        return new Vector3(this.x + u.x, this.y + u.y, this.z + u.z);
    }
    public Vector3 add(double m) {
        return new Vector3(this.x + m, this.y + m, this.z + m);
    }
    public Vector3 sub(Vector3 u) {
        return new Vector3(this.x - u.x, this.y - u.y, this.z - u.z);
    }
    /**
     * Dot product, identical to dot.
     */
    public double multi(Vector3 u) {
        return this.x * u.x + this.y * u.y + this.z * u.z;
    }
    public Vector3 multi(double m) {
        return new Vector3(this.x * m, this.y * m, this.z * m);
    }
    /**
     * A zero divisor gives the zero vector instead of infinities or NaN, which also makes
     * normalize of a zero vector return zero.
     */
    public Vector3 div(double m) {
        if (((m == 0.0))) {
            return new Vector3(0.0);
        }
        return new Vector3(this.x / m, this.y / m, this.z / m);
    }

    public double dot(Vector3 u) {
        return this.x * u.x + this.y * u.y + this.z * u.z;
    }
    /**
     * Linear blend: a = 0 gives this and a = 1 gives u; mixing (0,0,0) with (2,4,6) at 0.25 yields
     * (0.5,1,1.5).
     */
    public Vector3 mix(Vector3 u, double a) {
        return this.multi(1.0-a).add(u.multi(a));
    }
    /**
     * Right-handed rotation about X; rotating (0,1,0) by 90 gives (0,0,1) up to rounding. A zero
     * angle returns an exact copy, avoiding cos/sin rounding.
     */
    public Vector3 rotateX(double a) {
        if (a == 0.0) {
            return new Vector3(this.x, this.y, this.z);
        }
        double aRad = Math.toRadians(a);
        double cos = Math.cos(aRad), sin = Math.sin(aRad);
        return new Vector3(this.x,
                this.y * cos - this.z * sin,
                this.y * sin + this.z * cos);
    }
    /**
     * Rotating (1,0,0) by 90 about Y gives (0,0,-1).
     */
    public Vector3 rotateY(double a) {
        if (a == 0.0) {
            return new Vector3(this.x, this.y, this.z);
        }
        double aRad = Math.toRadians(a);
        double cos = Math.cos(aRad), sin = Math.sin(aRad);
        return new Vector3(this.x * cos + this.z * sin,
                this.y,
                -this.x * sin + this.z * cos);
    }
    /**
     * Rotating (1,0,0) by 90 about Z gives (0,1,0).
     */
    public Vector3 rotateZ(double a) {
        if (a == 0.0) {
            return new Vector3(this.x, this.y, this.z);
        }
        double aRad = Math.toRadians(a);
        double cos = Math.cos(aRad), sin = Math.sin(aRad);
        return new Vector3(this.x * cos - this.y * sin,
                this.x * sin + this.y * cos,
                this.z);
    }
    /**
     * The rotations after rotateY apply the negated angles in reverse order, undoing the frame
     * change once the turn about Y is done.
     */
    public Vector3 rotate(double a, Vector3 axis) {
        if (a == 0.0) {
            return new Vector3(x, y, z);
        }
        Vector3 _u = new Vector3(this);
        // turn the axis onto the y axis, rotate around y, then turn back
        double ret = axis.angleX(new Vector3(0.0, 1.0, 0.0));
        Vector3 u1 = axis.rotateX(ret);
        double ret2 = u1.angleZ(new Vector3(0.0, 1.0, 0.0));
        return _u.rotateX(ret).rotateZ(ret2)
                .rotateY(a).rotateZ(-ret2).rotateX(-ret);
    }

    /**
     * Cross product; (1,0,0) x (0,1,0) gives (0,0,1).
     */
    public Vector3 outerProduct(Vector3 u) {
        return new Vector3(this.y * u.z - this.z * u.y,
                this.z * u.x - this.x * u.z,
                this.x * u.y - this.y * u.x);
    }
    public boolean isZero() {
        return this.x == 0.0 && this.y == 0.0 && this.z == 0.0;
    }
    /**
     * Compares the squared length with 1e-7, so lengths below about 0.000316 count as zero.
     */
    public boolean isAlmostZero() {
        return this.x * this.x + this.y * this.y + this.z * this.z < 1.0E-7f;
    }
    public double length() {
        return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }
    public Vector3 normalize() {
        return div(length());
    }
    /**
     * Normal from the cross product of the two edges leaving p1; collinear or repeated points give
     * a zero cross product and fall back to (0,1,0). For p1=(0,0,0), p2=(1,0,0), p3=(0,0,1) the
     * result is (0,-1,0).
     */
    public static Vector3 getNormal(Vector3 p1, Vector3 p2, Vector3 p3) {
        Vector3 u = p2.sub(p1), v = p3.sub(p1);
        return u.outerProduct(v).isZero() ? new Vector3(0, 1, 0) : u.outerProduct(v).normalize();
    }
    /**
     * The cosine is clamped to [-1,1] because rounding can push it just outside, where acos
     * returns NaN; the result is unsigned, 0 to 180 degrees.
     */
    public double angle(Vector3 v) {
        double arg = multi(v) / (length() * v.length());
        if (arg > 1)
            arg = 1;
        else if (arg < -1)
            arg = -1;
        return Math.toDegrees(Math.acos(arg));
    }
    /**
     * Projects both vectors onto the YZ plane and signs the unsigned angle by the X of their cross
     * product: (0,0,1).angleX((0,1,0)) is -90. A near-zero projection returns 0.
     */
    public double angleX(Vector3 u) {
        Vector3 v1 = new Vector3(0.0, this.y, this.z);
        Vector3 u1 = new Vector3(u);
        u1.x = 0.0;
        if (v1.isAlmostZero() || u1.isAlmostZero()) {
            return 0.0;
        }
        Vector3 tmp = v1.outerProduct(u1);
        double t = v1.angle(u1);
        return tmp.x > 0.0 ? t : -t;
    }
    /**
     * Same pattern in the XZ plane, signed by the Y of the cross product.
     */
    public double angleY(Vector3 u) {
        Vector3 v1 = new Vector3(this.x, 0.0, this.z);
        Vector3 u1 = new Vector3(u);
        u1.y = 0.0;
        if (v1.isAlmostZero() || u1.isAlmostZero()) {
            return 0.0;
        }
        Vector3 tmp = v1.outerProduct(u1);
        double t = v1.angle(u1);
        return tmp.y > 0.0 ? t : -t;
    }
    /**
     * Same pattern in the XY plane, signed by the Z component; (1,0,0).angleZ((0,1,0)) is 90.
     */
    public double angleZ(Vector3 u) {
        Vector3 v1 = new Vector3(this.x, this.y, 0.0);
        Vector3 u1 = new Vector3(u);
        u1.z = 0.0;
        if (v1.isAlmostZero() || u1.isAlmostZero()) {
            return 0.0;
        }
        Vector3 tmp = v1.outerProduct(u1);
        double t = v1.angle(u1);
        return tmp.z > 0.0 ? t : -t;
    }
}
