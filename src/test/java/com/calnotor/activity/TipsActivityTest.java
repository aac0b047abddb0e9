/*
 * Opens the tips screen with a bare ACTION_MAIN intent and checks the page it loads and its header
 * title. It then calls the web view client's URL routing directly. A facebook page stays in the
 * web view and starts nothing. A foreign host and a movie page on the app's own server both return
 * true and start an ACTION_VIEW intent that carries the same URL.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tips, opened from the settings screen with a plain intent. */
@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

    @Test
    public void opensTheTipsPageAndKeepsForeignLinksOutOfTheWebView() {
        // ACTION_MAIN with no extras: the screen needs nothing from its caller.
        ActivityController<TipsActivity> controller = Robolectric.buildActivity(TipsActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        TipsActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview_tips);
        // The shadow records the last URL passed to loadUrl, so the page is checked without any
        // network.
        assertEquals(activity.getString(R.string.url_tips), shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.tips_howtouse),
                ((TextView) activity.findViewById(R.id.headerTitle)).getText().toString());

        // Calling shouldOverrideUrlLoading directly tests the routing rule alone; a false return
        // keeps the page in this view, and a true return means the client handled it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // a white-listed page stays in the tips view
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/page"));
        // Null means nothing was started; because getNextStartedActivity takes intents off the
        // queue, each later read sees only what the call just before it started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // any other page goes to the browser
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/a"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/a", browser.getDataString());
        // a movie page of the tips server opens outside as well
        String movie = activity.getString(R.string.server_protocol) + activity.getString(R.string.server_webhost) + "/m/1";
        assertTrue(client.shouldOverrideUrlLoading(webView, movie));
        assertEquals(movie, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
