package com.galvitro.converterlibrary.utils;

import com.galvitro.mathlibrary.math.Vector3;

/** A rotation by angle (radians) about a unit axis. */
public class Quaternion {

    private final double w;
    private final double x;
    private final double y;
    private final double z;

    public Quaternion(Vector3 axis, double angle) {
        double s = Math.sin(angle / 2);
        w = Math.cos(angle / 2);
        x = axis.getX() * s;
        y = axis.getY() * s;
        z = axis.getZ() * s;
    }

    /** The rotation matrix, so that toMatrix().multi(v) turns v. */
    public Matrix3 toMatrix() {
        return new Matrix3(
                1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y),
                2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x),
                2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y));
    }
}
