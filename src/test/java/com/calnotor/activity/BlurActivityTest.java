/*
 * Opens BlurActivity through Robolectric with the intent shape its caller uses and checks two
 * behaviours: the blur and erase segments flip the mode flag, and backing out through the
 * confirmation dialog finishes with RESULT_CANCELED while still handing back the opened path.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Blur and erase: the screen EditMainActivity2.jumpToBlur opens for a result. */
@RunWith(RobolectricTestRunner.class)
public class BlurActivityTest {

    private BlurActivity open(File photo) {
        // as jumpToBlur builds it: the current image as data, BlurActivity as the class
        Intent intent = new Intent().setData(Uri.fromFile(photo))
                .setClass(RuntimeEnvironment.getApplication(), BlurActivity.class);
        // setup() runs the whole start-up sequence through resume and makes the window visible, so
        // the layout is inflated and clickable before any findViewById.
        return Robolectric.buildActivity(BlurActivity.class, intent).setup().get();
    }

    @Test
    public void segmentSwitchesBetweenBlurAndErase() {
        BlurActivity activity = open(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg"));
        // getMode() is true in blur mode, which is where the screen starts; an erase click sets it
        // false and a blur click sets it back.
        assertTrue(activity.getMode());
        activity.findViewById(R.id.erase_layout).performClick();
        assertFalse(activity.getMode());
        activity.findViewById(R.id.blur_layout).performClick();
        assertTrue(activity.getMode());
    }

    @Test
    public void leavingReturnsTheOpenedFileUnchanged() {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.jpg");
        BlurActivity activity = open(photo);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that anything the dialog click posted has run before finishing
        // and the result are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Even when cancelled, the result intent carries the absolute path of the opened file
        // under the FilePath extra.
        assertEquals(photo.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("FilePath"));
    }
}
