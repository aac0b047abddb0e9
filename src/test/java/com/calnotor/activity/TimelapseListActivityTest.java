/*
 * Drives the timelapse list screen with an intent that carries three photos out of date order and
 * a frame rate, taps sort, then picks the next menu item, and checks the intent handed to the
 * flip-book screen. One tap of sort is expected to give descending order: the newest photo leads,
 * the oldest trails, the order constant travels with the list, and the frame rate passes through
 * unchanged.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.R;
import com.calnotor.view.SelectedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** Timelapse list, opened from the All tab with the selected photos. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseListActivityTest {

    @Test
    public void sortsByDateAndHandsTheOrderToTheFlipBook() {
        SelectedImage.SelectImageList list = new SelectedImage.SelectImageList();
        // The dates run 1000, 3000, 2000, so neither ascending nor descending order matches the
        // input and the sort must move entries; each date also fills the second field and names
        // the file.
        for (long date : new long[]{1000, 3000, 2000}) {
            list.add(new SelectedImage(true, date, date, 0, 5376, 2688, "/sdcard/DCIM/" + date + ".JPG"));
        }
        // as AllFragment builds it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimelapseListActivity.class);
        // The extra keys match the ones AllFragment puts in, so the activity reads them as in the
        // app.
        intent.putExtra("timelapse_list_fps", 5);
        intent.putParcelableArrayListExtra("timelapse_list", list);
        TimelapseListActivity activity = Robolectric.buildActivity(TimelapseListActivity.class, intent).setup().get();

        // A single tap is expected to switch to descending order, which the sort constant checked
        // below confirms.
        activity.findViewById(R.id.sort_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.timelapse_list_next);

        // The flip book is started for a result, so it is read from the for-result queue, not the
        // plain started-activity queue.
        ShadowActivity.IntentForResult flipBook = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TimelapseFlipBookActivity.class.getName(), flipBook.intent.getComponent().getClassName());
        assertEquals(TimelapseListActivity.LIST_ORDER_DESCENDING, flipBook.intent.getIntExtra("timelapse_flip_book_sort", -1));
        assertEquals(5, flipBook.intent.getIntExtra("timelapse_flip_book_fps", -1));
        ArrayList<SelectedImage> images = flipBook.intent.getParcelableArrayListExtra("timelapse_flip_book");
        assertEquals(3, images.size());
        // Only the ends are checked: with 3000 first and 1000 last among three entries, 2000 must
        // be in the middle.
        assertEquals(3000, images.get(0).getDateTaken());
        assertEquals(1000, images.get(2).getDateTaken());
    }
}
