/*
 * How the picker screen looks and behaves, as Mirarel's builder set it: capture row, count view
 * colours, selected view, screen orientation.
 */
package com.mirarel.internal.entity;

import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The spec is Parcelable so the builder's settings can reach the picker screen as one intent
 * extra.
 */
public class ViewResourceSpec implements Parcelable {

    /**
     * Five ints are read back in exactly the order writeToParcel writes them, and any nonzero int
     * becomes true. A new field has to go at the same position in both methods.
     */
    public static final Creator<ViewResourceSpec> CREATOR = new Creator<ViewResourceSpec>() {
        @Override
        public ViewResourceSpec createFromParcel(Parcel source) {
            ViewResourceSpec spec = new ViewResourceSpec();
            spec.mEnableCapture = source.readInt() != 0;
            spec.mCountViewBackgroundColor = source.readInt();
            spec.mCountViewTextColor = source.readInt();
            spec.mEnableSelectedView = source.readInt() != 0;
            spec.mOrientation = source.readInt();
            return spec;
        }

        @Override
        public ViewResourceSpec[] newArray(int size) {
            return new ViewResourceSpec[size];
        }
    };

    /**
     * The capture row stays off unless the builder enables it.
     */
    private boolean mEnableCapture;
    /**
     * Both colours stay 0 until setCountViewColors sets them together.
     */
    private int mCountViewBackgroundColor;
    private int mCountViewTextColor;
    /**
     * The selected view is on unless the builder turns it off.
     */
    private boolean mEnableSelectedView = true;
    /**
     * UNSPECIFIED leaves the screen orientation to the system until restrictOrientation sets a
     * value.
     */
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public boolean isEnableCapture() {
        return mEnableCapture;
    }

    public void setEnableCapture(boolean enableCapture) {
        mEnableCapture = enableCapture;
    }

    public int getCountViewBackgroundColor() {
        return mCountViewBackgroundColor;
    }

    public int getCountViewTextColor() {
        return mCountViewTextColor;
    }

    public void setCountViewColors(int backgroundColor, int textColor) {
        mCountViewBackgroundColor = backgroundColor;
        mCountViewTextColor = textColor;
    }

    public boolean isEnableSelectedView() {
        return mEnableSelectedView;
    }

    public void setEnableSelectedView(boolean enableSelectedView) {
        mEnableSelectedView = enableSelectedView;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as the ints 1 or 0 to match the int reads in createFromParcel.
        dest.writeInt(mEnableCapture ? 1 : 0);
        dest.writeInt(mCountViewBackgroundColor);
        dest.writeInt(mCountViewTextColor);
        dest.writeInt(mEnableSelectedView ? 1 : 0);
        dest.writeInt(mOrientation);
    }
}
