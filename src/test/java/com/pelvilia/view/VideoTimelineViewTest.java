/*
 * Builds the crop edit's film strip for a generated clip, sets a listener straight into its public
 * field to record marker clicks, adds markers at given times and taps them with raw touch events.
 * The visibility checks follow the playhead: the marker where the playhead stands is shown, and
 * one the playhead has moved away from is hidden. The second test sets how far a tap may drift and
 * still count as a click.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelvilia.activity.VideoTestClips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The film strip of the crop edit: a tap on a view point marker reports it; markers away from the playhead hide. */
@RunWith(RobolectricTestRunner.class)
public class VideoTimelineViewTest {

    /** Records the time of each marker the strip reports clicked. */
    private static List<Integer> markerClicks(VideoTimelineView strip) {
        List<Integer> clicked = new ArrayList<>();
        // Set through the field, with no setter; only onMarkerClicked records anything, and the
        // scroll and drag callbacks do nothing.
        strip.mListener = new VideoTimelineView.Listener() {
            @Override public void onScrollStateChanged(VideoTimelineView view, int time, int state) { }
            @Override public void onBeginDragging(VideoTimelineView view) { }
            @Override public void onEndDragging(VideoTimelineView view) { }
            @Override public void onMarkerClicked(VideoTimelineView view, VideoTimelineView.Marker marker) { clicked.add(marker.getTime()); }
        };
        return clicked;
    }

    @Test
    public void markerTapReportsItAndFarMarkersHide() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri movie = Uri.fromFile(VideoTestClips.movie(new File(activity.getCacheDir(), "R0010001.MP4"), 320, 160, 60000));
        VideoTimelineView strip = new VideoTimelineView(activity);
        activity.setContentView(strip);
        // The 60 s clip, not cut, over its whole range.
        strip.setVideoUri(movie, false, 0, 60000);
        // Idling lets the strip finish loading and laying out before any marker is added.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> clicked = markerClicks(strip);

        // the crop edit adds a marker where the playhead stands
        strip.addMarker(0);
        // Markers are listed in the order added, so index 0 is the first; button is the view that
        // takes the touches.
        View first = strip.getMarkerList().get(0).button;
        // The playhead starts at 0, so the marker placed there is shown.
        assertEquals(View.VISIBLE, first.getVisibility());
        // Moves the playhead to 50 s; idling runs the updates the strip posts for the move.
        strip.setTime(50000);
        shadowOf(Looper.getMainLooper()).idle();
        strip.addMarker(50000);
        View second = strip.getMarkerList().get(1).button;
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point (2,2) inside the button make a plain tap.
        second.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        second.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 2, 2, 0));

        // Only the tapped marker is reported, with its time of 50000.
        assertEquals(List.of(50000), clicked);
        assertEquals(View.VISIBLE, second.getVisibility());
        // With the playhead 50 s away, the first marker is INVISIBLE rather than GONE, so it keeps
        // its place in the layout.
        assertEquals(View.INVISIBLE, first.getVisibility());
    }

    @Test
    public void markerTapThatDriftsWithinTheSlopStillReportsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoTimelineView strip = new VideoTimelineView(activity);
        activity.setContentView(strip);
        // A 10 s clip this time, loaded the same way.
        strip.setVideoUri(Uri.fromFile(VideoTestClips.movie(new File(activity.getCacheDir(), "R0010001.MP4"), 320, 160, 10000)), false, 0, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> clicked = markerClicks(strip);
        strip.addMarker(0);
        View marker = strip.getMarkerList().get(0).button;
        long down = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 6, 2, 0)); // 4 px, under the 8 px slop

        // The drifting tap still reports the marker, with time 0.
        assertEquals(List.of(0), clicked);
    }
}
