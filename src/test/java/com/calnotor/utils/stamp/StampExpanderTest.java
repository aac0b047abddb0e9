package com.calnotor.utils.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bellatra.theta.opengl.util.stamp.StampInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** Stamp export: the stamp lands where its angles say, through MyLib's sphere geometry and mesh bound. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampExpanderTest {
    static {
        // CalnoTorApplication's static block loads it in the app (that class is not in the build yet)
        System.loadLibrary("MyLib");
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Bitmap expand(double theta, double phi) throws Exception {
        Bitmap bg = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.WHITE);
        Bitmap stamp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        stamp.eraseColor(Color.RED);
        ArrayList<StampInfo> stamps = new ArrayList<>();
        stamps.add(new StampInfo(stamp, theta, phi, 0, 0.5));
        Bitmap out = new StampExpander().expandStamp(bg, stamps, tmp.getRoot());
        assertNotNull(out);
        return out;
    }

    @Test
    public void stampCoversItsPlaceAndNothingElse() throws Exception {
        // theta π/2, phi 0 is the background's centre; 0.5 rad is about 32 px on a 400 px width
        Bitmap out = expand(Math.PI / 2, 0);
        assertEquals(Color.RED, out.getPixel(200, 100));
        assertEquals(Color.RED, out.getPixel(188, 88));
        assertEquals(Color.WHITE, out.getPixel(230, 100));
        assertEquals(Color.WHITE, out.getPixel(200, 60));
        assertEquals(Color.WHITE, out.getPixel(10, 10));
    }

    @Test
    public void stampOnTheSeamShowsOnBothEdges() throws Exception {
        // theta -π/2 is background x 0: half the stamp wraps round to the right edge
        Bitmap out = expand(-Math.PI / 2, 0);
        assertEquals(Color.RED, out.getPixel(5, 100));
        assertEquals(Color.RED, out.getPixel(394, 100));
        assertEquals(Color.WHITE, out.getPixel(200, 100));
    }

    @Test
    public void stampLeftOfThetaZeroIsNotMirrored() throws Exception {
        // theta -π/4 is background x 50; the stamp's left half is red, its right half blue
        Bitmap bg = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.WHITE);
        Bitmap stamp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        stamp.eraseColor(Color.RED);
        int[] blue = new int[20 * 40];
        java.util.Arrays.fill(blue, Color.BLUE);
        stamp.setPixels(blue, 0, 20, 20, 0, 20, 40);
        ArrayList<StampInfo> stamps = new ArrayList<>();
        stamps.add(new StampInfo(stamp, -Math.PI / 4, 0, 0, 0.5));
        Bitmap out = new StampExpander().expandStamp(bg, stamps, tmp.getRoot());
        assertNotNull(out);
        assertEquals(Color.RED, out.getPixel(40, 100));
        assertEquals(Color.BLUE, out.getPixel(60, 100));
    }
}
