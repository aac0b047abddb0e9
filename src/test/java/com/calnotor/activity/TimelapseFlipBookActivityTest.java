/*
 * Tests TimelapseFlipBookActivity and the movie preview that follows it. The flip book receives
 * photos, a sort order and a frame rate through extras, and steps through them on a progress bar.
 * Once the write menu item is confirmed, it encodes an MP4 away from the main thread and starts
 * TimelapseMoviePreviewActivity with the saved movie's store URI. The first test parses that
 * file's boxes to count samples and reads the first frame's first byte. Other tests check the
 * write-error dialog when the photo files vanish, and that the preview closes its spinner and
 * forwards the movie to ShareActivity. They also check that a restart with an app-scheme URI
 * leaves no spinner, and that a 4:3 clip is refused.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calnotor.R;
import com.calnotor.edit.ShareType;
import com.calnotor.fragment.AllFragmentTest;
import com.calnotor.view.SelectedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.calnotor.utils.FileUtil;
import com.jalnevo.util.LocalizationUtil;
import com.calnotor.utils.UriUtil;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.pelvilia.activity.VideoTestClips;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The flip book plays the timelapse's photos and writes them into an MP4. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseFlipBookActivityTest {

    /**
     * Sleeps before each idle, in 100 ms steps, so background work posted during the sleep is run
     * by the following idle; run(5000) makes 50 steps.
     */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void playsThePhotosAndWritesTheMovie() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<SelectedImage> photos = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            // Every photo is plain red, so a frame of the written movie has a single known colour
            // to check.
            File photo = AllFragmentTest.addPhoto(context, id, id * 1000L, Color.RED);
            photos.add(new SelectedImage(true, id, id * 1000L, 0, 64, 32, photo.getAbsolutePath()));
        }
        // as TimelapseListActivity builds it
        Intent intent = new Intent(context, TimelapseFlipBookActivity.class);
        // Ascending order keeps the photos in id order 1, 2, 3.
        intent.putExtra("timelapse_flip_book_sort", TimelapseListActivity.LIST_ORDER_ASCENDING);
        intent.putExtra("timelapse_flip_book_fps", 5);
        intent.putParcelableArrayListExtra("timelapse_flip_book", photos);
        TimelapseFlipBookActivity book = Robolectric.buildActivity(TimelapseFlipBookActivity.class, intent).setup().get();

        // the progress bar steps through the three photos in turn, each shown as a bitmap
        ProgressBar progress = book.findViewById(R.id.progress_bar);
        Set<Integer> shown = new HashSet<>();
        // Polls up to 50 times at 100 ms each, at most 5 s, collecting each distinct progress
        // value; three distinct values stand for the three photos shown in turn.
        for (int i = 0; i < 50 && shown.size() < 3; i++) {
            run(100);
            shown.add(progress.getProgress());
        }
        assertEquals(3, shown.size());
        assertTrue(((ImageView) book.findViewById(R.id.flip_book)).getDrawable() instanceof BitmapDrawable);

        // Writing takes the menu item and then the positive button of the confirmation dialog.
        shadowOf(book).clickMenuItem(R.id.write_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Encoding runs away from the main thread, so five seconds of stepped waiting pass before
        // the preview start is checked.
        run(5000);
        Intent movie = shadowOf(book).getNextStartedActivityForResult().intent;
        assertEquals(TimelapseMoviePreviewActivity.class.getName(), movie.getComponent().getClassName());
        // The three photos took store ids 1 to 3, and the movie is expected as the next video
        // entry, id 4.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "4"), movie.getData());
        File saved = new File(UriUtil.getPath(context, movie.getData()));
        assertTrue(saved.getName(), saved.getName().startsWith("R001_") && saved.getName().endsWith(".MP4"));   // after the first photo
        IsoFile mp4 = new IsoFile(saved.getPath());
        TrackBox video = mp4.getMovieBox().getBoxes(TrackBox.class).get(0);
        // One sample per photo: three photos give a sample count of 3 in the first track.
        assertEquals(3, video.getSampleTableBox().getSampleSizeBox().getSampleCount());
        // The first chunk offset is the file position of the first frame's data; IsoFile is closed
        // before the raw bytes are read back.
        int frame = (int) video.getSampleTableBox().getChunkOffsetBox().getChunkOffsets()[0];
        mp4.close();
        byte[] bytes = Files.readAllBytes(saved.toPath());
        // a sample is the start of the encoder's YUV input (its bit rate keeps part of the Y plane only): red's luma
        assertEquals(82, bytes[frame] & 0xff, 2);
        // ISO-8859-1 maps each byte to exactly one char, so the spherical XML metadata can be
        // searched as text amid the binary data.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("<GSpherical:Spherical>true</GSpherical:Spherical>"));
    }

    @Test
    public void writingPhotosWhoseFilesAreGoneEndsInTheWriteError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<SelectedImage> photos = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        for (int id = 1; id <= 2; id++) {
            files.add(AllFragmentTest.addPhoto(context, id, id * 1000L, Color.RED));
            photos.add(new SelectedImage(true, id, id * 1000L, 0, 64, 32, files.get(id - 1).getAbsolutePath()));
        }
        Intent intent = new Intent(context, TimelapseFlipBookActivity.class);
        intent.putExtra("timelapse_flip_book_fps", 5);
        intent.putParcelableArrayListExtra("timelapse_flip_book", photos);
        TimelapseFlipBookActivity book = Robolectric.buildActivity(TimelapseFlipBookActivity.class, intent).setup().get();
        // One second lets the flip book load the photos before they are deleted, so the failure
        // happens only when writing.
        run(1000);

        // the photos are deleted while the flip book is open
        for (File file : files) {
            // assertTrue on delete makes sure each file is really gone before the write starts.
            assertTrue(file.delete());
        }
        shadowOf(book).clickMenuItem(R.id.write_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(3000);
        // After three seconds the latest dialog must be an alert showing the localized write-error
        // text, looked up the same way the activity would look it up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(book.getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege)),
                message.getText().toString());
    }

    @Test
    public void theMoviePreviewPlaysTheSavedMovieAndSharesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The name follows the R001_ and .MP4 pattern checked in the first test; the content is
        // the raw blank movie.
        File saved = new File(context.getCacheDir(), "R001_20261216110000.MP4");
        try (java.io.InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, saved.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Uri uri = Uri.fromFile(saved);
        // as the flip book opens it once the movie is written
        Intent intent = new Intent(context, TimelapseMoviePreviewActivity.class);
        intent.setData(uri);
        intent.putExtra("EXTRA_FPS", 5);
        TimelapseMoviePreviewActivity preview = Robolectric.buildActivity(TimelapseMoviePreviewActivity.class, intent).setup().get();
        run(1500);
        // Still open after 1.5 s means the preview accepted the movie.
        assertTrue(!preview.isFinishing());
        // the loading spinner closes once the player is prepared
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        shadowOf(preview).clickMenuItem(R.id.menu_moviesphere_menu_share);
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The preview must send the same triple that ShareActivityTest's shareIntent builds: the
        // stream URI plus the video ordinal.
        assertEquals(ShareType.VIDEO.ordinal(), share.getIntExtra(ShareType.getParamName(), -1));
    }

    @Test
    public void theMoviePreviewShowsNoLoadingAfterARestartWhenItsUriHasNoPlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, TimelapseMoviePreviewActivity.class);
        // A URI in the app's own scheme, for which the preview makes no player.
        intent.setData(Uri.parse(context.getString(R.string.app_scheme) + "://movie"));
        intent.putExtra("EXTRA_FPS", 5);
        org.robolectric.android.controller.ActivityController<TimelapseMoviePreviewActivity> preview =
                Robolectric.buildActivity(TimelapseMoviePreviewActivity.class, intent).setup();
        // A full pause-to-resume cycle checks that restarting does not reopen the loading dialog.
        preview.pause().stop().restart().start().resume();
        run(500);
        // no player is made for the app's own scheme, so no prepared callback would close a spinner
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theMoviePreviewRefusesAMovieThatIsNot360() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 640 by 480 clip is 4:3, and setup alone is expected to finish the preview.
        File movie = VideoTestClips.movie(new File(context.getCacheDir(), "R001.MP4"), 640, 480, 1000);     // 4:3
        Intent intent = new Intent(context, TimelapseMoviePreviewActivity.class);
        intent.setData(Uri.fromFile(movie));
        intent.putExtra("EXTRA_FPS", 5);
        assertTrue(Robolectric.buildActivity(TimelapseMoviePreviewActivity.class, intent).setup().get().isFinishing());
    }
}
