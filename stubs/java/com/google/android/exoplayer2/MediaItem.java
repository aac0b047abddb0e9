// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.MediaItem (not on Maven Central): a playlist entry (URI and id).
package com.google.android.exoplayer2;

import android.net.Uri;

import java.util.Objects;

public final class MediaItem {
    public final String mediaId;
    public final Uri uri;

    private MediaItem(String mediaId, Uri uri) {
        this.mediaId = mediaId;
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        MediaItem other = (MediaItem) o;
        return Objects.equals(mediaId, other.mediaId) && Objects.equals(uri, other.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaId, uri);
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Null is accepted here; ExoPlayer's builder rejects a null media id.
         */
        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri);
        }
    }
}
