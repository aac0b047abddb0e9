/*
 * Brings HomeActivity past its first run by seeding its preferences, then works the tab bar, the
 * hints and the popups with real touch events. Those taps are sent through Finger, with
 * main-looper idling around them. Each hint's dismissal is checked through the preference flag it
 * sets. Separate tests cover the first-run chain of terms then tutorial, driven by activity
 * results, and the weekly news check's progress dialog going away when no server answers.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnotor.Finger;
import com.calnotor.R;
import com.calnotor.fragment.AllFragmentTest;
import com.pelvilia.activity.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Home, as LaunchActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static Intent homeIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
    }

    /** Home once the terms are accepted and the tutorial and hints are done. */
    private static HomeActivity pastFirstRun() {
        // commit(), not apply(), so the values are written before the activity is built and reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).commit();
        return Robolectric.buildActivity(HomeActivity.class, homeIntent()).setup().get();
    }

    @Test
    public void opensOnTheAllTabWithThreePages() {
        HomeActivity home = pastFirstRun();
        ViewPager pager = home.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Three pages with index 1 selected: the All tab is the middle page.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(home.getAllFragment());
    }

    /** A finger tap in the middle of a view, sent to its window a moment after the last one (the app drops closer taps). */
    private static void tap(View target) throws InterruptedException {
        // Idling the looper clock before and after lets posted work and animations run, while
        // Finger's own real sleep gets past the app's 600 ms tap filter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Finger.tap(target);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The title of row {@code position} of the popup last opened, where a finger picks it. */
    private static View popupRow(int position) {
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // getChildAt indexes the rows currently laid out, so this needs the popup's list to have
        // laid out its rows first.
        return rows.getChildAt(position).findViewById(R.id.title);
    }

    @Test
    public void theEditedTabsHintClosesByItsOkThenItsPopupPicksTheType() throws Exception {
        HomeActivity home = pastFirstRun();
        tap(home.findViewById(R.id.edited_button));
        // The first tap on the Edited tab moves to page 2 and shows its hint; the popup is checked
        // only after the hint is closed and the tab is tapped again.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.hint_view).getVisibility());
        tap(home.findViewById(R.id.hint_ok_button_top));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.hint_view).getVisibility());
        assertTrue(home.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).getBoolean("hintEditTabKey", false));

        tap(home.findViewById(R.id.edited_button));
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().isShowing());
        tap(popupRow(2));   // EXPORTED: exported media have no projection to choose
        assertFalse(home.findViewById(R.id.projection_button).isEnabled());
    }

    @Test
    public void theMorphingHintClosesByItsOk() throws Exception {
        AllFragmentTest.addPhoto(RuntimeEnvironment.getApplication(), 1, 2000);
        AllFragmentTest.addPhoto(RuntimeEnvironment.getApplication(), 2, 1000);
        HomeActivity home = pastFirstRun();
        // Both clocks advance: the real sleep gives time to work on other threads, and the looper
        // idle runs whatever that work posts back.
        Thread.sleep(610);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the photos are listed
        // Selecting positions 0 and 1 through the fragment's listener picks both photos without
        // touching the list.
        home.getAllFragment().onItemSelected(null, 0);
        home.getAllFragment().onItemSelected(null, 1);   // two photos: morphing is offered, with its hint
        tap(home.findViewById(R.id.hint_ok_button_bottom));
        assertTrue(home.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).getBoolean("hintMorphingKey", false));
    }

    @Test
    public void aListModePickedInItsPopupLaysOutTheList() throws Exception {
        AllFragmentTest.addPhoto(RuntimeEnvironment.getApplication(), 1, 2000);
        HomeActivity home = pastFirstRun();
        tap(home.findViewById(R.id.mode_button));
        tap(popupRow(1));   // Thumbnail
        RecyclerView list = home.getAllFragment().getView().findViewById(R.id.recycler_view);
        // Picking the Thumbnail row gives the recycler a grid layout manager.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void firstRunGoesThroughTermsThenTutorial() {
        // No preferences are seeded here, so the first run begins with the terms screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent()).setup().get();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.IntentForResult terms = shadow.getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), terms.intent.getComponent().getClassName());
        assertEquals(HomeActivity.REQUEST_TERMS_OF_USE, terms.requestCode);

        // receiveResult delivers RESULT_OK to the activity as if the terms screen had returned;
        // acceptance is stored under Accepted_v2, and the tutorial request follows.
        shadow.receiveResult(terms.intent, Activity.RESULT_OK, new Intent());
        assertTrue(home.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).getBoolean("Accepted_v2", false));
        ShadowActivity.IntentForResult tutorial = shadow.getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        assertEquals(HomeActivity.REQUEST_TUTORIAL, tutorial.requestCode);
    }

    @Test
    public void theWeeklyNewsCheckLeavesNoProgressWhenTheServerIsAway() throws Exception {
        HomeActivity home = pastFirstRun();
        assertNotNull(home.getFragmentManager().findFragmentByTag("SimpleProgressDialog"));
        // Polls up to 50 times, advancing 100 ms of both real time and looper time in each round,
        // about 5 seconds in all, and stops as soon as the dialog is gone; the failed request must
        // still dismiss it.
        for (int i = 0; i < 50 && home.getFragmentManager().findFragmentByTag("SimpleProgressDialog") != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(home.getFragmentManager().findFragmentByTag("SimpleProgressDialog"));
    }
}
