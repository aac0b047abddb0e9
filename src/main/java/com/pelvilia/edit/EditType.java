/*
 * Names the two edit modes with integer codes and lower-case labels, using the same code, label
 * and lookup scheme as BgmType.
 */
package com.pelvilia.edit;

public enum EditType {
    SPHERE(0),
    CROP(1),
    ;
    static private final String[] DESCRIPTIONS = new String[]{"sphere", "cropped"};
    int mType;

    EditType(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        // CROP prints as cropped, since its code 1 indexes DESCRIPTIONS.
        return DESCRIPTIONS[mType];
    }

    /**
     * Returns null for any code other than 0 or 1.
     */
    static public EditType perse(int type) {
        for(EditType editorType: EditType.values()) {
            if(editorType.mType == type) {
                return editorType;
            }
        }
        return null;
    }

    public int getType() {
        return mType;
    }

}
