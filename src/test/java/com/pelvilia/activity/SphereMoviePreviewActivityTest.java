/*
 * Opens the 360° preview on an equirectangular clip with the morphing-metadata flag set, and plays
 * it. Share must hand the same movie and the flag on to the share screen. Up must finish with
 * RESULT_OK and start the launch screen, where the flat preview opened from a join starts nothing.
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
import com.calnotor.activity.LaunchActivity;
import com.calnotor.activity.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/** The 360° movie preview, as the morphing screen opens it on the movie it saved. */
@RunWith(RobolectricTestRunner.class)
public class SphereMoviePreviewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedMoviePlaysIsSharedWithItsMetadataAndLeadsHome() throws Exception {
        // VideoTestClips supplies the clip file; the URI is compared by value with the share
        // intent's stream.
        Uri movie = Uri.fromFile(VideoTestClips.equirectangular(context));
        Intent intent = new Intent(context, SphereMoviePreviewActivity.class).setData(movie)
                .putExtra("EXTRA_MORPHING_METADATA", true);
        SphereMoviePreviewActivity activity = Robolectric.buildActivity(SphereMoviePreviewActivity.class, intent).setup().get();
        // Lets the work posted during setup run on the main looper's clock before Play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        activity.findViewById(R.id.movie_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isPlaying());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_moviespherevideo_menu_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(movie, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The flag is read with default false, so the check passes only if the preview copied it
        // across.
        assertTrue(share.getBooleanExtra("EXTRA_MORPHING_METADATA", false));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // getNextStartedActivity also takes that intent off the shadow's queue of started
        // activities.
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
