/*
 * Opens the flat-movie preview on a 320 by 240 clip written by VideoTestClips, with the join share
 * type, and plays it. Share must start the share screen with the same movie URI and type. Up, with
 * EXTRA_BACK_TO_HOME false, must only finish with RESULT_OK and start nothing.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calnotor.R;
import com.calnotor.activity.ShareActivity;
import com.calnotor.edit.ShareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

/** The flat-movie preview, as the join screen opens it on the movie it saved. */
@RunWith(RobolectricTestRunner.class)
public class MoviePreviewActivityTest {
    /**
     * The test application; the clip is written into its cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedJoinPlaysAndIsSharedAsAJoin() throws Exception {
        // the join writes a flat movie at the size of its view
        Uri movie = Uri.fromFile(VideoTestClips.movie(new File(context.getCacheDir(), "join.mp4"), 320, 240, 1000));
        // The share type travels as the enum's ordinal under ShareType.getParamName(), so the
        // share intent is checked for that same int.
        Intent intent = new Intent(context, MoviePreviewActivity.class).setData(movie)
                .putExtra("EXTRA_BACK_TO_HOME", false).putExtra(ShareType.getParamName(), ShareType.VIDEO_JOIN.ordinal());
        MoviePreviewActivity activity = Robolectric.buildActivity(MoviePreviewActivity.class, intent).setup().get();
        // Advancing the main looper 300 ms of its clock lets the work the activity posted during
        // setup run before Play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        activity.findViewById(R.id.movie_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isPlaying());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_moviespherevideo_menu_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(movie, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // A missing extra reads as the default -1, which no ordinal can equal, so the check cannot
        // pass by accident.
        assertEquals(ShareType.VIDEO_JOIN.ordinal(), share.getIntExtra(ShareType.getParamName(), -1));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));   // back to the join screen, not home
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
