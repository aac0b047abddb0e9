/*
 * Wraps angles into one turn: degrees into [0, 360) with a single modulo, and radians into [0, 2π)
 * by adding or subtracting 2π until the value lands in range.
 */
package com.bellatra.theta.opengl.util;

public class MathUtil {

    public static double in360Degree(double degree) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90 and needs +360 to become
        // 270.
        return degree % 360 < 0
                ? degree % 360 + 360
                : degree % 360;
    }

    public static double normalize0To2Pi(double radian) {
        // Each pass moves the value by one turn, e.g. -7 becomes -0.717 and then 5.566.
        while (!(0 <= radian && radian < 2 * Math.PI)) {
            if (0 > radian) {
                radian = radian + 2 * Math.PI;
            } else if (radian >= 2 * Math.PI) {
                radian = radian - 2 * Math.PI;
            }
        }
        return radian;
    }

}
