package com.mirarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.calnotor.R;
import com.mirarel.MimeType;
import com.mirarel.Mirarel;
import com.mirarel.internal.entity.Album;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picker: Mirarel builds the intent, the screen lists the media store's panoramas, Done returns the pick. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSelectionActivityTest {

    /** A media store answering the picker's Files query with two rows. */
    public static class FakeMediaStore extends ContentProvider {
        static String lastSelection;
        static String[] lastArgs;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastSelection = selection;
            lastArgs = args;
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : new Object[][]{
                    {2L, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "b.mp4", "/sdcard/DCIM/b.mp4", 3840, 1920, 2000L, 5000L},
                    {1L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "a.jpg", "/sdcard/DCIM/a.jpg", 5376, 2688, 1000L, 0L}}) {
                c.addRow(row);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickFromMirarelIntentReturnsTheTickedFile() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(FakeMediaStore.class).create(info);

        // The app's call (StartActivity) builds the intent.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Mirarel.from(caller).choose(MimeType.of(MimeType.JPEG, MimeType.MP4))
                .photoSelectionActivityClass(PhotoSelectionActivity.class)
                .count(0, 1).capture(false).forResult(7);
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(PhotoSelectionActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PhotoSelectionActivity> controller =
                Robolectric.buildActivity(PhotoSelectionActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoSelectionActivity picker = controller.get();
        ListView list = picker.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // JPEG and MP4 extensions reach the query as LIKE arguments.
        assertTrue(Arrays.asList(FakeMediaStore.lastArgs).containsAll(Arrays.asList("%jpg", "%jpeg", "%mp4")));

        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(0), 0, 0); // over the maximum of one: ignored
        picker.findViewById(R.id.btn_done).performClick();

        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        List<Uri> picked = Mirarel.obtainResult(result);
        assertEquals(new ArrayList<>(Arrays.asList(Uri.fromFile(new File("/sdcard/DCIM/a.jpg")))), picked);
        assertEquals(Album.ALBUM_ID_ALL, Mirarel.obtainResultDirectory(result));
        assertNotNull(picked);
    }

    @Test
    public void reopenedPickerTicksTheLastPickAndDoneKeepsToTheMinimum() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(FakeMediaStore.class).create(info);
        Uri last = Uri.fromFile(new File("/sdcard/DCIM/a.jpg"));

        // as StartActivity reopens it after an edit, here asking for at least one pick
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Mirarel.from(caller).choose(MimeType.of(MimeType.JPEG, MimeType.MP4)).count(1, 1)
                .resume(new ArrayList<>(Arrays.asList(last)), Album.ALBUM_ID_ALL, 0, 0, 0).forResult(7);
        PhotoSelectionActivity picker = Robolectric.buildActivity(PhotoSelectionActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.list);
        assertTrue(list.isItemChecked(1));

        list.performItemClick(list.getChildAt(1), 1, 1); // untick: below the minimum
        picker.findViewById(R.id.btn_done).performClick();
        assertFalse(picker.isFinishing());

        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_done).performClick();
        assertEquals(Arrays.asList(Uri.fromFile(new File("/sdcard/DCIM/b.mp4"))),
                Mirarel.obtainResult(shadowOf(picker).getResultIntent()));
    }
}
