/*
 * Loads the images of one bucket, or of every bucket for the "All" album, and returns them newest
 * first by their Exif date. newInstance combines the helper's aspect-ratio and extension filter
 * with an optional bucket clause. loadInBackground reads each file's Exif DateTime and rebuilds
 * every row as a one-row cursor carrying that time in DATE_TAKEN. It then sorts those cursors with
 * ComparableList and merges them. When capture is enabled and the device has a camera, a "Capture"
 * row is prepended.
 */
package com.mirarel.tpv.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.mixi.compatibility.android.provider.MediaStoreCompat;

public class PhotoMediaLoader extends CursorLoader {

    public static final String TAG = "PhotoMediaLoader";
    private static final boolean DEBUG_LOG = false;

    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN};

    /**
     * This is set only through the four-argument newInstance, because the album-only overload
     * passes false on both of its paths.
     */
    private final boolean mEnableCapture;

    public PhotoMediaLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean enableCapture) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mEnableCapture = enableCapture;
    }

    public static CursorLoader newInstance(Context context, Album album, Set<MimeType> mimeTypes) {
        // The "All" album gets no bucket clause, so it spans every image the helper's filter
        // admits.
        if (album.isAll()) {
            PhotoCursorLoaderHelper helper = new PhotoCursorLoaderHelper(mimeTypes);
            String selection = helper.getSelection();
            String[] selectionArgs = helper.getSelectionArg();

            return new PhotoMediaLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    selection, selectionArgs, PhotoCursorLoaderHelper.PHOTO_ORDER_BY, false);
        } else {
            return newInstance(context, album, mimeTypes, false);
        }
    }

    public static CursorLoader newInstance(Context context, Album album, Set<MimeType> mimeTypes, boolean enableCapture) {
        PhotoCursorLoaderHelper helper = new PhotoCursorLoaderHelper(mimeTypes);
        String selection = helper.getSelection();
        String[] selectionArgs = helper.getSelectionArg();

        if (album.isAll()) {
            return new PhotoMediaLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    selection, selectionArgs, PhotoCursorLoaderHelper.PHOTO_ORDER_BY, enableCapture);
        }

        List<String> tmpSelectionArg = new ArrayList<>();
        // The album id goes first because the bucket placeholder comes before the helper's
        // placeholders in the final selection. For example, album "42" with extensions jpg and png
        // gives {"42", "%jpg", "%png"}.
        tmpSelectionArg.add(album.getId());

        if (selectionArgs != null) {
            tmpSelectionArg.addAll(Arrays.asList(selectionArgs));
        }

        selectionArgs = tmpSelectionArg.toArray(new String[tmpSelectionArg.size()]);
        selection = MediaStore.Images.Media.BUCKET_ID + " = ?"
                + " AND " + selection;

        return new PhotoMediaLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, selectionArgs, PhotoCursorLoaderHelper.PHOTO_ORDER_BY, enableCapture);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();

        // Rebuild each row with the Exif date so rows can be sorted by it
        List<Cursor> rows = new ArrayList<>();
        // An empty result is returned as the query produced it, with no Exif pass.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // This stays 0 when the path is null, the file cannot be read, or the tag is
                // absent or unparseable, so such rows sort after every dated one.
                long dateTaken = 0L;
                if (path != null) {
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        String dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
                        if (dateStr != null) {
                            // Exif DateTime carries no time zone, so it is parsed in the device's
                            // default zone.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                            Date date = sdf.parse(dateStr);
                            dateTaken = date.getTime();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // The DATE_TAKEN column of the output now holds the Exif time instead of the
                // MediaStore value.
                MatrixCursor row = new MatrixCursor(PROJECTION);
                row.addRow(new Object[]{id, name, path, dateTaken});
                rows.add(row);
            } while (cursor.moveToNext());

            if (rows.size() > 0) {
                cursor.close();
                // Collections.sort is stable, so rows with equal Exif times, including all undated
                // ones, keep the "_id DESC" order of the query.
                Collections.sort(rows, new ComparableList(false));
                cursor = new MergeCursor(rows.toArray(new Cursor[0]));
            }
        }

        if (mEnableCapture && MediaStoreCompat.hasCameraFeature(getContext())) {
            MatrixCursor dummyPhoto = new MatrixCursor(PROJECTION);
            // The capture row uses -1 as its id, "Capture" as both name and path, and 0 as its
            // date. It is placed ahead of all photos.
            dummyPhoto.addRow(new Object[]{-1l, "Capture", "Capture", 0});
            return new MergeCursor(new Cursor[]{dummyPhoto, cursor});
        } else {
            return cursor;
        }
    }

    /**
     * Orders one-row cursors by their DATE_TAKEN value: direction true sorts ascending and false
     * sorts descending. Each compare moves both cursors to their first row before reading.
     */
    public static class ComparableList implements Comparator {
        boolean direction;

        public ComparableList(boolean direction) {
            this.direction = direction;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Cursor c1 = (Cursor) o1;
            c1.moveToFirst();
            long i1 = c1.getLong(c1.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

            Cursor c2 = (Cursor) o2;
            c2.moveToFirst();
            long i2 = c2.getLong(c2.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

            if (i1 == i2) {
                return 0;
            } else if (direction ? i1 < i2 : i2 < i1) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
