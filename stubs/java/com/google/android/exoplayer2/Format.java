// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Format (not on Maven Central): a track's MIME type.
package com.google.android.exoplayer2;

public final class Format {
    /** The sample MIME type, e.g. "audio/mp4a-latm", or null if unknown. */
    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
