package com.pelvilia.activity;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.calnotor.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A real 2:1 (equirectangular) MP4 for the video screens' tests: the app's own blank movie, copied to a file; the host's
 * media stand-ins read its size, length and tracks from the file.
 */
public final class VideoTestClips {
    static final int DURATION_MS = 1000;

    private VideoTestClips() {
    }

    static File equirectangular(Context context) throws IOException {
        File file = new File(context.getCacheDir(), "clip_360.mp4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** An MP4 of another size or length, as another camera makes one: a video track of two samples, written by the muxer. */
    public static File movie(File file, int width, int height, int durationMs) throws IOException {
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height));
        muxer.start();
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        for (long time : new long[]{0, durationMs * 500L}) {
            sample.set(0, 1, time, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(0, ByteBuffer.allocate(1), sample);
        }
        muxer.stop();
        return file;
    }

    /** Puts a sample track of the expansion file where the installer leaves it. */
    static void installSample(Uri track) throws IOException {
        File file = new File(track.getPath());
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/obb-media", file.getName()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
