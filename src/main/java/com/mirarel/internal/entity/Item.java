/*
 * One media row of the album media loader: id, media type, path and, for videos, duration.
 */
package com.mirarel.internal.entity;

import android.database.Cursor;
import android.provider.MediaStore;

public class Item {

    private final long mId;
    private final int mMediaType;
    private final String mPath;
    private final long mDuration;

    public Item(long id, int mediaType, String path, long duration) {
        mId = id;
        mMediaType = mediaType;
        mPath = path;
        mDuration = duration;
    }

    public static Item valueOf(Cursor cursor) {
        // The duration and media type columns are optional. getColumnIndex gives -1 when the query
        // did not select them, and the item then falls back to a duration of 0 and
        // MEDIA_TYPE_NONE.
        int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        int typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        return new Item(
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)),
                typeIndex < 0 ? MediaStore.Files.FileColumns.MEDIA_TYPE_NONE : cursor.getInt(typeIndex),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)),
                durationIndex < 0 ? 0 : cursor.getLong(durationIndex));
    }

    public long getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Only a MEDIA_TYPE_VIDEO row counts as video. A row read without a media type column is never
     * a video, even when it has a duration.
     */
    public boolean isVideo() {
        return mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    /** Play time in milliseconds; 0 for a photo. */
    public long getDuration() {
        return mDuration;
    }
}
