/*
 * Loads the list of video buckets for an album picker. newInstance builds a query from
 * VideoCursorLoaderHelper that filters videos by aspect ratio and file extension and collapses
 * them to one row per bucket. loadInBackground then puts a synthetic "All" row ahead of the real
 * buckets.
 */
package com.mirarel.tpv.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;

import java.util.Set;

public class VideoAlbumLoader extends CursorLoader {

    public static final String TAG = "VideoAlbumLoader";

    /**
     * Column order matters: GROUP BY 1 in the selection refers to the first column, BUCKET_ID, and
     * the synthetic row must fill these same four columns in this order.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA};
    /**
     * "-1" fills both the media id and the path of the synthetic row, because no video backs it.
     */
    private static final String MEDIA_ID_DUMMY = String.valueOf(-1);

    public VideoAlbumLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    public static CursorLoader newInstance(Context context, Set<MimeType> mimeTypes) {
        VideoCursorLoaderHelper helper = new VideoCursorLoaderHelper(mimeTypes);
        // Appending the group-by fragment turns one row per video into one row per bucket.
        // MAX(datetaken) DESC then lists the bucket holding the newest video first.
        String selection = helper.getSelection() + " AND " + VideoCursorLoaderHelper.VIDEO_BUCKET_GROUP_BY;
        String[] selectionArgs = helper.getSelectionArg();

        return new VideoAlbumLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, selectionArgs,
                VideoCursorLoaderHelper.VIDEO_BUCKET_ORDER_BY);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor allAlbums = super.loadInBackground();
        // Prepend a pseudo album that stands for all videos
        MatrixCursor dummyAlbum = new MatrixCursor(PROJECTION);
        dummyAlbum.addRow(new String[]{Album.ALBUM_ID_ALL, "All", MEDIA_ID_DUMMY, MEDIA_ID_DUMMY});
        // MergeCursor reads its cursors in sequence, so the "All" row is always at position 0 and
        // real buckets start at position 1.
        return new MergeCursor(new Cursor[]{dummyAlbum, allAlbums});
    }
}
