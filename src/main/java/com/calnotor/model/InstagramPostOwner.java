/*
 * Holds the id, username and profile picture URL of a post's author, filled from a JSON object or
 * restored from a Parcel. InstagramPost carries it as a nested Parcelable, written after all of
 * the post's own fields and read back with this class's loader.
 */
package com.calnotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramPostOwner implements Parcelable {

    private String userId;
    private String userName;
    private String profilePicUrl;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public static final Creator<InstagramPostOwner> CREATOR = new Creator<InstagramPostOwner>() {
        @Override
        public InstagramPostOwner createFromParcel(Parcel in) {
            return new InstagramPostOwner(in);
        }

        @Override
        public InstagramPostOwner[] newArray(int size) {
            return new InstagramPostOwner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(profilePicUrl);
    }

    public InstagramPostOwner() {

    }

    /**
     * All three keys are required; if any is absent, getString throws JSONException and no owner
     * is built.
     */
    public InstagramPostOwner(JSONObject jsonOwner) throws JSONException {
        userId = jsonOwner.getString("id");
        userName = jsonOwner.getString("username");
        profilePicUrl = jsonOwner.getString("profile_pic_url");
    }

    /**
     * Must match writeToParcel's order of id, username, picture URL, or the fields would be read
     * into the wrong members.
     */
    protected InstagramPostOwner(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        profilePicUrl = in.readString();
    }
}
