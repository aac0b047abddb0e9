package com.pelvilia.activity;

import static com.pelvilia.activity.VideoEditMainActivityTest.click;
import static com.pelvilia.activity.VideoEditMainActivityTest.idle;
import static com.pelvilia.activity.VideoEditMainActivityTest.shownMessage;
import static com.pelvilia.activity.VideoEditMainActivityTest.untilTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.calnotor.R;
import com.calnotor.utils.UriUtil;
import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.pelvilia.edit.ShareEditState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The video editor's saves, run to the real MP4 in the gallery, in the program's own (native) graphics mode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class VideoEditExportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flatMovieIsExportedFromTheShareScreenAndGoesToTheChosenService() throws Exception {
        VideoEditMainActivity activity = new VideoEditMainActivityTest().open();
        click(activity, R.id.edit_top_share_button);
        assertTrue(activity.getState() instanceof ShareEditState);
        ViewGroup services = activity.findViewById(R.id.id_share_menu);
        assertEquals(8, services.getChildCount());      // the 360° save is offered for the whole movie

        // save to the gallery: confirmed, then exported to a new MP4 in the gallery and the edit recorded as exported
        click(activity, R.id.save_gallery_image);
        assertEquals(activity.getString(R.string.encode_dialog_save_confirm_message), shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(600);
        untilTrue(activity::isMediaExported);
        assertEquals(activity.getString(R.string.timelapse_dialog_write_success_messege), ShadowToast.getTextOfLatestToast());
        File exported = new File(UriUtil.getPath(context, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)));
        assertTrue(exported.getName().matches("clip_360_\\d{14}\\.MP4") && exported.length() > 0);
        assertEquals(7, services.getChildCount());      // no 360° save of the exported movie

        // a service chosen: the exported movie is handed on without another export
        Thread.sleep(610);
        services.getChildAt(5).findViewById(R.id.share_button).performClick();   // YouKu
        idle(200);
        MediaEditEntry entry = MediaEditEntryDbAdapter.getInstance(context).select(activity.getMediaEditEntry().uuid);
        assertEquals(exported.getAbsolutePath(), entry.exportedFilePath);
        String forUpload = context.getSharedPreferences("youkuData", Context.MODE_PRIVATE).getString("file_name", null);
        assertTrue(new File(forUpload).isFile());
        // not signed in yet: the sign-in screen opens first
        assertEquals(GetYouKuCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }


    @Test
    public void movie360IsSavedThroughTheSphereExport() throws Exception {
        VideoEditMainActivity activity = new VideoEditMainActivityTest().open();
        click(activity, R.id.edit_top_share_button);
        ViewGroup services = activity.findViewById(R.id.id_share_menu);
        Thread.sleep(610);
        services.getChildAt(7).findViewById(R.id.share_button).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.str_315_save_sphere_video_confirm), shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // to the gallery
        idle(100);
        assertEquals(activity.getString(R.string.encode_dialog_save_confirm_message), shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the whole movie encoded to a new MP4 in the gallery; the screen says so and plays on
        untilTrue(() -> activity.getString(R.string.share_finish_saving).equals(shownMessage()));
        assertTrue(new File(UriUtil.getPath(context, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1))).length() > 0);
        idle(600);
        assertTrue(activity.isPlaying());
    }
}
