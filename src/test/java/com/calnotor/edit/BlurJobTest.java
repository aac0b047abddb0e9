/*
 * Follows one blur edit from start to finish. The editor is opened through EditScreen.open, then
 * Stamp/Text and blur are tapped, and the test checks that BlurActivity was started for a result
 * with REQUEST_BLUR. BlurActivity is built from that captured intent, a horizontal stroke is drawn
 * over the left half of its surface, and the screen is finished. The saved file path is read from
 * the result, and the file is decoded as a 2:1 JPEG whose two halves differ. That result is then
 * handed back to the editor, which must report itself blurred, return to the Stamp/Text select
 * state and point at the new file.
 */
package com.calnotor.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnotor.R;
import com.calnotor.activity.BlurActivity;
import com.calnotor.activity.EditMainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Blur and erase: from the editor's Stamp/Text menu to BlurActivity, a stroke of blur, and the blurred photo back in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurJobTest {

    @Test
    public void strokeOfBlurIsSavedAndTakenBackByTheEditor() throws Exception {
        EditMainActivity2 editor = EditScreen.open();
        StampTextStatesTest.tap(editor, R.id.btn_stamp_text_edit);
        StampTextStatesTest.tap(editor, R.id.blur_button);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(BlurActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(EditMainActivity2.REQUEST_BLUR, started.requestCode);

        // Robolectric records started intents but launches nothing, so the blur screen is built by
        // hand from the same intent the editor sent.
        BlurActivity blur = Robolectric.buildActivity(BlurActivity.class, started.intent).setup().get();
        View image = blur.findViewById(R.id.glBlurSurfaceView);
        // The surface has zero width until it is laid out; waitFor idles the looper and sleeps in
        // 25 ms steps, up to 200 rounds, before it gives up.
        EditScreen.waitFor(() -> image.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        float y = image.getHeight() / 2f;
        // The stroke: down at x=10, a move every 10 px from 20 to just under half the width, with
        // each event time equal to x in ms, then up at half width at 500 ms; for a 600-px-wide
        // view the moves run 20 to 290 and the up lands at 300.
        blur.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 20; x < image.getWidth() / 2; x += 10) {
            blur.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        blur.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, image.getWidth() / 2f, y, 0));
        blur.findViewById(R.id.finish_blur).performClick();
        // Saving may finish off the main thread, so the test polls for finishing rather than
        // checking it straight after the click.
        EditScreen.waitFor(blur::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(blur).getResultCode());
        Intent result = shadowOf(blur).getResultIntent();
        String path = result.getStringExtra("FilePath");
        // Passing Options to decodeFile fills outMimeType, outWidth and outHeight from the file
        // along with the bitmap.
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap blurred = BitmapFactory.decodeFile(path, jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // EditScreen writes a 256×128 photo, so a 2:1 result means the whole sphere was saved; the
        // exact size is not fixed.
        assertEquals(2 * jpeg.outHeight, jpeg.outWidth);   // the whole edited sphere
        // made from the photo's own pixels, its two halves (the host's bitmaps take the GL's bytes red and blue swapped)
        assertNotEquals(blurred.getPixel(jpeg.outWidth / 4, jpeg.outHeight / 2), blurred.getPixel(jpeg.outWidth * 3 / 4, jpeg.outHeight / 2));

        // The editor receives the blur screen's own result intent under the original request code,
        // as its result handler would in the app.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(editor.isBlured());
        assertSame(StampTextSelectState.getInstance(), editor.getState());
        // The editor's current image is now the saved blurred file.
        assertEquals(new File(path), new File(editor.getCurentImageUri().getPath()));
    }
}
