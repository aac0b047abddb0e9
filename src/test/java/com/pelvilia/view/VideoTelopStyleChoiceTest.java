/*
 * Lays out the caption colour and font pickers in an activity with fixed sizes, taps one entry,
 * and checks both the listener callback and the selection state the picker keeps afterwards.
 * Idling the main looper after setting the content lets the pickers create and lay out their
 * children before getChildAt reaches them by index.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calnotor.R;
import com.calnotor.utils.FontManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Caption colour and font pickers: a tap reports the colour or font and moves the mark. */
@RunWith(RobolectricTestRunner.class)
public class VideoTelopStyleChoiceTest {
    /**
     * A new activity per test instance, serving as the views' context and the window they are laid
     * out in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void colourTapsReportTextAndBackgroundColours() {
        VideoTelopColorView colours = new VideoTelopColorView(activity);
        // A fixed 2000×400 size gives the list room to lay out enough swatches for index 2 to
        // exist.
        activity.setContentView(colours, new ViewGroup.LayoutParams(2000, 400));
        List<String> events = new ArrayList<>();
        colours.setListener(new VideoTelopColorView.VideoTelopColorViewListener() {
            @Override public void onTelopColorChanged(int color) { events.add("text " + color); }
            @Override public void onTelopBackgroundColorChanged(int color) { events.add("back " + color); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        ColorItemView text = colours.findViewById(R.id.text_color);
        ColorItemView back = colours.findViewById(R.id.background_color);
        // The third text swatch and the first background swatch; each tap goes to the
        // selection-mark view inside the item.
        text.getChildAt(2).findViewById(R.id.color_picker_pallet_selected).performClick();
        back.getChildAt(0).findViewById(R.id.color_picker_pallet_selected).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Colours arrive as signed ints, so an opaque colour prints as a negative number; each
        // value is the colour at the tapped position.
        assertEquals(List.of("text -5592406", "back -1"), events);
        // The text picker keeps the chosen colour as an Integer, equal to the one it reported.
        assertEquals(Integer.valueOf(-5592406), text.getSelectedColor());
        View mark = text.getChildAt(2).findViewById(R.id.color_picker_pallet_selected);
        assertTrue(mark.isSelected());
    }

    @Test
    public void fontTapReportsThatFont() {
        VideoTelopFontView fonts = new VideoTelopFontView(activity);
        // 4000 px wide so that many font items are laid out side by side.
        activity.setContentView(fonts, new ViewGroup.LayoutParams(4000, 200));
        List<Typeface> chosen = new ArrayList<>();
        fonts.setOnFontTypeClickListener(chosen::add);
        shadowOf(Looper.getMainLooper()).idle();

        FontManager manager = FontManager.getInstance(activity);
        // The smaller of laid-out children and fonts the manager holds, less one, keeps both
        // getChildAt and getTypeface in range; for example 8 children and 12 fonts give index 7.
        int last = Math.min(fonts.getChildCount(), manager.getCount()) - 1;
        fonts.getChildAt(last).findViewById(R.id.font_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The reported typeface is the manager's at the same index, so the item order must follow
        // the manager's order.
        assertEquals(List.of(manager.getTypeface(last)), chosen);
        assertTrue(fonts.getChildAt(last).findViewById(R.id.font_item).isSelected());
    }
}
