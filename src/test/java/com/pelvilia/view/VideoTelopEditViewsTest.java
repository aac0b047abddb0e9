/*
 * Builds each caption-editing view in a Robolectric activity, attaches a listener that appends
 * what it receives to a list, drives the view with clicks or seek-bar calls, and compares the list
 * with the expected sequence. Child views are found by id and clicked directly, without putting
 * the view under test into the activity's content. Each test makes its own views and list, so
 * nothing carries from one test to the next.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnotor.R;
import com.calnotor.model.TextStamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Caption edit views: each tap or drag reaches the listener the edit screen sets. */
@RunWith(RobolectricTestRunner.class)
public class VideoTelopEditViewsTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh activity, used
     * here only as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tabMenuTapReportsItsItem() {
        VideoTelopTabMenuView menu = new VideoTelopTabMenuView(activity);
        List<VideoTelopTabMenuView.TelopMenuItem> items = new ArrayList<>();
        menu.setOnTabMenuClickListener(items::add);
        // Copy is tapped before confirm, and the assertion requires the items in that same order.
        menu.findViewById(R.id.telop_copy_btn).performClick();
        menu.findViewById(R.id.confirm_button).performClick();
        assertEquals(List.of(VideoTelopTabMenuView.TelopMenuItem.TELOP_COPY,
                VideoTelopTabMenuView.TelopMenuItem.CONFIRM), items);
    }

    @Test
    public void styleAndAlignmentTapsReportTheChoice() {
        VideoTelopStyleView style = new VideoTelopStyleView(activity);
        VideoTelopTextAlignment alignment = new VideoTelopTextAlignment(activity);
        // A single list of Object takes both the style and the alignment enums, so one assertion
        // checks both listeners and the order they fired in.
        List<Object> chosen = new ArrayList<>();
        style.setOnTelopStyleClickListener(chosen::add);
        alignment.setOnTextAlignmentClickListener(chosen::add);
        style.findViewById(R.id.style_neon_btn).performClick();
        alignment.findViewById(R.id.text_alignment_right).performClick();
        assertEquals(List.of(TextStamp.TextStyle.NEON, TextStamp.TextAlignment.RIGHT), chosen);
    }

    @Test
    public void spacingDragReportsWhereItStartedAndEnded() {
        VideoTelopTextSpacingView spacing = new VideoTelopTextSpacingView(activity);
        List<String> events = new ArrayList<>();
        // Each callback is recorded as "start>end", with " up" added when the finger lifted, so a
        // whole drag compares as one list of strings.
        spacing.setListener((start, end, isUp) -> events.add(start + ">" + end + (isUp ? " up" : "")));
        SeekBar bar = spacing.findViewById(R.id.text_space_seek_bar);
        // The listener the view installed is fetched from the shadow so touch start and stop can
        // be called as the framework would call them; setProgress alone does not call them.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(3);
        drag.onStartTrackingTouch(bar);
        bar.setProgress(7);
        drag.onStopTrackingTouch(bar);
        // Trace: setProgress(3) before any touch reports 0>3; tracking starts at 3 and
        // setProgress(7) reports 3>7; stopping repeats 3>7 with up, so the start stays where the
        // touch began.
        assertEquals(List.of("0>3", "3>7", "3>7 up"), events);
        // The label shows the final progress as plain text.
        assertEquals("7", ((TextView) spacing.findViewById(R.id.current_label)).getText().toString());
    }

    @Test
    public void fullScreenJoinControlsReachTheirListener() {
        VideoJoinFullScreenView full = new VideoJoinFullScreenView(activity);
        List<String> events = new ArrayList<>();
        full.setListener(new VideoJoinFullScreenView.VideoJoinFullScreenViewListener() {
            @Override public void onClickPlay() { events.add("play"); }
            @Override public void onClickShrink() { events.add("shrink"); }
            @Override public void onSeekProgress(double ratio, boolean fromUser) { events.add("seek " + ratio); }
        });
        full.findViewById(R.id.fullscreen_play_button).performClick();
        SeekBar bar = full.findViewById(R.id.fullscreen_seek_bar);
        // The listener receives progress over max as a ratio; a quarter of the default max of 100
        // is 25, reported as 0.25.
        bar.setProgress(bar.getMax() / 4);
        full.findViewById(R.id.shrink_button).performClick();
        // Play, seek and shrink arrive in the order performed; the seek is recorded although it
        // came from code, since the fromUser flag is not checked here.
        assertEquals(List.of("play", "seek 0.25", "shrink"), events);
    }
}
