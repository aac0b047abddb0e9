/*
 * Base fragment that loads the JPEG and MP4 media of one album through an AlbumPhotoCollection and
 * hands the result to a subclass through onLoadMediaItems. A load starts from the "album" argument
 * in onCreateView or from a later setAlbum call. The collection then calls back onLoad, which
 * sorts the cursor rows into photo and video lists and closes the cursor. When the selected album
 * reports isAll(), entries stored in the edit database are merged in and the whole set is sorted
 * by creation date. The selected album is written to and read back from the saved instance state,
 * so it survives recreation.
 */
package com.calnotor.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.internal.model.AlbumPhotoCollection;
import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.calnotor.model.MediaItem;
import com.calnotor.model.MediaItems;

import java.util.ArrayList;

public abstract class AlbumMediaFragment extends Fragment implements AlbumPhotoCollection.AlbumPhotoCallbacks {
    private static final  Logger LOG = new Logger(AlbumMediaFragment.class.getSimpleName());
    private static final  String ALBUM_KEY = "mSelectedAlbum";

    protected final AlbumPhotoCollection photoCollection = new AlbumPhotoCollection();

    protected Album mSelectedAlbum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.i("onCreateView() getActivity(): " + (getActivity() == null));
        // Assumes the fragment was created with an arguments Bundle, since getArguments() is
        // dereferenced directly. A Bundle without an "album" entry only skips the initial load.
        final Album album = getArguments().getParcelable("album");

        // The collection is registered on every view creation and released in onDestroyView, so
        // the two calls stay paired across view rebuilds.
        photoCollection.onCreate(getActivity(), this,MimeType.of(MimeType.JPEG,MimeType.MP4));

        if (album != null) {
            mSelectedAlbum = album;
        }

        // A load needs an attached activity; without one, mSelectedAlbum is still kept for saved
        // state and for a later setAlbum.
        if (album != null && getActivity() != null) {
            photoCollection.load(album);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOG.i("onViewCreated()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LOG.i("onDestroyView()");

        // Releases the collection set up in onCreateView so that no callbacks arrive after the
        // view is gone.
        photoCollection.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LOG.i("onSaveInstanceState");

        outState.putParcelable(ALBUM_KEY, mSelectedAlbum);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        LOG.i("onViewStateRestored");

        // The album from the arguments or from setAlbum takes precedence, so the saved value is
        // used only when neither set one.
        if (mSelectedAlbum == null && savedInstanceState != null) {
            mSelectedAlbum = savedInstanceState.getParcelable(ALBUM_KEY);
        }
    }

    @Override
    public void onLoad(Cursor cursor) {
        // A cursor that is already closed delivers nothing to the subclass.
        if (cursor.isClosed()) {
            return;
        }

        LOG.i("onLoad: " + cursor.getCount());

        MediaItems mediaItems = extractMediaData(cursor);

        onLoadMediaItems(mediaItems);

        // The cursor is closed only after the subclass has consumed the items, so subclasses must
        // copy anything they need and not keep the cursor.
        cursor.close();
    }

    @Override
    public void onReset() {
        LOG.i("onReset()");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        LOG.i("onAttach()");
    }

    protected abstract void onLoadMediaItems(MediaItems mediaItems);

    /**
     * Walks every row from first to last and keeps only rows that MediaItem reports as image or
     * video. For example, rows of a JPEG, an MP4 and some other type give one photo and one video,
     * and the third row is dropped.
     */
    private MediaItems extractMediaData(Cursor cursor) {
        ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
        ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
        // The do-while would read an invalid row on an empty cursor, so it runs only when there is
        // at least one row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                MediaItem item = MediaItem.valueOf(cursor);
                if (item.isImage()) {
                    photos.add(item);
                } else if (item.isVideo()) {
                    videos.add(item);
                }
            } while (cursor.moveToNext());
        }

        // Only the album flagged by isAll() gets the saved edit entries mixed in, and re-sorting
        // places them among the device media by date.
        if (mSelectedAlbum != null && mSelectedAlbum.isAll()) {
            photos.addAll(getSavedMediaData(MediaType.Photo));
            videos.addAll(getSavedMediaData(MediaType.Video));
            MediaItems mediaItems = new MediaItems(photos,videos);
            mediaItems.sortByCreationDate();
            return mediaItems;
        } else {
            return new MediaItems(photos,videos);
        }
    }

    /**
     * Converts every stored edit entry of the given type into a MediaItem, with no filtering by
     * export state.
     */
    protected ArrayList<MediaItem> getSavedMediaData(MediaType type) {
        MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(getActivity());
        ArrayList<MediaEditEntry> editEntries = dbAdapter.query(type);
        ArrayList<MediaItem> savedMedias = new ArrayList<MediaItem>(editEntries.size());
        for (MediaEditEntry editEntry : editEntries) {
            savedMedias.add(MediaItem.valueOf(editEntry));
        }
        return savedMedias;
    }

    public void setAlbum(Album album) {
        setAlbum(album, null);
    }

    /**
     * A non-null context is cast to Activity and later to FragmentActivity, so it must be a
     * FragmentActivity. The album is stored even when the method returns early, which lets saved
     * state and the isAll() check in extractMediaData still see it.
     */
    public void setAlbum(Album album, Context context) {
        mSelectedAlbum = album;

        Activity activity = context != null ? (Activity) context : getActivity();

        LOG.i("setAlbum: " + "!isAdded()" +  !isAdded());

        if (activity == null || !isAdded() || mSelectedAlbum == null) {
            LOG.i("setAlbum: null");
            return;
        }

        LOG.i("setAlbum: " + album.getDisplayName(activity));

        // Re-registers the collection with this activity before loading, because the one from
        // onCreateView may have been destroyed with an earlier view.
        photoCollection.onCreate((FragmentActivity) activity, this, MimeType.of(MimeType.JPEG,MimeType.MP4));
        photoCollection.load(album);
    }
}
