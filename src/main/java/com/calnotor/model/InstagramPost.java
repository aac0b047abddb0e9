/*
 * Holds one post read from a JSON edge object and passes it between Android components as a
 * Parcelable. The JSON constructor reads the fields under "node", turns the timestamp in seconds
 * into a Date and splits the first caption into text and tags. The owner is not read from JSON and
 * has to be set with setOwner. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order.
 */
package com.calnotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramPost implements Parcelable {

    private String postId;
    private String displayUrl;
    private String thumbnailSrc;
    private String shortCode;
    private Date takenAt;
    /**
     * Part of the caption before the first '#'; null when there is no caption.
     */
    private String text;
    /**
     * Caption from the first '#' to its end; null when there is no caption or the caption has no
     * '#'.
     */
    private String tags;
    private boolean isVideo;
    private InstagramPostOwner owner;

    public String getPostId() {
        return postId;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getThumbnailSrc() {
        return thumbnailSrc;
    }

    public String getShortCode() {
        return shortCode;
    }

    public Date getTakenAt() {
        return takenAt;
    }

    public String getText() {
        return text;
    }

    public String getTags() {
        return tags;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public InstagramPostOwner getOwner() {
        return owner;
    }

    public void setOwner(InstagramPostOwner owner) {
        this.owner = owner;
    }

    public static final Creator<InstagramPost> CREATOR = new Creator<InstagramPost>() {
        @Override
        public InstagramPost createFromParcel(Parcel in) {
            return new InstagramPost(in);
        }

        @Override
        public InstagramPost[] newArray(int size) {
            return new InstagramPost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postId);
        dest.writeString(displayUrl);
        dest.writeString(thumbnailSrc);
        dest.writeString(shortCode);
        // -1 marks a missing date, and the Parcel constructor maps it back to null.
        dest.writeLong(takenAt != null ? takenAt.getTime() : -1);
        dest.writeString(text);
        dest.writeString(tags);
        // Parcel is given the boolean as a byte, 1 or 0.
        dest.writeByte((byte) (isVideo ? 1 : 0));
        // owner is null unless setOwner was called; in that case readParcelable gives back null as
        // well.
        dest.writeParcelable(owner, flags);
    }

    public InstagramPost() {

    }

    public InstagramPost(JSONObject jsonObj) throws JSONException {
        // Expects the edge wrapper {"node": {...}}; every getX call throws JSONException when its
        // key is missing, so a partial post is never returned.
        final JSONObject node = jsonObj.getJSONObject("node");
        postId = node.getString("id");
        displayUrl = node.getString("display_url");
        thumbnailSrc = node.getString("thumbnail_src");
        shortCode = node.getString("shortcode");
        isVideo = node.getBoolean("is_video");

        final long takenAtTimestamp = node.getLong("taken_at_timestamp");
        // The JSON gives seconds and Date takes milliseconds: 1000 s becomes 1000000 ms.
        takenAt = new Date(takenAtTimestamp * 1000L);

        // edge_media_to_caption is required, but an empty edges array is allowed and leaves text
        // and tags null.
        final JSONArray captionEdges = node.getJSONObject("edge_media_to_caption").getJSONArray("edges");
        if(captionEdges.length() > 0) {
            final String caption = captionEdges.getJSONObject(0).getJSONObject("node").getString("text");
            if(caption != null) {
                int tagIndex = caption.indexOf("#");
                if(tagIndex == -1){
                    text = caption;
                }else{
                    // "Sunset at the pier #beach #sky" gives text "Sunset at the pier " (the
                    // trailing space is kept) and tags "#beach #sky"; a caption that starts with
                    // '#' gives an empty text.
                    text = caption.substring(0, tagIndex);
                    tags = caption.substring(tagIndex);
                }
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, the date as a long, two
     * strings, the video byte, then the owner.
     */
    protected InstagramPost(Parcel in) {
        postId = in.readString();
        displayUrl = in.readString();
        thumbnailSrc = in.readString();
        shortCode = in.readString();
        long tmpTakenAt = in.readLong();
        takenAt = tmpTakenAt == -1 ? null : new Date(tmpTakenAt);
        text = in.readString();
        tags = in.readString();
        isVideo = in.readByte() != 0;
        // The owner's class loader lets the nested Parcelable's CREATOR be found.
        owner = in.readParcelable(InstagramPostOwner.class.getClassLoader());
    }
}
