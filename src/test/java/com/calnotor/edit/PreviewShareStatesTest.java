package com.calnotor.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;

/** Preview, then save and share: the edited image written to the gallery and sent on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewShareStatesTest {

    static void share(EditMainActivity2 activity, int titleIndex) throws Exception {
        StampTextStatesTest.tap(activity, R.id.write_btn);
        assertSame(PreviewEditState.getInstance(), activity.getState());
        StampTextStatesTest.tap(activity, R.id.edit_top_share_button);
        assertSame(ShareEditState.getInstance(), activity.getState());
        Thread.sleep(610);
        ((ViewGroup) activity.findViewById(R.id.id_share_menu)).getChildAt(titleIndex)
                .findViewById(R.id.share_button).performClick();
    }

    /** The JPEG that a share hands on. */
    static Bitmap savedImage(EditMainActivity2 activity, Uri saved) throws Exception {
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap image;
        try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
            image = BitmapFactory.decodeStream(in, null, jpeg);
        }
        assertEquals("image/jpeg", jpeg.outMimeType);
        return image;
    }

    @Test
    public void previewThenOthersSharesTheSavedImage() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        share(activity, 5);   // "Others"
        EditScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // the photo's own pixels, through the editor's working copy, in the saved JPEG
        assertTrue(EditScreen.showsThePhoto(BitmapFactory.decodeFile(activity.getCurentImageUri().getPath())));
        assertTrue(EditScreen.showsThePhoto(savedImage(activity, send.getParcelableExtra(Intent.EXTRA_STREAM))));
        // the edit is kept in the edit history
        assertNotNull(activity.getMediaEditEntry());
    }

    /** Saves the 360° image to the gallery and hands back the gallery's newest image. */
    static Bitmap saveSphere(EditMainActivity2 activity) throws Exception {
        share(activity, 6);        // "Save 360° image", the last title
        EditScreen.answerOk();     // save the 360° image?
        EditScreen.answerOk();     // the first choice: to the gallery
        EditScreen.answerOk();     // save
        EditScreen.waitFor(() -> activity.getString(R.string.share_finish_saving).contentEquals(
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        try (Cursor images = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
            assertTrue(images.moveToLast());
            return savedImage(activity, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.getLong(0)));
        }
    }

    @Test
    public void sphereImageIsSavedToTheGallery() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        assertTrue(EditScreen.showsThePhoto(saveSphere(activity)));
    }

    /** The third preset animation, written and saved to the gallery from the share screen: the MP4 it made. */
    private static File saveThirdPresetAnimation(EditMainActivity2 activity) throws Exception {
        StampTextStatesTest.tap(activity, R.id.projection_button);
        StampTextStatesTest.tap(activity, R.id.animation_presence_button);
        StampTextStatesTest.tap(activity, R.id.btn_animation_preset3);
        StampTextStatesTest.tap(activity, R.id.write_btn);
        StampTextStatesTest.tap(activity, R.id.edit_top_share_button);
        assertSame(ShareEditState.getInstance(), activity.getState());
        StampTextStatesTest.tap(activity, R.id.save_gallery_image);
        EditScreen.answerOk();   // save the animation as a video?
        EditScreen.waitFor(() -> activity.getMediaEditEntry() != null);
        EditScreen.answerOk();   // saved
        File mp4 = new File(activity.getMediaEditEntry().exportedFilePath);
        assertTrue(mp4.getName().endsWith(".MP4"));
        return mp4;
    }

    @Test
    public void croppedAnimationIsEncodedToAnMp4() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        StampTextStatesTest.tap(activity, R.id.crop_button);
        RecyclerView sizes = activity.findViewById(R.id.edit_image_sub_menu);
        sizes.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.trimming_image).performClick();
        ShadowLooper.idleMainLooper();
        File mp4 = saveThirdPresetAnimation(activity);

        // the square crop, scaled for the movie, passed frame by frame through the YUV converter
        assertTrue(mp4.length() >= 144 * 144 * 3 / 2);
        assertTrue(activity.isAnimation());
    }

    @Test
    public void uncroppedAnimationIsEncodedFromTheSurfaceToAnMp4() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        File mp4 = saveThirdPresetAnimation(activity);

        // every frame drawn on the encoder's surface, 30 a second, in one video track
        try (IsoFile movie = new IsoFile(mp4.getAbsolutePath())) {
            TrackBox track = movie.getMovieBox().getBoxes(TrackBox.class).get(0);
            assertEquals("vide", track.getMediaBox().getHandlerBox().getHandlerType());
            MediaHeaderBox header = track.getMediaBox().getMediaHeaderBox();
            // the 5.3 s preset from its first frame at 0 to its last at 5.3 s, each shown 1/30 s
            assertEquals(160, track.getSampleTableBox().getSampleSizeBox().getSampleCount());
            assertEquals(5333, header.getDuration() * 1000 / header.getTimescale());
        }
    }
}
