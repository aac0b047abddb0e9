/*
 * Tests the movie editor's board shaders on Robolectric. Before each test the "shader" asset
 * folder is copied to local storage so that GLESutil can load shader files by name. One test joins
 * three fragment shader files and checks the marker replacement and the video-shader header. The
 * other two set matrices and a texture size, call applyValues and release; the nostalgic one also
 * checks that a set seed survives.
 */
package com.bellatra.theta.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnotor.utils.AssetFileUtil;
import com.jalnevo.opengl.GLESutil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The movie editor's filtered board: shader assembly from the asset files, and a frame's values. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class BoardFilterShaderTest {

    @Before
    public void copyShaderAssets() {
        AssetFileUtil.moveAssetFilesToLocal(RuntimeEnvironment.getApplication(), "shader");
    }

    @Test
    public void toneCurveAndCorrectionsGoWhereTheBoardMarksThem() throws Exception {
        // After replacement the marker comment "//Filter change textureColor" must be gone, with
        // the tone-curve and retouch calls in its place.
        String fsh = BoardFilterShader.replaceShaderTextureColor(
                GLESutil.loadShader(new String[]{"Retouch.fsh", "acv.fsh", "board.fsh"}));
        assertTrue(fsh.contains("textureColor = acvFilter(textureColor);"));
        assertTrue(fsh.contains("textureColor = retouch(textureColor);"));
        assertFalse(fsh.contains("//Filter change textureColor"));

        String video = GLESutil.loadVideoFragmentShader(new String[]{"board.fsh"});
        // The extension line must be the very first text, not merely present somewhere in the
        // shader.
        assertTrue(video.startsWith("#extension GL_OES_EGL_image_external : require"));
        assertTrue(video.contains("uniform samplerExternalOES u_Tex;"));
    }

    @Test
    public void filteredBoardAppliesItsToneCurveFile() throws Exception {
        BoardFilterShader shader = BoardFilterShader.newInstance();
        shader.setACVFilterType(com.bellatra.theta.opengl.filter.FilterType.LIBRA);
        // All-zero matrices are enough here, because the values are only uploaded and no drawn
        // output is checked.
        shader.setUniformMatrix(new float[16], new float[16]);
        shader.setUniformTextureSize(new android.util.Size(64, 32));
        // loads Chrome.acv through the movie ACVFilter and uploads it; a missing curve file throws
        shader.applyValues();
        shader.release();
    }

    @Test
    public void nostalgicSeedHoldsBetweenRefreshes() throws Exception {
        BoardNostalgicShader2 shader = BoardNostalgicShader2.newInstance();
        shader.setUniformMatrix(new float[16], new float[16]);
        shader.setUniformTextureSize(new android.util.Size(64, 32));
        // count is static, so its value carries over between instances and tests; setting it here
        // fixes this test's result no matter what ran before.
        BoardNostalgicShader2.count = 1; // the next frame is no tenth one
        shader.setSeed(0.25f);
        shader.applyValues();
        // A delta of 0 demands exact equality, which works because 0.25 is exact in binary
        // floating point.
        assertEquals(0.25f, shader.getSeed(), 0f);
        shader.release();
    }
}
