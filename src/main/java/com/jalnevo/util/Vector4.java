/*
 * A four-component vector whose default instance is the origin with w = 1. It offers accessors
 * only for x and y, a 2D difference of those two components and a float copy of all four.
 */
package com.jalnevo.util;

/**
 * Homogeneous four-component vector (x, y, z, w).
 */
public class Vector4 {
    private double x;
    private double y;
    private double z;
    private double w;

    public Vector4() {
        this(0.0, 0.0, 0.0, 1.0);
    }

    public Vector4(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * Difference of the x and y components only.
     */
    public Vector2 sub2(Vector4 u) {
        return new Vector2(x - u.x, y - u.y);
    }

    public float[] toFloat() {
        // Narrowing to float keeps about seven significant digits, and the order is x, y, z, w.
        return new float[]{(float) x, (float) y, (float) z, (float) w};
    }
}
