/*
 * Robolectric tests that drive the editing activity through its stamp and text states with
 * simulated taps, then check the state object the activity reports and the stamps it holds. The
 * helpers tap, pick, finger and tapOutside each run the main looper after acting, so the next
 * assertion sees what the click caused; tap also waits real time first. One test fixes a stamp and
 * then writes it into the image, expecting a new, non-empty image file. Another checks that the
 * font and colour picked reach the TextStamp. Two more call the colour pallet adapter and the
 * Editor singleton directly.
 */
package com.calnotor.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;


import com.calnotor.Finger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;
import com.calnotor.utils.FontManager;
import com.pelvilia.view.CheckableFrameLayout;
import com.pelvilia.view.ColorPalletArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/** Stamps and text on the photo: picked, fixed, and burnt into a new sphere image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampTextStatesTest {

    /** A tap a moment after the last one: the menus refuse taps within 600 ms (wall clock) of another. */
    static void tap(EditMainActivity2 activity, int id) throws InterruptedException {
        // A real sleep, not looper time, because the window is measured on the wall clock; 610 ms
        // clears the 600 ms window by 10 ms, and a shorter wait lets the click be dropped.
        Thread.sleep(610);
        activity.findViewById(id).performClick();
        // Runs the work the click posted, so a state change is complete before the caller asserts
        // on it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so the list has laid out its rows; getChildAt takes a visible child index, so
     * the position must be on screen with the list at its top.
     */
    static void pick(AdapterView<?> list, int position) {
        ShadowLooper.idleMainLooper();
        // Passes the row's view and id, as a real touch would, so the item listener gets the same
        // arguments.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** A finger tap a moment after the last one, through the window at the middle of the control as it lies on the screen. */
    static void finger(EditMainActivity2 activity, int id) throws InterruptedException {
        finger(activity.findViewById(id));
    }

    /**
     * This overload taps a view that has no id to look up, such as the close image reached through
     * the text state.
     */
    static void finger(View view) throws InterruptedException {
        Finger.tap(view);
        ShadowLooper.idleMainLooper();
    }

    /** A single tap on the photo between the bars, at its left edge away from the object in edit: it fixes the object. */
    static void tapOutside(EditMainActivity2 activity) throws InterruptedException {
        int[] at = new int[2];
        // The parent of the stamp/text button stands for the photo area between the bars; its
        // window position is the reference for the touch.
        View free = (View) activity.findViewById(R.id.btn_stamp_text_edit).getParent();
        free.getLocationInWindow(at);
        // Touches 5 px in from the left edge at half the height: with the area at (0, 100) and 800
        // px tall, the touch lands at (5, 500).
        Finger.touch(activity.getWindow().getDecorView(), at[0] + 5, at[1] + free.getHeight() / 2f);
        // Advances the looper by 400 ms rather than only running pending work, so callbacks the
        // touch posts with a delay also run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void stampIsFixedThenWrittenIntoTheSphereImage() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        Object before = activity.getCurentImageUri();
        tap(activity, R.id.btn_stamp_text_edit);
        assertSame(StampTextSelectState.getInstance(), activity.getState());
        tap(activity, R.id.stamp_button);
        assertSame(StampEditState.getInstance(), activity.getState());

        pick(activity.findViewById(R.id.stamp_list), 0);
        // After picking the first stamp in the list the state is still StampEditState; the stamp
        // is fixed only by the tap outside it.
        EditScreen.frame(activity);
        tapOutside(activity);
        tap(activity, R.id.check_btn);
        assertSame(StampTextSelectState.getInstance(), activity.getState());
        // The stamp count changes after the check button returns to the select state, so it is
        // polled rather than asserted at once.
        EditScreen.waitFor(() -> activity.getStampCount() == 1);

        finger(activity, R.id.detail_next_text);
        EditScreen.answerOk();   // write the stamps into the image?
        EditScreen.answerOk();   // written
        // A count back to 0 together with a changed image uri shows the stamps were burnt into a
        // new image file instead of staying as separate objects.
        EditScreen.waitFor(() -> activity.getStampCount() == 0);
        assertNotEquals(before, activity.getCurentImageUri());
        assertTrue(new File(activity.getCurentImageUri().getPath()).length() > 0);
    }

    @Test
    public void typedTextTakesTheFontAndColourPicked() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        tap(activity, R.id.btn_stamp_text_edit);
        tap(activity, R.id.text_button);
        TextEditState state = (TextEditState) activity.getState();
        // The text state starts with no tool selected; the font and colour buttons below switch
        // its tool state.
        assertSame(BlankToolState.getInstance(), state.getToolState());

        tap(activity, R.id.add_area);
        // the toolbar's close image leaves the entry with no text, and it opens again
        finger(state.mCloseImageView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_area).getVisibility());
        tap(activity, R.id.add_area);
        ((EditText) activity.findViewById(R.id.sphere_main_edit_text)).setText("Hello");
        shadowOf(activity).clickMenuItem(R.id.edit_menu_fix);
        EditScreen.frame(activity);
        tap(activity, R.id.font_btn);
        assertSame(FontToolState.getInstance(), state.getToolState());
        pick(activity.findViewById(android.R.id.list), 1);
        tap(activity, R.id.color_btn);
        assertSame(PickerToolState.getInstance(), state.getToolState());
        AdapterView<?> pallet = activity.findViewById(R.id.select_image_view);
        pick(pallet, 3);
        EditScreen.frame(activity);
        tapOutside(activity);
        tap(activity, R.id.check_btn);

        assertSame(StampTextSelectState.getInstance(), activity.getState());
        EditScreen.waitFor(() -> activity.getStampCount() == 1);
        TextStamp text = (TextStamp) activity.getStamps().get(0).getStamp();
        assertEquals("Hello", text.getTextString());
        assertSame(FontManager.getInstance(activity).getTypeface(1), text.getTypeface());
        // The pallet item is unboxed from Integer, and both sides are masked to their low 24 bits
        // so only RGB is compared: 0xFF336699 and 0x80336699 both give 0x336699.
        assertEquals((int) (Integer) pallet.getItemAtPosition(3) & 0xFFFFFF, text.getTextColor() & 0xFFFFFF);
    }

    @Test
    public void aRecycledPalletCellReportsItsNewColour() {
        List<Integer> picked = new ArrayList<>();
        ColorPalletArrayAdapter adapter = new ColorPalletArrayAdapter(RuntimeEnvironment.getApplication(),
                R.layout.color_picker_item, new ArrayList<>(List.of(Color.RED, Color.BLUE)), picked::add);
        // The cell made for position 0 (red) is passed back as the convert view for position 1, as
        // a scrolled grid recycles it.
        View cell = adapter.getView(0, null, null);
        ((CheckableFrameLayout) adapter.getView(1, cell, null)).setChecked(true);    // the grid scrolled: the cell shows blue
        assertEquals(List.of(Color.BLUE), picked);
    }

    @Test
    public void stampsOfEditsPastTheUndoLimitAreStillRedrawn() {
        final List<Stamp> shown = new ArrayList<>();
        // A stub Editable that records only what addStamp and removeStamp receive, in shown; its
        // other members do nothing.
        Editable photo = new Editable() {
            public int getEditableType() { return STAMP_DECORATABLE; }
            public void setFilter(ImageFilter.FilterType type) { }
            public void setTrimming(com.calnotor.model.Trimming.TrimmingType type, int w, int h, android.graphics.Rect r) { }
            public void setProjection(Projection.ProjectionType type, Projection.BackgroundType b, int color) { }
            public void addStamp(Stamp stamp, boolean isNew) { shown.add(stamp); }
            public void removeStamp(Stamp stamp) { shown.remove(stamp); }
            public ArrayList<com.jalnevo.opengl.object.StampObject> getStamps() { return null; }
            public org.json.JSONObject getSettingJson(ShareType shareType) { return null; }
            public void draw() { }
        };
        Editor editor = Editor.getEditor();
        // Editor.getEditor returns one shared instance, so it is cleared here and again at the end
        // to keep its state out of other tests.
        editor.clear(Projection.ProjectionType.MIRROR_BALL);
        editor.setEditable(photo);
        Stamp stamp = new Stamp();
        Stack<Stamp> added = new Stack<>();
        added.push(stamp);
        // The stamp is pushed on the added stack and the second stack is empty.
        editor.setDecor(added, new Stack<Stamp>());
        for (int i = 0; i < 11; i++) {   // the stamp's entry falls off the undo history
            // values()[i % 2] alternates the first two filter types, so each of the 11 calls is a
            // change from the one before.
            editor.setFilter(ImageFilter.FilterType.values()[i % 2]);
        }
        // Emptied so that only the stamps the redraw adds are counted.
        shown.clear();
        editor.invalidate();            // as when the photo view is made again
        assertEquals(Collections.singletonList(stamp), shown);
        editor.clear(Projection.ProjectionType.MIRROR_BALL);
    }
}
