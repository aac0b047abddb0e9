/*
 * Robolectric test that HintView picks the top or bottom balloon, and its string, from the hint
 * type in setCenterPoint and setCenterPointWithHowtouse, on a view laid out at 1080 by 1920.
 */
package com.calnotor.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First-run hints: each type shows its text in the balloon above or below the target. */
@RunWith(RobolectricTestRunner.class)
public class HintViewTest {

    @Test
    public void hintTypeChoosesBalloonAndText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HintView hint = new HintView(activity);
        hint.layout(0, 0, 1080, 1920);

        // The target is centred at (540, 300) with size 100 by 80; the unused balloon must be
        // INVISIBLE rather than GONE, so it keeps its layout space.
        hint.setCenterPoint(540, 300, 100, 80, HintView.HintType.LIVE_PHOTO);
        assertEquals(View.VISIBLE, hint.findViewById(R.id.balloon_top_container).getVisibility());
        assertEquals(View.INVISIBLE, hint.findViewById(R.id.balloon_bottom_container).getVisibility());
        assertEquals(activity.getString(R.string.edit_livephoto_hint),
                ((TextView) hint.findViewById(R.id.balloon_text_top)).getText().toString());

        // The same view is reused with a target lower down at y 1500; the how-to-use variant must
        // also show the bottom how-to-use button next to the crop-size text.
        hint.setCenterPointWithHowtouse(540, 1500, 100, 80, HintView.HintType.PHOTO_CROP_SIZE);
        assertEquals(View.VISIBLE, hint.findViewById(R.id.balloon_bottom_container).getVisibility());
        assertEquals(View.VISIBLE, hint.findViewById(R.id.how_to_use_button_bottom).getVisibility());
        assertEquals(activity.getString(R.string.photo_crop_size_hint),
                ((TextView) hint.findViewById(R.id.balloon_text_bottom)).getText().toString());
    }
}
