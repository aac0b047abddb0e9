package com.galvitro.converterlibrary.utils;

import com.galvitro.mathlibrary.math.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One tilt (zenith) sample: the gravity vector x, y, z (16384 = 1 g) and its time stamp. A raw
 * unit holds three shorts, two reserved bytes and an 8-byte time stamp.
 */
public class Zenith {

    private final double x;
    private final double y;
    private final double z;
    private final long timestamp;

    public Zenith(byte[] data, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(order);
        x = buffer.getShort(0);
        y = buffer.getShort(2);
        z = buffer.getShort(4);
        timestamp = buffer.getLong(8);
    }

    public Zenith(double x, double y, double z, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * How close the tilt is to vertical: 1 / (horizontal part of the unit vector), capped at
     * 100000; above 2 means within about 60 degrees of the y axis.
     */
    public float sideRate() {
        double length = Math.sqrt(x * x + y * y + z * z);
        float cc = (float) (length == 0.0 ? 0.0 : Math.sqrt(x * x + z * z) / length);
        return 1.0f / Math.max(cc, 1e-5f);
    }

    public Vector3 getTiltVec() {
        return new Vector3(x, y, z);
    }
}
