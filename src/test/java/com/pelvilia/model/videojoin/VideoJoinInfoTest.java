package com.pelvilia.model.videojoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.net.Uri;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The join's clips against the player's list: a clip that starts on its last frame follows a blank. */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoJoinItem a = clip("a.MP4"), b = clip("b.MP4"), c = clip("c.MP4");

    private VideoJoinItem clip(String name) {
        return new VideoJoinItem(context, Uri.parse("file:///sdcard/DCIM/" + name), 1000, new Size(320, 160));
    }

    /** A, B starting on its last frame, C. */
    private VideoJoinInfo join() {
        VideoJoinInfo info = new VideoJoinInfo();
        info.addVideoJoinItem(a);
        info.addVideoJoinItem(b);
        info.addVideoJoinItem(c);
        info.setStartLastFrame(b, true);
        return info;
    }

    @Test
    public void aClipStartingOnItsLastFramePlaysAfterItsBlank() {
        VideoJoinInfo.blankItem = clip("blank.MP4");
        VideoJoinInfo info = join();
        assertEquals(2, info.getPlayItemIndex(b));      // A, blank, B, C
        assertSame(b, info.getVideoJoinItemWithPlayItemIndex(2));
    }

    @Test
    public void withoutABlankTheClipsPlayWithNoGap() {
        VideoJoinInfo.blankItem = null;
        VideoJoinInfo info = join();
        assertEquals(3, info.createPlayItemList().size());     // A, B, C
        assertSame(c, info.getVideoJoinItemWithPlayItemIndex(2));
        assertEquals(3000, info.getTotalPlayTime());
    }
}
