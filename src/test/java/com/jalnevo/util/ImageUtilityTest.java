package com.jalnevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The blurred backdrop: MyLib blurs the first bitmap into the second, as the callers pass them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilityTest {
    static {
        // CalnoTorApplication's static block loads it in the app (that class is not in the build yet)
        System.loadLibrary("MyLib");
    }


    @Test
    public void blurSoftensAnEdgeIntoTheTarget() {
        Bitmap source = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int y = 0; y < 20; y++) for (int x = 100; x < 200; x++) source.setPixel(x, y, Color.WHITE);
        Bitmap blurred = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);

        assertTrue(ImageUtility.ImageBlurFilter(source, blurred, 15.0));

        int edge = Color.red(blurred.getPixel(100, 10));
        assertTrue("edge " + edge, edge > 100 && edge < 160);
        assertTrue(Color.red(blurred.getPixel(85, 10)) > 20);
        assertEquals(Color.BLACK, blurred.getPixel(5, 10));
        assertEquals(Color.WHITE, blurred.getPixel(195, 10));
        assertEquals(Color.WHITE, source.getPixel(195, 10));
        assertFalse(ImageUtility.ImageBlurFilter(source, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 15.0));
    }
}
