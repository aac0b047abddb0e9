/*
 * Holds one MP4 box: its start address, size and raw integer type, plus payload bytes that are set
 * separately. getType maps the raw type through BoxType, while getTypeValue returns it unchanged.
 */
package com.galvitro.thetaexiflibrary.entity;

import com.galvitro.lib.rexif.entity.BoxType;

/* This is a class for holding Mp4Box structure.
 */
public class Mp4Box {

    private long startAddress;
    private int size;
    private int type;
    private byte[] data;

    public Mp4Box(long startAddress, int size, int type) {
        this.startAddress = startAddress;
        this.size = size;
        this.type = type;
    }

    public long getStartAddress() {
        return startAddress;
    }

    public int getSize() {
        return size;
    }

    public BoxType getType() {
        return BoxType.getFromValue(type);
    }

    public int getTypeValue() {
        return type;
    }


    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

}
