/*
 * Drives two join edit panels, VideoJoinTransitionEditView and VideoJoinThemeEditView. Each is
 * shown as the Activity's content, rows of its RecyclerView are tapped by adapter position and its
 * confirm button is pressed, while a listener logs every callback in order. The transition test
 * checks that a pick updates the VideoJoinItem and that returning to the first row resets and
 * disables the last-frame switch. The theme test checks that a second quick tap is ignored.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;
import com.pelvilia.model.videojoin.VideoJoinThemeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Video join edit views: a transition or theme pick reaches the item and the listener the join screen sets. */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinEditViewsTest {
    /**
     * Shared by both tests; JUnit builds a fresh one for each test instance.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void show(View view) {
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row with no laid-out holder, which would
     * throw on itemView, hence the idle first.
     */
    private static void tap(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle(); // lays out the rows a pick has rebound
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void transitionPickChangesTheItemAndNoneDropsTheLastFrameStart() {
        VideoJoinInfo info = new VideoJoinInfo();
        VideoJoinItem item = new VideoJoinItem(activity, Uri.parse("file:///sdcard/a.MP4"), 3000, new Size(320, 160));
        info.addVideoJoinItem(item);
        // Starting with the last-frame start turned on lets the test see it reported as false
        // later.
        info.setStartLastFrame(item, true);
        VideoJoinTransitionEditView edit = new VideoJoinTransitionEditView(activity);
        List<String> events = new ArrayList<>();
        edit.setListener(new VideoJoinTransitionEditView.VideoJoinTransitionEditViewListener() {
            @Override public void onCompleted(VideoJoinTransitionEditView view) { events.add("done"); }
            @Override public void onChanged(VideoJoinTransitionEditView view, VideoJoinItem i) { events.add("changed " + i.getTransitionType()); }
            @Override public void onSelectedStartLastFrame(VideoJoinTransitionEditView view, VideoJoinItem i, boolean last) { events.add("last " + last); }
        });
        edit.setVideoJoinItem(item);
        show(edit);
        RecyclerView list = edit.findViewById(R.id.transition_list);
        View lastFrame = edit.findViewById(R.id.transition_last_frame_switch_button);

        // Per the assertions, row 1 is FADE_IN and row 0 is NONE.
        tap(list, 1);
        assertEquals(VideoJoinItem.TransitionType.FADE_IN, item.getTransitionType());
        assertTrue(lastFrame.isEnabled());
        // This switch click produces the first "last false" in the log.
        edit.findViewById(R.id.transition_0_5_frame_switch_button).performClick();
        tap(list, 0);
        edit.findViewById(R.id.transition_confirm).performClick();

        // Picking NONE logs changed NONE and then a second last false, so the start-last-frame
        // choice is reset along with the transition.
        assertEquals(List.of("changed FADE_IN", "last false", "changed NONE", "last false", "done"), events);
        assertFalse(lastFrame.isEnabled());
    }

    @Test
    public void themeTapReportsTheThemeOnce() throws InterruptedException {
        VideoJoinThemeEditView edit = new VideoJoinThemeEditView(activity);
        List<Object> events = new ArrayList<>();
        edit.setListener(new VideoJoinThemeEditView.VideoJoinThemeEditViewListener() {
            @Override public void onCompleted(VideoJoinThemeEditView view) { events.add("done"); }
            @Override public void onChanged(VideoJoinThemeEditView view, VideoJoinThemeType type) { events.add(type); }
        });
        show(edit);
        RecyclerView list = edit.findViewById(R.id.theme_list);
        Thread.sleep(650); // past any earlier tap's double-tap guard (CheckClickable, app-wide)

        tap(list, 2);
        tap(list, 1); // a second tap within the double-tap guard is dropped
        edit.findViewById(R.id.theme_confirm).performClick();

        // Only row 2's Monochrome arrives, followed by the confirm's done; row 1's theme never
        // does.
        assertEquals(List.of(VideoJoinThemeType.Monochrome, "done"), events);
        assertEquals(VideoJoinThemeType.Monochrome, edit.getThemeType());
    }
}
