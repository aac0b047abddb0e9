// Stand-in for androidx.media2 UriMediaItem (not served on Maven Central): a media item played from a URI.
package androidx.media2.common;

import android.net.Uri;

public class UriMediaItem extends MediaItem {
    private final Uri uri;

    UriMediaItem(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private final Uri uri;

        public Builder(Uri uri) {
            this.uri = uri;
        }

        public UriMediaItem build() {
            return new UriMediaItem(uri);
        }
    }
}
