/*
 * Robolectric tests of the curve filters and image corrections that
 * ImageFilter.FilterType.doFilter applies with the native library, and of ACVFilter.readCurves
 * parsing curve data. Before each test the shader assets, which hold the .acv curve files, are
 * copied to local files, so filters given a curve name can find it. Small bitmaps keep each
 * pixel's result easy to check, and the last test builds curve data byte by byte to check the
 * order in which the channel and composite curves combine.
 */
package com.calnotor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.utils.AssetFileUtil;
import com.jalnevo.opengl.ImageCorrectionItems;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
public class ACVFilterTest {
    static {
        // CalnoTorApplication's static block loads it in the app (the image correction is MyLib's)
        System.loadLibrary("MyLib");
    }

    @Before
    public void copyShaderAssets() {
        // As the application does at start: the shader folder (with the .acv curves) goes to files/.
        AssetFileUtil.moveAssetFilesToLocal(RuntimeEnvironment.getApplication(), "shader");
    }

    private static Bitmap twoPixels(int first, int second) {
        // A 2×1 bitmap, so one call shows what a curve does at both of the colours given.
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, first);
        bitmap.setPixel(1, 0, second);
        return bitmap;
    }

    @Test
    public void fadeCurveLiftsBlackAndLowersWhite() {
        Bitmap result = ImageFilter.FilterType.ORION.doFilter(
                twoPixels(Color.BLACK, Color.WHITE), "Fade.acv", null, null);

        assertNotNull(result);
        int black = result.getPixel(0, 0);
        int white = result.getPixel(1, 0);
        // Fade maps a black pixel's red to 40 and a white pixel's blue to 230; alpha stays at 255.
        assertEquals(40, Color.red(black));
        assertEquals(230, Color.blue(white));
        assertEquals(255, Color.alpha(black));
    }

    @Test
    public void missingCurveFileGivesNoBitmap() {
        // A curve name with no file gives null instead of throwing.
        assertNull(ImageFilter.FilterType.VIRGO.doFilter(
                twoPixels(Color.BLACK, Color.WHITE), "NoSuchCurve.acv", null, null));
    }

    @Test
    public void defaultCorrectionsKeepColoursAndExposureBrightens() {
        int color = Color.rgb(30, 120, 200);
        // None splits the rows into one band per processor: enough rows that the first is filtered.
        Bitmap source = Bitmap.createBitmap(2, 256, Bitmap.Config.ARGB_8888);
        source.eraseColor(color);
        Bitmap same = ImageFilter.FilterType.NONE.doFilter(source, null, new ImageCorrectionItems(), null);
        // Neutral corrections must give back the exact colour, with no rounding.
        assertEquals(color, same.getPixel(0, 0));

        ImageCorrectionItems brighter = new ImageCorrectionItems();
        brighter.setExposure(1.0f);
        Bitmap result = ImageFilter.FilterType.NONE.doFilter(source, null, brighter, null);
        assertTrue(Color.red(result.getPixel(0, 0)) > 30);
        assertTrue(Color.green(result.getPixel(0, 0)) > 120);
    }

    @Test
    public void channelCurveRunsBeforeCompositeCurve() throws IOException {
        // composite: 0..255 -> 0..128 (halves); red: 0..255 -> 255..0 (inverts)
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        // Two curves follow: the composite curve first, then red.
        out.writeShort(2);
        // Each curve begins with its point count, then output, input pairs: (0, 0) and (128, 255)
        // for the composite.
        out.writeShort(2);
        out.writeShort(0); out.writeShort(0);
        out.writeShort(128); out.writeShort(255);
        out.writeShort(2);
        out.writeShort(255); out.writeShort(0);
        out.writeShort(0); out.writeShort(255);

        // The result is indexed [channel][input], with 0 red, 1 green and 2 blue, as the checks
        // below show.
        int[][] curve = ACVFilter.readCurves(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals(128, curve[0][0]);   // red 0 -> 255 -> 128
        assertEquals(0, curve[0][255]);
        assertEquals(128, curve[1][255]); // green has no own curve: composite only
        // Blue has only the composite: 128 × 128 / 255 ≈ 64.25, which gives 64.
        assertEquals(64, curve[2][128]);
    }
}
