/*
 * Robolectric test of the Social tab when a fetch fails. After the home screen is set up and page
 * 0 shown, the fragment's list has no adapter. The post fetch is then started with all HTTP
 * traffic routed through a proxy that cannot connect. The test waits until an adapter appears and
 * checks that the empty label shows.
 */
package com.calnotor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnotor.R;
import com.calnotor.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The Social tab: social content is hidden in every locale, so only a pull to refresh fetches posts. */
@RunWith(RobolectricTestRunner.class)
public class SocialFragmentTest {

    @Test
    public void aFailedFetchShowsTheEmptyLabel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup().get();
        // The last SocialFragment found is kept; if none is attached, social stays null and
        // getView below throws.
        SocialFragment social = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof SocialFragment) {
                social = (SocialFragment) f;
            }
        }
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView posts = social.getView().findViewById(R.id.recycler_view);
        // No adapter is set until a fetch finishes, so a non-null adapter later marks the end of
        // the fetch.
        assertNull(posts.getAdapter());

        // what the pull-to-refresh listener calls; the post source is kept on this machine, where nothing answers
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Every URI gets the same HTTP proxy on localhost port 9, so the request fails
                // with a connection error and never reaches a network.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9)));
            }
            // Failures are ignored; the selector never offers a different proxy.
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
        });
        social.loadInstagramPosts();
        // The loop sleeps in real time and then idles the paused main looper, so results posted
        // from other threads can run; after at most 150 rounds of 100 ms, about 15 seconds, the
        // assertions run anyway.
        for (int i = 0; i < 150 && posts.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A failed fetch still installs an adapter, and the no-data label is made visible.
        assertNotNull(posts.getAdapter());
        assertEquals(View.VISIBLE, social.getView().findViewById(R.id.text_no_data).getVisibility());
    }
}
