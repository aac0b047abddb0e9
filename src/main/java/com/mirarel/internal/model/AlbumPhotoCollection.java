/*
 * Runs the media loader of one album for a screen and hands the cursor to its callbacks.
 */
package com.mirarel.internal.model;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.internal.loader.AlbumMediaLoader;

import java.lang.ref.WeakReference;
import java.util.Set;

public class AlbumPhotoCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id 2 differs from DevicePhotoAlbumCollection's 1, so both collections can run on the same
     * activity's LoaderManager.
     */
    private static final int LOADER_ID = 2;
    private static final String ARGS_ALBUM = "ARGS_ALBUM";
    private static final String ARGS_ENABLE_CAPTURE = "ARGS_ENABLE_CAPTURE";

    /**
     * A weak reference, so the collection does not keep the activity alive; get() can return null
     * once the activity is gone.
     */
    private WeakReference<FragmentActivity> mContext;
    private LoaderManager mLoaderManager;
    private AlbumPhotoCallbacks mCallbacks;
    private Set<MimeType> mMimeTypes;

    /**
     * Must be called before load, since load uses mLoaderManager without a null check.
     */
    public void onCreate(FragmentActivity context, AlbumPhotoCallbacks callbacks, Set<MimeType> mimeTypes) {
        mContext = new WeakReference<>(context);
        mLoaderManager = LoaderManager.getInstance(context);
        mCallbacks = callbacks;
        mMimeTypes = mimeTypes;
    }

    /**
     * After the loader is destroyed, clearing mCallbacks stops any late result from reaching the
     * screen.
     */
    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        mCallbacks = null;
    }

    public void load(Album album) {
        load(album, false);
    }

    public void load(Album album, boolean enableCapture) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ALBUM, album);
        args.putBoolean(ARGS_ENABLE_CAPTURE, enableCapture);
        // restartLoader drops any load still running and starts a new one with these args, so
        // switching albums replaces the earlier result.
        mLoaderManager.restartLoader(LOADER_ID, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The album and the capture flag come from this restart's Bundle, not from fields, so
        // every load uses the values it was started with.
        Album album = args.getParcelable(ARGS_ALBUM);
        return AlbumMediaLoader.newInstance(mContext.get(), album, mMimeTypes, args.getBoolean(ARGS_ENABLE_CAPTURE, false));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor handed over earlier is about to be closed, so the callbacks must stop using
        // it.
        if (mCallbacks != null) {
            mCallbacks.onReset();
        }
    }

    public interface AlbumPhotoCallbacks {
        void onLoad(Cursor cursor);

        void onReset();
    }
}
