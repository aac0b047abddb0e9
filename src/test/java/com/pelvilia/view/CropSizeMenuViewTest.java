/*
 * Builds the video crop size menu in a 2000×200 content view and records every TrimmingType passed
 * to onCropSizeClickListener. It then taps the third entry's image and checks that exactly one
 * type arrived and that the selection moved to that entry. getMenuPositionId maps a type back to
 * its entry index.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calnotor.R;
import com.calnotor.model.Trimming.TrimmingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Crop size menu: a tap on a size reaches the listener and moves the highlight. */
@RunWith(RobolectricTestRunner.class)
public class CropSizeMenuViewTest {

    @Test
    public void tapOnSizeReachesListenerAndMovesSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropSizeMenuView menu = new CropSizeMenuView.VideoCropSizeMenuView(activity);
        // A fixed size gives the menu room to lay out; the following idle runs that layout so the
        // children exist before getChildAt.
        activity.setContentView(menu, new ViewGroup.LayoutParams(2000, 200));
        List<TrimmingType> chosen = new ArrayList<>();
        // Set as a field directly; the method reference collects each reported type in order.
        menu.onCropSizeClickListener = chosen::add;
        shadowOf(Looper.getMainLooper()).idle();

        menu.getChildAt(2).findViewById(R.id.trimming_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, chosen.size());
        // Child 2 of the video menu is expected to carry ONE_POINT_NINE_ONE_BY_ONE.
        assertEquals(TrimmingType.ONE_POINT_NINE_ONE_BY_ONE, chosen.get(0));
        View first = menu.getChildAt(0).findViewById(R.id.trimming_image);
        View third = menu.getChildAt(2).findViewById(R.id.trimming_image);
        // Only the tapped entry's image stays selected.
        assertFalse(first.isSelected());
        assertTrue(third.isSelected());
        // a size this menu does not offer selects nothing
        assertEquals(-1, menu.getMenuPositionId(TrimmingType.FREE));
    }
}
