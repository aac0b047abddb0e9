/*
 * Holds one orientation quaternion with a timestamp and turns it into a 3x3 rotation matrix. The
 * quaternion comes either from a packed byte record or from plain values. The byte record is read
 * as w, x, y, z floats and then a long timestamp, 24 bytes in the given byte order. A shorter
 * array makes ByteBuffer throw BufferUnderflowException.
 */
package com.galvitro.converterlibrary.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class QuaternionData {

    private float mX;
    private float mY;
    private float mZ;
    private float mW;
    private long mTimestamp;

    public QuaternionData(byte[] bytes, ByteOrder byteOrder) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(byteOrder);
        mW = buffer.getFloat();
        mX = buffer.getFloat();
        mY = buffer.getFloat();
        mZ = buffer.getFloat();
        mTimestamp = buffer.getLong();
    }

    public QuaternionData(float w, float x, float y, float z, long timestamp) {
        mW = w;
        mX = x;
        mY = y;
        mZ = z;
        mTimestamp = timestamp;
    }

    public double getW() {
        return mW;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public double getZ() {
        return mZ;
    }

    /**
     * Compares only the four components with float ==, so samples differing only in timestamp are
     * equal; this overloads rather than overrides Object.equals.
     */
    public boolean equals(QuaternionData other) {
        return mX == other.mX && mY == other.mY && mZ == other.mZ && mW == other.mW;
    }

    public float[] toMatrixf() {
        float[] dataf = new float[9];
        toMatrixf(dataf);
        return dataf;
    }

    /**
     * Writes a row-major rotation matrix into dataf, which needs at least nine slots. It first
     * rescales the stored components to unit length in place, so later getters return the
     * normalized values.
     */
    public final void toMatrixf(float[] dataf) {

        float wx, wy, wz, xy, xz, yz;

        double length = Math.sqrt(mW * mW + mX * mX + mY * mY + mZ * mZ);

        // A zero quaternion skips the division and yields an all-zero matrix; (w=2, 0, 0, 0)
        // normalizes to (1, 0, 0, 0) and gives the identity.
        if (length != 0.0) {
            mW /= length;
            mX /= length;
            mY /= length;
            mZ /= length;
        }
        xy = mX * mY;
        xz = mX * mZ;

        yz = mY * mZ;

        wx = mW * mX;
        wy = mW * mY;
        wz = mW * mZ;

        dataf[0] = (float) (Math.pow(mW, 2.0) + Math.pow(mX, 2.0) - Math.pow(mY, 2.0) - Math.pow(mZ, 2.0));
        dataf[1] = 2 * (xy - wz);
        dataf[2] = 2 * (xz + wy);
        dataf[3] = 2 * (xy + wz);
        dataf[4] = (float) (Math.pow(mW, 2.0) - Math.pow(mX, 2.0) + Math.pow(mY, 2.0)
                                    - Math.pow(mZ, 2.0));
        dataf[5] = 2 * (yz - wx);
        dataf[6] = 2 * (xz - wy);
        dataf[7] = 2 * (yz + wx);
        dataf[8] = (float) (Math.pow(mW, 2.0) - Math.pow(mX, 2.0) - Math.pow(mY, 2.0)
                                    + Math.pow(mZ, 2.0));
    }

}
