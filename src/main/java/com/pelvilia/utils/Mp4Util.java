/*
 * Static helpers for estimating encoder bitrate and output file size and for checking whether a
 * media source has an audio track.
 */
package com.pelvilia.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.jalnevo.util.Logger;

public class Mp4Util {
    private static final Logger LOG = new Logger(Mp4Util.class.getSimpleName());
    /**
     * Floor of 12 MiB per second, 12582912 bits.
     */
    private static final int MIN_BPS = 12 * 1024 * 1024;

    public static int videoEncodeBitRate(int width, int height, int frameRate) {
        // Example: 3840x1920 at 30 fps gives 3840*0.25*1920*30 = 55296000; 1280x640 at 30 fps
        // gives 6144000, which is raised to the floor.
        int bitRate = (int) (width * 0.25 * height * frameRate);
        if (bitRate < MIN_BPS) {
            bitRate = MIN_BPS;
        }
        return bitRate;
    }

    public static long forecastVideoFileSize(int width, int height, float duration, int frameRate) {
        int videoEncodeBitRate = videoEncodeBitRate(width, height, frameRate);
        // Bitrate divided by 8 gives bytes per second, multiplied by duration; example: 55296000 /
        // 8 * 10 = 69120000 bytes for a duration of 10 seconds.
        return (long) ((videoEncodeBitRate / (double) 8) * duration);
    }

    public static boolean hasAudioTrack(Context context, Uri url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Open failures surface as IllegalArgumentException; the retriever is released in
                // the finally block either way.
                retriever.setDataSource(context, url);
            } catch(RuntimeException e) {
                LOG.e("hasAudioTrack() RuntimeException:", e);
                throw new IllegalArgumentException(e.getMessage());
            }
            String audio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // Only the exact value "yes" counts as having audio; a null value means no audio.
            return (audio != null && audio.equals("yes"));
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LOG.e("hasAudioTrack() release failed:", e);
            }
        }
    }

}
