/*
 * Runs SelectTypeActivity on a clip marked DUAL_FISH and polls for the alert that ends the
 * conversion. On success it shows the finish message, whose OK starts VideoEditMainActivity on the
 * saved copy. For a zero-byte file it shows the error message, whose OK finishes the screen. The
 * saved copy is opened as an MP4 box tree to check its first track.
 */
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
import android.provider.MediaStore;

import com.calnotor.R;
import com.calnotor.host.HostMediaStore;
import com.calnotor.utils.UriUtil;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.pelvilia.utils.MovieExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A dual-fisheye clip opened for editing is first converted to equirectangular by Trimmer, saved to the gallery and
 * opened in the editor. A clip that cannot be read must reach the screen as its error dialog, not end the conversion thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DualFishConversionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first shown AlertDialog that is still showing. ProgressDialog is an AlertDialog
     * subclass, so it is skipped explicitly, or a progress dialog could be taken for the outcome.
     */
    private static AlertDialog shownAlert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void dualFishClipIsConvertedAndOpensInTheEditor() throws Exception {
        // The source clip goes into the media store first, so the converted copy becomes the
        // second video row.
        Uri clip = HostMediaStore.add(context, VideoTestClips.equirectangular(context));     // a gallery video
        Intent intent = new Intent(context, SelectTypeActivity.class).setData(clip)
                .putExtra(MovieExtractor.MovieType.class.getName(), MovieExtractor.MovieType.DUAL_FISH);
        SelectTypeActivity activity = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();

        AlertDialog done = null;
        // The conversion finishes off the main thread, so each round waits 50 ms and then runs the
        // main looper for up to 600 rounds, about 30 seconds.
        for (int i = 0; i < 600 && done == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            done = shownAlert();
        }
        assertEquals(context.getString(R.string.video_finish_converting), shadowOf(done).getMessage().toString());
        // The source clip took video id 1, so the converted copy is row 2.
        Uri saved = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "2");
        String path = UriUtil.getPath(context, saved);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = null;
        // The editor's start is awaited the same way, for up to 200 rounds of 50 ms.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(VideoEditMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(saved, started.getData());
        try (IsoFile mp4 = new IsoFile(path)) {
            TrackBox video = mp4.getMovieBox().getBoxes(TrackBox.class).get(0);
            assertEquals("vide", video.getMediaBox().getHandlerBox().getHandlerType());
            // The track header's width divided by its height must be exactly 2.
            assertEquals(2.0, video.getTrackHeaderBox().getWidth() / video.getTrackHeaderBox().getHeight(), 0);   // equirectangular 2:1
        }
    }

    @Test
    public void emptyClipEndsInTheErrorDialog() throws Exception {
        File empty = new File(context.getCacheDir(), "R0010002.MP4");     // a copy that broke off before its first byte
        empty.createNewFile();
        Uri clip = Uri.fromFile(empty);
        Intent intent = new Intent(context, SelectTypeActivity.class).setData(clip)
                .putExtra(MovieExtractor.MovieType.class.getName(), MovieExtractor.MovieType.DUAL_FISH);
        SelectTypeActivity activity = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();

        AlertDialog result = null;
        // Up to 200 rounds of 50 ms are allowed for the conversion to fail and the error alert to
        // show.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = shownAlert();
        }
        assertEquals(context.getString(R.string.video_error_converting),
                shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click queued on the main looper before checking that the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
