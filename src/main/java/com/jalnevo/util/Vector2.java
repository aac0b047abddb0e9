/*
 * A mutable 2D vector of doubles. The arithmetic methods build new instances and leave the
 * receiver unchanged, while the public fields and setters change it in place. The width and height
 * getters read the same two components as x and y.
 */
package com.jalnevo.util;

/**
 * Two-component vector (x, y) in double precision; the operations return new vectors.
 */
public class Vector2 implements Cloneable {
    public double x;
    public double y;

    public Vector2() {
        this(0.0, 0.0);
    }

    public Vector2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 v) {
        this(v.x, v.y);
    }

    /**
     * Only the first two elements are read, and a shorter array throws.
     */
    public Vector2(double[] v) {
        this(v[0], v[1]);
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
     * x read as a width, for a vector that holds a size.
     */
    public double getWidth() {
        return x;
    }

    public double getHeight() {
        return y;
    }

    public Vector2 add(Vector2 u) {
        return new Vector2(x + u.x, y + u.y);
    }

    public Vector2 sub(Vector2 u) {
        return new Vector2(x - u.x, y - u.y);
    }

    public Vector2 multi(double m) {
        return new Vector2(x * m, y * m);
    }

    public Vector2 translate(Vector2 u) {
        return add(u);
    }

    /**
     * Rotates counterclockwise by angle radians about the origin.
     */
    public Vector2 rotate(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // This applies the rotation matrix, so (1, 0) rotated by pi/2 gives about (0, 1); rounding
        // in cos leaves a tiny nonzero x.
        return new Vector2(x * cos - y * sin, x * sin + y * cos);
    }

    public double cross(Vector2 u) {
        // This is the z component of the 3D cross product. It is positive when u lies
        // counterclockwise from this vector and zero when the two are parallel.
        return x * u.y - y * u.x;
    }

    public double distance(Vector2 u) {
        return Math.hypot(x - u.x, y - u.y);
    }

    public double length() {
        return Math.hypot(x, y);
    }

    public double[] toArray() {
        return new double[]{x, y};
    }

    /**
     * The copy is built directly rather than through super.clone(), so no
     * CloneNotSupportedException can arise.
     */
    @Override
    public Vector2 clone() {
        return new Vector2(x, y);
    }

    public boolean equals(Vector2 v) {
        // Components are compared with ==, so a NaN component never matches and -0.0 matches 0.0.
        return v != null && x == v.x && y == v.y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
