package api.ricoh.sv_glcore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ThetaUtilLib reads back only from a current GL context; without one it fails and recycles on request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
public class GLESutilTest {

    @Test
    public void captureWithoutGlContextFails() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertFalse(GLESutil.oglCaptureBitmapWithoutAlpha(0, 0, bitmap, true));
        assertTrue(bitmap.isRecycled());
    }
}
