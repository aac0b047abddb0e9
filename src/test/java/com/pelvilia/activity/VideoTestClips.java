package com.pelvilia.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.calnotor.R;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A real 2:1 (equirectangular) MP4 for the video screens' tests: the app's own blank movie, copied to a file,
 * its size, length and first frame made known to Robolectric's media shadows (they read no file).
 */
final class VideoTestClips {
    static final int WIDTH = 320;
    static final int HEIGHT = 160;
    static final int DURATION_MS = 1000;

    private VideoTestClips() {
    }

    static File equirectangular(Context context) throws IOException {
        File file = new File(context.getCacheDir(), "clip_360.mp4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return describe(context, file);
    }

    /** Makes a copy of the clip (as the app makes one) known to the media shadows. */
    static File describe(Context context, File file) {
        describe(context, Uri.fromFile(file), file.getAbsolutePath());
        return file;
    }

    /** Makes the clip known to the media shadows under a uri (and, if given, a path). */
    static void describe(Context context, Uri uri, String... paths) {
        List<DataSource> sources = new ArrayList<>(List.of(DataSource.toDataSource(context, uri), DataSource.toDataSource(uri.toString())));
        for (String path : paths) {
            sources.add(DataSource.toDataSource(path));
        }
        for (DataSource source : sources) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + WIDTH);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + HEIGHT);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + DURATION_MS);
            Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
            ShadowMediaMetadataRetriever.addFrame(source, 1, frame);      // the shadow's answer to a call without a time
            ShadowMediaMetadataRetriever.addFrame(source, DURATION_MS * 1000L, frame);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        }
    }

    /** Puts a sample track of the expansion file where the installer leaves it; the player shadow plays it for DURATION_MS. */
    static void installSample(Uri track) throws IOException {
        File file = new File(track.getPath());
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/obb-media", file.getName()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    }
}
