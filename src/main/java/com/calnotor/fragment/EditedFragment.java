/*
 * Fragment that lists items from the edit database, filtered by tab (all, edited, exported) and by
 * projection type, and shows either photos or videos in one of three list modes. On attach it
 * registers itself with HomeActivity. onCreateView wires the recycler's tap, scroll and fling
 * handling and restores the saved list mode from preferences, and onViewCreated triggers the first
 * load. reloadMediaItems queries the database, getAdapter picks a per-mode cached adapter for the
 * current photo or video list, and setCurrentAdapter installs it with a matching layout manager
 * while carrying over the selection. Tapping an edited item opens the video or image editor for a
 * result through the host activity.
 */
package com.calnotor.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity;
import com.calnotor.activity.HomeActivity;
import com.calnotor.adapter.FlatViewAdapter;
import com.calnotor.adapter.FlexibleViewAdapter;
import com.calnotor.adapter.HomeListAdapter;
import com.calnotor.adapter.ThumbViewAdapter;
import com.calnotor.model.MediaItem;
import com.calnotor.model.MediaItems;
import com.calnotor.utils.HomeItemClickListener;
import com.calnotor.view.HitRectRecyclerView;
import com.calnotor.view.HomeListHeaderView;
import com.calnotor.view.HomeTabView;
import com.calnotor.viewholder.FlexibleViewHolder;
import com.pelvilia.activity.SelectTypeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List of saved, edited and exported media items.
 */
public class EditedFragment extends Fragment implements HomeItemClickListener.OnItemClickListener,
        HomeListAdapter.OnClickShareListener {
    public static final String TITLE = "EDITED";
    /**
     * Intent extra carrying the item's creation date as a string formatted by MediaItem.
     */
    public static final String EXTRA_CREATE_IMAGE_TIME = "create_image_time";
    /**
     * Intent extra carrying the moment of selection, from System.currentTimeMillis().
     */
    public static final String EXTRA_SELECT_IMAGE_TIME = "select_image_time";

    /**
     * Chooses whether getAdapter shows the photo or the video list of mediaItems.
     */
    private HomeListHeaderView.HomeListType currentType = HomeListHeaderView.HomeListType.PhotoList;
    /**
     * Replaced in onCreateView by the mode saved in preferences, and changed later through
     * onListModeSelected.
     */
    private HomeListHeaderView.HomeListMode currentMode = HomeListHeaderView.HomeListMode.Timeline;
    private HomeListAdapter currentAdapter;
    private HitRectRecyclerView recyclerView;
    private ThumbViewAdapter thumbViewAdapter;
    private FlatViewAdapter flatViewAdapter;
    private FlexibleViewAdapter flexibleViewAdapter;

    private static Logger LOG = new Logger(EditedFragment.class.getSimpleName());
    /**
     * Null until the first reloadMediaItems, and getAdapter dereferences it, so type or mode
     * changes before the first load would fail.
     */
    private MediaItems mediaItems;

    private HomeTabView.HomeEditedType mEditedType = HomeTabView.HomeEditedType.All;
    private MediaItem.ProjectionType mProjectionType = MediaItem.ProjectionType.ProjectionTypeNone;

    private GestureDetector gestureDetector;
    /**
     * Swipe listener that lets a fast horizontal fling turn the host's page. It always returns
     * false, so the touch is never consumed and the list keeps scrolling normally.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("DEBUG", "Fling: " + velocityX);
            int dx = Math.abs((int)velocityX);
            int dy = Math.abs((int)velocityY);
            // Integer division makes the ratio 0 whenever dx < dy, so any fling that is more
            // vertical than horizontal is ignored. For example, dx 1000 and dy 3000 give 0 and are
            // ignored, while dx 3000 and dy 2000 give 1 and continue. A dy of 0 skips the check
            // and avoids division by zero.
            if (dy > 0 && (dx / dy) < 0.5) {
                return false;
            }

            HomeActivity activity = getHomeActivity();
            if (activity != null) {
                // Only a horizontal speed above 1500 turns the page. A negative velocityX (a
                // leftward fling) passes true to flingPageRight.
                if (dx > 1500) {
                    activity.flingPageRight(velocityX < 0.0f);
                }
            }
            return false;
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers only under HomeActivity, so the activity can reach this fragment; other hosts
        // get no registration.
        if (context instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) context;
            homeActivity.setEditedFragment(this);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_edited, container, false);
        recyclerView = (HitRectRecyclerView) view.findViewById(R.id.recycler_view);

        final HomeActivity homeActivity = getHomeActivity();
        // homeActivity may be null when the host is not HomeActivity, and both the click listener
        // and the scroll forwarding receive or check it as is.
        recyclerView.addOnItemTouchListener(new HomeItemClickListener(homeActivity, this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (homeActivity != null) {
                    // Forwards each vertical scroll delta so the activity can react to list
                    // scrolling.
                    homeActivity.onScrolled(recyclerView, dy);
                }
            }
        });

        //load previous list-mode setting
        String currentModeName = HomeListHeaderView.HomeListMode.Timeline.name();
        if (homeActivity != null) {
            SharedPreferences prefs = homeActivity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            // Falls back to Timeline when no mode was saved. valueOf throws
            // IllegalArgumentException if the stored name matches no HomeListMode constant.
            currentModeName = prefs.getString(HomeListHeaderView.SELECT_MODE, currentModeName);
        }
        currentMode = HomeListHeaderView.HomeListMode.valueOf(currentModeName);

        gestureDetector = new GestureDetector(homeActivity, gestureListener);
        // Every raw touch on the list also goes to the gesture detector, whose result decides
        // whether the touch counts as consumed.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        return view;
    }

    /**
     * initialize media items
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading waits until the view exists because setCurrentAdapter looks up the recycler
        // through getView().
        setEditedType(mEditedType);
    }

    public void setEditedType(HomeTabView.HomeEditedType type) {
        LOG.i("setEditedType: " + type);

        mEditedType = type;

        reloadMediaItems();
    }

    public void setProjection(MediaItem.ProjectionType projection) {
        LOG.i("setProjection: " + projection);

        mProjectionType = projection;

        reloadMediaItems();
    }

    /**
     * Rebuilds mediaItems for the current tab and projection, then reinstalls the adapter. A
     * detached fragment returns without loading, and an unknown tab keeps the previous list.
     */
    private void reloadMediaItems() {
        if (!isAdded()) {
            return;
        }

        MediaItems mediaItems;
        switch (mEditedType) {
            case All:
                mediaItems = loadAllSavedMediaData();
                break;
            case Edited:
                mediaItems = loadEditedMediaData();
                break;
            case Exported:
                mediaItems = loadExportedMediaData();
                break;
            default:
                return;
        }

        this.mediaItems = mediaItems;

        // The adapter is rebuilt even if type and mode are unchanged, so cached adapters receive
        // the freshly queried lists.
        HomeListAdapter adapter = getAdapter(currentType, currentMode);
        setCurrentAdapter(adapter);
    }

    /**
     * With no projection filter this returns every stored photo and video. With a filter it keeps
     * only entries that are not exported, have edit data and match the projection, so exported
     * items are left out in that case.
     */
    private MediaItems loadAllSavedMediaData() {
        MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(getHomeActivity());
        ArrayList<MediaEditEntry> editEntries;
        // Photo
        editEntries = dbAdapter.query(MediaType.Photo);
        ArrayList<MediaItem> savedPhotos = new ArrayList<MediaItem>(editEntries.size());

        if (mProjectionType != MediaItem.ProjectionType.ProjectionTypeNone) {
            for (MediaEditEntry editEntry : editEntries) {
                if (!editEntry.isExported()) {
                    if (editEntry.editData == null) {
                        continue;
                    }

                    // Compares against the basic form of the selected projection, the type stored
                    // in each entry's edit data.
                    if (editEntry.editData.projectionType == mProjectionType.toBasicProjectionType()) {
                        savedPhotos.add(MediaItem.valueOf(editEntry));
                    }
                }
            }
        } else {
            for (MediaEditEntry editEntry : editEntries) {
                savedPhotos.add(MediaItem.valueOf(editEntry));
            }
        }


        // Video
        editEntries = dbAdapter.query(MediaType.Video);
        ArrayList<MediaItem> savedVideos = new ArrayList<MediaItem>(editEntries.size());

        if (mProjectionType != MediaItem.ProjectionType.ProjectionTypeNone) {
            for (MediaEditEntry editEntry : editEntries) {
                if (!editEntry.isExported()) {
                    if (editEntry.editData == null) {
                        continue;
                    }

                    if (editEntry.editData.projectionType == mProjectionType.toBasicProjectionType()) {
                        savedVideos.add(MediaItem.valueOf(editEntry));
                    }
                }
            }
        } else {
            for (MediaEditEntry editEntry : editEntries) {
                savedVideos.add(MediaItem.valueOf(editEntry));
            }
        }


        MediaItems mediaItems = new MediaItems(savedPhotos, savedVideos);
        mediaItems.sortByCreationDate();

        return mediaItems;
    }


    /**
     * Exported entries are always excluded here. The projection filter then works as in
     * loadAllSavedMediaData, dropping entries without edit data.
     */
    private MediaItems loadEditedMediaData() {
        MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(getHomeActivity());
        ArrayList<MediaEditEntry> editEntries;
        // Photo
        editEntries = dbAdapter.query(MediaType.Photo);
        ArrayList<MediaItem> savedPhotos = new ArrayList<MediaItem>(editEntries.size());

        if (mProjectionType != MediaItem.ProjectionType.ProjectionTypeNone) {
            for (MediaEditEntry editEntry : editEntries) {
                if (editEntry.isExported())
                    continue;

                if (editEntry.editData == null) {
                    continue;
                }

                if (editEntry.editData.projectionType == mProjectionType.toBasicProjectionType()) {
                    savedPhotos.add(MediaItem.valueOf(editEntry));
                }
            }
        } else {
            for (MediaEditEntry editEntry : editEntries) {
                if (editEntry.isExported())
                    continue;
                savedPhotos.add(MediaItem.valueOf(editEntry));
            }
        }


        // Video
        editEntries = dbAdapter.query(MediaType.Video);
        ArrayList<MediaItem> savedVideos = new ArrayList<MediaItem>(editEntries.size());

        if (mProjectionType != MediaItem.ProjectionType.ProjectionTypeNone) {
            for (MediaEditEntry editEntry : editEntries) {
                if (editEntry.isExported())
                    continue;

                if (editEntry.editData == null) {
                    continue;
                }

                if (editEntry.editData.projectionType == mProjectionType.toBasicProjectionType()) {
                    savedVideos.add(MediaItem.valueOf(editEntry));
                }
            }
        } else {
            for (MediaEditEntry editEntry : editEntries) {
                if (editEntry.isExported())
                    continue;
                savedVideos.add(MediaItem.valueOf(editEntry));
            }
        }


        MediaItems mediaItems = new MediaItems(savedPhotos, savedVideos);
        mediaItems.sortByCreationDate();

        return mediaItems;
    }

    /**
     * Keeps only exported entries and applies no projection filter, so setProjection does not
     * change this tab's contents.
     */
    private MediaItems loadExportedMediaData() {
        MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(getHomeActivity());
        ArrayList<MediaEditEntry> editEntries;
        // Photo
        editEntries = dbAdapter.query(MediaType.Photo);
        ArrayList<MediaItem> savedPhotos = new ArrayList<MediaItem>(editEntries.size());
        for (MediaEditEntry editEntry : editEntries) {
            if (!editEntry.isExported())
                continue;
            savedPhotos.add(MediaItem.valueOf(editEntry));
        }


        // Video
        editEntries = dbAdapter.query(MediaType.Video);
        ArrayList<MediaItem> savedVideos = new ArrayList<MediaItem>(editEntries.size());
        for (MediaEditEntry editEntry : editEntries) {
            if (!editEntry.isExported())
                continue;
            savedVideos.add(MediaItem.valueOf(editEntry));
        }


        MediaItems mediaItems = new MediaItems(savedPhotos, savedVideos);
        mediaItems.sortByCreationDate();

        return mediaItems;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the Timeline (flexible) adapter has texture views to pause. The cast assumes every
        // visible child uses a FlexibleViewHolder.
        if (recyclerView != null && currentAdapter instanceof FlexibleViewAdapter) {
            for (int i = 0 ; i < recyclerView.getChildCount() ; i++) {
                FlexibleViewHolder holder = (FlexibleViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder != null)
                    holder.photoTextureView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the same visible texture views that onPause paused. Rows bound later are not
        // covered by this loop.
        if (recyclerView != null && currentAdapter instanceof FlexibleViewAdapter) {
            for (int i = 0 ; i < recyclerView.getChildCount() ; i++) {
                FlexibleViewHolder holder = (FlexibleViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder != null)
                    holder.photoTextureView.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the three adapters' caches before the base class tears the fragment down.
        // Adapters never created are skipped.
        resetAdapterCache();
        super.onDestroy();
    }

    private void resetAdapterCache() {
        if (thumbViewAdapter != null) {
            thumbViewAdapter.resetCache();
        }

        if (flexibleViewAdapter != null) {
            flexibleViewAdapter.resetCache();
        }

        if (flatViewAdapter != null) {
            flatViewAdapter.resetCache();
        }
    }

    /**
     * position indexes the current adapter's list, so it must come from the adapter being shown.
     * Items that are not edited do nothing when tapped.
     */
    @Override
    public void onItemSelected(RecyclerView.ViewHolder holder, int position) {
        MediaItem mediaItem = (MediaItem) currentAdapter.getMediaItems().get(position);

        HomeActivity activity = getHomeActivity();
        // return when activity is null
        if (mediaItem == null || activity == null)
            return;

        // Edited
        if (mediaItem.isEdited()) {
            MediaEditEntry editEntry = mediaItem.getEditEntry();
            // Editor
            if (mediaItem.isVideo()) {
                // Edited videos go to SelectTypeActivity and edited images to EditMainActivity.
                // Both get the item URI, the edit entry's uuid and the two timing extras, and
                // return to the activity under separate request codes.
                Intent intent = new Intent(activity, SelectTypeActivity.class);
                intent.setData(mediaItem.getUri(getContext()));
                intent.putExtra("MediaEditEntry", editEntry.uuid);
                intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
                intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(activity));
                activity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_VIDEO_FROM_HOME);
            } else {
                Intent intent = new Intent(activity, EditMainActivity.class);
                intent.setData(mediaItem.getUri(getContext()));
                intent.putExtra("MediaEditEntry", editEntry.uuid);
                intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
                intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(activity));
                activity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_IMAGE_FROM_HOME);
            }
        }
    }

    public void onListTypeSelected(HomeListHeaderView.HomeListType type) {
        LOG.i("onListTypeSelected: " + type.name());

        // Re-selecting the same type is ignored, so no adapter rebuild happens.
        if (currentType != type) {
            this.currentType = type;
            HomeListAdapter adapter = getAdapter(currentType, currentMode);
            setCurrentAdapter(adapter);
        }
    }


    public void onListModeSelected(HomeListHeaderView.HomeListMode mode) {
        LOG.i("onListModeSelected: " + getResources().getString(mode.getTitleId()));

        // Re-selecting the same mode is ignored. A change swaps both the adapter and the layout
        // manager.
        if (currentMode != mode) {
            this.currentMode = mode;
            HomeListAdapter adapter = getAdapter(currentType, currentMode);
            setCurrentAdapter(adapter);
        }
    }

    /**
     * Copies the selected items from the outgoing adapter before the swap, so the selection
     * survives type and mode changes. The recycler is looked up again through getView(), so this
     * must run only while the view exists.
     */
    private void setCurrentAdapter(HomeListAdapter adapter) {
        if (currentAdapter != null) {
            adapter.setSelectedItems(currentAdapter.getSelectedItems());
        }

        currentAdapter = adapter;
        recyclerView = (HitRectRecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(getLayoutManager(currentMode));
        recyclerView.setAdapter(currentAdapter);
    }

    /**
     * Thumbnail uses a three-column grid, and every other mode uses a vertical linear list. A new
     * manager is built on each call.
     */
    private RecyclerView.LayoutManager getLayoutManager(HomeListHeaderView.HomeListMode mode) {
        RecyclerView.LayoutManager layoutManager;
        switch (mode) {
            case Thumbnail:
                layoutManager = new GridLayoutManager(getHomeActivity(), 3);
                break;
            case Flat:
                layoutManager = new LinearLayoutManager(getHomeActivity());
                break;
            case Timeline:
                layoutManager = new LinearLayoutManager(getHomeActivity());
                break;
            default:
                layoutManager = new LinearLayoutManager(getHomeActivity());
                break;
        }
        return layoutManager;
    }

    /**
     * Picks the photo list unless the type is VideoList, then returns the one cached adapter for
     * the mode. The adapter is created with the share listener on first use and only gets new
     * items afterwards.
     */
    private HomeListAdapter getAdapter(HomeListHeaderView.HomeListType type, HomeListHeaderView.HomeListMode mode) {
        List<MediaItem> mediaItems = this.mediaItems.getPhotos();
        if (type == HomeListHeaderView.HomeListType.VideoList) {
            mediaItems = this.mediaItems.getVideos();
        }

        switch (mode) {
            case Thumbnail:
                if (thumbViewAdapter == null) {
                    thumbViewAdapter = new ThumbViewAdapter(getHomeActivity(), mediaItems);
                    thumbViewAdapter.setOnClickShareListener(this);
                } else {
                    thumbViewAdapter.setMediaItems(mediaItems);
                }

                return thumbViewAdapter;
            case Flat:
                if (flatViewAdapter == null) {
                    flatViewAdapter = new FlatViewAdapter(getHomeActivity(), mediaItems);
                    flatViewAdapter.setOnClickShareListener(this);
                } else {
                    flatViewAdapter.setMediaItems(mediaItems);
                }

                return flatViewAdapter;
            case Timeline:
            // Timeline and any unlisted mode share the flexible adapter.
            default:
                if (flexibleViewAdapter == null) {
                    flexibleViewAdapter = new FlexibleViewAdapter(getHomeActivity(), mediaItems);
                    flexibleViewAdapter.setOnClickShareListener(this);
                } else {
                    flexibleViewAdapter.setMediaItems(mediaItems);
                }

                return flexibleViewAdapter;
        }
    }

    /**
     * The Share button of an exported item takes the same way as on the All tab.
     */
    @Override
    public void onClickShare(MediaItem mediaItem) {
        // Exported items share through the All fragment's transition. Nothing happens if the
        // activity or that fragment is missing.
        HomeActivity activity = getHomeActivity();
        if (activity != null && activity.getAllFragment() != null) {
            activity.getAllFragment().shareScreenTransition(mediaItem);
        }
    }

    private HomeActivity getHomeActivity() {
        // Null while detached, and the cast throws if the host is not a HomeActivity.
        return (HomeActivity)getActivity();
    }

}
