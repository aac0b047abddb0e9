/*
 * Exercises the video join screen under Robolectric. Each clip is the bundled blank movie copied
 * into the cache and saved as an edit entry before it becomes an item in the intent. Clips load on
 * a worker thread, so opening the screen and later waits alternate real sleeps with main-looper
 * idling until a visible sign appears, for a bounded number of rounds. One test confirms the save,
 * follows the started preview activity and checks that playback advances; the other closes a hint
 * and checks its stored flag.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.Finger;
import com.calnotor.R;
import com.calnotor.model.MediaItem;
import com.calnotor.edit.ShareType;
import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.MediaEditEntryDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Video join, as the library opens it on the videos chosen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class VideoJoinEditActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Files.copy has no replace option here, so it throws if the cache already holds a file of
     * that name; each call in a test needs its own name.
     */
    private MediaItem video(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.copy(VideoTestClips.equirectangular(context).toPath(), file.toPath());
        MediaEditEntry entry = new MediaEditEntry();
        entry.mediaType = MediaType.Video;
        entry.duration = VideoTestClips.DURATION_MS;
        entry.origFilePath = file.getAbsolutePath();
        // The entry is stored before the item is built from it, so the item comes from an entry
        // the database holds.
        MediaEditEntryDbAdapter.getInstance(context).save(entry);    // an edited video of the library
        return MediaItem.valueOf(entry);
    }

    /** The join screen on the clips, once they have loaded. */
    private VideoJoinEditActivity open(ArrayList<MediaItem> clips) throws InterruptedException {
        Intent intent = new Intent(context, VideoJoinEditActivity.class).putParcelableArrayListExtra("video_join_list", clips);
        VideoJoinEditActivity activity = Robolectric.buildActivity(VideoJoinEditActivity.class, intent).setup().get();
        // The GL surface view appearing marks loading as done; at most 200 rounds of about 50 ms
        // sleep plus 50 ms of looper time each.
        for (int i = 0; i < 200 && activity.getGLSurfaceView() == null; i++) {      // the clips load on a worker
            run();
        }
        // Fails here if loading did not finish within those rounds, instead of failing later on a
        // null view.
        assertNotNull(activity.getGLSurfaceView());
        return activity;
    }

    @Test
    public void twoEditedClipsAreLoadedJoinedAndTheJoinPlaysInThePreview() throws Exception {
        ArrayList<MediaItem> clips = new ArrayList<>();
        clips.add(video("a.mp4"));
        clips.add(video("b.mp4"));
        VideoJoinEditActivity activity = open(clips);
        RecyclerView timeline = activity.findViewById(R.id.video_timeline_view);
        // Item count is the clips plus two margin items: 2 clips give 4.
        assertEquals(2 + 2, timeline.getAdapter().getItemCount());     // both clips, between the timeline's two margins

        activity.findViewById(R.id.write_btn).performClick();
        // Idling lets the click's dialog be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.encode_dialog_save_confirm_message), shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the join is encoded, saved and opened in the movie preview
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            // Encoding runs off the main thread, so this polls up to 400 rounds for the started
            // activity.
            run();
        }
        // getNext also removes the intent that the peek loop waited for.
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MoviePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The -1 default makes a missing share type extra fail the comparison.
        assertEquals(ShareType.VIDEO_JOIN.ordinal(), preview.getIntExtra(ShareType.getParamName(), -1));

        // the preview plays the movie the join wrote
        MoviePreviewActivity player = Robolectric.buildActivity(MoviePreviewActivity.class, preview).setup().get();
        run();
        // A preview that cannot use the intent's movie would be finishing after loading.
        assertFalse(player.isFinishing());
        player.findViewById(R.id.movie_play).performClick();
        // 300 ms of looper time must move the position past 0 once play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(player.getCurrentPosition() > 0);
    }

    @Test
    public void theFirstHintClosesByItsOk() throws Exception {
        ArrayList<MediaItem> clips = new ArrayList<>();
        clips.add(video("a.mp4"));
        VideoJoinEditActivity activity = open(clips);
        // An extra round lets the hint appear before its button is tapped.
        run();
        Finger.tap(activity.findViewById(R.id.hint_ok_button_bottom));   // the view-point hint's OK
        run();
        // The default of false means only a stored true passes.
        assertTrue(context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).getBoolean("hintVideoJoinViewpointKey", false));
    }

    /**
     * The sleep lets worker threads make real progress, while the idle advances the main looper's
     * clock and runs messages that are due; the worker does not follow the looper's clock, so both
     * steps are needed.
     */
    private static void run() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Gives null when the latest dialog has no standard message view.
     */
    private static String shownMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
