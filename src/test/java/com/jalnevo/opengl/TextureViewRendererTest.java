/*
 * Loads a JPEG into TextureViewRenderer and steps it through the GL callbacks by hand, counting
 * calls to its create listener. For a 2:1 photo, the listener fires once when the surface is sized
 * and again after the image loads over the next frames. A 3:2 photo must get through the same
 * calls without an exception, and that is the whole test.
 */
package com.jalnevo.opengl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.calnotor.utils.AssetFileUtil;

import java.io.File;
import java.io.FileOutputStream;

/** A timeline thumbnail: the renderer a timeline row's GLTextureView draws a 360° photo with. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class TextureViewRendererTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void thumbnailModelIsMadeThenTheImageLoadedOnTheFollowingFrames() throws Exception {
        AssetFileUtil.moveAssetFilesToLocal(RuntimeEnvironment.getApplication(), "shader");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 30));
        File photo = tmp.newFile("sphere.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final int[] created = new int[1];
        TextureViewRenderer renderer = new TextureViewRenderer(photo);
        // The listener only counts its calls, and that count is what the first test asserts.
        renderer.setOnCreateListener(() -> created[0]++);

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 120, 120);
        // Sizing the surface creates the first model, so the listener has fired once.
        assertEquals(1, created[0]);
        renderer.onDrawFrame(null);   // releases the first texture
        renderer.onDrawFrame(null);   // loads the resized image and its tilt
        renderer.onDrawFrame(null);   // draws
        // The second call comes after the resized image is loaded on the following frames.
        assertEquals(2, created[0]);
    }

    @Test
    public void aPhotoThatIsNotTwoToOneDrawsNothingInsteadOfCrashing() throws Exception {
        AssetFileUtil.moveAssetFilesToLocal(RuntimeEnvironment.getApplication(), "shader");
        File photo = tmp.newFile("flat.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // 300x200 is not 2:1. The test has no assertion and passes as long as the calls below
        // throw nothing.
        TextureViewRenderer renderer = new TextureViewRenderer(photo);

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 120, 120);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
    }
}
