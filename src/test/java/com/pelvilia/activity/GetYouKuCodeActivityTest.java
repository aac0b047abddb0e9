/*
 * Checks the sign-in screen for the upload service. On start, its web view loads the OAuth2
 * authorize page, which asks for a code sent to the app's redirect URI, and JavaScript is on. Its
 * WebViewClient sends the service's login pages back to that page and lets any other page load as
 * asked.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetYouKuCodeActivityTest {

    @Test
    public void signInPageAsksForACodeSentToTheRedirect() {
        GetYouKuCodeActivity activity = Robolectric.setupActivity(GetYouKuCodeActivity.class);
        WebView web = activity.findViewById(R.id.youku_code_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://openapi.youku.com/v2/oauth2/authorize?client_id="));
        assertTrue(url, url.contains("&response_type=code&redirect_uri="
                + activity.getString(R.string.share_movie_redirect_uri) + "&state=xyz"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(activity.isFinishing());

        // the service's own login pages lead back to the authorize page
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://passport.youku.com/user_login");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/help");
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());
    }
}
