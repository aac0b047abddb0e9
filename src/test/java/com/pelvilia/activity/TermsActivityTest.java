/*
 * Checks the terms screen in its two uses. Opened from the menu with the privacy-policy content,
 * it shows that page in its web view, hides the accept row and closes with RESULT_OK. Opened at
 * first start with no content type, it shows the terms of use and hides the close button; it ends
 * with RESULT_OK on accept or RESULT_CANCELED on Back.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    /**
     * Builds the launch intent from the two extras the screen reads; a null content type is still
     * put, as an explicit null string extra.
     */
    private static Intent intent(String contentType, boolean fromMenu) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class);
        intent.putExtra(TermsActivity.CONTENT_TYPE, contentType);
        intent.putExtra(TermsActivity.LAUNCH_MENU, fromMenu);
        return intent;
    }

    @Test
    public void privacyPolicyFromTheMenuClosesWithTheCloseButton() {
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class,
                intent(TermsActivity.CONTENT_PRIVACY_POLICY, true)).setup().get();

        TextView title = activity.findViewById(R.id.headerTitle);
        assertEquals(activity.getString(R.string.privacy_policy), title.getText().toString());
        WebView web = activity.findViewById(R.id.terms_of_use);
        assertEquals("file:///android_asset/contents/privacyPolicy.html", shadowOf(web).getLastLoadedUrl());
        // GONE rather than INVISIBLE, so the accept row takes no space when the screen is opened
        // from the menu.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_accept).getVisibility());

        activity.findViewById(R.id.imageButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void termsAtFirstStartAreAcceptedOrRefused() {
        // no content type: the terms of use; only the accept button closes the screen
        Intent first = intent(null, false);
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, first).setup().get();
        TextView title = activity.findViewById(R.id.headerTitle);
        assertEquals(activity.getString(R.string.setting_termsofuse), title.getText().toString());
        assertEquals("file:///android_asset/contents/terms_of_use.html",
                shadowOf((WebView) activity.findViewById(R.id.terms_of_use)).getLastLoadedUrl());
        // The close button is hidden yet keeps its place in the layout, since an INVISIBLE view
        // still takes part in layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton).getVisibility());
        activity.findViewById(R.id.btn_accept).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A fresh screen is needed because the first one is already finishing; Back on it counts
        // as refusing the terms.
        TermsActivity refused = Robolectric.buildActivity(TermsActivity.class, intent(null, false)).setup().get();
        refused.onBackPressed();
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }
}
