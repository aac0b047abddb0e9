/*
 * Shows the home screen's photo or video list in one RecyclerView and swaps among three cached
 * adapters (thumbnail grid, flat list, timeline) by the current list type and display mode.
 * Selections become edit, timelapse, morphing or video-join activities, which are started for
 * result on the hosting HomeActivity. Media arrives through onLoadMediaItems, which must run
 * before any adapter is built because getAdapter reads the stored MediaItems. Selection state
 * lives in the current adapter and setCurrentAdapter carries it across adapter switches;
 * setEditButtonState rebuilds the bottom button bar from the selected count after each change.
 * Touches on the list also go to a gesture detector, so a fast horizontal fling that starts at a
 * screen edge asks the activity to change page.
 */
package com.calnotor.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity;
import com.calnotor.activity.HomeActivity;
import com.calnotor.activity.MorphingEditActivity;
import com.calnotor.activity.TimelapseFlipBookActivity;
import com.calnotor.activity.TimelapseListActivity;
import com.calnotor.adapter.FlatViewAdapter;
import com.calnotor.adapter.FlexibleViewAdapter;
import com.calnotor.adapter.HomeListAdapter;
import com.calnotor.adapter.ThumbViewAdapter;
import com.calnotor.model.MediaItem;
import com.calnotor.model.MediaItems;
import com.calnotor.model.morphing.MorphingItem;
import com.calnotor.utils.ExifUtil;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.HomeItemClickListener;
import com.calnotor.utils.MorphingUtil;
import com.calnotor.utils.ThetaImageReader;
import com.calnotor.utils.UriUtil;
import com.calnotor.utils.ViewUtil;
import com.calnotor.view.HintView;
import com.calnotor.view.HitRectRecyclerView;
import com.calnotor.view.HomeListHeaderView;
import com.calnotor.view.SelectedImage;
import com.calnotor.viewholder.FlexibleViewHolder;
import com.pelvilia.activity.SelectTypeActivity;
import com.pelvilia.activity.VideoJoinEditActivity;
import com.pelvilia.utils.MovieExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes item taps from HomeItemClickListener and share taps from whichever adapter is current, and
 * turns both into selection changes or activity launches.
 */
public class AllFragment extends AlbumMediaFragment implements HomeItemClickListener.OnItemClickListener,
        HomeListAdapter.OnClickShareListener {

    private static final Logger LOG = new Logger(AllFragment.class.getSimpleName());

    public static final String TITLE = "ALL";

    /**
     * Set in onCreateView and looked up again from the fragment view each time setCurrentAdapter
     * attaches an adapter.
     */
    private HitRectRecyclerView recyclerView;

    /**
     * One adapter per display mode, created on first use by getAdapter and reused afterwards, so a
     * mode switch only swaps the item list; resetAdapterCache clears the cache each one holds.
     */
    private FlatViewAdapter flatViewAdapter;
    private ThumbViewAdapter thumbViewAdapter;
    private FlexibleViewAdapter flexibleViewAdapter;

    /**
     * Adapter attached to the list; it owns the selection state that the edit buttons, the range
     * selection and the adapter switch all read.
     */
    private HomeListAdapter currentAdapter;
    /**
     * Latest photo and video sets from onLoadMediaItems; getAdapter dereferences it, so it must be
     * set before any adapter is requested.
     */
    private MediaItems mediaItems;

    /**
     * Photos or videos; picks the list getAdapter passes to the adapter and the button layout
     * setEditButtonState shows.
     */
    private HomeListHeaderView.HomeListType currentType = HomeListHeaderView.HomeListType.PhotoList;

    /**
     * Overwritten in onCreateView from the saved preference; decides both the adapter and the
     * layout manager.
     */
    private HomeListHeaderView.HomeListMode currentMode = HomeListHeaderView.HomeListMode.Timeline;

    /**
     * Intent extras for edit launches: the share flag marks launches from a share tap, and the two
     * times carry the launch moment in milliseconds and the item's creation date string.
     */
    public static final String EXTRA_SHARE_SCREEN = "share_screen";
    public static final String EXTRA_SELECT_IMAGE_TIME = "select_image_time";
    public static final String EXTRA_CREATE_IMAGE_TIME = "create_image_time";

    /**
     * Part of the list where the current gesture began, recorded on ACTION_DOWN and read later by
     * onFling.
     */
    private Edge isEdge = Edge.CENTER;
    /**
     * Minimum fling speed in dp per second; onFling multiplies it by display density, so at
     * density 3 a fling must exceed 900 px/s.
     */
    private static final int FLING_THRESHOLD = 300;
    /**
     * Width in dp of the left and right strips that count as screen edges for page flings.
     */
    private static final float EDGE_THRESHOLD = 50.0f;
    private GestureDetector sphereGestureDetector;

    // flag multiselect or singleselect
    private boolean mSelectMode = false;

    /**
     * Last toast shown, kept so showToast can cancel it and a new message replaces the old one at
     * once.
     */
    private Toast mToast;

    /**
     * Notified when the two-button edit bar appears or disappears; cleared in onDetach.
     */
    private OnShowMultiSelectButtonsListener onShowMultiSelectButtonsListener;

    /**
     * Inflates the layout and wires the touch, item-tap and scroll listeners and the three bottom
     * buttons, then restores the saved display mode. No adapter is created here; that waits for
     * onLoadMediaItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all, container, false);
         recyclerView = view.findViewById(R.id.recycler_view);
        final HomeActivity homeActivity = getHomeActivity();
        if (!isDetached()) {
            // The touch listener returns false, so events still reach the scrolling and item
            // listeners after edge detection has seen them.
            recyclerView.setOnTouchListener(onTouchListener);
            recyclerView.addOnItemTouchListener(new HomeItemClickListener(homeActivity, this));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (homeActivity != null) {
                        // Forwards only the vertical scroll delta to the activity.
                        homeActivity.onScrolled(recyclerView, dy);
                    }
                }
            });
        }
        // Built with the activity captured above; the touch listener feeds it every event on the
        // list.
        sphereGestureDetector = new GestureDetector(homeActivity, onSphereGestureListener);
        Button edit = view.findViewById(R.id.edit_button);
        // First button: edits a single selected item, or starts a timelapse when several photos
        // are selected.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (homeActivity == null) {
                    return;
                }
                // Clears the cache of each created adapter before another screen is launched.
                resetAdapterCache();
                ArrayList<MediaItem> selectedItems =
                        currentAdapter.getSelectedItems();
                // With one item selected, a photo goes to the image editor; a video goes to the
                // type selection screen, either reopening its edit entry or after its projection
                // type has been checked.
                if (selectedItems.size() == 1) {
                    MediaItem mediaItem = currentAdapter.getFirstSelectedMediaItem();
                    if (mediaItem.isImage()) {
                        FAUtil.sendEvent("edit_picture");
                        Intent intent = new Intent(homeActivity, EditMainActivity.class);
                        intent.setData(mediaItem.getUri(getContext()));
                        // The launch time in milliseconds is sent together with the item's
                        // creation date string.
                        intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
                        intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(homeActivity));
                        homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_IMAGE_FROM_HOME);
                    } else if (mediaItem.isVideo()) {
                        // An edited video passes its edit entry's uuid, so the next screen is
                        // keyed to that entry rather than only to the file.
                        if (mediaItem.isEdited()) {
                            MediaEditEntry editEntry = mediaItem.getEditEntry();
                            FAUtil.sendEvent("edit_video");
                            Intent intent = new Intent(homeActivity, SelectTypeActivity.class);
                            intent.setData(mediaItem.getUri(getContext()));
                            intent.putExtra("MediaEditEntry", editEntry.uuid);
                            intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
                            intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(homeActivity));
                            homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_VIDEO_FROM_HOME);
                        } else {
                            FAUtil.sendEvent("edit_video");
                            Context context = getContext();
                            Uri uri = mediaItem.getUri(context);
                            // Reads the movie's projection type; only equirectangular and
                            // dual-fisheye videos open the next screen, and any other type shows a
                            // localized access error.
                            MovieExtractor m = new MovieExtractor(context, uri);
                            MovieExtractor.MovieType type = m.getMovieType();
                            if ((type == MovieExtractor.MovieType.EQUIRECTANGULAR)
                                    || (type == MovieExtractor.MovieType.DUAL_FISH)) {
                                Intent intent = new Intent(homeActivity, SelectTypeActivity.class);
                                intent.setData(uri);
                                // The dual-fisheye type is passed under the enum class name; an
                                // equirectangular video is sent with no type extra.
                                if (type == MovieExtractor.MovieType.DUAL_FISH) {
                                    intent.putExtra(MovieExtractor.MovieType.class.getName(), type);
                                }
                                intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
                                intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(homeActivity));
                                homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_VIDEO_FROM_HOME);
                            } else {
                                int resId = LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access);
                                showToast(resId);
                            }
                        }
                    }
                    // Runs for both the photo and the video branch, so the EXIF camera-model
                    // lookup is also attempted on videos.
                    sendFirebasePhotoCameraModel(mediaItem.getUri(getContext()));
                } else if (selectedItems.size() > 1) {
                    // Several items selected: storage is checked for this count at 5 fps and 4K
                    // width; on failure an OK dialog appears and nothing is launched. The same 5
                    // fps goes to the list screen.
                    if (!TimelapseFlipBookActivity.checkTimelapseStorage(selectedItems.size(), 5,
                            TimelapseFlipBookActivity.WIDTH_4K)) {
                        showStorageMessage(null);
                        return;
                    }
                    FAUtil.sendEvent("edit_timelapse");
                    Intent intent = new Intent(homeActivity, TimelapseListActivity.class);
                    intent.putExtra("timelapse_list_fps", 5);
                    // Converts the selected media into a parcelable SelectImageList for the
                    // intent.
                    intent.putParcelableArrayListExtra("timelapse_list",
                            SelectedImage.SelectImageList.fromMediaList(getContext(),
                            currentAdapter.getSelectedMediaItems()));
                    homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_TIMELAPSE_FROM_HOME);
                }
            }
        });
        Button edit2 = (Button) view.findViewById(R.id.edit_button2);
        // Second button: morphing when several photos are selected, or video joining when one or
        // more videos are selected.
        edit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (homeActivity == null) {
                    return;
                }
                // Clears temporary files before a new morphing or join session starts.
                FileUtil.clearTemp(getContext());
                resetAdapterCache();
                ArrayList<MediaItem> selectedItems =
                        currentAdapter.getSelectedItems();
                // The branch depends on the kind of the first selected item; with a single photo
                // selected neither branch runs.
                MediaItem mediaItem = currentAdapter.getFirstSelectedMediaItem();
                if (mediaItem.isImage() && selectedItems.size() > 1) {
                    SelectedImage.SelectImageList list = SelectedImage.SelectImageList.fromMediaList(getContext(),
                            currentAdapter.getSelectedMediaItems());
                    // Builds the morphing items here so storage can be checked for all of them
                    // before the editor opens.
                    List<MorphingItem> morphingItems = MorphingEditActivity.makeMorphingItemList(list);
                    if (!MorphingUtil.checkStorageForAll(homeActivity, morphingItems)) {
                        showStorageMessage(null);
                        return;
                    }
                    FAUtil.sendEvent("edit_morphing");
                    Intent intent = new Intent(homeActivity, MorphingEditActivity.class);
                    intent.putParcelableArrayListExtra("morphing_list", list);
                    homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_MORPHING_FROM_HOME);
                } else if (mediaItem.isVideo() && selectedItems.size() >= 1) {
                    // JOIN
                    FAUtil.sendEvent("edit_video_join");
                    // Wraps the selection in a new ArrayList, which putParcelableArrayListExtra
                    // requires.
                    ArrayList<MediaItem> mediaItemsList = new ArrayList<>(currentAdapter.getSelectedMediaItems());
                    Intent intent = new Intent(homeActivity, VideoJoinEditActivity.class);
                    intent.putParcelableArrayListExtra("video_join_list", mediaItemsList);
                    homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_VIDEO_JOIN_FROM_HOME);
                }
            }
        });
        Button deselect = view.findViewById(R.id.deselect_button);
        // Third button: clears every selection, hides the bar and sets the header's count back to
        // zero.
        deselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentAdapter.clearSelectedMediaItems();
                setEditButtonState();
                LinearLayout editLayout =
                        getView().findViewById(R.id.edit_layout);
                editLayout.setVisibility(View.GONE);
                // adjust count when deselect button is clicked
                homeActivity.getHomeListHeaderView().setSelectedCount(0);
            }
        });

        // Restores the last display mode and falls back to Timeline when there is no activity or
        // no saved value; the stored string must match a HomeListMode constant name for valueOf.
        String modeString = "Timeline";
        if (homeActivity != null) {
            SharedPreferences sharedPreferences = homeActivity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            modeString = sharedPreferences.getString(HomeListHeaderView.SELECT_MODE, modeString);
        }
        currentMode = HomeListHeaderView.HomeListMode.valueOf(modeString);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.i("onPause()");
        // Only the timeline adapter's holders carry texture views; each attached holder's view is
        // paused here and resumed in onResume.
        if (recyclerView != null && currentAdapter instanceof FlexibleViewAdapter) {
            for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                if (viewHolder instanceof FlexibleViewHolder) {
                    FlexibleViewHolder flexibleViewHolder = (FlexibleViewHolder) viewHolder;
                    flexibleViewHolder.photoTextureView.onPause();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause for the holders attached at this moment; recycled off-screen holders are
        // not touched.
        if (recyclerView != null && currentAdapter instanceof FlexibleViewAdapter) {
            for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                if (viewHolder instanceof FlexibleViewHolder) {
                    FlexibleViewHolder flexibleViewHolder = (FlexibleViewHolder) viewHolder;
                    flexibleViewHolder.photoTextureView.onResume();
                }
            }
        }
        LOG.i("onResume isAdded: " + isAdded());
    }

    @Override
    public void onDestroy() {
        // Drops the adapter caches before the fragment goes away.
        resetAdapterCache();
        super.onDestroy();
    }

    /**
     * Clears the cache of each adapter that getAdapter has created; a null field means that mode
     * was never shown.
     */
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LOG.i("onAttach()");
        // Registers itself with the host when the host is a HomeActivity.
        if (context instanceof HomeActivity) {
            HomeActivity activity = (HomeActivity) context;
            activity.setAllFragment(this);
        }
        LOG.i("isAdded: " + isAdded());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LOG.i("onDetach()");
        // Clearing the listener stops setEditButtonState from notifying it after detach.
        onShowMultiSelectButtonsListener = null;
    }

    /**
     * On each ACTION_DOWN, sorts the touch x into left edge, right edge or centre using the 50 dp
     * strips; at density 2 on a 1080 px list, x < 100 is LEFT and x > 980 is RIGHT. Later events
     * in the gesture keep that result.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int width = recyclerView.getWidth();
                int threshold = (int) ViewUtil.convertDpToPx(EDGE_THRESHOLD, getHomeActivity());
                float x = event.getX();
                if (x < threshold) {
                    isEdge = Edge.LEFT;
                } else if (x > (width - threshold)) {
                    isEdge = Edge.RIGHT;
                } else {
                    isEdge = Edge.CENTER;
                }
            }
            // Passes every event, not only the down event, so the detector sees the whole gesture.
            sphereGestureDetector.onTouchEvent(event);
            // Returning false leaves scrolling and item taps to the RecyclerView.
            return false;
        }
    };

    /**
     * A fling counts only when its horizontal speed exceeds FLING_THRESHOLD scaled to pixels. A
     * rightward fling from the left edge calls flingPageRight(false) unless social is hidden; a
     * leftward fling from the right edge calls flingPageRight(true); a fling that starts in the
     * centre does nothing.
     */
    private GestureDetector.OnGestureListener onSphereGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The cast to int before abs drops the fraction; direction is checked
                    // separately through the sign of velocityX.
                    final int absX = Math.abs((int) velocityX);
                    final HomeActivity activity = getHomeActivity();
                    final float density = getResources().getDisplayMetrics().density;

                    if (activity != null && absX > FLING_THRESHOLD * density) {
                        if (isEdge == Edge.LEFT && velocityX > 0 && !LocalizationUtil.socialHidden()) {
                            activity.flingPageRight(false);
                        } else if (isEdge == Edge.RIGHT && velocityX < 0) {
                            activity.flingPageRight(true);
                        }
                    }
                    return false;
                }
            };

    /**
     * Stores the new media, rebuilds the adapter for the current type and mode, empties the
     * selection, then refreshes the hint and the buttons. The progress dialog is hidden 500 ms
     * later, posted through the fragment view.
     */
    @Override
    protected void onLoadMediaItems(MediaItems mediaItems) {
        LOG.i("onLoadMediaItems: " + mediaItems.getPhotos().size());

        this.mediaItems = mediaItems;
        // setCurrentAdapter copies the old selection into the new adapter, and the next line then
        // clears it.
        setCurrentAdapter(getAdapter(currentType, currentMode));
        currentAdapter.clearSelectedMediaItems();
        showEditIconHint();
        setEditButtonState();

        final HomeActivity homeActivity = getHomeActivity();
        if (homeActivity == null || homeActivity.isDestroyed()) {
            return;
        }
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                homeActivity.hideProgressDialog();
            }
        }, 500);
    }

    /**
     * Handles a tap at an adapter position. A video's file is checked and the video is then
     * selected; an edited photo opens straight in the editor; an unedited photo is checked and
     * then selected, or range-selected in select mode.
     */
    @Override
    public void onItemSelected(@NonNull RecyclerView.ViewHolder holder, int position) {
        LOG.d(String.format("onItemSelected(view, position:%s)", position));
        // The position indexes the current adapter's item list, so it must match the adapter that
        // reported the tap.
        MediaItem mediaItem = (MediaItem) currentAdapter.getMediaItems().get(position);

        HomeActivity homeActivity = getHomeActivity();
        if (mediaItem == null || homeActivity == null || homeActivity.isDestroyed()) {
            return;
        }

        if (mediaItem.isVideo()) {
            Context context = getContext();
            Uri uri = null;
            MediaEditEntry editEntry = mediaItem.getEditEntry();
            // For an edited video, the original path is checked first, then the exported path; if
            // both are null the uri stays null and the existence check decides.
            if (editEntry != null) {
                if ((editEntry.origFilePath != null)) {
                    uri = UriUtil.getUri(context, new File(editEntry.origFilePath));
                } else if ((editEntry.exportedFilePath != null)) {
                    uri = UriUtil.getUri(context, new File(editEntry.exportedFilePath));
                }
            } else {
                uri = mediaItem.getUri(context);
            }
            // A missing file shows a localized corrupt-data toast and leaves the selection
            // unchanged.
            if (!UriUtil.uriFileExists(context, uri)) {
                int resId = LocalizationUtil.getLocalizedResource(R.string.err_data_corrupt);
                showToast(resId);
                return;
            }
            currentAdapter.setSelectedPosition(holder, position);
        } else if (mediaItem.isImage()) {
            // An edited photo skips selection and opens the editor with its entry's uuid.
            if (mediaItem.isEdited()) {
                MediaEditEntry editEntry = mediaItem.getEditEntry();
                FAUtil.sendEvent("edit_picture");
                Intent intent = new Intent(homeActivity, EditMainActivity.class);
                Uri uri = mediaItem.getUri(getContext());
                intent.setData(uri);
                intent.putExtra("MediaEditEntry", editEntry.uuid);
                intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
                intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(homeActivity));
                homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_IMAGE_FROM_HOME);
                sendFirebasePhotoCameraModel(uri);
            } else {
                Context context = getContext();
                if (!UriUtil.uriFileExists(context, mediaItem.getUri(context))) {
                    int resId = LocalizationUtil.getLocalizedResource(R.string.err_data_corrupt);
                    showToast(resId);
                    return;
                }
                final int position2 = position;
                // In select mode the distance from the range start picks the path. When a start is
                // set and the distance is above 50, the range is selected on a background thread
                // behind a progress dialog; otherwise the tap selects one item. With start 10 and
                // a tap at 70, count is 60 and the threaded path runs.
                if (mSelectMode) {
                    int count = Math.abs(position - currentAdapter.getStartPosition());
                    LOG.d("onItemSelected() range count: " + count);
                    if (currentAdapter.getmSelectStart() && count > 50) {
                        homeActivity.showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is refreshed and the dialog hidden 500 ms later,
                                // posted through the activity's decor view.
                                currentAdapter.rangeSelect(currentAdapter.getStartPosition(), position2);
                                homeActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentAdapter.notifyDataSetChanged();
                                        homeActivity.hideProgressDialog();
                                        // The fragment's view can be gone by then, so the buttons
                                        // are updated only when it still exists.
                                        if (getView() != null) {
                                            setEditButtonState();
                                        }
                                    }
                                }, 500);
                            }
                        }).start();
                        // Returns early so the final setEditButtonState waits for the update the
                        // thread posts.
                        return;
                    } else {
                        currentAdapter.setSelectedPosition(holder, position);
                    }
                } else {
                    currentAdapter.setSelectedPosition(holder, position);
                }
            }
        }
        // Runs after every selection change that did not return early.
        setEditButtonState();
    }


    /**
     * Cancels the previous toast so the new message shows at once.
     */
    private void showToast(int resId) {
        Context appContext = getContext();
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(appContext, resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Reads the camera model from the file's EXIF and, when present, sends an analytics event with
     * it trimmed; a null uri or a null model sends nothing.
     */
    private void sendFirebasePhotoCameraModel(Uri uri) {
        if (uri == null) {
            return;
        }
        Context context = getContext();
        String model = ExifUtil.getModel(context, uri);
        Logger.d("Camera model: ", (model != null) ? model : "");
        if (model != null) {
            Bundle bundle = new Bundle();
            bundle.putString("camera_model", model.trim());
            FAUtil.sendEvent("edit_picture_camera", bundle);
        }
    }

    /**
     * Rebuilds the bottom bar from the selected count and list type and tells the header the
     * count. Photos: one selected shows only edit; several show timelapse, morphing and deselect.
     * Videos: one shows edit, join and deselect; several hide edit. Visibilities a branch doesn't
     * set keep their previous values.
     */
    private void setEditButtonState() {
        LinearLayout editLayout = getView().findViewById(R.id.edit_layout);
        LinearLayout editButtonLayout = getView().findViewById(R.id.edit_button_layout);
        Button deselect = getView().findViewById(R.id.deselect_button);
        Button edit = getView().findViewById(R.id.edit_button);
        Button edit2 = getView().findViewById(R.id.edit_button2);

        final HomeActivity homeActivity = getHomeActivity();

        // Records whether the two-button layout was showing, so it can be compared after the
        // update to detect a change.
        boolean hasMultiButtons = editLayout.getVisibility() == View.VISIBLE &&
                edit2.getVisibility() == View.VISIBLE;

        int selectedCount = currentAdapter.getSelectedMediaItems().size();

        // Needs the fragment attached and its view created, since both the activity and getView
        // are dereferenced.
        homeActivity.getHomeListHeaderView().setSelectedCount(selectedCount);

        if (selectedCount == 0) {
            editLayout.setVisibility(View.GONE);
        } else if (currentType == HomeListHeaderView.HomeListType.PhotoList) {
            if (selectedCount == 1) {
                editLayout.setVisibility(View.VISIBLE);
                editButtonLayout.setVisibility(View.VISIBLE);
                deselect.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
                edit.setText(getString(R.string.str_302_still_image_edit));
                edit2.setVisibility(View.GONE);
            } else if (selectedCount > 1) {
                editLayout.setVisibility(View.VISIBLE);
                editButtonLayout.setVisibility(View.VISIBLE);
                deselect.setVisibility(View.VISIBLE);
                edit2.setVisibility(View.VISIBLE);
                edit.setText(getString(R.string.timelapse_start_title));
                edit2.setText(getString(R.string.morphing_title));
            }
        } else if (currentType == HomeListHeaderView.HomeListType.VideoList) {
            if (selectedCount == 1) {
                editLayout.setVisibility(View.VISIBLE);
                editButtonLayout.setVisibility(View.VISIBLE);
                deselect.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);
                edit2.setVisibility(View.VISIBLE);
                edit.setText(getString(R.string.str_221_edit_video));
                edit2.setText(getString(R.string.video_join_start_title));
            } else if (selectedCount > 1) {
                editLayout.setVisibility(View.VISIBLE);
                editButtonLayout.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
            }
        }

        boolean shouldHaveMultiButtons = editLayout.getVisibility() == View.VISIBLE &&
                edit2.getVisibility() == View.VISIBLE;
        // The listener fires only on a change: going from one photo to two sends true, and going
        // back to one sends false.
        if (shouldHaveMultiButtons != hasMultiButtons) {
            // multi select buttons suddenly appeared or disappeared
            if (onShowMultiSelectButtonsListener != null) {
                onShowMultiSelectButtonsListener.onShowMultiSelectButtons(shouldHaveMultiButtons);
            }
        }
    }

    /**
     * Clears the selection and updates the bar while the old type is still set, then rebuilds the
     * adapter for the new type; picking the same type does nothing.
     */
    public void onListTypeSelected(HomeListHeaderView.HomeListType type) {
        LOG.i("onListTypeSelected: " + type.name());
        if (currentType != type) {
            currentAdapter.clearSelectedMediaItems();
            setEditButtonState();
            currentType = type;
            setCurrentAdapter(getAdapter(currentType, currentMode));
        }
    }

    /**
     * A mode change keeps the selection, because setCurrentAdapter copies it into the adapter for
     * the new mode.
     */
    public void onListModeSelected(HomeListHeaderView.HomeListMode mode) {
        LOG.i("onListModeSelected: " + getResources().getString(mode.getTitleId()));
        if (currentMode != mode) {
            currentMode = mode;
            setCurrentAdapter(getAdapter(currentType, currentMode));
        }
    }

    /**
     * Shows the edit-icon hint only in Timeline mode, only while the hint preference is unset and
     * only when some item is edited but not exported. Sizes are dp rounded to px: at density 2 the
     * hint is 120 px square, x is 50 px in from the list's right edge, and y is the list top plus
     * its width minus 42.
     */
    private void showEditIconHint() {
        if (currentMode != HomeListHeaderView.HomeListMode.Timeline) {
            return;
        }
        final HomeActivity homeActivity = getHomeActivity();
        if (homeActivity != null) {
            SharedPreferences sharedPreferences = homeActivity.getSharedPreferences("RICOH_THETA",
                    Context.MODE_PRIVATE);
            boolean hintEditIcon = sharedPreferences.getBoolean("hintEditIconKey", false);
            if (!hintEditIcon && needHintView()) {
                View view = getView();
                RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
                float density = getResources().getDisplayMetrics().density;
                int size = (int) (60 * density + 0.5f);
                int offset = (int) (25 * density + 0.5f);
                int totalWidth = recyclerView.getWidth();
                int[] locations = new int[2];
                recyclerView.getLocationInWindow(locations);
                int x = locations[0] + totalWidth - offset;
                int y = locations[1] + totalWidth - offset
                        + (int) (4 * density + 0.5f);
                homeActivity.showHintView(x, y, size, size, HintView.HintType.EDIT_ICON);
            }
        }
    }

    /**
     * Returns true at the first item in the current adapter that is edited and not exported; an
     * empty list gives false.
     */
    private boolean needHintView() {
        List<MediaItem> mediaItems = currentAdapter.getMediaItems();
        for (MediaItem item : mediaItems) {
            if (item.isEdited() && !item.isExported()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the previous adapter's selection into the new one and applies select mode, forced
     * off for video lists. It then finds the list again and gives it a fresh layout manager before
     * attaching the adapter, so the fragment view must exist.
     */
    private void setCurrentAdapter(HomeListAdapter adapter) {
        if (currentAdapter != null) {
            adapter.setSelectedItems(currentAdapter.getSelectedItems());
        }
        currentAdapter = adapter;
        currentAdapter.setmSelectMode((currentType == HomeListHeaderView.HomeListType.VideoList) ? false
                : mSelectMode);
        ThetaImageReader.clear();
        recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(getLayoutManager(currentMode));
        recyclerView.setAdapter(currentAdapter);
    }

    /**
     * Thumbnail uses a grid of 3 columns; Flat, Timeline and any other mode use a vertical linear
     * list.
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
            default:
                layoutManager = new LinearLayoutManager(getHomeActivity());
                break;
        }
        return layoutManager;
    }

    /**
     * Takes the video or photo list by type, then returns the cached adapter for the mode. On
     * first use it creates that adapter and registers this fragment for share taps; later calls
     * only swap its items, so photo and video lists in one mode share an adapter.
     */
    private HomeListAdapter getAdapter(HomeListHeaderView.HomeListType type, HomeListHeaderView.HomeListMode mode) {
        List<MediaItem> mediaItems = this.mediaItems.getPhotos();
        if (type == HomeListHeaderView.HomeListType.VideoList) {
            mediaItems = this.mediaItems.getVideos();
        }

        HomeListAdapter adapter = null;
        LOG.i("getAdapter() " + mode);

        switch (mode) {
            case Thumbnail:
                if (thumbViewAdapter == null) {
                    thumbViewAdapter = new ThumbViewAdapter(getHomeActivity(), mediaItems);
                    thumbViewAdapter.setOnClickShareListener(this);
                } else {
                    thumbViewAdapter.setMediaItems(mediaItems);
                }
                adapter = thumbViewAdapter;
                break;

            case Flat:
                if (flatViewAdapter == null) {
                    flatViewAdapter = new FlatViewAdapter(getHomeActivity(), mediaItems);
                    flatViewAdapter.setOnClickShareListener(this);
                } else {
                    flatViewAdapter.setMediaItems(mediaItems);
                }
                adapter = flatViewAdapter;
                break;

            case Timeline:
            default:
                if (flexibleViewAdapter == null) {
                    flexibleViewAdapter = new FlexibleViewAdapter(getHomeActivity(), mediaItems);
                    flexibleViewAdapter.setOnClickShareListener(this);
                } else {
                    flexibleViewAdapter.setMediaItems(mediaItems);
                }
                adapter = flexibleViewAdapter;

                break;
        }

        return adapter;
    }

    /**
     * Share taps from any of the three adapters lead to the same editor launches.
     */
    @Override
    public void onClickShare(MediaItem mediaItem) {
        shareScreenTransition(mediaItem);
    }

    /**
     * Opens the video type screen or the image editor with the share flag set, keyed by the item's
     * edit entry uuid. The entry is dereferenced, so items that reach here need an edit entry. The
     * image branch sets no data uri, only the uuid.
     */
    public void shareScreenTransition(MediaItem mediaItem) {
        final HomeActivity homeActivity = getHomeActivity();
        MediaEditEntry entry = mediaItem.getEditEntry();
        if (mediaItem.isVideo()) {
            Intent intent = new Intent(homeActivity, SelectTypeActivity.class);
            intent.setData(mediaItem.getUri(getContext()));
            intent.putExtra("MediaEditEntry", entry.uuid);
            intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
            intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(homeActivity));
            intent.putExtra(EXTRA_SHARE_SCREEN, true);
            homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_VIDEO_FROM_HOME);
        } else {
            Intent intent = new Intent(homeActivity, EditMainActivity.class);
            intent.putExtra("MediaEditEntry", entry.uuid);
            intent.putExtra(EXTRA_SELECT_IMAGE_TIME, System.currentTimeMillis());
            intent.putExtra(EXTRA_CREATE_IMAGE_TIME, mediaItem.getCreationDateString(homeActivity));
            intent.putExtra(EXTRA_SHARE_SCREEN, true);
            homeActivity.startActivityForResult(intent, HomeActivity.REQUEST_EDIT_IMAGE_FROM_HOME);
        }
    }

    /**
     * Stores the mode for later adapter switches and applies it unchanged to the current adapter.
     */
    public void setSelectMode(boolean mode) {
        LOG.d("setSelectMode()" + mode);
        mSelectMode = mode;
        this.currentAdapter.setmSelectMode(mode);
    }

    /**
     * Horizontal region where the last touch-down began.
     */
    private enum Edge {
        CENTER,
        LEFT,
        RIGHT
    }

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    private HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    /**
     * Shows the storage-check message in an OK dialog; callers here pass null, so OK only closes
     * it.
     */
    private void showStorageMessage(DialogInterface.OnClickListener listener) {
        showOkDialog(R.string.common_dialog_comfirm_storage_message, listener);
    }

    /**
     * Does nothing when the activity is missing or destroyed; the dialog isn't cancelable, so only
     * its OK button closes it.
     */
    private void showOkDialog(int resId, DialogInterface.OnClickListener listener) {
        final HomeActivity homeActivity = getHomeActivity();
        if (homeActivity == null || homeActivity.isDestroyed()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(homeActivity)
                .setMessage(getString(resId))
                .setCancelable(false)
                .setPositiveButton(getString(
                        LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), listener)
                .create();
        dialog.show();
    }

    public void setOnShowMultiSelectButtonsListener(
            OnShowMultiSelectButtonsListener onShowMultiSelectButtonsListener) {
        this.onShowMultiSelectButtonsListener = onShowMultiSelectButtonsListener;
    }

    /**
     * Implemented by the owner to react when the two-button edit bar appears (true) or disappears
     * (false).
     */
    public interface OnShowMultiSelectButtonsListener {
        void onShowMultiSelectButtons(boolean show);
    }
}
