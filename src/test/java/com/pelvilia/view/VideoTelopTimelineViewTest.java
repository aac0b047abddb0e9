/*
 * Builds the caption timeline for a generated 10 s clip in an activity, records listener callbacks
 * as short strings, and drives the timeline by setting the time, clicking buttons and dispatching
 * touch sequences on a caption bar's handles. Drag distances are multiples of the timeline's scale
 * width, taken as one second of movie, so each expected time follows from the pixel distance. Each
 * test builds its own activity and timeline, and the events list belongs to the test instance.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnotor.R;
import com.pelvilia.activity.VideoTestClips;
import com.pelvilia.model.Telop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The caption timeline: the add button starts a caption at the time scrolled to, the speaker button mutes, a
 * caption bar's handles change its time within the movie.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTelopTimelineViewTest {

    /**
     * Filled by the listener that timeline() attaches; scroll callbacks are not recorded, so
     * setTime adds nothing and the list holds only taps and edits.
     */
    private final List<String> events = new ArrayList<>();

    /** The timeline of a 10 s movie, laid out in a screen, with a listener that records what reaches the edit screen. */
    private VideoTelopTimelineView timeline() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 320×160 clip of 10000 ms, written to the cache folder by a test helper.
        Uri movie = Uri.fromFile(VideoTestClips.movie(new File(activity.getCacheDir(), "R0010001.MP4"), 320, 160, 10000));
        VideoTelopTimelineView timeline = new VideoTelopTimelineView(activity);
        activity.setContentView(timeline);
        timeline.setVideoUri(movie, false, 0, 10000); // not cut: keeps 0..10 s, as the caption edit passes it
        // Idling runs the loading and layout work the timeline posted; the listener is attached
        // only afterwards, so nothing from loading is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        timeline.setOnVideoTelopClickListener(new VideoTelopTimelineView.VideoTelopTimelineViewListener() {
            @Override public void onAddTelopTime(int createStartTime) { events.add("add " + createStartTime); }
            @Override public void onClickTelopBar(VideoTelopBarView bar, Telop telop) { events.add("bar " + telop.getStart()); }
            @Override public void onScrollChange(int time, boolean isUserScroll) { }
            @Override public void onChangeTelopBarTime(VideoTelopBarView bar, Telop telop, int start, int duration) { events.add(start + "+" + duration); }
            @Override public void onClickMuteButton(VideoTelopTimelineView view, boolean isSoundMute) { events.add("mute " + isSoundMute); }
        });
        return timeline;
    }

    @Test
    public void addStartsAtTheScrolledTimeAndMuteToggles() throws Exception {
        VideoTelopTimelineView timeline = timeline();

        // 2500 ms; the idle lets the scroll settle before the add button reads the current time.
        timeline.setTime(2500);
        shadowOf(Looper.getMainLooper()).idle();
        timeline.findViewById(R.id.telop_add_button).performClick();
        timeline.findViewById(R.id.mute_icon).performClick();

        // The add callback gets exactly the scrolled-to time, and the first mute tap turns mute
        // on.
        assertEquals(List.of("add 2500", "mute true"), events);
        assertTrue(timeline.isSoundMute());
    }

    /**
     * One gesture with a single down time: down at (5,5), one move by dx, then up at the end
     * point, so the whole distance arrives in one move.
     */
    private static void drag(View handle, float dx) {
        long down = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 5 + dx, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 5 + dx, 5, 0));
    }

    /** A caption from 2 s to 5 s on the timeline, with its handles shown. */
    private static VideoTelopBarView captionBar(VideoTelopTimelineView timeline) {
        Telop telop = new Telop();
        telop.setStart(2000);
        telop.setDuration(3000);
        VideoTelopBarView bar = timeline.addTelop(telop);
        // Shows this caption's handles so the drags below can reach them.
        timeline.setHandleVisible(telop);
        shadowOf(Looper.getMainLooper()).idle();
        return bar;
    }

    @Test
    public void captionBarHandlesChangeItsTimeWithinTheMovie() throws Exception {
        VideoTelopTimelineView timeline = timeline();
        VideoTelopBarView bar = captionBar(timeline);
        float cell = timeline.getResources().getDimension(R.dimen.video_telop_timeline_scale_width); // one second

        // Tapping the bar reports the caption's start, recorded as "bar 2000".
        bar.performClick();
        // Right handle by 2 s: the end goes from 5 s to 7 s and the start stays at 2 s, giving
        // 2000+5000.
        drag(bar.findViewById(R.id.right_handle), 2 * cell);
        // Left handle back 3 s: a start of 2 s − 3 s = −1 s clamps to 0 while the end stays at 7
        // s, giving 0+7000.
        drag(bar.findViewById(R.id.left_handle), -3 * cell);
        // Right handle by 9 s: an end of 16 s clamps to the movie's 10 s, giving 0+10000.
        drag(bar.findViewById(R.id.right_handle), 9 * cell);
        // Left handle forward 20 s would pass the 10 s end, so the start stops at 9.5 s, giving
        // 9500+500.
        drag(bar.findViewById(R.id.left_handle), 20 * cell);

        // the end never passes the movie's 10 s; the start stays 0.5 s before the end
        assertEquals(List.of("bar 2000", "2000+5000", "0+7000", "0+10000", "9500+500"), events);
    }

    /**
     * Checks that many small moves add up to the same time change as one large move.
     */
    @Test
    @Config(qualifiers = "hdpi") // 60 px a second: 16.67 ms a pixel
    public void slowHandleDragKeepsUpWithTheFinger() throws Exception {
        VideoTelopTimelineView timeline = timeline();
        VideoTelopBarView bar = captionBar(timeline);
        View handle = bar.findViewById(R.id.right_handle);
        long down = SystemClock.uptimeMillis();
        // At 60 px a second, the move from x 5 to 65 covers 60 px, one second; each 1 px step is
        // 16.67 ms, not a whole number of milliseconds, yet the end must still move by 1000 ms.
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int x = 35; x <= 65; x++) { // one second: past the slop, then a pixel at a time
            handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, 5, 0));
        }
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 65, 5, 0));

        // A single entry, so the change reaches the listener once for the whole drag: the end
        // moves from 5 s to 6 s, and the duration becomes 4000.
        assertEquals(List.of("2000+4000"), events);
    }

    @Test
    public void aLongerMovieLoadedLaterWidensTheCaptionArea() throws Exception {
        VideoTelopTimelineView timeline = timeline(); // laid out for 10 s
        // A second clip of 60 s, loaded into the same timeline after it was laid out for 10 s.
        File movie = VideoTestClips.movie(new File(timeline.getContext().getCacheDir(), "R0010002.MP4"), 320, 160, 60000);
        timeline.setVideoUri(Uri.fromFile(movie), false, 0, 60000);
        Telop telop = new Telop();
        telop.setStart(50000);
        telop.setDuration(2000);
        // A caption from 50 s to 52 s lies past the first clip's 10 s, so it fits only if the bar
        // area grew with the new length.
        VideoTelopBarView bar = timeline.addTelop(telop);
        shadowOf(Looper.getMainLooper()).idle();

        // After layout, the bar's right edge lies within the bar area's width.
        assertTrue(bar.getRight() <= timeline.findViewById(R.id.telop_bar_area).getWidth());
    }
}
