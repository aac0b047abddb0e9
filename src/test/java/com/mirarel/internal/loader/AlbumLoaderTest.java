/*
 * Fills the media store with three JPEGs and one movie under two DCIM folders, runs AlbumLoader
 * for JPEG and MP4, and reads the album cursor back row by row. The expected cover ids match the
 * media store numbering a, b, c and d as 1 to 4 in the order they were added. A second test checks
 * the selection PhotoCursorLoaderHelper builds for an empty MIME set.
 */
package com.mirarel.internal.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;

import com.calnotor.R;
import com.calnotor.host.HostMediaStore;
import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.tpv.internal.loader.PhotoCursorLoaderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.EnumSet;

/** The album list of the home tab: one row per bucket, newest first, behind "All". */
@RunWith(RobolectricTestRunner.class)
public class AlbumLoaderTest {

    /** A file of the device's storage put into its media store: a JPEG 64 pixels wide, or the app's 2:1 movie. */
    private static void add(File file, int height, long date) throws Exception {
        file.getParentFile().mkdirs();
        // Movies are picked by extension, and the height argument is ignored for them.
        if (file.getName().endsWith(".mp4")) {
            try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.blank_movie)) {
                Files.copy(in, file.toPath());      // 2:1
            }
        } else try (FileOutputStream out = new FileOutputStream(file)) {
            // With a width of 64, a height of 32 gives a 2:1 image and 48 gives a 4:3 one.
            Bitmap.createBitmap(64, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The dates passed below, 10 to 40, make d the newest file, then c, b and a.
        file.setLastModified(date);
        HostMediaStore.add(RuntimeEnvironment.getApplication(), file);
    }

    @Test
    public void bucketsAreGroupedBehindAll() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        add(new File(dcim, "Camera/a.jpg"), 32, 10);
        add(new File(dcim, "THETA/b.mp4"), 0, 20);
        add(new File(dcim, "Camera/c.jpg"), 32, 30);
        add(new File(dcim, "Camera/d.jpg"), 48, 40);        // 4:3, no panorama

        Cursor albums = AlbumLoader.newInstance(RuntimeEnvironment.getApplication(), MimeType.of(MimeType.JPEG, MimeType.MP4))
                .loadInBackground();
        // Three rows: All, Camera and THETA. d.jpg is 4:3, so it is no panorama, which leaves
        // c.jpg (date 30) as the cover of All and Camera and b.mp4 (date 20) as the cover of
        // THETA.
        assertEquals(3, albums.getCount());
        albums.moveToFirst();
        Album all = Album.valueOf(albums);
        assertTrue(all.isAll());
        assertEquals(3L, all.getCoverId());
        albums.moveToNext();
        // Camera comes before THETA because its newest panorama, date 30, is newer than THETA's,
        // date 20.
        assertEquals("Camera", Album.valueOf(albums).getDisplayName(RuntimeEnvironment.getApplication()));
        assertEquals(3L, Album.valueOf(albums).getCoverId());
        albums.moveToNext();
        assertEquals("THETA", Album.valueOf(albums).getDisplayName(RuntimeEnvironment.getApplication()));
        assertEquals(2L, Album.valueOf(albums).getCoverId());
    }

    @Test
    public void selectionWithoutExtensionsHasNoArguments() {
        PhotoCursorLoaderHelper helper = new PhotoCursorLoaderHelper(EnumSet.noneOf(MimeType.class));
        // With no extensions, the plain sphere selection is used and no argument array is built.
        assertEquals(PhotoCursorLoaderHelper.PHOTO_SELECTION_SPHERE, helper.getSelection());
        assertNull(helper.getSelectionArg());
    }
}
