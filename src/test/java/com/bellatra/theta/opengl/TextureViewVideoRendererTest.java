package com.bellatra.theta.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calnotor.R;
import com.calnotor.utils.AssetFileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** A timeline row's 360° video: its renderer readies the clip on the sphere, the play icon starts and pauses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class TextureViewVideoRendererTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playIconStartsThenPausesTheRowsClip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileUtil.moveAssetFilesToLocal(context, "shader");
        File clip = tmp.newFile("R0010002.MP4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        TextureViewVideoRenderer renderer = new TextureViewVideoRenderer(clip.getAbsolutePath());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 120, 120);
        renderer.onDrawFrame(null); // makes the player and its texture, paused at the start
        assertFalse(renderer.isPlaying());

        renderer.playVideo();
        assertTrue(renderer.isPlaying());
        renderer.playVideo();
        assertFalse(renderer.isPlaying());

        // the row recycled for another clip: the player goes, then comes back for the new file
        Files.copy(clip.toPath(), new File(clip.getAbsolutePath() + ".2").toPath());
        renderer.changeTexture(clip.getAbsolutePath() + ".2");
        renderer.onDrawFrame(null);
        assertFalse(renderer.isPlaying());
        renderer.playVideo(); // no player yet: made on the next frames, started after a short delay
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(renderer.isPlaying());
        assertEquals(clip.getAbsolutePath() + ".2", renderer.getVideoFilePath());
    }
}
