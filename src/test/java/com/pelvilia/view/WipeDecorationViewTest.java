/*
 * Lays out the wipe frame view in an activity, records the decoration listener's callbacks, and
 * drives the view with raw touch events, with the looper's clock advanced to time long presses. A
 * plain drag reports a fling and leaves the frame in place; a drag after the long-press timeout
 * moves the frame, framed by moving true and moving false. Frame positions are read from
 * onChangeWipeRect during a draw, or from getRect after showWipe.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.pelvilia.model.WipeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The wipe frame of the video editor: a drag flings the wipe's view, a long press then drag moves the frame. */
@RunWith(RobolectricTestRunner.class)
public class WipeDecorationViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * New for each test, like the activity and the events list.
     */
    private final WipeDecorationView wipe = new WipeDecorationView(activity, null); // as the wipe layout inflates it
    private final List<String> events = new ArrayList<>();
    /**
     * The last rectangle passed to onChangeWipeRect; draw() returns it, so it is the frame as of
     * the latest draw.
     */
    private RectF frame;

    private RectF draw() {
        // Draws into a bitmap of the view's own size; the view must be laid out first, since
        // createBitmap rejects a zero width or height.
        wipe.draw(new Canvas(Bitmap.createBitmap(wipe.getWidth(), wipe.getHeight(), Bitmap.Config.ARGB_8888)));
        return frame;
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both the current uptime; each event is dispatched on its
        // own.
        long now = SystemClock.uptimeMillis();
        wipe.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragFlingsAndLongPressDragMovesTheFrame() {
        wipe.setDecorationViewListener(new VideoDecorationView.DecorationViewListener() {
            @Override public void onWipeScale(VideoDecorationView view, float scale) { events.add("scale"); }
            @Override public void onWipeFling(VideoDecorationView view, float vx, float vy, float scale) { events.add("fling " + vx + "," + vy); }
            @Override public void onChangeWipeMoving(VideoDecorationView view, boolean moving) { events.add("moving " + moving); }
            @Override public void onChangeWipeRect(VideoDecorationView view, RectF rect) { frame = rect; }
        });
        wipe.setEditable(true);
        // The view is made editable and its object visible before layout, so the first draw
        // already shows a frame that takes touches.
        wipe.setObjectVisible(true, false);
        activity.setContentView(wipe);
        // Layout must finish before the starting frame is read from a draw.
        shadowOf(Looper.getMainLooper()).idle();
        RectF start = draw();

        touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        touch(MotionEvent.ACTION_MOVE, start.centerX() - 40, start.centerY() + 20);
        touch(MotionEvent.ACTION_UP, start.centerX() - 40, start.centerY() + 20);
        // The frame drawn after a plain drag equals the starting one, so the drag did not move it.
        assertEquals(start, draw());

        touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        // Holding past the long-press timeout, with 100 ms to spare, turns the next move into a
        // frame move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_MOVE, start.centerX() - 40, start.centerY());
        touch(MotionEvent.ACTION_UP, start.centerX() - 40, start.centerY());

        // The fling's x and y take the signs of the drag, left and down; no scale callback
        // arrives, and only the long-press drag reports moving.
        assertEquals(List.of("fling -4.0,2.0", "moving true", "moving false"), events);
        // The frame's left edge moved by exactly the 40 px the finger moved.
        assertEquals(start.left - 40, draw().left, 0);
    }

    @Test
    public void cancelledLongPressLeavesLaterDragsToFling() {
        // A square frame spanning 100..300 with its centre at 200,200, where the touches land;
        // this test does not lay the view out.
        wipe.showWipe(WipeType.SQUARE, new Rect(100, 100, 300, 300));
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // Held past the timeout, then cancelled rather than lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_CANCEL, 200, 200); // e.g. a parent took the gesture

        // A drag with no hold: the long press from before the cancel must not carry over into this
        // gesture.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);

        // The left edge is still 100, so the 40 px drag did not move the frame.
        assertEquals(100, wipe.getRect().left);
    }

    @Test
    public void scalingA32WipeNearTheLeftEdgeKeepsItOnScreen() {
        // A 3:2 frame, 300×200, with its left edge at 30.
        wipe.showWipe(WipeType.RATIO32, new Rect(30, 100, 330, 300));
        touch(MotionEvent.ACTION_DOWN, 30, 100); // the scaling handle on the top-left corner
        // Drags the corner 30 px left and 25 px up, onto the screen's left edge.
        touch(MotionEvent.ACTION_MOVE, 0, 75);

        // Trace: the left edge clamps to 0, so the width becomes 330; 3:2 then needs a height of
        // 220, so the top is 300 − 220 = 80, while the right and bottom stay fixed.
        assertEquals(new Rect(0, 80, 330, 300), wipe.getRect());
    }
}
