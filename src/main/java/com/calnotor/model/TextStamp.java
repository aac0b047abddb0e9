/*
 * Extends a stamp with text settings: the string, typeface, size, text and background colors, a
 * spacing value, a style and an alignment. Copying goes through the copy constructor: Stamp copies
 * its own fields first, then the source pushes its text fields into the new object with copy().
 * clone() simply calls that constructor. Both nested enums map each constant to a label through
 * its type index and parse a label back to a constant.
 */
package com.calnotor.model;

import android.graphics.Color;
import android.graphics.Typeface;

public class TextStamp extends Stamp{


    private String mTextString;
    private Typeface mTypeface;
    private int mTextSize;
    /**
     * New stamps default to white text on an opaque ARGB gray background with centered alignment;
     * the other text fields start null or 0.
     */
    private int mTextColor = Color.WHITE;
    private int mBackgrondColor = 0xff626262;
    private float mTextSpace;
    private TextStyle mTextStyle;
    private TextAlignment mTextAlignment = TextAlignment.CENTER;


    public TextStamp() {
    }

    /**
     * コピーコンストラクタ
     * @param that クローン元のオブジェクト
     */
    public TextStamp(TextStamp that) {
        super(that);
        // Direction matters here: the source writes into this new object after super(that) has
        // copied the Stamp fields, and the typeface is shared by reference.
        that.copy(this);
    }

    /**
     * クローン
     * @return クローン
     */
    public TextStamp clone() {
        // Builds the new object through the copy constructor rather than Object.clone, so no
        // Cloneable support is involved.
        return new TextStamp(this);
    }

    /**
     * 内容を 引数に渡したオブジェクトへコピー
     * @param to コピー先
     */
    public void copy(TextStamp to) {
        // Overwrites every text field of the target but none of its Stamp fields.
        to.mTextString = mTextString;
        to.mTextSize = mTextSize;
        to.mTextColor = mTextColor;
        to.mBackgrondColor = mBackgrondColor;
        to.mTextStyle = mTextStyle;
        to.mTextSpace = mTextSpace;
        to.mTextAlignment = mTextAlignment;
        to.mTypeface = mTypeface;
    }

    public String getTextString() {
        return mTextString;
    }

    public void setTextString(String mTextString) {
        this.mTextString = mTextString;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(Typeface mTypeface) {
        this.mTypeface = mTypeface;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int mTextSize) {
        this.mTextSize = mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int mTextColor) {
        this.mTextColor = mTextColor;
    }

    public float getTextSpace() {
        return mTextSpace;
    }

    public void setTextSpace(float mTextSpace) {
        this.mTextSpace = mTextSpace;
    }

    public TextStyle getTextStyle() {
        return mTextStyle;
    }

    public void setTextStyle(TextStyle mTextStyle) {
        this.mTextStyle = mTextStyle;
    }

    public int getBackgroundColor() {
        return mBackgrondColor;
    }

    public void setBackgroundColor(int mBackgrondColor) {
        this.mBackgrondColor = mBackgrondColor;
    }

    public TextAlignment getTextAlignment() {
        return mTextAlignment;
    }

    public void setTextAlignment(TextAlignment mTextAlignment) {
        this.mTextAlignment = mTextAlignment;
    }

    public enum TextStyle {
        NORMAL(0), BOX(1), BOX_TRANSLUCENT(2), NEON(3);
        final int type;

        private TextStyle(int n) {
            type = n;
        }

        public String getLabel() {
            // Indexes LABEL by type, which equals the constant's ordinal, so BOX gives "Box".
            return LABEL[type];
        }

        private static final String[] LABEL = {"Normal", "Box", "BoxTranslucent", "Neon"};

        /**
         * 文字列 からインスタンスへ
         * @param enumString 書式は getLabel() の値 / 不正な形式はnull
         * @return インスタンス / null = 不正なフォーマット
         */
        public static TextStyle perse(String enumString) {
            // The match is exact and case-sensitive, and the matching index is used with values(),
            // which relies on LABEL listing labels in declaration order. "Box" finds i = 1 and
            // returns BOX; "box" or a null argument matches nothing and gives null.
            for(int i = 0; i < LABEL.length; i++)
                if(LABEL[i].equals(enumString))
                    return TextStyle.values()[i];
            return null;
        }
    }

    public enum TextAlignment {
        LEFT(0), CENTER(1), RIGHT(2);
        final int type;

        private TextAlignment(int n) {
            type = n;
        }

        public String getLabel() {
            return LABEL[type];
        }

        private static final String[] LABEL = {"Left", "Center", "Right"};

        /**
         * 文字列 からインスタンスへ
         * @param enumString 書式は getLabel() の値 / 不正な形式はnull
         * @return インスタンス / null = 不正なフォーマット
         */
        public static TextAlignment perse(String enumString) {
            // Same lookup as TextStyle.perse: "Right" finds index 2 and returns RIGHT; anything
            // else gives null.
            for(int i = 0; i < LABEL.length; i++)
                if(LABEL[i].equals(enumString))
                    return TextAlignment.values()[i];
            return null;
        }
    }
}
