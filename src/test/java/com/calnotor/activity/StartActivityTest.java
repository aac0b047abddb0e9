/*
 * Exercises StartActivity as a loop around the image picker. On setup it starts
 * ImageSelectActivity for a result. The test builds the picker from that exact intent, selects a
 * photo, and feeds the picker's result intent back through receiveResult. The first test picks in
 * the timeline list and expects the editor with the photo's file URI. The second stores grid mode
 * first and expects the timelapse list with the photo and a frame rate of 5. Both rely on a photo
 * registered in the media store beforehand, and on idling the main looper so the picker's rows are
 * laid out.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.calnotor.R;
import com.calnotor.host.HostMediaStore;
import com.calnotor.view.SelectedImage;
import com.jalnevo.view.TimelineTextureView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The older picker loop: StartActivity opens the timeline picker and sends the picked photo to the editor. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Created anew for each test, so each test's photo file lives in its own folder that JUnit
     * deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 2:1 photo put into the device's media store. */
    private File photoInTheStore() throws Exception {
        File photo = tmp.newFile("a.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 400 by 200 pixels gives the 2:1 shape; the blank bitmap is JPEG-encoded at quality
            // 90 straight into the file before the file is added to the store.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        HostMediaStore.add(RuntimeEnvironment.getApplication(), photo);
        return photo;
    }

    /** A finger tap in the middle of a view, through the list as the screen gets it. */
    private static void tap(ListView list, View target) {
        int[] in = new int[2];
        int[] at = new int[2];
        list.getLocationInWindow(in);
        target.getLocationInWindow(at);
        // Coordinates are made relative to the list because the list's dispatchTouchEvent takes
        // them in the list's own space: with the list at window x 0 and a 300-wide target at x
        // 100, x is 100 - 0 + 150 = 250.
        float x = at[0] - in[0] + target.getWidth() / 2f;
        float y = at[1] - in[1] + target.getHeight() / 2f;
        // Down at time 0 and up at 50 ms on the same point make a short press, so the list sees a
        // tap rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the tap timeout
    }

    @Test
    public void photoPickedInTheTimelineOpensThePhotoEditor() throws Exception {
        File photo = photoInTheStore();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(start.findViewById(R.id.container));
        ShadowActivity.IntentForResult pick = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(ImageSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // receiveResult below finds the pending request by this same intent, so the request code
        // asserted here is the one the picker's result arrives with.
        assertEquals(StartActivity.REQUEST_SELECT_IMAGE, pick.requestCode);

        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView timeline = picker.findViewById(R.id.timeline_sphere_container);
        assertEquals(3, timeline.getAdapter().getCount()); // padding, day header, photo
        // the photo's row draws it through the timeline renderer its sphere view was handed
        TimelineTextureView sphere = timeline.getChildAt(2).findViewById(R.id.glTimelineView);
        // Confirms the row was bound to this photo before tapping it, so the tap selects the
        // expected file.
        assertEquals(photo, sphere.getRenderer().getImageFile());
        tap(timeline, sphere);
        // The edit button only sets the picker's result; no activity stack runs here, so that
        // result is handed to StartActivity by hand on the next step.
        picker.findViewById(R.id.edit_image_button).performClick();

        shadowOf(start).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowActivity.IntentForResult edit = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(EditMainActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), edit.intent.getData());
        assertEquals(StartActivity.REQUEST_EDIT_IMAGE, edit.requestCode);
    }

    @Test
    public void gridModeIsResumedAndPhotosPickedThereGoToTheTimelapseList() throws Exception {
        File photo = photoInTheStore();
        // Stores mode 1 for the select request before StartActivity is created, so the picker
        // opens with the grid list; the last assertion checks that the setting is still 1
        // afterwards.
        StartActivity.setTimelineSelectMode(RuntimeEnvironment.getApplication(), StartActivity.REQUEST_SELECT_IMAGE, 1);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(start).getNextStartedActivityForResult();
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = picker.findViewById(R.id.thumbnail_container);
        GridView grid = rows.getChildAt(2).findViewById(R.id.thumbnail_grid); // padding, day header, the day's photos
        // Position 0 with id 1 clicks the first thumbnail in the day's grid.
        grid.performItemClick(grid.getChildAt(0), 0, 1);
        picker.findViewById(R.id.timelapse_button).performClick();

        shadowOf(start).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowActivity.IntentForResult timelapse = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(TimelapseListActivity.class.getName(), timelapse.intent.getComponent().getClassName());
        ArrayList<SelectedImage> list = timelapse.intent.getParcelableArrayListExtra("timelapse_list");
        assertEquals(photo.getAbsolutePath(), list.get(0).getFilePath());
        // 0 is the fallback here, so a missing frame-rate extra fails the check rather than
        // passing unnoticed.
        assertEquals(5, timelapse.intent.getIntExtra("timelapse_list_fps", 0));
        assertEquals(1, StartActivity.getTimelineSelectMode(start, StartActivity.REQUEST_SELECT_IMAGE));
    }
}
