/*
 * Builds the join timeline over two clips of length 2000 and logs listener calls through a
 * java.lang.reflect.Proxy. The clip argument is mapped to its index in the local list, so the log
 * reads as positions. The first test sends raw touch events to the inner timeline view, clicks the
 * add button, holds a press past the long-press timeout and then compares the whole call log. The
 * second test reads a transition button's start margin, marks the second clip selected and forces
 * updateViews. It then checks that the button kept its place and its selected state.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calnotor.R;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The join timeline: a tap selects the clip under it, a long press starts moving it, the add button adds clips. */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinTimelineEditViewTest {

    /**
     * Goes through dispatchTouchEvent so the view handles it as a real touch; passing the same
     * down time to DOWN and UP makes them one gesture.
     */
    private static void touch(View view, int action, float x, float y, long down) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void tapLongPressAndAddReachTheJoinScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoJoinInfo info = new VideoJoinInfo();
        List<VideoJoinItem> clips = new ArrayList<>();
        for (String clip : new String[]{"a.MP4", "b.MP4"}) {
            Bitmap frame = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
            clips.add(new VideoJoinItem(activity, Uri.parse("file:///sdcard/" + clip), 2000, new Size(320, 160), frame, frame));
            info.addVideoJoinItem(clips.get(clips.size() - 1));
        }
        VideoJoinTimelineEditView timeline = new VideoJoinTimelineEditView(activity);
        activity.setContentView(timeline);
        timeline.setVideoJoinInfo(info);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        timeline.setListener((VideoJoinTimelineEditView.VideoJoinTimelineEditViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{VideoJoinTimelineEditView.VideoJoinTimelineEditViewListener.class},
                (proxy, method, args) -> {
                    // Scroll and Dragging callbacks stay out of the log, so only the other on*
                    // calls are compared.
                    if (method.getName().startsWith("on") && !method.getName().contains("Scroll")
                            && !method.getName().contains("Dragging")) {
                        // args[1] is looked up in clips, so the first clip logs as 0; a null item
                        // logs as null, and an item not in the list would log as −1.
                        calls.add(method.getName() + (args.length > 1 ? " " + (args[1] == null ? null : clips.indexOf(args[1])) : ""));
                    }
                    return null;
                }));
        View list = timeline.findViewById(R.id.video_timeline_view);
        float x = list.getWidth() / 2f + 10, y = list.getHeight() / 2f; // on the first clip, which starts at the center line

        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        touch(list, MotionEvent.ACTION_UP, x, y, down);
        timeline.findViewById(R.id.add_video_button).performClick();
        // Half a second of looper time separates the tap and add from the next press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        // Held past the long-press timeout plus 500 ms with no UP sent, so the long press can fire
        // and onMoveStart arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));

        assertEquals(List.of("onTapItem 0", "onAddVideoJoin", "onTapItem null", "onMoveStart 0"), calls);
    }

    @Test
    public void refreshKeepsTransitionButtonsAtTheirClipsAndSelected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoJoinInfo info = new VideoJoinInfo();
        for (String clip : new String[]{"a.MP4", "b.MP4"}) {
            Bitmap frame = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
            info.addVideoJoinItem(new VideoJoinItem(activity, Uri.parse("file:///sdcard/" + clip), 2000, new Size(320, 160), frame, frame));
        }
        VideoJoinTimelineEditView timeline = new VideoJoinTimelineEditView(activity);
        activity.setContentView(timeline);
        timeline.setVideoJoinInfo(info);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup area = timeline.findViewById(R.id.transition_menu_button_area);
        // The second button's start margin before the refresh, kept as the expected value
        // afterwards.
        int place = ((FrameLayout.LayoutParams) area.getChildAt(1).getLayoutParams()).getMarginStart();
        timeline.setSelectedItem(info.getVideoJoinItem(1), true); // the second clip's transition is being edited

        // Runs while the second clip is selected, so the refresh must preserve both the position
        // and the selection.
        timeline.updateViews(); // as after choosing its start or last frame
        shadowOf(Looper.getMainLooper()).idle();

        View button = area.getChildAt(1);
        assertEquals(place, ((FrameLayout.LayoutParams) button.getLayoutParams()).getMarginStart());
        assertEquals(true, button.isSelected());
        assertEquals(View.INVISIBLE, area.getChildAt(0).getVisibility());
    }
}
