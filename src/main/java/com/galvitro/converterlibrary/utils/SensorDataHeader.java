package com.galvitro.converterlibrary.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 16-byte header of a sensor data box: entry count (4 bytes), sampling rate (2), unit size
 * (2), byte-order marker (2), reserved (6). A marker of 0x2301 means little-endian data.
 */
public class SensorDataHeader {

    private static final short LITTLE_ENDIAN = 0x2301;

    private final int count;
    private final short unitSize;
    private final ByteOrder order;

    public SensorDataHeader(byte[] header) {
        order = ByteBuffer.wrap(header, 8, 2).getShort() == LITTLE_ENDIAN
                ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        ByteBuffer buffer = ByteBuffer.wrap(header).order(order);
        count = buffer.getInt(0);
        unitSize = buffer.getShort(6);
    }

    public int getCount() {
        return count;
    }

    public short getUnitSize() {
        return unitSize;
    }

    public ByteOrder getOrder() {
        return order;
    }
}
