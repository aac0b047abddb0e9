package com.galvitro.thetaexiflibrary;

/** Thrown when an MP4 file or box does not hold what the reader expects. */
public class Mpeg4ReadException extends Exception {

    public Mpeg4ReadException() {
        super();
    }

    public Mpeg4ReadException(String msg) {
        super(msg);
    }
}
