/*
 * Feeds EditMainActivity the kinds of intent it routes and checks where each is forwarded. A file
 * uri opened in-app goes straight to EditMainActivity2. A shared gallery photo goes to
 * LaunchActivity. A shared MP4 is followed hop by hop to VideoEditMainActivity. A share without a
 * stream is refused with a toast. Before each test, storage permissions are granted and a real
 * JPEG is written to the cache directory. Three of the four tests also check that the activity
 * finishes itself.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.calnotor.R;
import com.calnotor.host.HostMediaStore;
import com.calnotor.edit.ShareType;
import com.pelvilia.activity.SelectTypeActivity;
import com.pelvilia.activity.VideoEditMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opening a photo for editing: EditMainActivity hands the intent on. */
@RunWith(RobolectricTestRunner.class)
public class EditMainActivityTest {

    private File photo;

    @Before
    public void setUp() throws IOException {
        // Both storage permissions are granted to the app so that the routing under test runs with
        // them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sphere.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 200x100 JPEG, twice as wide as it is tall, compressed at quality 90; the
            // same file serves both the in-app and the shared cases.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void inAppOpenGoesOnToTheEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMainActivity.class)
                .setData(Uri.fromFile(photo));
        // Only create() is run, and the forwarded intent is already recorded on the shadow by
        // then; nothing is actually started.
        EditMainActivity activity = Robolectric.buildActivity(EditMainActivity.class, intent).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditMainActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), next.getData());
        assertEquals(ShareType.NORMAL.name(), next.getStringExtra(ShareType.getParamName()));
        // FORWARD_RESULT sends any result EditMainActivity2 sets back to whoever started
        // EditMainActivity, which itself finishes straight away.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedPanoramaGoesToTheLaunchScreen() {
        Uri shared = HostMediaStore.add(RuntimeEnvironment.getApplication(), photo);     // another app's photo in the gallery
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), EditMainActivity.class)
                .putExtra(Intent.EXTRA_STREAM, shared);
        EditMainActivity activity = Robolectric.buildActivity(EditMainActivity.class, intent).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK starts the launch screen in a task of its own instead of stacking it on the
        // sharing app's task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherAppsSharedMovieGoesThroughTheLaunchScreenToTheVideoEditor() throws IOException {
        // another app's 360° MP4, written to the device's media store and shared as its content uri
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "R0010001.MP4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // IS_PENDING 1 keeps the new media item hidden while its bytes are written; it is set back
        // to 0 after the copy, so the item is complete before it is shared.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri shared = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.blank_movie);
             OutputStream out = resolver.openOutputStream(shared)) {
            in.transferTo(out);
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(shared, values, null, null);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .setClass(RuntimeEnvironment.getApplication(), EditMainActivity.class).putExtra(Intent.EXTRA_STREAM, shared);
        EditMainActivity activity = Robolectric.buildActivity(EditMainActivity.class, intent).create().get();

        // Robolectric records started activities but does not launch them, so each hop is replayed
        // by hand, building the next activity from the recorded intent.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).create().get();
        // LaunchActivity starts the type selector for a result, so its intent is read from the
        // for-result queue, not the plain one.
        Intent select = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(SelectTypeActivity.class.getName(), select.getComponent().getClassName());
        Intent editor = shadowOf(Robolectric.buildActivity(SelectTypeActivity.class, select).setup().get()).getNextStartedActivity();
        assertEquals(VideoEditMainActivity.class.getName(), editor.getComponent().getClassName());
        // The same content uri has to survive all three hops and reach the video editor as
        // EXTRA_STREAM.
        assertEquals(shared, editor.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharedNonPanoramaIsRefused() {
        // No EXTRA_STREAM and no type: nothing is started, a toast asks for a panorama photo, and
        // the screen finishes.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), EditMainActivity.class);
        EditMainActivity activity = Robolectric.buildActivity(EditMainActivity.class, intent).create().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.select_panorama_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
