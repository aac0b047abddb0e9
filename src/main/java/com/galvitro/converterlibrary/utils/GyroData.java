package com.galvitro.converterlibrary.utils;

import com.galvitro.mathlibrary.math.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One gyro sample: angular rates about x, y, z and its time stamp. A raw unit holds three shorts,
 * two reserved bytes and an 8-byte time stamp.
 */
public class GyroData {

    private final Vector3 vec;
    private final long timestamp;

    public GyroData(byte[] data, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(order);
        vec = new Vector3(buffer.getShort(0), buffer.getShort(2), buffer.getShort(4));
        timestamp = buffer.getLong(8);
    }

    public Vector3 getVec() {
        return vec;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
