/*
 * Robolectric test that TrimmingFrameView fits a 4:3 frame inside a 600 by 1000 view, and that
 * switching to ORIGINAL removes the frame and hides the view.
 */
package com.calnotor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.calnotor.model.Trimming.TrimmingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Crop framing: a fixed ratio frame fits the view; "original" drops the frame. */
@RunWith(RobolectricTestRunner.class)
public class TrimmingFrameViewTest {

    @Test
    public void fixedRatioFrameFitsTheViewAndOriginalDropsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrimmingFrameView view = new TrimmingFrameView(activity);
        // The type is set before the view has a size; the frame read after layout must still fit
        // the 600 by 1000 bounds.
        view.setTrimmingType(TrimmingType.FOUR_BY_THREE);
        view.layout(0, 0, 600, 1000);

        Rect frame = view.getTrimmingRect();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(frame.left >= 0 && frame.right <= 600 && frame.top >= 0 && frame.bottom <= 1000);
        // Width over height must be within 0.02 of 4/3, about 1.333; in a 600-wide view that
        // allows at most about 600 by 450.
        assertEquals(4.0 / 3.0, (double) frame.width() / frame.height(), 0.02);

        view.setTrimmingType(TrimmingType.ORIGINAL);
        assertNull(view.getTrimmingRect());
        assertEquals(View.GONE, view.getVisibility());
    }
}
