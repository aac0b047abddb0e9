/*
 * Checks the hand-offs of the timelapse list. The edit button starts TimelapseEditActivity for a
 * result, and its result intent is fed back with receiveResult. The next menu item then starts the
 * flip book with the list's current photos, compared as image ids. The tests cover a reorder plus
 * a removal, and removal down to a single photo, where both screens finish. They also cover a
 * preview whose back key returns the list unchanged.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calnotor.R;
import com.calnotor.fragment.AllFragmentTest;
import com.calnotor.view.SelectedImage;
import com.calnotor.view.TouchListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import java.util.ArrayList;

/** Timelapse: the list hands its photos to the edit screen (reorder, remove) and to the preview, and takes back their lists. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseEditActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    /** The timelapse list as AllFragment opens it with photos 1..n; it shows them oldest first. */
    private TimelapseListActivity openList(int photos) throws Exception {
        SelectedImage.SelectImageList list = new SelectedImage.SelectImageList();
        for (int id = 1; id <= photos; id++) {
            // Times rise with the id (1000, 2000, 3000 for three photos), which fixes the
            // oldest-first order the list shows.
            File photo = AllFragmentTest.addPhoto(context, id, id * 1000L);
            list.add(new SelectedImage(true, id, id * 1000L, 0, 64, 32, photo.getAbsolutePath()));
        }
        Intent intent = new Intent(context, TimelapseListActivity.class);
        intent.putExtra("timelapse_list_fps", 5);
        intent.putParcelableArrayListExtra("timelapse_list", list);
        return Robolectric.buildActivity(TimelapseListActivity.class, intent).setup().get();
    }

    /**
     * Reduces a result list to its image ids in order, so ordering can be compared with
     * Arrays.equals.
     */
    private static long[] ids(ArrayList<SelectedImage> images) {
        long[] ids = new long[images.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = images.get(i).getImageId();
        }
        return ids;
    }

    /**
     * Deletion takes two steps: the row's delete button opens a confirmation dialog, whose
     * positive button removes the row. Idling the looper lets the list refresh before the next
     * lookup by child index.
     */
    private static void deleteRow(TouchListView rows, int position) {
        rows.getChildAt(position).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TimelapseEditActivity openEdit(TimelapseListActivity list, ShadowActivity.IntentForResult edit) {
        // Fails at once if the edit button started some other screen, then builds the editor from
        // the very intent the list sent.
        assertEquals(TimelapseEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        return Robolectric.buildActivity(TimelapseEditActivity.class, edit.intent).setup().get();
    }

    @Test
    public void editReordersAndRemovesAndTheListPlaysTheResult() throws Exception {
        TimelapseListActivity list = openList(3);
        list.findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        TimelapseEditActivity editor = openEdit(list, edit);
        TouchListView rows = editor.findViewById(R.id.editlist);
        assertEquals(3, rows.getChildCount());

        // long press on the first row, lift the finger over the last: [1,2,3] -> [2,3,1]; then remove the first
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        // Calling the long-click listener directly starts the drag on row 0 without simulating a
        // held touch.
        View last = rows.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        // The up event lands 5 pixels inside the last row's top-left corner, so the drop resolves
        // to row 2.
        rows.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, last.getLeft() + 5, last.getTop() + 5, 0));
        // After the move the order is [2,3,1]; removing row 0 drops photo 2 and leaves [3,1], the
        // order the flip book must receive.
        deleteRow(rows, 0);
        editor.findViewById(R.id.edit_btn).performClick();

        ShadowActivity editShadow = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, editShadow.getResultCode());
        // One of three photos was removed, so two ids come back.
        assertEquals(2, ids(editShadow.getResultIntent().getParcelableArrayListExtra("timelapse_edit")).length);
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, editShadow.getResultIntent());
        // The next menu item starts the flip book from whatever list the edit result left behind.
        shadowOf(list).clickMenuItem(R.id.timelapse_list_next);
        Intent flipBook = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(TimelapseFlipBookActivity.class.getName(), flipBook.getComponent().getClassName());
        assertTrue(java.util.Arrays.equals(new long[]{3, 1}, ids(flipBook.getParcelableArrayListExtra("timelapse_flip_book"))));
    }

    @Test
    public void removingAllButOnePhotoEndsTheTimelapseWithIt() throws Exception {
        TimelapseListActivity list = openList(2);
        list.findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        TimelapseEditActivity editor = openEdit(list, edit);
        // Removing row 1 of two leaves one photo; the editor is expected to finish at once with
        // RESULT_NO_DATA, without waiting for the edit button.
        deleteRow((TouchListView) editor.findViewById(R.id.editlist), 1);

        assertTrue(editor.isFinishing());
        assertEquals(TimelapseEditActivity.RESULT_NO_DATA, shadowOf(editor).getResultCode());
        // The editor's own code is passed through. The list is then expected to close too and
        // return its remaining photo under TIMELAPSE_LIST_ID: photo 1, the oldest.
        shadowOf(list).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(list.isFinishing());
        ArrayList<SelectedImage> left = shadowOf(list).getResultIntent().getParcelableArrayListExtra(TimelapseListActivity.TIMELAPSE_LIST_ID);
        assertTrue(java.util.Arrays.equals(new long[]{1}, ids(left)));
    }

    @Test
    public void aTappedPhotoIsPreviewedTiltCorrectedAndBackKeepsTheList() throws Exception {
        TimelapseListActivity list = openList(2);
        ListView rows = list.findViewById(R.id.imagelist);
        // Rows are oldest first, so row 1 holds photo 2, whose media store URI ends in "2".
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        ShadowActivity.IntentForResult preview = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(TimelapsePreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"),
                preview.intent.getParcelableExtra("timelapse_preview_uri"));

        TimelapsePreviewActivity screen = Robolectric.buildActivity(TimelapsePreviewActivity.class, preview.intent).setup().get();
        // Opening the preview is expected to have written a tilt-corrected copy of photo 2; the
        // length check proves only that the file is not empty.
        assertTrue(TimelapseListActivity.getTiltedImageFile(context,
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")).length() > 0);
        // Back arrives as a raw key-down event, and the preview must answer it with RESULT_OK for
        // the list to keep its photos.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(list).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(list).clickMenuItem(R.id.timelapse_list_next);
        Intent flipBook = shadowOf(list).getNextStartedActivityForResult().intent;
        // Both photos remain, in oldest-first order, after the preview returns.
        assertTrue(java.util.Arrays.equals(new long[]{1, 2}, ids(flipBook.getParcelableArrayListExtra("timelapse_flip_book"))));
    }
}
