package com.mirarel.internal.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.tpv.internal.loader.PhotoCursorLoaderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;

/** The album list of the home tab: one row per bucket, newest first, behind "All". */
@RunWith(RobolectricTestRunner.class)
public class AlbumLoaderTest {

    /** Media rows, newest first, as the store sorts them for the loader. */
    public static class Store extends ContentProvider {
        static String selection;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Store.selection = selection;
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"b1", "Camera", 30L, "/dcim/Camera/c.jpg"});
            c.addRow(new Object[]{"b2", "THETA", 20L, "/dcim/THETA/b.mp4"});
            c.addRow(new Object[]{"b1", "Camera", 10L, "/dcim/Camera/a.jpg"});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void bucketsAreGroupedBehindAll() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Store.class).create(info);

        Cursor albums = AlbumLoader.newInstance(RuntimeEnvironment.getApplication(), MimeType.of(MimeType.JPEG, MimeType.MP4))
                .loadInBackground();
        assertEquals(3, albums.getCount());
        albums.moveToFirst();
        Album all = Album.valueOf(albums);
        assertTrue(all.isAll());
        assertEquals(30L, all.getCoverId());
        albums.moveToNext();
        assertEquals("Camera", Album.valueOf(albums).getDisplayName(RuntimeEnvironment.getApplication()));
        assertEquals(30L, Album.valueOf(albums).getCoverId());
        albums.moveToNext();
        assertEquals("b2", Album.valueOf(albums).getId());
        // images and videos are asked for with their own aspect rules
        assertTrue(Store.selection.contains("media_type=1 AND (width * 1000 / height = 2000)"));
        assertTrue(Store.selection.contains("media_type=3 AND (width * 1000 / height = 2000 OR"));
    }

    @Test
    public void selectionWithoutExtensionsHasNoArguments() {
        PhotoCursorLoaderHelper helper = new PhotoCursorLoaderHelper(EnumSet.noneOf(MimeType.class));
        assertEquals(PhotoCursorLoaderHelper.PHOTO_SELECTION_SPHERE, helper.getSelection());
        assertNull(helper.getSelectionArg());
    }
}
