/*
 * Holds a background music track that can travel in a Parcel. writeToParcel writes id, uri, title
 * and artist in that order, and the private Parcel constructor reads them back in the same order,
 * so the two methods must change together. CREATOR is what the Parcelable machinery uses to
 * rebuild instances and arrays.
 */
package com.pelvilia.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A background music track: its media-store id (0 when it has none), uri, title and artist.
 */
public class Bgm implements Parcelable {

    public long id;
    public Uri uri;
    public String title;
    public String artist;

    public Bgm(long id, Uri uri, String title, String artist) {
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.artist = artist;
    }

    private Bgm(Parcel in) {
        id = in.readLong();
        // Reads the uri as a Parcelable with Uri's class loader, matching writeParcelable in
        // writeToParcel.
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        artist = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(uri, flags);
        dest.writeString(title);
        dest.writeString(artist);
    }

    public static final Parcelable.Creator<Bgm> CREATOR = new Parcelable.Creator<Bgm>() {
        @Override
        public Bgm createFromParcel(Parcel in) {
            return new Bgm(in);
        }

        @Override
        public Bgm[] newArray(int size) {
            return new Bgm[size];
        }
    };
}
