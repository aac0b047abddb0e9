package com.calnotor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalnevo.opengl.ImageCorrectionItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The photo filters as the filter menu picks them by type: None and Pyxis (mono). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterTest {
    static {
        System.loadLibrary("MyLib");
    }

    private static Bitmap red() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        return bitmap;
    }

    @Test
    public void monoFilterTurnsColoursGrey() {
        Bitmap result = ImageFilter.FilterType.MONO.doFilter(red());
        int pixel = result.getPixel(1, 1);
        // the result is RGB_565, so the channels agree to within its rounding
        assertEquals(Color.red(pixel), Color.green(pixel), 4);
        assertEquals(Color.green(pixel), Color.blue(pixel), 4);
        assertEquals(Bitmap.Config.RGB_565, result.getConfig());
    }

    @Test
    public void noneFilterKeepsTheImage() {
        Bitmap src = red();
        // without corrections the source comes back as it is
        assertSame(src, ImageFilter.FilterType.NONE.doFilter(src));
        // with neutral corrections every pixel keeps its colour in a new bitmap
        Bitmap corrected = ImageFilter.FilterType.NONE.doFilter(src, null, new ImageCorrectionItems(), null);
        assertNotSame(src, corrected);
        int pixel = corrected.getPixel(2, 3);
        assertEquals(200, Color.red(pixel), 2);
        assertEquals(40, Color.green(pixel), 2);
    }

    @Test
    public void correctionsReachTheLastRow() {
        // one row more than the worker bands, so the rows do not split evenly
        Bitmap src = Bitmap.createBitmap(2, Runtime.getRuntime().availableProcessors() + 1, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.rgb(30, 120, 200));
        ImageCorrectionItems brighter = new ImageCorrectionItems();
        brighter.setExposure(1.0f);
        Bitmap corrected = ImageFilter.FilterType.NONE.doFilter(src, null, brighter, null);
        assertEquals(corrected.getPixel(0, 0), corrected.getPixel(0, src.getHeight() - 1));
        assertTrue(Color.red(corrected.getPixel(0, src.getHeight() - 1)) > 30);
    }
}
