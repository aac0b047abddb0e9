/*
 * Lists the kinds of share, each with an int code that getType returns and toString uses to index
 * DESCRIPTIONS.
 */
package com.calnotor.edit;

public enum ShareType {
    NORMAL(0),
    SPHERE(1),
    VIDEO(2),
    ANIMATION(3),
    VIDEO_JOIN(4);

    private final int mType;
    private static final String[] DESCRIPTIONS = new String[] {
            "cropped",
            "sphere",
            "video",
            "animation",
            "video_join",
    };

    /**
     * Indexes constants by declaration position; out-of-range values throw
     * ArrayIndexOutOfBoundsException.
     */
    public static ShareType fromOrdinal(int i) {
        return ShareType.class.getEnumConstants()[i];
    }

    ShareType(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        // Codes equal declaration positions, so NORMAL prints "cropped".
        return DESCRIPTIONS[mType];
    }

    public int getType() {
        return mType;
    }

    public static String getParamName() {
        return "ShareType";
    }
}
