/*
 * Lists the music sources, each with an integer code that perse maps back to a constant and a
 * lower-case label returned by toString.
 */
package com.pelvilia.edit;

public enum BgmType {
    NONE(0),
    MYMUSIC(1),
    SAMPLE(2),
    ;
    static private final String[] DESCRIPTIONS = new String[]{"none", "my_music", "sample"};
    int mType;

    BgmType(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        // Codes 0 to 2 double as indices into DESCRIPTIONS, so SAMPLE prints as sample.
        return DESCRIPTIONS[mType];
    }

    /**
     * Linear search by code; an unknown code such as 5 returns null.
     */
    static public BgmType perse(int type) {
        for(BgmType editorType: BgmType.values()) {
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
