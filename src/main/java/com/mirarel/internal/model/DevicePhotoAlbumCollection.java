/*
 * Runs the album loader for a screen and hands the album cursor to its callbacks.
 */
package com.mirarel.internal.model;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.mirarel.MimeType;
import com.mirarel.internal.loader.AlbumLoader;

import java.lang.ref.WeakReference;
import java.util.Set;

public class DevicePhotoAlbumCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id 1 differs from AlbumPhotoCollection's 2, so both loaders can share the activity's
     * LoaderManager.
     */
    private static final int LOADER_ID = 1;

    /**
     * A weak reference, so the activity is not kept alive; get() may return null after the
     * activity is destroyed.
     */
    private WeakReference<FragmentActivity> mContext;
    private LoaderManager mLoaderManager;
    private DevicePhotoAlbumCallbacks mCallbacks;
    private Set<MimeType> mMimeTypes;

    /**
     * Must be called before loadAlbums, which uses mLoaderManager without a null check.
     */
    public void onCreate(FragmentActivity context, DevicePhotoAlbumCallbacks callbacks, Set<MimeType> mimeTypes) {
        mContext = new WeakReference<>(context);
        mLoaderManager = LoaderManager.getInstance(context);
        mCallbacks = callbacks;
        mMimeTypes = mimeTypes;
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        // A null mCallbacks makes any result that arrives late go nowhere.
        mCallbacks = null;
    }

    public void loadAlbums() {
        // No args are needed, because the loader takes its MIME types from the field; restarting
        // discards any load still running.
        mLoaderManager.restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return AlbumLoader.newInstance(mContext.get(), mMimeTypes);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor passed to onLoad is about to be closed, so the callbacks should drop it.
        if (mCallbacks != null) {
            mCallbacks.onReset();
        }
    }

    public interface DevicePhotoAlbumCallbacks {
        void onLoad(Cursor cursor);

        void onReset();
    }
}
