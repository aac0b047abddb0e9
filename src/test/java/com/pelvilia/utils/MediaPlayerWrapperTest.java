/*
 * Drives MediaPlayerWrapper through its listener callbacks. Each test writes a movie into the app
 * cache, sets listeners that count callbacks, prepares asynchronously and polls with await until
 * the expected count is reached. The normal path copies the bundled raw movie whole and checks its
 * duration, the start of playback and a clamped seek. The error path writes the same movie without
 * its last 100 bytes and expects one error callback. tearDown releases whichever player the test
 * built, even after a failed assertion.
 */
package com.pelvilia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calnotor.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Single-video playback: MediaPlayerWrapper over ExoPlayerWrapper and the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri movie = Uri.fromFile(new File(context.getCacheDir(), "R0010001.MP4"));
    /**
     * Assigned by each test so tearDown can release it; it stays null if a test fails before
     * construction.
     */
    private MediaPlayerWrapper player;

    @After
    public void tearDown() {
        if (player != null) player.release();
    }

    /**
     * Polls up to 1000 rounds, each sleeping 10 ms and then running queued main-looper work so
     * callbacks posted to the main thread get delivered; after about 10 s the final assertTrue
     * fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void preparesPlaysAndSeeksWithinTheMovie() throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, Paths.get(movie.getPath()));
        }
        AtomicInteger prepared = new AtomicInteger();
        AtomicInteger seeks = new AtomicInteger();
        player = new MediaPlayerWrapper(context);
        player.setOnPreparedListener(p -> prepared.incrementAndGet());
        player.setOnSeekCompleteListener(p -> seeks.incrementAndGet());
        player.setDataSource(context, movie);
        player.prepareAsync();
        // The condition asks for exactly one prepared callback, so a second one arriving before
        // the check would also fail the wait.
        await(() -> prepared.get() == 1);
        // The raw movie is expected to be 1000 ms long, which is also the limit the later seek is
        // held to.
        assertEquals(1000, player.getDuration());

        player.start();
        await(player::isPlaying);

        // a seek past the end is clamped to the duration
        player.seekTo(1500);
        await(() -> seeks.get() == 1);
        assertEquals(1000, player.getCurrentPosition());
    }

    /**
     * The timeout fails the test if preparing the damaged file never calls back and the test
     * hangs.
     */
    @Test(timeout = 10000)
    public void unreadableMovieReportsAnError() throws Exception {
        // a real movie cut short inside its last box, as a broken copy leaves it
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            byte[] whole = in.readAllBytes();
            // copyOf with length minus 100 drops the trailing 100 bytes; the resource must be
            // longer than 100 bytes or the negative length throws.
            Files.write(Paths.get(movie.getPath()), Arrays.copyOf(whole, whole.length - 100));
        }
        AtomicInteger errors = new AtomicInteger();
        player = new MediaPlayerWrapper(context);
        player.setOnErrorListener((p, what, message) -> errors.incrementAndGet());
        player.setDataSource(context, movie);
        player.prepareAsync();
        await(() -> errors.get() == 1);
        // before any successful prepare the duration is unknown, so seeks are dropped
        player.seekTo(1000);
        // 0 rather than 1000 shows the seek to 1000 was not applied.
        assertEquals(0, player.getCurrentPosition());
    }
}
