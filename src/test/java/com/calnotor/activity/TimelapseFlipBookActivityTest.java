package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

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
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void playsThePhotosAndWritesTheMovie() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AllFragmentTest.Media.ROWS.clear();
        Robolectric.buildContentProvider(AllFragmentTest.Media.class).create("media");
        ArrayList<SelectedImage> photos = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            AllFragmentTest.Media.addPhoto(context, id, id * 1000L);
            photos.add(new SelectedImage(true, id, id * 1000L, 0, 64, 32, (String) AllFragmentTest.Media.ROWS.get(id - 1)[2]));
        }
        // as TimelapseListActivity builds it
        Intent intent = new Intent(context, TimelapseFlipBookActivity.class);
        intent.putExtra("timelapse_flip_book_sort", TimelapseListActivity.LIST_ORDER_DESCENDING);
        intent.putExtra("timelapse_flip_book_fps", 5);
        intent.putParcelableArrayListExtra("timelapse_flip_book", photos);
        TimelapseFlipBookActivity book = Robolectric.buildActivity(TimelapseFlipBookActivity.class, intent).setup().get();

        // the progress bar steps through the three photos in turn, each shown as a bitmap
        ProgressBar progress = book.findViewById(R.id.progress_bar);
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < 50 && shown.size() < 3; i++) {
            run(100);
            shown.add(progress.getProgress());
        }
        assertEquals(3, shown.size());
        assertTrue(((ImageView) book.findViewById(R.id.flip_book)).getDrawable() instanceof BitmapDrawable);

        // the platform's H.264 encoder stands in as one that hands each frame on as it is
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                4_000_000, 4_000_000, (in, out) -> out.put(in)));
        // what the metadata shadow (it reads no file) tells of the written movie
        DataSource written = DataSource.toDataSource(FileUtil.getCacheTempFile(context, "tmp2.MP4").getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(written, MediaMetadataRetriever.METADATA_KEY_DURATION, "600");
        ShadowMediaMetadataRetriever.addMetadata(written, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(written, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "960");
        shadowOf(book).clickMenuItem(R.id.write_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(5000);
        Intent movie = shadowOf(book).getNextStartedActivityForResult().intent;
        assertEquals(TimelapseMoviePreviewActivity.class.getName(), movie.getComponent().getClassName());
        Object[] saved = AllFragmentTest.Media.ROWS.get(3);
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(saved[0])), movie.getData());
        assertTrue(((String) saved[9]).startsWith("R001_") && ((String) saved[9]).endsWith(".MP4"));
        IsoFile mp4 = new IsoFile((String) saved[2]);
        TrackBox video = mp4.getMovieBox().getBoxes(TrackBox.class).get(0);
        assertEquals(3, video.getSampleTableBox().getSampleSizeBox().getSampleCount());
        mp4.close();
        String text = new String(Files.readAllBytes(new File((String) saved[2]).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("<GSpherical:Spherical>true</GSpherical:Spherical>"));
    }

    @Test
    public void theMoviePreviewPlaysTheSavedMovieAndSharesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File saved = new File(context.getCacheDir(), "R001_20261216110000.MP4");
        try (java.io.InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, saved.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Uri uri = Uri.fromFile(saved);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // as the flip book opens it once the movie is written
        Intent intent = new Intent(context, TimelapseMoviePreviewActivity.class);
        intent.setData(uri);
        intent.putExtra("EXTRA_FPS", 5);
        TimelapseMoviePreviewActivity preview = Robolectric.buildActivity(TimelapseMoviePreviewActivity.class, intent).setup().get();
        run(1500);
        assertTrue(!preview.isFinishing());
        // the loading spinner closes once the player is prepared
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        shadowOf(preview).clickMenuItem(R.id.menu_moviesphere_menu_share);
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(ShareType.VIDEO.ordinal(), share.getIntExtra(ShareType.getParamName(), -1));
    }
}
