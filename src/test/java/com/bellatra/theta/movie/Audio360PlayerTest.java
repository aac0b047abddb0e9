/*
 * Exercises Audio360Player against a real MP4 from the app's raw resources and against a text
 * file. The callbacks append event names to a list so the test can check what fired. After start
 * and stop, the first event must be "started" and "stopped" must appear somewhere; completion is
 * recorded but never asserted. A non-movie file must give a setDataSource result other than
 * MP4_READ_SUCCESS and leave the player idle.
 */
package com.bellatra.theta.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import jp.co.cyrito.audioplayer360.KyoeiAudioPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The movie player's 360° audio, through the wrapper MovieEquirectangular uses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class Audio360PlayerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsAMovieSoundtrackAndReportsStartAndStop() {
        Audio360Player player = new Audio360Player(RuntimeEnvironment.getApplication());
        // final so that the anonymous callback class can append to it.
        final List<String> events = new ArrayList<>();
        player.setCallbacks(new KyoeiAudioPlayer.PlayerCallbacks() {
            @Override
            public void onCompletion() {
                events.add("completion");
            }

            @Override
            public void onAudioPlayerStarted() {
                events.add("started");
            }

            @Override
            public void onAudioPlayerStopped() {
                events.add("stopped");
            }
        });

        // The path is relative to the working directory, so the test expects to run where
        // src/main/res/raw/blank_movie.mp4 can be found.
        assertEquals(Audio360Player.MP4_READ_SUCCESS,
                player.setDataSource(new File("src/main/res/raw/blank_movie.mp4").getAbsolutePath()));
        // A positive duration shows that the file's contents were actually read, not just opened.
        assertTrue(player.getDuration() > 0);
        player.start();
        assertTrue(player.isPlaying());
        player.stop();
        assertFalse(player.isPlaying());
        // The list is read right after stop with no waiting, so the start and stop callbacks must
        // already have fired; get(0) throws if the list is empty.
        assertEquals("started", events.get(0));
        assertTrue(events.contains("stopped"));
    }

    @Test
    public void fileThatIsNoMovieIsRefused() throws Exception {
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not a movie".getBytes());
        Audio360Player player = new Audio360Player(RuntimeEnvironment.getApplication());

        // Any result other than MP4_READ_SUCCESS passes, so the exact error code is not pinned.
        assertNotEquals(Audio360Player.MP4_READ_SUCCESS, player.setDataSource(text.getAbsolutePath()));
        // start was never called, so the player must report not playing after the refused load.
        assertFalse(player.isPlaying());
    }
}
