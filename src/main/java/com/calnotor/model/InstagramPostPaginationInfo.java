/*
 * Holds the paging state read from a hashtag feed's "page_info": whether another page exists and
 * the end cursor of the current page. InstagramPosts fills it through the setters and carries it
 * as a nested Parcelable.
 */
package com.calnotor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InstagramPostPaginationInfo implements Parcelable {

    private boolean hasNextPage;
    /**
     * Stays null until setEndCursor is called; InstagramPosts sets it from page_info.end_cursor.
     */
    private String endCursor;

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public String getEndCursor() {
        return endCursor;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public void setEndCursor(String endCursor) {
        this.endCursor = endCursor;
    }

    public static final Creator<InstagramPostPaginationInfo> CREATOR = new Creator<InstagramPostPaginationInfo>() {
        @Override
        public InstagramPostPaginationInfo createFromParcel(Parcel in) {
            return new InstagramPostPaginationInfo(in);
        }

        @Override
        public InstagramPostPaginationInfo[] newArray(int size) {
            return new InstagramPostPaginationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is stored as a byte, 1 for true; the Parcel constructor treats any nonzero byte
        // as true.
        dest.writeByte((byte) (hasNextPage ? 1 : 0));
        dest.writeString(endCursor);
    }

    public InstagramPostPaginationInfo() {

    }

    /**
     * Reads the flag byte and then the cursor, the order writeToParcel uses.
     */
    protected InstagramPostPaginationInfo(Parcel in) {
        hasNextPage = in.readByte() != 0;
        endCursor = in.readString();
    }
}
