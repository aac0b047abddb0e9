/*
 * Checks VideoListPlayer, which plays several clips as one joined timeline. clips() writes real
 * movie files of the given lengths into the cache and wraps each in a PlayItem. A test hands that
 * list to setPlayList, calls prepareAsync and waits for isSurfacePreparing to turn false before it
 * seeks or edits the list. Timeline positions run across all clips, while getCurrentPosition is
 * relative to the current clip. tearDown closes the player.
 */
package com.pelvilia.utils.videolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;

import com.pelvilia.activity.VideoTestClips;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Join preview: the clips play as one timeline over the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoListPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VideoListPlayer player;

    @After
    public void tearDown() {
        if (player != null) player.close();
    }

    /**
     * Unlike the helpers in the other tests, this one never idles the main looper; it only sleeps
     * 10 ms between up to 1000 checks.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<PlayItem> clips(int... durations) throws IOException {
        List<PlayItem> items = new ArrayList<>();
        for (int i = 0; i < durations.length; i++) {
            // Each clip is 1920×960 with the requested duration in ms, and the same numbers go
            // into its PlayItem so the item matches the file.
            Uri uri = Uri.fromFile(VideoTestClips.movie(new File(context.getCacheDir(), "clip" + i + ".MP4"), 1920, 960, durations[i]));
            items.add(new PlayItem(uri, durations[i], new Size(1920, 960), null));
        }
        return items;
    }

    @Test
    public void seekOnTheJoinedTimelineLandsInTheRightClip() throws Exception {
        player = new VideoListPlayer(context);
        player.setPlayList(clips(5000, 3000, 4000));
        player.prepareAsync();
        await(() -> !player.isSurfacePreparing());
        // 5000 + 3000 + 4000 = 12000.
        assertEquals(12000, player.getDurationAll());

        // 6500 is past the first clip's 5000, so it should land in clip 1 at 6500 − 5000 = 1500 of
        // its 3000, while the timeline position reads back as 6500.
        player.seekAllTo(6500);
        await(() -> player.getCurrentMediaItemIndex() == 1 && player.getCurrentPosition() == 1500);
        assertEquals(6500, player.getCurrentPlayPosition());
        assertEquals(new Size(1920, 960), player.getCurrentVideoSize());
    }

    @Test
    public void theLastClipCannotBeDeleted() throws Exception {
        player = new VideoListPlayer(context);
        player.setPlayList(clips(2000, 2000));
        player.prepareAsync();
        await(() -> !player.isSurfacePreparing());
        // Index 5 is out of range for two clips and deletes nothing; deleting index 0 leaves one
        // clip, which then refuses deletion.
        assertFalse(player.deletePlayItem(5));
        assertTrue(player.deletePlayItem(0));
        assertFalse(player.deletePlayItem(0));
        assertEquals(1, player.getPlayList().size());
    }

    @Test
    public void closingBeforeAQueuedRebuildRunsStopsIt() throws Exception {
        List<PlayItem> items = clips(2000);
        // Makes the only clip's data source throw when it is opened, so preparing it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, items.get(0).getUri()), new IOException("unplayable"));
        player = new VideoListPlayer(context);
        player.setPlayList(items);
        player.prepareAsync();
        // close runs right after prepareAsync, before the main looper has run any posted work; the
        // idle then runs that work against the closed player, and the test passes if nothing
        // throws.
        player.close();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
