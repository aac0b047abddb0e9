package com.calnotor.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.calnotor.animation.ViewPoint;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.jalnevo.util.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** View-point animation: a preset picked and played, its last point set, and the custom editor with its position and property editors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationStatesTest {

    static EditMainActivity2 openAnimation() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        StampTextStatesTest.tap(activity, R.id.animation_presence_button);
        assertSame(AnimationSelectState.getInstance(), activity.getState());
        assertTrue(activity.isEditAnimation());
        return activity;
    }

    /** A finger drawn across the photo between the bars, resting before it lifts: no fling turns the view on after it. */
    static void swipe(EditMainActivity2 activity, float dx) {
        int[] at = new int[2];
        View free = (View) activity.findViewById(R.id.btn_stamp_text_edit).getParent();
        free.getLocationInWindow(at);
        float x = at[0] + free.getWidth() / 2f, y = at[1] + free.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void presetPlaysThenItsLastPointIsSetBySwiping() throws Exception {
        EditMainActivity2 activity = openAnimation();
        StampTextStatesTest.tap(activity, R.id.btn_animation_preset3);
        AnimationInfo preset = activity.getAnimationInfo();
        assertEquals(2, preset.animationId);
        assertFalse(activity.isStopAnimation());
        // the player turns the view from the first point on
        Vector2 start = activity.getViewRotation();
        EditScreen.waitFor(() -> activity.getViewRotation().x != start.x || activity.getViewRotation().y != start.y);

        // a second tap on the playing preset opens its last point
        StampTextStatesTest.tap(activity, R.id.btn_animation_preset3);
        assertSame(AnimationLastEditState.getInstance(), activity.getState());
        // the point edited is the one the view comes to rest on, before the end point
        ViewPoint last = preset.getViewPoints().get(preset.getViewPoints().size() - 2);
        Vector2 before = last.rotation;
        swipe(activity, 120);
        Vector2 view = activity.getViewRotation();
        assertNotEquals(before.x, view.x, 0.01);
        shadowOf(activity).clickMenuItem(R.id.next_text);

        assertSame(AnimationSelectState.getInstance(), activity.getState());
        assertEquals(view.x, last.rotation.x, 1e-6);
        assertEquals(-view.y, last.rotation.y, 1e-6);
        assertTrue(Editor.getEditor().isEdited());
    }

    @Test
    public void mainMenuRowLeadsOnToTheFilters() throws Exception {
        EditMainActivity2 activity = openAnimation();
        StampTextStatesTest.finger(activity, R.id.filter_button);
        assertSame(FilterEditState.getInstance(), activity.getState());
    }

    /** A picture picked in the gallery that the select-image button opens becomes the thumbnail: Photo and Animation are off. */
    @Test
    public void thumbnailPickedFromTheGalleryTurnsPhotoAndAnimationOff() throws Exception {
        EditMainActivity2 activity = openAnimation();
        StampTextStatesTest.finger(activity, R.id.btn_select_image);
        Intent gallery = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        File picture = new File(activity.getCacheDir(), "sphere.jpg");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();

        assertSame(AnimationSelectState.getInstance(), activity.getState());
        assertFalse(activity.findViewById(R.id.animation_absence_button).isEnabled());
        assertFalse(activity.findViewById(R.id.animation_presence_button).isEnabled());
    }

    /** The custom editor's thumbnail row: even items are points, odd items the moves between them. */
    private static View row(EditMainActivity2 activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.thumbnailList);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** A finger on the add button, once it shows again after a swipe has hidden the editor's bars for a moment. */
    private static void addPoint(EditMainActivity2 activity) throws Exception {
        EditScreen.waitFor(() -> activity.findViewById(R.id.animation_add).isShown());
        StampTextStatesTest.finger(activity, R.id.animation_add);
        EditScreen.waitFor(() -> !activity.isShowProgressDialog());
    }

    @Test
    public void customAnimationIsBuiltPointByPoint() throws Exception {
        EditMainActivity2 activity = openAnimation();
        // no custom animation yet: its button opens the editor
        StampTextStatesTest.tap(activity, R.id.btn_animation_custom);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertSame(AnimationEditMainState.getInstance(), activity.getState());

        addPoint(activity);
        // the view is turned by a swipe over the photo before the second point
        swipe(activity, 120);
        addPoint(activity);

        // the first point is moved: picked, edited and swiped elsewhere
        Thread.sleep(610);
        row(activity, 0, R.id.thumbnail_frame).performClick();
        ShadowLooper.idleMainLooper();
        StampTextStatesTest.tap(activity, R.id.editView);
        assertSame(AnimationEditPositionState.getInstance(), activity.getState());
        swipe(activity, -100);
        StampTextStatesTest.tap(activity, R.id.finish_btn);
        EditScreen.waitFor(() -> activity.getState() == AnimationEditMainState.getInstance());

        // the move to the second point eases in
        Thread.sleep(610);
        row(activity, 1, R.id.thumbnail_move_frame).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(AnimationEditPropertyState.getInstance(), activity.getState());
        StampTextStatesTest.tap(activity, R.id.btn_easing2);
        StampTextStatesTest.tap(activity, R.id.finish_btn);
        assertSame(AnimationEditMainState.getInstance(), activity.getState());

        StampTextStatesTest.finger(activity, R.id.detail_next_text);
        assertSame(AnimationSelectState.getInstance(), activity.getState());
        AnimationInfo custom = activity.getCustomAnimationInfo();
        assertEquals(2, custom.getViewPoints().size());
        // the first was captured facing ahead and then swiped in its edit, the second where the swipe turned the view
        assertNotEquals(0, custom.getViewPoints().get(0).rotation.x, 0.05);
        assertNotEquals(0, custom.getViewPoints().get(1).rotation.x, 0.05);
        assertNotEquals(custom.getViewPoints().get(0).rotation.x, custom.getViewPoints().get(1).rotation.x, 0.05);
        assertEquals(TimingFunction.QUART_IN, custom.getViewPoints().get(0).easingType);
    }
}
