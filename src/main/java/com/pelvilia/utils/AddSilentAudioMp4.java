/*
 * Gives an MP4 video with no audio a silent audio track and writes the result as a new MP4.
 * convert takes the audio track from the bundled blank.mp4 asset and opens the input through the
 * content resolver. It rejects input that already has audio or has no video. It then pads the
 * blank audio with silence up to the video's length. The padded track is added to the parsed input
 * movie, which DefaultMp4Builder rebuilds into the output file. Each failure is logged and
 * reported as false rather than thrown.
 */
package com.pelvilia.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;
import com.jalnevo.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddSilentAudioMp4 {
    private static final Logger LOG = new Logger(AddSilentAudioMp4.class.getSimpleName());

    /**
     * Asset that supplies the base audio track; if it cannot be read, convert stops at its first
     * check.
     */
    private static final String BLANK_MP4_NAME = "blank.mp4";
    /**
     * Matched exactly against Track.getHandler(); these are the four-letter MP4 handler types of
     * video and sound tracks.
     */
    private static final String TRACK_TYPE_VIDEO = "vide";
    private static final String TRACK_TYPE_AUDIO = "soun";

    /**
     * Returns the first track whose handler equals type, skipping tracks whose handler is null, or
     * null when none match.
     */
    private static Track getTrack(Movie movie, String type) {
        for(Track track : movie.getTracks()) {
            String handler = track.getHandler();
            if(handler != null) {
                if(handler.equals(type)) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Parses the blank.mp4 asset and returns its sound track; null on an IOException or when the
     * asset holds no sound track.
     */
    private static Track getBaseAudioTrack(Context context) {
        try {
            AssetFileDescriptor afd = context.getResources().getAssets().openFd(BLANK_MP4_NAME);
            FileInputStream fis = afd.createInputStream();
            Movie baseAudioMp4Movie = MovieCreator.build(new FileDataSourceImpl(fis.getChannel()));
            return getTrack(baseAudioMp4Movie, TRACK_TYPE_AUDIO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Movie getMovie(Context context, Uri input) {
        try {
            ParcelFileDescriptor pfdInput = context.getContentResolver().openFileDescriptor(input, "r");
            FileDescriptor fdInput = pfdInput.getFileDescriptor();
            FileInputStream fisInput = new FileInputStream(fdInput);
            return MovieCreator.build(new FileDataSourceImpl(fisInput.getChannel()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean convert(Context context, Uri input, File output) {
        Track audioTrack = getBaseAudioTrack(context);
        if(audioTrack == null) {
            LOG.e("Error. Can not read " + BLANK_MP4_NAME);
            return false;
        }

        Movie inputMp4Movie = getMovie(context, input);
        if(inputMp4Movie == null) {
            LOG.e("Error. Can not read mp4:" + input);
            return false;
        }

        if(getTrack(inputMp4Movie, TRACK_TYPE_AUDIO) != null) {
            LOG.e("Error. Has audio track:" + input);
            return false;
        }

        Track videoTrack = getTrack(inputMp4Movie, TRACK_TYPE_VIDEO);
        if(videoTrack == null) {
            LOG.e("Error. Video track not found:" + input);
            return false;
        }

        // Durations are in each track's own timescale units, so each is scaled to milliseconds.
        // Example: 90000 units at timescale 30000 is 3000 ms of video, and 44100 units at 44100 is
        // 1000 ms of blank audio, leaving 2000 ms of silence to append.
        long videoDurationMs = videoTrack.getDuration() * 1000 / videoTrack.getTrackMetaData().getTimescale();
        long audioDurationMs = videoDurationMs - (audioTrack.getDuration() * 1000 / audioTrack.getTrackMetaData().getTimescale());

        try {
            // When the blank audio is as long as the video or longer, no silence is made and the
            // blank track is added unchanged.
            if(audioDurationMs > 0) {
                SilenceTrackImpl silenceTrack = new SilenceTrackImpl(audioTrack, audioDurationMs);
                audioTrack = new AppendTrack(audioTrack, silenceTrack);
            }
            inputMp4Movie.addTrack(audioTrack);

            // Removing the old file first means a build failure leaves no stale result behind.
            if (output.exists()) {
                output.delete();
            }

            Container out = new DefaultMp4Builder().build(inputMp4Movie);

            FileOutputStream fos = new FileOutputStream(output);
            // Set only after writeContainer returns, so the finally block deletes a partly written
            // file when the write throws.
            boolean written = false;
            try {
                out.writeContainer(fos.getChannel());
                written = true;
            } finally {
                fos.close();
                if (!written) {
                    output.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LOG.e("Error. Write mp4:" + input);
            return false;
        }

        return true;
    }
}
