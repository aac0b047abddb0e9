/*
 * Loads the buckets that hold pickable photos and videos, newest first, one row per bucket with
 * its newest item as cover, behind a pseudo album "All".
 */
package com.mirarel.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;

import java.util.HashSet;
import java.util.Set;

public class AlbumLoader extends CursorLoader {

    /**
     * The same four columns serve as the projection of the Files query and as the columns of both
     * MatrixCursors, so groupByBucket reads them by index: 0 bucket id, 1 bucket name, 2 item id,
     * 3 path.
     */
    private static final String[] QUERY = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA};

    private AlbumLoader(Context context, MediaSelection selection) {
        // One query on the Files table covers images and videos together, and sorting by
        // DATE_TAKEN descending is what makes the first row seen for each bucket its newest item.
        super(context, MediaStore.Files.getContentUri("external"), QUERY, selection.selection,
                selection.selectionArgs, MediaStore.MediaColumns.DATE_TAKEN + " DESC");
    }

    public static CursorLoader newInstance(Context context, Set<MimeType> mimeTypes) {
        return new AlbumLoader(context, new MediaSelection(mimeTypes));
    }

    @Override
    public Cursor loadInBackground() {
        // The query may return null, which groupByBucket turns into an "All" row alone.
        return groupByBucket(super.loadInBackground());
    }

    /** Rows come newest first, so the first row of each bucket is its cover. */
    static Cursor groupByBucket(Cursor media) {
        MatrixCursor albums = new MatrixCursor(QUERY);
        // With no rows at all, "All" keeps "-1" as both its cover id and its path.
        String allCover = String.valueOf(-1);
        String allPath = String.valueOf(-1);
        Set<String> seen = new HashSet<>();
        MatrixCursor buckets = new MatrixCursor(QUERY);
        if (media != null) {
            while (media.moveToNext()) {
                String bucket = media.getString(0);
                // seen is empty only while the first row is read, so "All" takes the newest item
                // overall as its cover.
                if (seen.isEmpty()) {
                    allCover = media.getString(2);
                    allPath = media.getString(3);
                }
                // The first row of a bucket opens its album; later rows of that bucket are
                // dropped. Rows with a null bucket id share the key "null" and so collapse into
                // one album. Example: rows (b1, x), (b2, y), (b1, z) give All cover x, then b1
                // with cover x and b2 with cover y.
                if (seen.add(String.valueOf(bucket))) {
                    buckets.addRow(new Object[]{bucket, media.getString(1), media.getString(2), media.getString(3)});
                }
            }
            // The source cursor can be closed here because every value needed was already copied
            // into buckets.
            media.close();
        }
        // "All" is always the first row, ahead of the buckets in order of their newest item.
        albums.addRow(new Object[]{Album.ALBUM_ID_ALL, "All", allCover, allPath});
        for (buckets.moveToFirst(); !buckets.isAfterLast(); buckets.moveToNext()) {
            albums.addRow(new Object[]{buckets.getString(0), buckets.getString(1), buckets.getString(2), buckets.getString(3)});
        }
        buckets.close();
        return albums;
    }
}
