/*
 * Maps each top/bottom correction option string to two short codes, a zenith flag and a
 * stabilization value, which callers read through the getters. getValue turns an option string
 * back into a constant. getSupport lists the advertised strings and leaves out
 * ApplyWithoutYawCorrection, which getValue still accepts.
 */
package com.galvitro.providerlibrary.common.values;

import java.util.ArrayList;
import java.util.List;

public enum VideoTopBottomCorrection {
    /**
     * The second argument becomes the zenith flag and the third the stabilization code, so
     * APPLY_FIXED_DIRECTION yields (1, 3) and DISAPPLY yields (0, 0).
     */
    APPLY("Apply", 1, 1),
    APPLY_FIXED_DIRECTION("ApplyFixedDirection", 1, 3),
    APPLY_WITHOUT_YAW_CORRECTION("ApplyWithoutYawCorrection", 1, 0),
    DISAPPLY("Disapply", 0, 0),
    ;

    private final String mTopBottomCorrection;
    private final int mSphereAdjZenith;
    private final int mVideoStabilization;

    VideoTopBottomCorrection(final String topBottomCorrection, final int sphereAdjZenith, final int videoStabilization) {
        mTopBottomCorrection = topBottomCorrection;
        mSphereAdjZenith = sphereAdjZenith;
        mVideoStabilization = videoStabilization;
    }

    /**
     * Compares against toString, the option string such as "ApplyFixedDirection", not name(); an
     * unknown or null input falls through and returns null.
     */
    public static VideoTopBottomCorrection getValue(String val) {
        for (VideoTopBottomCorrection v : values()) {
            if (v.toString().equals(val)) {
                return v;
            }
        }

        return null;
    }

    public static List<String> getSupport() {
        List<String> list = new ArrayList<>();
        for (VideoTopBottomCorrection v : values()) {
            if (v == APPLY_WITHOUT_YAW_CORRECTION) {
                continue;
            }
            list.add(v.toString());
        }
        return list;
    }

    @Override
    public String toString() {
        return mTopBottomCorrection;
    }

    /**
     * Both codes are stored as int and narrowed on read; the declared values are 0 to 3, so the
     * cast keeps them intact.
     */
    public short getSphereAdjZenith() {
        return (short) mSphereAdjZenith;
    }

    public short getVideoStabilization() {
        return (short) mVideoStabilization;
    }
}
