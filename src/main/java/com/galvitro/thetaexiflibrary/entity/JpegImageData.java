package com.galvitro.thetaexiflibrary.entity;

/** The entropy-coded image data after the SOS segment; size is the number of valid bytes. */
public class JpegImageData {

    private byte[] data;
    private int size;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
