/*
 * Drives the news screen under Robolectric, and the news fetch against a local Python stub server.
 * The first test seeds the stored feed as JSON in shared preferences and lets the activity's
 * failing background fetch fall back to it. It then taps the row and checks the view intent and
 * the READ status written back. The other two tests start the stub on the port taken from the
 * configured web host. With the stub's own certificate the feed is fetched and stored, while a
 * copy lacking that certificate must be refused with ThetaApiException.
 */
package com.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotor.R;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.entity.News;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The news screen as the menu opens it: the feed from the news host, and the stored news when the host is unreachable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
public class NewsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedNewsIsListedAndATapOpensItsPageAndMarksItRead() {
        Context app = RuntimeEnvironment.getApplication();
        // The entry's NEW status is what the badge check below relies on. The tap later rewrites
        // the stored JSON under this same key.
        app.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(),
                        "[{\"id\":\"n1\",\"title\":\"Tone curves\",\"link\":\"https://localhost:8443/news/n1.html\","
                                + "\"published\":\"2026/12/01\",\"status\":\"NEW\"}]")
                .commit();

        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // its own header is the top of the screen: no action bar above it
        int[] header = new int[2];
        activity.findViewById(R.id.header).getLocationInWindow(header);
        // A y position of 0 in the window means the header is drawn at the very top.
        assertEquals(0, header[1]);
        // the fetch from the (absent) feed host fails in the background; the stored list is shown
        for (int i = 0; i < 50 && ((LinearLayout) activity.findViewById(R.id.news_list)).getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
        }
        // One last idle runs anything queued after the final check.
        ShadowLooper.idleMainLooper();

        LinearLayout list = activity.findViewById(R.id.news_list);
        View row = list.getChildAt(0);
        assertEquals("Tone curves", ((TextView) row.findViewById(R.id.news_list_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.news_list_new_badge).getVisibility());

        row.performClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The stored link has no query string, so this parameter is added by the app when it opens
        // the page.
        assertTrue(opened.getData().toString().contains("utm_source=app_calnotor_android"));
        assertTrue(app.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE)
                .getString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), "").contains("READ"));
    }

    @Test
    public void newsAreFetchedFromTheConfiguredHost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String host = app.getString(R.string.server_webhost);
        Process server = new ProcessBuilder("python3", new File("stubs/news-server/news_server.py").getAbsolutePath(),
                host.substring(host.indexOf(':') + 1)).redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, so the fetch does not start before
            // the port is open.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // "news feed on ..."
            List<News> news = ThetaApiConnector.news(app);
            assertEquals(2, news.size());
            assertEquals("Timelapse export is faster", news.get(0).getTitle());
            // news() also stores the feed: a title from the fetched feed must turn up in the
            // stored JSON.
            assertTrue(app.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE)
                    .getString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), "").contains("New tone curve filters"));
        } finally {
            // destroy followed by waitFor ends the server before the next test binds the same
            // port.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void aFeedHostWithAnotherCertificateIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String host = app.getString(R.string.server_webhost);
        File dir = tmp.newFolder();
        for (String name : new String[] {"news_server.py", "feed.xml"}) {
            Files.copy(new File("stubs/news-server", name).toPath(), new File(dir, name).toPath());
        }
        // a copy without server.pem serves a self-signed certificate of its own, which the app does not trust
        Process server = new ProcessBuilder("python3", new File(dir, "news_server.py").getAbsolutePath(),
                host.substring(host.indexOf(':') + 1)).redirectErrorStream(true).start();
        try {
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // "news feed on ..."
            // The fetch must throw rather than return the feed, because the served certificate is
            // not the one the app accepts.
            assertThrows(ThetaApiException.class, () -> ThetaApiConnector.news(app));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}
