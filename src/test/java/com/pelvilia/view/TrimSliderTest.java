/*
 * Drives TrimSlider directly through onTouchEvent with synthetic MotionEvents at y = 50 on a
 * slider laid out 1000 px wide. A touch at fraction f of the width left after equal padding on
 * both sides should map to about f × 10000. One test drags the start handle from the left end to
 * 30 % and checks the listener's event order and the new min value. The other holds the handle for
 * a second of looper time before moving it, then checks the value and that the pressed state was
 * released.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Trim slider of the video edit screen: dragging the start handle reports the new start time. */
@RunWith(RobolectricTestRunner.class)
public class TrimSliderTest {

    /**
     * Down time and event time are both now; only x varies, y stays 50 inside the 100 px height,
     * and meta state is 0.
     */
    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, 50, 0);
    }

    /** A 1000 px slider over 0..10 s with the playhead at 5 s, laid out and drawn. */
    private static TrimSlider<Integer> slider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrimSlider<Integer> slider = new TrimSlider<>(activity);
        activity.setContentView(slider, new ViewGroup.LayoutParams(1000, 100));
        // Set before the idle so the first layout already has the range.
        slider.setRangeValues(0, 5000, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawn once onto an offscreen bitmap of the view's size so anything computed while
        // drawing is in place before the touches arrive.
        slider.draw(new Canvas(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888)));
        return slider;
    }

    @Test
    public void draggingTheStartHandleReportsTheNewStart() {
        TrimSlider<Integer> slider = slider();

        List<String> events = new ArrayList<>();
        // Logs start, end and value events as strings; onValueChanged hands the value back
        // unchanged.
        slider.setOnRangeSeekBarChangeListener(new TrimSlider.OnChangeListener<Integer>() {
            @Override public void onStartTrackingTouch(TrimSlider<?> bar, TrimSlider.Thumb thumb, boolean expanded, boolean primary) { events.add("start " + thumb); }
            @Override public void onStartTrackingTouchLonged(TrimSlider<?> bar, TrimSlider.Thumb thumb, boolean expanded) { }
            @Override public void onEndTrackingTouch(TrimSlider<?> bar, TrimSlider.Thumb thumb, boolean expanded, boolean primary) { events.add("end " + thumb); }
            @Override public void onEndTrackingTouchLonged(TrimSlider<?> bar, TrimSlider.Thumb thumb, boolean expanded) { }
            @Override public Integer onValueChanged(TrimSlider<?> bar, TrimSlider.Thumb thumb, Integer value) { events.add(thumb + "=" + value); return value; }
            @Override public void onValueSet(TrimSlider<?> bar, TrimSlider.Thumb thumb, Integer value) { }
        });

        float left = slider.getPaddingLeft();
        // Track width assumes equal left and right padding: 1000 − 2 × padding.
        float width = 1000 - 2 * left;
        // One pixel inside the left end, where the start handle sits while the min value is 0.
        slider.onTouchEvent(touch(MotionEvent.ACTION_DOWN, left + 1));
        // Two moves, to 20 % and then 30 %, so the handle passes through an intermediate value
        // before settling.
        slider.onTouchEvent(touch(MotionEvent.ACTION_MOVE, left + width * 0.2f));
        slider.onTouchEvent(touch(MotionEvent.ACTION_MOVE, left + width * 0.3f));
        slider.onTouchEvent(touch(MotionEvent.ACTION_UP, left + width * 0.3f));

        assertEquals("start MIN", events.get(0));
        assertEquals("end MIN", events.get(events.size() - 1));
        int start = slider.getSelectedMinValue();
        // 30 % of 0..10000 is 3000; the window accepts ±200 around it.
        assertTrue("start " + start, start > 2800 && start < 3200);
        // The final min value must have been reported through onValueChanged at some point.
        assertTrue(events.contains("MIN=" + start));
    }

    @Test
    public void aLongPressOnTheStartHandleKeepsItHeld() {
        TrimSlider<Integer> slider = slider();

        float left = slider.getPaddingLeft();
        float x = left + (1000 - 2 * left) * 0.3f;
        slider.onTouchEvent(touch(MotionEvent.ACTION_DOWN, left + 1));
        // Advances the main looper's clock by one second with the finger still down, so work
        // delayed from the DOWN runs before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        slider.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x));
        slider.onTouchEvent(touch(MotionEvent.ACTION_UP, x));

        int start = slider.getSelectedMinValue();
        assertTrue("start " + start, start > 2800 && start < 3200);
        // After UP the slider must no longer be pressed, even after the one-second hold.
        assertFalse(slider.isPressed());
    }
}
