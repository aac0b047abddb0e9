/*
 * Runs SaveSphereVideo through a whole save. A test builds the saver from an Activity, a source
 * Uri, a frame size and Exporter.Parameters, then calls save with a callback that records the
 * result code and Uri in fields. The main looper is then pumped until that callback has run. The
 * success test exports a real clip and inspects the written MP4's header duration and its embedded
 * spherical XML text. The cancel test uses a track registered with ShadowMediaExtractor and
 * presses the dialog's negative button. Both check that the progress dialog is gone and
 * FLAG_KEEP_SCREEN_ON is cleared afterwards.
 */
package com.pelvilia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.calnotor.utils.UriUtil;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.pelvilia.export.ExporterTest;

import com.calnotor.model.Projection;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditType;
import com.pelvilia.export.Exporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saving the edited 360° movie (ShareEditState's share to the gallery): the progress dialog, the screen kept on,
 * and the result the screen gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSphereVideoTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up Activity
     * whose window flags it reads.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Used only by saver(), as the data source key of the registered extractor track and as the
     * saver's input.
     */
    private final Uri movie = Uri.parse("file:///sdcard/DCIM/R0010001.MP4");
    /**
     * Null until the save callback runs; awaitResult stops polling as soon as it is set.
     */
    private Integer result;
    /**
     * Starts as Uri.EMPTY, not null, so the cancel test's assertNull proves the callback delivered
     * null rather than never running.
     */
    private Uri saved = Uri.EMPTY;

    /**
     * Registers a 64×32 AVC track with 512 zero bytes of sample data for movie before save is
     * called, so the saver can find it, then starts a crop export and returns the running saver.
     */
    private SaveSphereVideo saver() {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        // MediaFormat durations are in microseconds, so 1 000 000 is one second.
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, movie), video, new byte[512]);
        Exporter.Parameters parameters = new Exporter.Parameters(EditType.CROP, 0, 1_000_000L,
                Projection.ProjectionType.EQUIRECTANGULAR, null, BgmType.NONE, null, 0, false,
                Projection.BackgroundType.NONE, 0, null, 0, true, new ImageCorrectionItems(), false, 1_000_000L);
        SaveSphereVideo saver = new SaveSphereVideo(activity, movie, 64, 32, parameters, null);
        saver.save((resultCode, uri) -> {
            result = resultCode;
            saved = uri;
        });
        return saver;
    }

    /**
     * Up to 400 rounds of a 25 ms sleep plus a main-looper idle, about 10 s. It asserts nothing
     * itself, so a timeout shows up as result still being null in the next assertEquals.
     */
    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 400 && result == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savesThe360MovieWithItsSphericalMetadataAndLetsTheScreenSleep() throws Exception {
        Uri clip = ExporterTest.clip(activity, "R0010002.MP4");
        Exporter.Parameters whole = new Exporter.Parameters(EditType.CROP, 0, 1_000_000L,
                Projection.ProjectionType.EQUIRECTANGULAR, null, BgmType.NONE, null, 0, false,
                Projection.BackgroundType.NONE, 0, null, 0, true, new ImageCorrectionItems(), false, 1_000_000L);
        new SaveSphereVideo(activity, clip, 320, 160, whole, null).save((resultCode, uri) -> {
            result = resultCode;
            saved = uri;
        });
        // Read right after save returns, before the looper is pumped, so the dialog and the
        // keep-screen-on flag are expected to be set synchronously.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        awaitResult();

        assertEquals(Integer.valueOf(Activity.RESULT_OK), result);
        // The saved movie is expected as the external video content Uri with id 1.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        File file = new File(UriUtil.getPath(activity, saved));
        // Only the source base name plus an underscore is checked; the rest of the output name is
        // free.
        assertTrue(file.getName().startsWith("R0010002_"));
        try (IsoFile mp4 = new IsoFile(file.getPath())) {
            MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
            // Seconds times 1000 is duration × 1000 / timescale; a header of 1000 at timescale
            // 1000 gives 1000 ms, and the check accepts up to 50 ms either way.
            assertEquals(1000, header.getDuration() * 1000 / header.getTimescale(), 50);
        }
        // ISO-8859-1 maps each byte to exactly one char, so the XML inside the binary file can be
        // searched without decoding errors.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("<GSpherical:Spherical>true</GSpherical:Spherical>"));
        assertFalse(dialog.isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void cancelButtonStopsTheSaveAndReportsCancelled() throws Exception {
        saver();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();

        // Clicked while the export is still running, since the looper has not been pumped since
        // save started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitResult();

        assertEquals(Integer.valueOf(Activity.RESULT_CANCELED), result);
        assertNull(saved);
        assertFalse(dialog.isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
