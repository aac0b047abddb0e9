/*
 * Groups photo and video MediaItems into two lists that travel together as one Parcelable and can
 * be sorted newest first. The lists are stored by reference, so sortByCreationDate reorders the
 * caller's own lists in place. It needs both lists non-null, since Collections.sort is given each
 * one.
 */
package com.calnotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MediaItems implements Parcelable {

    private List<MediaItem> photos;
    private List<MediaItem> videos;

    public List<MediaItem> getPhotos() {
        return photos;
    }

    public void setPhotos(List<MediaItem> photos) {
        this.photos = photos;
    }

    public List<MediaItem> getVideos() {
        return videos;
    }

    public void setVideos(List<MediaItem> videos) {
        this.videos = videos;
    }

    public MediaItems() {

    }

    public MediaItems(List<MediaItem> photos, List<MediaItem> videos) {
        this.photos = photos;
        this.videos = videos;
    }

    // Parcelable
    protected MediaItems(Parcel in) {
        // Reads photos then videos, the order writeToParcel writes them; a list written as null
        // comes back as null.
        this.photos = in.createTypedArrayList(MediaItem.CREATOR);
        this.videos = in.createTypedArrayList(MediaItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.photos);
        dest.writeTypedList(this.videos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItems> CREATOR = new Creator<MediaItems>() {
        @Override
        public MediaItems createFromParcel(Parcel source) {
            return new MediaItems(source);
        }

        @Override
        public MediaItems[] newArray(int size) {
            return new MediaItems[size];
        }
    };

    /** Sorts newest first; items without a creation date go last. */
    public void sortByCreationDate() {
        // Reversing compareTo puts later dates first. A dated item precedes an undated one, and
        // two undated items compare equal, so the stable Collections.sort keeps them in their
        // prior order. For example, dates of 100, null and 300 ms end up ordered 300, 100, null.
        Comparator<MediaItem> comparator = new Comparator<MediaItem>() {
            public int compare(MediaItem item1, MediaItem item2) {
                Date createdTime1 = item1.getCreationDate();
                Date createdTime2 = item2.getCreationDate();
                if (createdTime1 != null && createdTime2 != null) {
                    return createdTime2.compareTo(createdTime1);
                } else if (createdTime1 != null) {
                    return (-1);
                } else if (createdTime2 == null) {
                    return 0;
                } else {
                    return (1);
                }
            }
        };

        Collections.sort(photos, comparator);
        Collections.sort(videos, comparator);
    }
}
