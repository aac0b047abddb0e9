/*
 * One bucket (folder) of media as the album loaders return it, or the pseudo album "All" that
 * stands for every bucket.
 */
package com.mirarel.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.calnotor.R;

public class Album implements Parcelable {

    /**
     * The pseudo album's id is the string "-1", so it can be compared with the BUCKET_ID strings
     * that valueOf reads from the cursor.
     */
    public static final String ALBUM_ID_ALL = String.valueOf(-1);

    /**
     * Fields are read in the order writeToParcel writes them: id, cover id, display name. Changing
     * the order in one method without the other would mix up the fields.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source.readString(), source.readLong(), source.readString());
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    private final String mId;
    /**
     * The cover id is the media _ID of the row the loader returned for this bucket.
     */
    private final long mCoverId;
    private final String mDisplayName;

    public Album(String id, long coverId, String displayName) {
        mId = id;
        mCoverId = coverId;
        mDisplayName = displayName;
    }

    /** Reads the row the album loaders give: BUCKET_ID, BUCKET_DISPLAY_NAME, _ID (cover). */
    public static Album valueOf(Cursor cursor) {
        return new Album(
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
    }

    public String getId() {
        return mId;
    }

    public long getCoverId() {
        return mCoverId;
    }

    /**
     * Only the id decides this, so any album built with ALBUM_ID_ALL counts as All whatever
     * display name it holds.
     */
    public boolean isAll() {
        return ALBUM_ID_ALL.equals(mId);
    }

    /**
     * For All, the stored display name is ignored and the localized string resource is returned,
     * so the context is used only in that case.
     */
    public String getDisplayName(Context context) {
        if (isAll()) {
            return context.getString(R.string.libs_album_name_all);
        }
        return mDisplayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeLong(mCoverId);
        dest.writeString(mDisplayName);
    }
}
