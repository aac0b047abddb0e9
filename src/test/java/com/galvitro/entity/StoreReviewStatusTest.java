/*
 * Tests the review prompt on Robolectric. appStart rebuilds the StoreReviewStatus singleton from
 * the current shared preferences, and each storeReviewDeal call counts toward the ten.
 * promptOnHome launches HomeActivity and returns the alert it shows, if any. After a button click,
 * each test idles the main looper so the click's work runs, then checks the preferences, the
 * started activity or a fresh Home.
 */
package com.galvitro.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.calnotor.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The store-review prompt: Home offers it once ten exports are counted, until it is answered. */
@RunWith(RobolectricTestRunner.class)
public class StoreReviewStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

    @Before
    public void homePastItsFirstRun() {
        // Sets the preference keys Home reads at start so it opens past its first run; commit
        // writes them before any activity is built.
        prefs.edit().putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).commit();
    }

    /** What the application does at start, on this test's preferences. */
    private static StoreReviewStatus appStart(Application app) throws Exception {
        // The static singleton field is cleared by reflection, so init builds a new instance from
        // the preferences as they are now, as on a fresh start of the application.
        Field instance = StoreReviewStatus.class.getDeclaredField("storeReviewStatus");
        instance.setAccessible(true);
        instance.set(null, null);
        StoreReviewStatus.init(app);
        return StoreReviewStatus.getInstance();
    }

    private HomeActivity home;

    private AlertDialog promptOnHome() {
        // Resetting ShadowDialog drops the dialogs of earlier Home instances, so only dialogs
        // shown by this launch are searched.
        ShadowDialog.reset();
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void tenthExportPromptsOnHomeAndRateOpensTheStore() throws Exception {
        StoreReviewStatus status = appStart(app);
        // Nine counted exports are one short of the threshold, so Home shows no prompt; the tenth
        // call below brings it up.
        for (int i = 0; i < 9; i++) status.storeReviewDeal();
        assertNull(promptOnHome());

        status.storeReviewDeal();
        AlertDialog prompt = promptOnHome();
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.calnotor"), store.getData());
        assertEquals("com.android.vending", store.getPackage());

        // answered: not offered again, also after a restart
        appStart(app).storeReviewDeal();
        assertNull(promptOnHome());
    }

    @Test
    public void rateWithoutAStoreAppDoesNotCrashAndIsNotOfferedAgain() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves. The store intent therefore fails, and the click must survive it.
        shadowOf(app).checkActivities(true);
        StoreReviewStatus status = appStart(app);
        for (int i = 0; i < 10; i++) status.storeReviewDeal();
        promptOnHome().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(promptOnHome());
    }

    @Test
    public void declinedPromptStaysAwayAndAnUpgradeStartsTheCountAgain() throws Exception {
        StoreReviewStatus status = appStart(app);
        for (int i = 0; i < 10; i++) status.storeReviewDeal();
        promptOnHome().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(promptOnHome());
        assertEquals(1, prefs.getInt(StoreReviewStatus.SHARED_PREFERENCE_KEY_STORE_REVIEW_REVISION, 0));

        // an install from before the review revision: its old count is dropped at start
        prefs.edit().clear().putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).putInt(StoreReviewStatus.SHARED_PREFERENCE_KEY_STORE_COUNT, 25).commit();
        appStart(app);
        // The saved count of 25 is reset to 0 at start, so the ten-export threshold is counted
        // again from zero.
        assertEquals(0, prefs.getInt(StoreReviewStatus.SHARED_PREFERENCE_KEY_STORE_COUNT, -1));
        assertNull(promptOnHome());
    }
}
