/*
 * Builds the video main menu in a Robolectric activity after setting the app-wide editor's clip
 * length, taps menu items, and checks which edit the click listener receives and whether the trim
 * item is enabled for that length.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calnotor.R;
import com.calnotor.view.MainMenuView.MenuItem;
import com.pelvilia.edit.Editor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The video editor's main menu: a tap names the edit to open; trim is offered only for clips of a second or more. */
@RunWith(RobolectricTestRunner.class)
public class VideoMainMenuViewTest {

    /**
     * The duration is set before the view is constructed, so the menu made here sees the length
     * under test; idling the main looper then runs the work the layout posted, so item views can
     * be looked up.
     */
    private static VideoMainMenuView menuFor(int durationMs) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Editor.getEditor().setDuration(durationMs);
        VideoMainMenuView menu = new VideoMainMenuView(activity);
        activity.setContentView(menu);
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void tapNamesTheEditAndShortClipsGetNoTrim() {
        VideoMainMenuView menu = menuFor(3000);
        List<MenuItem> taps = new ArrayList<>();
        menu.setOnMainMenuClickListener(taps::add);
        // The click goes to the item's image child found by id, not to the item container.
        menu.getMenuItemView(MenuItem.FILTER).findViewById(R.id.menu_image).performClick();
        assertEquals(List.of(MenuItem.FILTER), taps);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getMenuItemView(MenuItem.VIDEO_TRIM).findViewById(R.id.menu_image).isEnabled());

        // 999 ms is one under a second, so trim must be disabled, while the 3000 ms menu above
        // shows the enabled side.
        assertFalse(menuFor(999).getMenuItemView(MenuItem.VIDEO_TRIM).findViewById(R.id.menu_image).isEnabled());
        Editor.getEditor().setDuration(0); // the editor is app-wide
    }
}
