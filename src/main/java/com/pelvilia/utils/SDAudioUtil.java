/*
 * Lists the device's music tracks from MediaStore and reads a track's embedded artwork.
 * getAudioListAsync shows a blocking progress dialog on the UI thread, runs getList on a pool
 * thread, then dismisses the dialog and passes the list to the listener on the UI thread.
 * getThumbnail is synchronous and independent of the list.
 */
package com.pelvilia.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.calnotor.view.SeamlessProgressDialog;
import com.pelvilia.model.BgmVO;

import java.util.ArrayList;

public class SDAudioUtil {

    //    SD常にあるファイルリスト取得する
    public static void getAudioListAsync(final Context context, final Listener listener) {
        AsyncTask<Void, Void, ArrayList<BgmVO>> asyncTask = new AsyncTask<Void, Void, ArrayList<BgmVO>>() {
            SeamlessProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = new SeamlessProgressDialog(context);
                // Not cancelable, so the user cannot dismiss the dialog while the query runs.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            @Override
            protected ArrayList<BgmVO> doInBackground(Void... aVoid) {
                return getList(context);
            }

            @Override
            protected void onPostExecute(ArrayList<BgmVO> bgmVOS) {
                mProgressDialog.dismiss();
                // The listener receives the list on the UI thread; it is empty rather than null
                // when nothing is found.
                listener.onAudioListCompleted(bgmVOS);
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static ArrayList<BgmVO> getList(Context context) {
        ArrayList<BgmVO> audioList = new ArrayList<BgmVO>();
        String[] columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA};
        // Restricts the query to entries MediaStore flags as music.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor cr = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, null);
        // A null cursor yields an empty list.
        if (cr != null) {
            cr.moveToFirst();
            // Walks the cursor by count after moveToFirst, so an empty result adds nothing.
            for (int i = 0; i < cr.getCount(); i++) {
                long id = cr.getLong(cr.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cr.getString(cr.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = cr.getString(cr.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                // Each entry's playable Uri is built from its MediaStore id rather than a file
                // path.
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                audioList.add(new BgmVO(id, contentUri, title, artist, null));
                cr.moveToNext();
            }
            cr.close();
        }
        return audioList;
    }

    /**
     * Returns the decoded embedded album art, or null when the source cannot be read, has no
     * embedded picture or the bytes do not decode.
     */
    public static Bitmap getThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap thumb = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] albumArtBytes = null;
        try {
            mmr.setDataSource(context, uri);
            albumArtBytes = mmr.getEmbeddedPicture();
        } catch (Exception e) {
            //    unreadable source: no thumbnail
        }
        try {
            // Released whether or not reading succeeded, before any decoding.
            mmr.release();
        } catch (java.io.IOException e) {
            //    nothing left to free
        }
        if (albumArtBytes != null) {
            thumb = BitmapFactory.decodeByteArray(albumArtBytes, 0, albumArtBytes.length, options);
        }
        return thumb;
    }

    public interface Listener {
        void onAudioListCompleted(ArrayList<BgmVO> list);
    }
}
