/*
 * Checks the tutorial screen in its two modes, which follow the first-time flag in the
 * "RICOH_THETA" shared preferences. With no flag stored, five pages and five position dots show,
 * close is hidden, and start ends the screen with RESULT_OK. With the flag stored as false, close
 * is visible and tapping it finishes the screen.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tutorial, opened from home on first run and from settings. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void firstRunHidesCloseAndStartReportsOk() {
        Context context = RuntimeEnvironment.getApplication();
        // No preference is written first, so the activity reads an unset first-time flag.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(context, TutorialActivity.class)).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPagerText);
        assertEquals(5, pager.getAdapter().getCount());
        // One dot per page: the dot row's child count must equal the adapter's page count.
        assertEquals(5, ((LinearLayout) tutorial.findViewById(R.id.position_dots)).getChildCount());
        // INVISIBLE rather than GONE: the button keeps its place in the layout but cannot be seen.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.close_button).getVisibility());

        tutorial.findViewById(R.id.start_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void laterRunsOfferClose() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before the activity is built and
        // reads it.
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false).commit();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(context, TutorialActivity.class)).setup().get();
        View close = tutorial.findViewById(R.id.close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Only finishing is checked here, not a result code, unlike the start button in the
        // first-run test.
        assertTrue(tutorial.isFinishing());
    }
}
