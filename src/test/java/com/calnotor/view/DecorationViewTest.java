/*
 * Robolectric tests of StampDecorationView touch handling. The view is 400 by 400 and holds one
 * stamp whose rect is 40 by 40, centred at (200, 200). Synthetic events from event() are passed
 * straight to onTouchEvent, a down and then a move. Each test then reads back the rect's centre or
 * the angle.
 */
package com.calnotor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calnotor.model.Stamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Stamp editing on the decoration view: drag, edge clamp and two-finger twist. */
@RunWith(RobolectricTestRunner.class)
public class DecorationViewTest {
    private StampDecorationView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new StampDecorationView(activity);
        // layout gives the view its 400 by 400 bounds, the limits the drag clamp stops at.
        view.layout(0, 0, 400, 400);
        view.addObject(new Stamp(0, 0, 0, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // The rect is set after the stamp is added; its centre (200, 200) is where every down
        // event lands.
        view.setRect(new Rect(180, 180, 220, 220));
    }

    /**
     * Builds one pointer per x,y pair in xy, with ids 0, 1, ... in order; an odd trailing value is
     * dropped by the integer division.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, button state, device id, edge flags,
        // source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerDragMovesTheStamp() {
        assertTrue(view.isObjectEditable());
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 200));
        // A move of (+30, -10) from the touch point shifts the centre by the same amount: (200,
        // 200) becomes (230, 190).
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 230, 190));
        assertEquals(230, view.getRect().centerX());
        assertEquals(190, view.getRect().centerY());
    }

    @Test
    public void dragStopsWithTheCentreOnTheScreenEdge() {
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 200));
        // The move would put the centre at (-100, 500); it is clamped to x 0 and y 400, so the
        // centre may sit on the edge but never past it.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, -100, 500));
        assertEquals(0, view.getRect().centerX());
        assertEquals(400, view.getRect().centerY());
    }

    @Test
    public void twoFingerTwistTurnsTheStamp() {
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 190, 200));
        // Pointer index 1 is packed into the action bits above ACTION_POINTER_INDEX_SHIFT, and the
        // event carries both pointers.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                190, 200, 210, 200));
        // the second finger goes from due right of the first to straight below it: a quarter turn
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 190, 200, 190, 220));
        // Relative to the first finger, the second moves from (20, 0) to (0, 20); with screen y
        // growing downward, atan2 gives 0 and then 90 degrees, so the angle is +90.
        assertEquals(90f, view.getAngle(), 0.01f);
    }
}
