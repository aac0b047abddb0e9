package com.galvitro.thetaexiflibrary.entity;

/** One JPEG marker segment: marker, length (including the two length bytes) and data. */
public class JpegMarkerSegment {

    private char marker;
    private char length;
    private byte[] data;

    public char getMarker() {
        return marker;
    }

    public void setMarker(char marker) {
        this.marker = marker;
    }

    public char getLength() {
        return length;
    }

    public void setLength(char length) {
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
