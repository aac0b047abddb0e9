package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.R;
import com.jalnevo.ThetaBaseActivity;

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
}
