package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.calnotor.R;
import com.pelvilia.model.Telop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The caption timeline: the add button starts a caption at the time scrolled to; the speaker button mutes. */
@RunWith(RobolectricTestRunner.class)
public class VideoTelopTimelineViewTest {

    @Test
    public void addStartsAtTheScrolledTimeAndMuteToggles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri movie = Uri.parse("file:///sdcard/DCIM/R0010001.MP4");
        DataSource source = DataSource.toDataSource(activity, movie);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888));
        VideoTelopTimelineView timeline = new VideoTelopTimelineView(activity);
        activity.setContentView(timeline);
        timeline.setVideoUri(movie, false, 0, 10000); // not cut: keeps 0..10 s, as the caption edit passes it
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        timeline.setOnVideoTelopClickListener(new VideoTelopTimelineView.VideoTelopTimelineViewListener() {
            @Override public void onAddTelopTime(int createStartTime) { events.add("add " + createStartTime); }
            @Override public void onClickTelopBar(VideoTelopBarView bar, Telop telop) { events.add("bar"); }
            @Override public void onScrollChange(int time, boolean isUserScroll) { }
            @Override public void onChangeTelopBarTime(VideoTelopBarView bar, Telop telop, int start, int duration) { }
            @Override public void onClickMuteButton(VideoTelopTimelineView view, boolean isSoundMute) { events.add("mute " + isSoundMute); }
        });

        timeline.setTime(2500);
        shadowOf(Looper.getMainLooper()).idle();
        timeline.findViewById(R.id.telop_add_button).performClick();
        timeline.findViewById(R.id.mute_icon).performClick();

        assertEquals(List.of("add 2500", "mute true"), events);
        assertTrue(timeline.isSoundMute());
    }
}
