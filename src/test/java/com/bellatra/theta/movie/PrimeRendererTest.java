package com.bellatra.theta.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.bellatra.theta.opengl.filter.FilterType;
import com.calnotor.R;
import com.calnotor.utils.AssetFileUtil;
import com.pelvilia.activity.MovieBaseActivity;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The movie editor's renderer: a frame capture (the saved edit's thumbnail) comes out upright and tagged. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class PrimeRendererTest {
    static {
        System.loadLibrary("MyLib"); // the movie reads its 360° audio through it, as CalnoTorApplication loads it
    }

    /** A movie screen hosting the renderer. */
    public static class MovieScreen extends MovieBaseActivity {
        @Override public void updateViews() {
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The renderer of a movie screen playing the app's blank movie, its surface made and sized 64x32. */
    private PrimeRenderer rendererOnTheBlankMovie() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileUtil.moveAssetFilesToLocal(context, "shader");
        File clip = tmp.newFile("R0010003.MP4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MovieBaseActivity screen = Robolectric.buildActivity(MovieScreen.class).setup().get();
        MovieEquirectangular movie = MovieEquirectangular.newInstance(screen, Uri.fromFile(clip));

        PrimeRenderer renderer = new PrimeRenderer(screen, movie, FilterType.NONE);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 32);
        return renderer;
    }

    @Test
    public void capturedFrameIsUprightAndCarriesItsIndex() throws Exception {
        PrimeRenderer renderer = rendererOnTheBlankMovie();
        renderer.onDrawFrame(null);

        final List<Integer> started = new ArrayList<>();
        final Bitmap[] captured = new Bitmap[1];
        final int[] capturedIndex = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        renderer.setCaptureListener(new PrimeRenderer.CaptureListener() {
            @Override public void captureStarted(int index) {
                started.add(index);
            }

            @Override public void captureCompleted(Bitmap bitmap, int index) {
                captured[0] = bitmap;
                capturedIndex[0] = index;
                done.countDown();
            }
        });
        // a frame on the GL, as the player would show one (the host decodes no video): its first row, GL's bottom, odd
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        frame.setPixels(new int[] {Color.RED, Color.RED, Color.RED}, 0, 3, 9, 0, 3, 1);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
        renderer.capture(true, 3, 0);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null); // a single capture is read once

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(3), started);
        assertEquals(3, capturedIndex[0]);
        assertEquals(64, captured[0].getWidth());
        assertEquals(32, captured[0].getHeight());
        // GL's bottom row (the odd one out) ends at the bitmap's bottom; the host's byte order sets its colour
        assertNotEquals(captured[0].getPixel(10, 0), captured[0].getPixel(10, 31));
        assertEquals(captured[0].getPixel(10, 0), captured[0].getPixel(10, 30));
    }

    @Test
    public void transformSwitchedOnBeforeTheFirstFrameIsApplied() throws Exception {
        PrimeRenderer renderer = rendererOnTheBlankMovie();
        renderer.setTransformEnable(true); // the share screen switches it on as it opens
        renderer.onDrawFrame(null);

        assertTrue(renderer.isTransformEnable());
    }
}
