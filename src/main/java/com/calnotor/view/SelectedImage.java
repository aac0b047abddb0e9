/*
 * One image picked for timelapse or morphing: its MediaStore id, date taken, size and file path,
 * whether it is selected and whether it starts the run. The list bitmap is a cache and is not
 * parceled.
 */
package com.calnotor.view;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.calnotor.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them; the list
 * bitmap is left out, so it is null after unparceling.
 */
public class SelectedImage implements Parcelable {
    private boolean mSelected;
    private long mImageId;
    private long mDateTaken;
    /**
     * fromMediaList always passes 0 here.
     */
    private int mOrientation;
    private int mWidth;
    private int mHeight;
    private String mFilePath;
    /**
     * Not set by the public constructor, so it starts false until setStart, but it is parceled.
     */
    private boolean mStart;
    /**
     * In-memory thumbnail for the list only; nothing here loads or recycles it.
     */
    private Bitmap mListImageItem;

    public SelectedImage(boolean selected, long imageId, long dateTaken, int orientation, int width, int height, String filePath) {
        mSelected = selected;
        mImageId = imageId;
        mDateTaken = dateTaken;
        mOrientation = orientation;
        mWidth = width;
        mHeight = height;
        mFilePath = filePath;
    }

    /**
     * Each boolean is one byte, and any nonzero value reads as true.
     */
    protected SelectedImage(Parcel in) {
        mSelected = in.readByte() != 0;
        mImageId = in.readLong();
        mDateTaken = in.readLong();
        mOrientation = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mFilePath = in.readString();
        mStart = in.readByte() != 0;
    }

    public static final Creator<SelectedImage> CREATOR = new Creator<SelectedImage>() {
        @Override
        public SelectedImage createFromParcel(Parcel in) {
            return new SelectedImage(in);
        }

        @Override
        public SelectedImage[] newArray(int size) {
            return new SelectedImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mSelected ? 1 : 0));
        dest.writeLong(mImageId);
        dest.writeLong(mDateTaken);
        dest.writeInt(mOrientation);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeString(mFilePath);
        dest.writeByte((byte) (mStart ? 1 : 0));
    }

    public long getImageId() {
        return mImageId;
    }

    /**
     * Returns the same value as getImageId.
     */
    public long getId() {
        return mImageId;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * The MediaStore content URI when the image has an id, else the file's own URI.
     */
    public Uri getFileUri() {
        // An id of 0 or below counts as no MediaStore entry; the code then falls back to a file
        // URI, or null when there is no path either.
        if (mImageId > 0) {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageId);
        }
        return mFilePath == null ? null : Uri.fromFile(new File(mFilePath));
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isStart() {
        return mStart;
    }

    public void setStart(boolean start) {
        mStart = start;
    }

    public Bitmap getListImageItem() {
        return mListImageItem;
    }

    public void setListImageItem(Bitmap bitmap) {
        mListImageItem = bitmap;
    }

    /**
     * A plain ArrayList of images whose order is the order used to build it.
     */
    public static class SelectImageList extends ArrayList<SelectedImage> {

        /**
         * Builds the list for the timelapse and morphing screens from the items picked at home,
         * in their order, each marked selected.
         */
        public static SelectImageList fromMediaList(Context context, List<MediaItem> mediaItems) {
            // Each item keeps its input order and starts selected, with orientation 0 and the
            // start flag false.
            SelectImageList list = new SelectImageList();
            for (MediaItem item : mediaItems) {
                list.add(new SelectedImage(true, item.getMediaId(), item.getCreationDateInMillis(), 0,
                        item.getPixelWidth(), item.getPixelHeight(), item.getFilePath()));
            }
            return list;
        }

        /**
         * Counts flagged entries in one pass, so five images with three deselected give 2.
         */
        public int getSelectedCount() {
            int count = 0;
            for (SelectedImage image : this) {
                if (image.getSelected()) {
                    count++;
                }
            }
            return count;
        }
    }
}
