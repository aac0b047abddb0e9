package com.bellatra.theta.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.calnotor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The movie editor's player: it plays once prepared, a trimmed clip plays from its start, and a cut span is left out of the play time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class MovieEquirectangularTest {
    static {
        System.loadLibrary("MyLib"); // the movie reads its 360° audio through it, as CalnoTorApplication loads it
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The player stand-in works on its own thread: waits for it, running what it posts back. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playsOncePreparedFromTheTrimStartAndACutShortensThePlayTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = tmp.newFile("R0010004.MP4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MovieEquirectangular movie = MovieEquirectangular.newInstance(context, Uri.fromFile(clip));
        final List<MovieEquirectangular> started = new ArrayList<>();
        movie.setOnMovieStartedListener(started::add);
        await(movie::isPlaying); // prepared, it plays at once
        assertEquals(1000, movie.getDuration());
        assertEquals(List.of(movie), started);

        movie.setTrimPosition(200, 800);
        assertEquals(600, movie.getPlayDuration());
        movie.pause();
        await(() -> !movie.isPlaying());
        movie.startFromStartPos(100);
        await(() -> movie.isPlaying() && movie.getCurrentPosition() >= 300);
        int played = movie.getCurrentPlayPosition(); // counted from the trim start
        assertTrue(played + "", played >= 100 && played < 600);

        // cutting 400..600 out of the whole clip: the play time shrinks by it
        movie.setCutPosition(400, 600);
        assertEquals(800, movie.getPlayDuration());
    }

    @Test
    public void aRebuiltMovieWithoutAPlayerShowsNoLoading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MovieEquirectangular movie = MovieEquirectangular.newInstance(context, Uri.parse(context.getString(R.string.app_scheme) + "://movie"));
        ProgressDialog loading = new ProgressDialog(Robolectric.setupActivity(Activity.class));
        movie.setLoadingIndicator(loading);
        movie.release();
        movie.rebuild();
        // the app's own scheme gets no player, so nothing would be prepared to close it
        assertTrue(!loading.isShowing());
    }
}
