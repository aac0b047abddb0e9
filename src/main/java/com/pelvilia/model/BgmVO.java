/*
 * Bundles a Bgm track record (id, uri, title, artist) with an optional thumbnail bitmap so the
 * pair can travel between Android components as a Parcelable. The shorter constructors leave the
 * artist and the thumbnail null.
 */
package com.pelvilia.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BgmVO implements Parcelable {

    public Bgm bgm;

    private Bitmap mThumbnail = null;

    public BgmVO(long id, Uri uri, String title) {
        this(id, uri, title, null, null);
    }

    public BgmVO(long id, Uri uri, String title, String artist) {
        this(id, uri, title, artist, null);
    }

    public BgmVO(long id, Uri uri, String title, String artist, Bitmap bitmap) {
        bgm = new Bgm(id, uri, title, artist);
        mThumbnail = bitmap;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, Bgm first and Bitmap second.
     * Changing the order on only one side would misread the parcel.
     */
    private BgmVO(Parcel in) {
        bgm = in.readParcelable(Bgm.class.getClassLoader());
        mThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bgm, flags);
        dest.writeParcelable(mThumbnail, flags);
    }

    public static final Parcelable.Creator<BgmVO> CREATOR = new Parcelable.Creator<BgmVO>() {
        @Override
        public BgmVO createFromParcel(Parcel in) {
            return new BgmVO(in);
        }

        @Override
        public BgmVO[] newArray(int size) {
            return new BgmVO[size];
        }
    };

    /**
     * May be null when no bitmap was given to the constructor or when a null thumbnail was
     * parcelled.
     */
    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public String getTitle() {
        return bgm.title;
    }

    public String getArtist() {
        return bgm.artist;
    }
}
