/*
 * Loads the pickable photos and videos of one bucket, or of all buckets for the "All" album,
 * newest first, with the columns the timeline and MediaItem read.
 */
package com.mirarel.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jp.mixi.compatibility.android.provider.MediaStoreCompat;

public class AlbumMediaLoader extends CursorLoader {

    /**
     * These columns, in this order, are shared by the query, the empty fallback and the capture
     * row, so MergeCursor sees matching columns.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.Video.Media.DURATION};

    /**
     * Whether a capture row is put before the media rows.
     */
    private final boolean mEnableCapture;

    private AlbumMediaLoader(Context context, String selection, String[] selectionArgs, boolean enableCapture) {
        super(context, MediaStore.Files.getContentUri("external"), PROJECTION, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        mEnableCapture = enableCapture;
    }

    public static CursorLoader newInstance(Context context, Album album, Set<MimeType> mimeTypes, boolean enableCapture) {
        MediaSelection media = new MediaSelection(mimeTypes);
        // The "All" album uses the media selection alone; any other album also filters on its
        // bucket id.
        if (album.isAll()) {
            return new AlbumMediaLoader(context, media.selection, media.selectionArgs, enableCapture);
        }
        List<String> args = new ArrayList<>();
        // The bucket id goes first because its "?" comes before the placeholders of the media
        // selection; the argument order must match the order of the placeholders.
        args.add(album.getId());
        args.addAll(Arrays.asList(media.selectionArgs));
        return new AlbumMediaLoader(context, MediaStore.Images.Media.BUCKET_ID + " = ? AND " + media.selection,
                args.toArray(new String[0]), enableCapture);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        if (cursor == null) {
            // A null query result becomes an empty cursor, so callers always get a cursor.
            cursor = new MatrixCursor(PROJECTION);
        }
        // The capture row is added only when the caller asked for it and hasCameraFeature answers
        // true.
        if (mEnableCapture && MediaStoreCompat.hasCameraFeature(getContext())) {
            MatrixCursor capture = new MatrixCursor(PROJECTION);
            // A placeholder row with id -1 and MEDIA_TYPE_NONE, its values in PROJECTION order.
            // Putting it first in the MergeCursor makes it the first item shown.
            capture.addRow(new Object[]{-1L, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, "Capture", "Capture", 0, 0, 0L, 0L});
            return new MergeCursor(new Cursor[]{capture, cursor});
        }
        return cursor;
    }
}
