package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calnotor.R;
import com.pelvilia.utils.MovieExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A dual-fisheye clip opened for editing is first converted to equirectangular by Trimmer. The host has no codec
 * to read the clip with: the failure must reach the screen as its error dialog, not end the conversion thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DualFishConversionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static AlertDialog shownAlert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void clipTheTrimmerCannotReadEndsInTheErrorDialog() throws Exception {
        Uri clip = Uri.fromFile(VideoTestClips.equirectangular(context));
        Intent intent = new Intent(context, SelectTypeActivity.class).setData(clip)
                .putExtra(MovieExtractor.MovieType.class.getName(), MovieExtractor.MovieType.DUAL_FISH);
        SelectTypeActivity activity = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();

        AlertDialog result = null;
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = shownAlert();
        }
        assertEquals(context.getString(R.string.video_error_converting),
                shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
