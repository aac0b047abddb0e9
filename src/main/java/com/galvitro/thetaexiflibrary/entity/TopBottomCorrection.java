package com.galvitro.thetaexiflibrary.entity;

/** One top/bottom (zenith) correction sample of a movie: the tilt vector and its time stamp. */
public class TopBottomCorrection {

    private short x;
    private short y;
    private short z;
    private byte[] timeStamp;

    public short getX() {
        return x;
    }

    public void setX(short x) {
        this.x = x;
    }

    public short getY() {
        return y;
    }

    public void setY(short y) {
        this.y = y;
    }

    public short getZ() {
        return z;
    }

    public void setZ(short z) {
        this.z = z;
    }

    public byte[] getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(byte[] timeStamp) {
        this.timeStamp = timeStamp;
    }
}
