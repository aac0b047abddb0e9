/*
 * Reads a fixed 16-byte sensor data header from a FileReader and decides the byte order for what
 * follows. The constructor consumes the count, rate, unit size and byte-order marker fields,
 * switches the shared reader to the detected order so later multi-byte reads of the sensor entries
 * use it, then skips the reserved tail.
 */
package com.galvitro.lib.rexif.entity;

import com.galvitro.lib.rexif.util.FileReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SensorDataHeader {

    public static final int HEADER_SIZE = 16;

    public static final int RESERVE_SIZE = 6;

    private static final int BIG_ENDIAN = 0x1032;
    private static final int LITTLE_ENDIAN = 0x2301;

    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    private int entries;
    private int samplingRate;
    private int unitSize;
    private int endian;

    /**
     * Leaves all fields zero and the order big-endian; nothing is read.
     */
    public SensorDataHeader() throws IOException {
    }

    public SensorDataHeader(FileReader fileReader) throws IOException {
        byte[] entries = fileReader.readByteArray(4);
        byte[] samplingRate = fileReader.readByteArray(2);
        byte[] unitSize = fileReader.readByteArray(2);
        byte[] endian = fileReader.readByteArray(2);
        // The marker is read big-endian and compared with LITTLE_ENDIAN; any other value, not only
        // BIG_ENDIAN, keeps big-endian order.
        if (ByteBuffer.wrap(endian).getShort() == LITTLE_ENDIAN) {
            order = ByteOrder.LITTLE_ENDIAN;
        }
        // Must run before the caller reads entries, since the reader keeps this order for all
        // later multi-byte reads.
        fileReader.setOrder(order);

        this.setEntries(convertInt(entries));
        this.setSamplingRate(convertShort(samplingRate));
        this.setUnitSize(convertShort(unitSize));
        this.setEndian(convertShort(endian));

        // 4 + 2 + 2 + 2 bytes read plus 6 skipped gives HEADER_SIZE, leaving the reader at the
        // first entry.
        fileReader.skip(RESERVE_SIZE);
    }

    /** Reads the same 16 header bytes from the start of a sensor box's data. */
    public SensorDataHeader(byte[] data) {
        if (ByteBuffer.wrap(data, 8, 2).getShort() == LITTLE_ENDIAN) {
            order = ByteOrder.LITTLE_ENDIAN;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(order);
        this.setEntries(buffer.getInt(0));
        this.setSamplingRate(buffer.getShort(4));
        this.setUnitSize(buffer.getShort(6));
        this.setEndian(ByteBuffer.wrap(data, 8, 2).getShort());
    }

    public int getCount() {
        return entries;
    }

    public ByteOrder getByteOrder() {
        return order;
    }

    private int convertInt(byte[] data) {
        return ByteBuffer.wrap(data).order(this.order).getInt();
    }

    private int convertShort(byte[] data) {
        // getShort sign-extends, so the result lies in the signed 16-bit range.
        return ByteBuffer.wrap(data).order(this.order).getShort();
    }

    public int getEntries() {
        return entries;
    }

    public void setEntries(int entries) {
        this.entries = entries;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getUnitSize() {
        return unitSize;
    }

    public void setUnitSize(int unitSize) {
        this.unitSize = unitSize;
    }

    public int getEndian() {
        return endian;
    }

    public void setEndian(int endian) {
        this.endian = endian;
    }

    public ByteOrder getOrder() {
        return order;
    }
}
