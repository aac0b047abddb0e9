/*
 * Runs the morphing screen end to end with native graphics. Two solid-colour photos are passed in,
 * each point is confirmed with the toolbar's next button, and the preview is approved. The preview
 * frames are then checked for count, size and colour. The save dialog encodes a 2K movie, whose
 * media-store folder, sample count and spherical tag are checked. The until helper advances the
 * looper clock and the real clock together, so that work on other threads and what it posts to the
 * main looper both get time. Other tests check that narrow photos hide the 2K option, and decode
 * the raw YUV of one encoded red frame.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.calnotor.R;
import com.calnotor.utils.EncodeImagesAsyncTask;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.TrackBox;
import com.pelvilia.activity.SphereMoviePreviewActivity;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.SelectedImage;
import com.googlecode.mp4parser.util.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Morphing: two 360 photos, their points confirmed, blended by the native morph into preview frames, then saved as a movie. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MorphingEditActivityTest {

    private static SelectedImage photo(String name, int color, long taken, int width) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Height is half the width: 3840 gives 3840x1920, and 256 gives 256x128.
        Bitmap bitmap = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new SelectedImage(true, 0, taken, 0, width, width / 2, file.getAbsolutePath());
    }

    /** Lets the screen's background work run, the looper clock beside the wall clock, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 2400 rounds of 25 ms, about a minute on each clock; when time runs out the loop
        // just stops, and the assertion that follows reports the failure.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    private static boolean busy(Dialog dialog) {
        // The platform ProgressDialog and the app's SeamlessProgressDialog both count as busy, but
        // only while showing; a null latest dialog counts as idle.
        return dialog != null && dialog.isShowing() && (dialog instanceof ProgressDialog || dialog instanceof SeamlessProgressDialog);
    }

    private static void next(MorphingEditActivity activity) throws InterruptedException {
        until(() -> !busy(ShadowDialog.getLatestDialog()));   // the photo prepared and drawn
        Thread.sleep(610);   // the toolbar refuses taps within 600 ms of another
        // The toolbar's next control; idling afterwards runs what the click posted, such as the
        // confirmation dialog.
        activity.findViewById(R.id.detail_next_text).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoPhotosAreMorphedIntoPreviewFramesThenAMovie() throws Exception {
        // as the home screen's selection hands them over
        SelectedImage.SelectImageList list = new SelectedImage.SelectImageList();
        list.add(photo("a.jpg", Color.RED, 1000, 3840));   // a 4K photo offers the 2K movie
        list.add(photo("b.jpg", Color.BLUE, 2000, 256));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MorphingEditActivity.class)
                .putParcelableArrayListExtra(MorphingEditActivity.KEY_MORPHING_LIST, list);
        MorphingEditActivity activity = Robolectric.buildActivity(MorphingEditActivity.class, intent).setup().get();

        next(activity);   // first photo's point confirmed
        next(activity);   // second photo's point confirmed: make the preview?
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The preview list stays null until the morph has produced its frames.
        until(() -> activity.getPreviewImageList() != null);

        // there and back: each pair held, morphed and waited on, at the preview width
        List<String> frames = activity.getPreviewImageList();
        // The frames run from the first photo to the second and back, and each leg is hold, move
        // and wait frames, hence twice their sum.
        assertEquals(2 * (MorphingEditActivity.PREVIEW_HOLD_FRAME + MorphingEditActivity.PREVIEW_MOVE_FRAME
                + MorphingEditActivity.PREVIEW_WAIT_FRAME), frames.size());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header; the frame 7 past the first hold lies inside
        // the first move, and it is 1024x512 although the sources are 3840 and 256 wide.
        BitmapFactory.decodeFile(frames.get(MorphingEditActivity.PREVIEW_HOLD_FRAME + 7), bounds);
        assertEquals(1024, bounds.outWidth);
        assertEquals(512, bounds.outHeight);
        // the red photo held first, the blue one once the morph has moved to it
        Bitmap first = BitmapFactory.decodeFile(frames.get(0));
        // Index HOLD+MOVE is the first frame after the first hold and move.
        Bitmap second = BitmapFactory.decodeFile(frames.get(MorphingEditActivity.PREVIEW_HOLD_FRAME + MorphingEditActivity.PREVIEW_MOVE_FRAME));
        // Sampled at the centre (512, 256); thresholds instead of exact values allow for JPEG
        // loss.
        assertTrue(Color.red(first.getPixel(512, 256)) > 200 && Color.blue(first.getPixel(512, 256)) < 50);
        assertTrue(Color.blue(second.getPixel(512, 256)) > 200 && Color.red(second.getPixel(512, 256)) < 50);

        // saved as a 2K movie: the frames morphed again at its width and encoded
        next(activity);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, save.findViewById(R.id.layout_2k).getVisibility());
        ((CheckBox) save.findViewById(R.id.encode_2k_checkbox)).setChecked(true);
        ((CheckBox) save.findViewById(R.id.check_add_metadata)).setChecked(true);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in the queue, so the get that follows still finds it.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SphereMoviePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The saved movie's row is queried from the media store through the uri handed to the
        // preview screen.
        try (Cursor row = activity.getContentResolver().query(preview.getData(),
                new String[] {MediaStore.Video.Media.RELATIVE_PATH}, null, null, null)) {
            row.moveToFirst();
            assertEquals("Movies/CalnoTor", row.getString(0));   // the app's folder under Movies
        }
        // Copied to a plain file because the MP4 parser is opened here from a path.
        File copy = new File(activity.getCacheDir(), "saved.mp4");
        try (InputStream saved = activity.getContentResolver().openInputStream(preview.getData())) {
            Files.copy(saved, copy.toPath());
        }
        // the frames made at 2K, all encoded, in a movie marked as 360°
        TrackBox video = new IsoFile(copy.getPath()).getMovieBox().getBoxes(TrackBox.class).get(0);
        assertEquals(76, video.getSampleTableBox().getSampleSizeBox().getSampleCount());
        // The whole file is decoded as ISO-8859-1 so the spherical metadata can be found as plain
        // text.
        assertTrue(new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1").contains("GSpherical:Spherical>true"));
    }

    @Test
    public void photosNarrowerThan4KOfferNo2KMovie() throws Exception {
        SelectedImage.SelectImageList list = new SelectedImage.SelectImageList();
        list.add(photo("a.jpg", Color.RED, 1000, 256));
        list.add(photo("b.jpg", Color.BLUE, 2000, 256));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MorphingEditActivity.class)
                .putParcelableArrayListExtra(MorphingEditActivity.KEY_MORPHING_LIST, list);
        MorphingEditActivity activity = Robolectric.buildActivity(MorphingEditActivity.class, intent).setup().get();
        // startWriteVideo opens the save dialog directly, without going through the point steps.
        activity.startWriteVideo();
        // With both photos 256 wide, the 2K row is GONE.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.layout_2k).getVisibility());
    }

    @Test
    public void aRedFrameIsEncodedInTheColoursOfRed() throws Exception {
        // a morph frame as the encoder gets it: a red JPEG of the movie's size
        File frame = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(frame)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.mp4");
        // A one-element array so the anonymous listener can store the result; null means the
        // encode has not finished yet.
        Integer[] result = {null};
        new EncodeImagesAsyncTask(RuntimeEnvironment.getApplication(), movie.getPath(), new EncodeImagesAsyncTask.Listener() {
            @Override public void onProgress(float progress) { }
            @Override public void preFinishEncode() { }
            @Override public void onFinishEncode(Integer r) { result[0] = r; }
        }, Arrays.asList(frame.getPath(), frame.getPath()), 30, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 64, 32);
        until(() -> result[0] != null);
        assertEquals(-1, (int) result[0]);

        // the first sample holds the frame's YUV 4:2:0 semi-planar bytes: red's luma (BT.601) 82,
        // then its chroma pair U 90, V 240 (blue's luma would be 41)
        IsoFile iso = new IsoFile(movie.getPath());
        // The first track's chunk-offset box gives the file position where its first chunk's bytes
        // begin.
        ChunkOffsetBox stco = Path.getPath(iso, "moov[0]/trak[0]/mdia[0]/minf[0]/stbl[0]/stco[0]");
        long offset = stco.getChunkOffsets()[0];
        iso.close();
        // 4:2:0 takes 1.5 bytes a pixel: 64*32 = 2048 luma bytes, then 1024 bytes of interleaved
        // chroma, 3072 in all.
        byte[] yuv = new byte[64 * 32 * 3 / 2];
        try (RandomAccessFile f = new RandomAccessFile(movie, "r")) {
            f.seek(offset);
            f.readFully(yuv);
        }
        // & 0xff turns the signed Java byte into 0..255; the tolerance of 4 allows for JPEG and
        // conversion rounding.
        assertEquals(82, yuv[0] & 0xff, 4);
        // Chroma begins right after the 2048 luma bytes, with U at 2048 and V at 2049.
        assertEquals(90, yuv[64 * 32] & 0xff, 4);
        assertEquals(240, yuv[64 * 32 + 1] & 0xff, 4);
    }
}
