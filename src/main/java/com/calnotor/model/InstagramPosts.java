/*
 * Parses one page of a hashtag media feed from JSON into lists of image and video posts plus
 * pagination info, and passes them between components as a Parcelable. The JSON constructor walks
 * graphql.hashtag.edge_hashtag_to_media, reads page_info first, then builds an InstagramPost from
 * each edge and sorts it by isVideo. The first parsed post is also kept as lastPost. Owners are
 * not set on the posts here.
 */
package com.calnotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramPosts implements Parcelable {

    /**
     * Starts as an empty list, so a default-constructed instance has no null lists; setPostImage
     * replaces the reference without copying.
     */
    private List<InstagramPost> postsImage = new ArrayList<>();
    private List<InstagramPost> postsMovie = new ArrayList<>();
    /**
     * The first edge in JSON order, whatever its type; null when edges is empty or for a
     * default-constructed instance.
     */
    private InstagramPost lastPost = null;
    private InstagramPostPaginationInfo paginationInfo;

    public List<InstagramPost> getPostsImage() {
        return postsImage;
    }

    public void setPostImage(List<InstagramPost> posts) {
        this.postsImage = posts;
    }

    public List<InstagramPost> getPostsMovie() {
        return postsMovie;
    }

    public void setPostMovie(List<InstagramPost> posts) {
        this.postsMovie = posts;
    }

    public InstagramPost getLastPost() {
        return lastPost;
    }

    public InstagramPostPaginationInfo getPaginationInfo() {
        return paginationInfo;
    }

    public static final Creator<InstagramPosts> CREATOR = new Creator<InstagramPosts>() {
        @Override
        public InstagramPosts createFromParcel(Parcel in) {
            return new InstagramPosts(in);
        }

        @Override
        public InstagramPosts[] newArray(int size) {
            return new InstagramPosts[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is images, videos, pagination, lastPost; the Parcel constructor must read in the
        // same order.
        dest.writeTypedList(postsImage);
        dest.writeTypedList(postsMovie);
        dest.writeParcelable(paginationInfo, flags);
        // lastPost is written in full, so after unparcelling it is a separate object from its
        // matching entry in a list.
        dest.writeParcelable(lastPost, flags);
    }

    public InstagramPosts() {

    }

    public InstagramPosts(JSONObject jsonRoot) throws JSONException {

        final JSONObject hashTagToMedia = jsonRoot.getJSONObject("graphql").getJSONObject("hashtag")
                .getJSONObject("edge_hashtag_to_media");
        final JSONObject pageInfo = hashTagToMedia.getJSONObject("page_info");
        final JSONArray edges = hashTagToMedia.getJSONArray("edges");

        InstagramPostPaginationInfo paginationInfo = new InstagramPostPaginationInfo();
        paginationInfo.setHasNextPage(pageInfo.getBoolean("has_next_page"));
        // Both page_info keys are required; a missing one throws JSONException before any post is
        // parsed.
        paginationInfo.setEndCursor(pageInfo.getString("end_cursor"));
        this.paginationInfo = paginationInfo;

        for(int index = 0; index < edges.length(); ++index) {
            // Each element is the edge wrapper, which InstagramPost unwraps through its "node"
            // key.
            final JSONObject node = edges.getJSONObject(index);

            InstagramPost post = new InstagramPost(node);
            // For edges [video A, image B, image C]: lastPost is A, postsMovie is [A] and
            // postsImage is [B, C].
            if(lastPost == null) {
                lastPost = post;
            }

            if(post.isVideo()) {
                postsMovie.add(post);
            } else {
                postsImage.add(post);
            }
        }
    }

    protected InstagramPosts(Parcel in) {
        // createTypedArrayList rebuilds each post through InstagramPost.CREATOR, matching
        // writeTypedList.
        postsImage = in.createTypedArrayList(InstagramPost.CREATOR);
        postsMovie = in.createTypedArrayList(InstagramPost.CREATOR);
        paginationInfo = in.readParcelable(InstagramPostPaginationInfo.class.getClassLoader());
        lastPost = in.readParcelable(InstagramPost.class.getClassLoader());
    }

    public void setPaginationInfo(InstagramPostPaginationInfo paginationInfo) {
        this.paginationInfo = paginationInfo;
    }
}
