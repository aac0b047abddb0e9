/*
 * Builds a TimelineTextureView on a set-up activity and checks that yaw, pitch and projection type
 * read back as they were set. It then feeds the view a horizontal drag and checks that the yaw
 * moved.
 */
package com.jalnevo.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

import com.galvitro.spherelibrary.values.ViewProjectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sphere view as the timeline uses it: its view position and projection reach the renderer's camera. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTextureViewTest {

    @Test
    public void viewPositionAndProjectionReachTheCamera() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimelineTextureView view = new TimelineTextureView(activity, Robolectric.buildAttributeSet().build());

        view.setYaw(30f);
        view.setPitch(-10f);
        assertEquals(30f, view.getYaw(), 0);
        assertEquals(-10f, view.getPitch(), 0);

        view.setViewProjectionType(ViewProjectionType.LITTLE_PLANET);
        assertEquals(ViewProjectionType.LITTLE_PLANET, view.getViewProjectionType());

        // a drag turns the camera
        long t = 0;
        // All three events share down time 0, and the drag goes from x 100 to 160 to 220 at a
        // fixed y of 100, in two 60-pixel steps 10 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 220, 100, 0));
        // Only a change from 30 is asserted, not its direction or size.
        assertEquals(true, view.getYaw() != 30f);
    }
}
