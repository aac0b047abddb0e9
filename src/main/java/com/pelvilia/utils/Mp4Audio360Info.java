/*
 * Plain holder of public fields with no behavior.
 */
package com.pelvilia.utils;

public class Mp4Audio360Info {
    public String mFilePath;
    public String mModel;
    public boolean hasAudio360;
    public boolean mIsAdjZenith;
    public short[] mTopBottomCorrection;
    public float[] mQuaternion;
}
