/*
 * Seeds the media store in setUp, then drives the picker as the app would. A Mirarel builder call
 * on a plain caller activity tries to start an intent, the test captures it, and
 * PhotoSelectionActivity is built from it. List positions are clicked, Done is pressed, and the
 * result intent is read back through Mirarel.obtainResult and obtainResultDirectory. The first
 * test picks within a maximum of one; the second reopens with an earlier pick and a minimum of
 * one.
 */
package com.mirarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.calnotor.R;
import com.calnotor.host.HostMediaStore;
import com.mirarel.MimeType;
import com.mirarel.Mirarel;
import com.mirarel.internal.entity.Album;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picker: Mirarel builds the intent, the screen lists the media store's panoramas, Done returns the pick. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSelectionActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private File photo;
    private File movie;

    /** The device's gallery: a 2:1 photo, a newer 2:1 movie and a 4:3 photo that is no panorama. */
    @Before
    public void setUp() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // The sizes make a.jpg 2:1 and c.jpg 4:3, and the dates are 1000 for a.jpg, 2000 for the
        // movie and 3000 for c.jpg, so the movie is the newest panorama.
        photo = jpeg(new File(dcim, "a.jpg"), 64, 32, 1000);
        jpeg(new File(dcim, "c.jpg"), 64, 48, 3000);
        movie = new File(dcim, "b.mp4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, movie.toPath());
        }
        movie.setLastModified(2000);
        for (File file : new File[]{photo, movie, new File(dcim, "c.jpg")}) {
            HostMediaStore.add(context, file);
        }
    }

    private static File jpeg(File file, int width, int height, long date) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        file.setLastModified(date);
        return file;
    }

    @Test
    public void pickFromMirarelIntentReturnsTheTickedFile() {

        // The app's call (StartActivity) builds the intent.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // This asks for a minimum of 0 and a maximum of 1, no capture entry, and request code 7.
        Mirarel.from(caller).choose(MimeType.of(MimeType.JPEG, MimeType.MP4))
                .photoSelectionActivityClass(PhotoSelectionActivity.class)
                .count(0, 1).capture(false).forResult(7);
        // The picker is not really started; the intent the caller tried to start is taken from its
        // shadow.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(PhotoSelectionActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PhotoSelectionActivity> controller =
                Robolectric.buildActivity(PhotoSelectionActivity.class, started).setup();
        // Running the main looper's queued work lets the list fill before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PhotoSelectionActivity picker = controller.get();
        ListView list = picker.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());      // the 2:1 ones, newest first

        // Position 0 is the movie (date 2000) and position 1 is a.jpg (date 1000); c.jpg is left
        // out as 4:3, so this tick picks a.jpg.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(0), 0, 0); // over the maximum of one: ignored
        picker.findViewById(R.id.btn_done).performClick();

        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        List<Uri> picked = Mirarel.obtainResult(result);
        assertEquals(new ArrayList<>(Arrays.asList(Uri.fromFile(photo))), picked);
        // The result names the All album the list was showing.
        assertEquals(Album.ALBUM_ID_ALL, Mirarel.obtainResultDirectory(result));
        assertNotNull(picked);
    }

    @Test
    public void reopenedPickerTicksTheLastPickAndDoneKeepsToTheMinimum() {
        // The earlier pick is a.jpg, which sits at position 1 of the list.
        Uri last = Uri.fromFile(photo);

        // as StartActivity reopens it after an edit, here asking for at least one pick
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The minimum and maximum are both 1, and resume hands back the earlier pick with the All
        // album.
        Mirarel.from(caller).choose(MimeType.of(MimeType.JPEG, MimeType.MP4)).count(1, 1)
                .resume(new ArrayList<>(Arrays.asList(last)), Album.ALBUM_ID_ALL, 0, 0, 0).forResult(7);
        PhotoSelectionActivity picker = Robolectric.buildActivity(PhotoSelectionActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.list);
        // The earlier pick arrives already ticked.
        assertTrue(list.isItemChecked(1));

        list.performItemClick(list.getChildAt(1), 1, 1); // untick: below the minimum
        picker.findViewById(R.id.btn_done).performClick();
        // With nothing ticked, Done is refused and the picker stays open.
        assertFalse(picker.isFinishing());

        // Ticking the movie at position 0 meets the minimum, so Done now returns the movie alone.
        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_done).performClick();
        assertEquals(Arrays.asList(Uri.fromFile(movie)),
                Mirarel.obtainResult(shadowOf(picker).getResultIntent()));
    }
}
