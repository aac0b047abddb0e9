package com.galvitro.thetaexiflibrary.entity;

/**
 * One IFD entry: tag, type, count and the 4-byte value/offset field (big-endian whatever the
 * file's order), plus the value itself read from the offset when it does not fit in 4 bytes.
 */
public class EntryField {

    private final short tag;
    private final short type;
    private final int count;
    private final byte[] offset;
    private final byte[] value;

    public EntryField(short tag, short type, int count, byte[] offset, byte[] value) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.offset = offset;
        this.value = value;
    }

    public short getTag() {
        return tag;
    }

    public short getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public byte[] getOffset() {
        return offset;
    }

    public byte[] getValue() {
        return value;
    }
}
