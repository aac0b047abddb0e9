/*
 * Builds MenuActivity with seeded preferences or a controlled network state and checks its rows.
 * The news badge counts unread entries in the stored JSON and is hidden when that JSON cannot be
 * parsed. Each row starts its screen for a result, with its request code or content extra. The
 * app-info button shows a dialog fragment. With no active network, the tips row starts nothing.
 * Each row is looked up as a container holding its own button and badge views.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.R;
import com.jalnevo.NewsActivity;
import com.jalnevo.ThetaBaseActivity;
import com.pelvilia.activity.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Settings, opened from the home tab bar. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void countsUnreadNewsAndOpensTheTutorial() {
        Context context = RuntimeEnvironment.getApplication();
        // Three stored entries, two of them with status UNREAD, so the badge is expected to read
        // 2.
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(),
                        "[{\"id\":\"1\",\"status\":\"UNREAD\"},{\"id\":\"2\",\"status\":\"READ\"},{\"id\":\"3\",\"status\":\"UNREAD\"}]")
                .commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(context, MenuActivity.class)).setup().get();

        TextView badge = menu.findViewById(R.id.infoView).findViewById(R.id.count_icon);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        menu.findViewById(R.id.tutorialView).findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MenuActivity.REQUEST_TUTORIAL, started.requestCode);
    }

    @Test
    public void unreadableNewsHidesTheBadge() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), "{not json").commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(context, MenuActivity.class)).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.infoView).findViewById(R.id.count_icon).getVisibility());
    }

    private static ShadowActivity.IntentForResult clickItem(MenuActivity menu, int item) {
        menu.findViewById(item).findViewById(R.id.button).performClick();
        // Each click is paired with reading the next started intent from the queue, so the items
        // have to be checked in the order they are clicked; a click that starts nothing yields
        // null.
        return shadowOf(menu).getNextStartedActivityForResult();
    }

    @Test
    public void eachItemOpensItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(context, MenuActivity.class)).setup().get();

        ShadowActivity.IntentForResult news = clickItem(menu, R.id.infoView);
        assertEquals(NewsActivity.class.getName(), news.intent.getComponent().getClassName());
        assertEquals(MenuActivity.REQUEST_NEWS, news.requestCode);
        ShadowActivity.IntentForResult terms = clickItem(menu, R.id.termsView);
        assertEquals(TermsActivity.class.getName(), terms.intent.getComponent().getClassName());
        // Terms and privacy are told apart by the content_type extra, which names the HTML page to
        // show.
        assertEquals("terms_of_use.html", terms.intent.getStringExtra("content_type"));
        ShadowActivity.IntentForResult privacy = clickItem(menu, R.id.privacyView);
        assertEquals("privacyPolicy.html", privacy.intent.getStringExtra("content_type"));
        assertEquals(MenuActivity.REQUEST_PRIVACY_POLICY, privacy.requestCode);
        assertEquals(TipsActivity.class.getName(), clickItem(menu, R.id.tipsView).intent.getComponent().getClassName());

        menu.findViewById(R.id.app_info_btn).performClick();
        // The info dialog comes in through a fragment transaction, so the looper is idled before
        // the fragment is looked up by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("appInfo");
        TextView copyright = info.getDialog().findViewById(R.id.copyright);
        assertTrue(copyright.getText().toString().contains("3.11.0"));

        // Social content is hidden in every locale (LocalizationUtil.socialHidden), so its switch is not offered.
        assertEquals(View.GONE, menu.findViewById(R.id.socialHiddenMenu).getVisibility());
    }

    @Test
    public void tipsWithoutANetworkOpenNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network info, the connectivity state reads as offline, and the tips click
        // must start no activity.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(context, MenuActivity.class)).setup().get();
        menu.findViewById(R.id.tipsView).findViewById(R.id.button).performClick();
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
    }
}
