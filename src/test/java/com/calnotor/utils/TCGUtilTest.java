package com.calnotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.model.TCGComposition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Automatic animation: MyLib's compositions come to rest on what stands out in the image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCGUtilTest {
    static {
        // CalnoTorApplication's static block loads it in the app (that class is not in the build yet)
        System.loadLibrary("MyLib");
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compositionsEndHeldOnTheSalientSpot() throws Exception {
        // a red disc on grey, a quarter turn right of the centre, on the horizon
        Bitmap image = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(image).drawCircle(384, 128, 16, paint);
        File file = tmp.newFile("equi.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TCGComposition[] c = TCGUtil.getTCGCompositionArray(RuntimeEnvironment.getApplication(), file.getPath(), 540, 2.0f);

        assertTrue(c.length > 40);
        TCGComposition last = c[c.length - 1];
        double lon = Math.toDegrees(Math.atan2(last.y, -last.x));
        double lat = Math.toDegrees(Math.asin(last.z));
        assertEquals(90, lon, 6);
        assertEquals(0, lat, 6);
        assertEquals(2.0f, last.aspect_ratio, 0);
        assertEquals(540, last.resolution);
        // the convertor keeps the last 20 of a held run: the path must end with at least that many
        for (int i = c.length - 20; i < c.length; i++) {
            assertEquals(last.x, c[i].x, 0);
            assertEquals(last.angle, c[i].angle, 0);
        }
        assertTrue(c[0].angle > last.angle);
    }
}
