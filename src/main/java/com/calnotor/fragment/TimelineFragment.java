/*
 * Shows an album's photos and videos as a date-grouped timeline of sphere views and lets the user
 * pick media for editing. AlbumPhotoCollection delivers a Cursor to onLoad, and
 * notifyListDataChanged turns it into padding, date-header and media rows, each media row sharing
 * a SelectedImage with mSelectImageList. Taps go through mOnItemClickListener, which either
 * toggles one item or, in range mode, marks a start and then selects every image up to a second
 * tap; mSelectedImageMap and mSelectedVideo mirror the selection and decide which edit buttons
 * slide in. Scroll splits list touches into horizontal drags, flings and pinches that turn the
 * sphere under the finger through its CameraMove, and vertical drags that scroll the list.
 * setupListView must run before the load result arrives, because onLoad fills listView.
 */
package com.calnotor.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.internal.entity.Item;
import com.mirarel.internal.entity.ViewResourceSpec;
import com.mirarel.internal.misc.ui.FragmentUtils;
import com.mirarel.internal.model.AlbumPhotoCollection;
import com.mirarel.internal.model.SelectedUriCollection;
import com.mirarel.internal.view.SeamlessProgressDialog;
import com.jalnevo.opengl.CameraMove;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.view.HitRectListView;
import com.jalnevo.view.TimelineListRow;
import com.jalnevo.view.TimelineTextureView;
import com.calnotor.R;
import com.calnotor.activity.ImageSelectActivity;
import com.calnotor.utils.SDImageUtil;
import com.calnotor.view.SelectedImage;
import com.calnotor.view.TimelineSphereAdapter;
import com.bellatra.theta.view.TimelineVideoTextureView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Taps check canSelectMedia before starting a selection, so an image is picked only while no video
 * is selected, and a video only when nothing else is.
 */
public class TimelineFragment extends Fragment implements AlbumPhotoCollection.AlbumPhotoCallbacks {

    public static final String TAG = "TimelineFragment";
    //メディア選択範囲指定モードアニメーション時間
    private static final int SELECT_MODE_ANIMATION_TIME = 200;
    //メディア選択範囲指定モード設定ボタン表示時間（１秒以上スクロールが止まるまで表示しない）
    private static final int SELECT_MODE_VISIBLE_DELAY = 1000;
    /**
     * Loader wrapper started in onActivityCreated and stopped in onDestroyView; its results come
     * back through onLoad and onReset.
     */
    private final AlbumPhotoCollection mPhotoCollection = new AlbumPhotoCollection();
    protected HitRectListView listView;
    /**
     * Held weakly and checked on each use, so animation callbacks that outlive the view hierarchy
     * find null and stop.
     */
    private WeakReference<View> mWeakSelectTypeLayout;
    private WeakReference<View> mWeakSelectEditTypeLayout;
    private TextView mTextOne;
    private TextView mTextRange;
    private ImageView mImageLeft;
    private ImageView mImageRight;
    /**
     * Every loaded image and video in cursor order, selected or not; the selected flags here are
     * what gotoEdit* and the counts sent to the activity read.
     */
    private SelectedImage.SelectImageList mSelectImageList;
    /**
     * Selected images keyed by media id; its size picks IMAGE (one) or TIMELAPSE (more than one)
     * in checkFileEditType.
     */
    private Map<Integer, TimelineListRow.Image> mSelectedImageMap;
    /**
     * The one selected video, or null; while it is set, canSelectImage refuses images.
     */
    private TimelineListRow.Video mSelectedVideo;
    /**
     * Media rows in cursor order, without headers or padding; range selection walks this list to
     * find the rows between two marked ones.
     */
    private ArrayList<TimelineListRow.Media> mMediaList;
    private SeamlessProgressDialog mProgressDialog;
    /**
     * True between the first and second tap of a range selection; mSelectedImage then holds the
     * first tapped item, whose start flag is set.
     */
    private boolean mSelectStart = false;
    /**
     * True for range selection, false for one-by-one selection; set from the fragment arguments
     * and by the two mode buttons.
     */
    private boolean mSelectMode = false;
    private Animation inAnimation;
    private Animation outAnimation;
    /**
     * Renderer of the sphere row last pressed, picked in onDown; flings, drags and pinches act on
     * it until another row is pressed.
     */
    private CameraMove mCameraMove;
    private SelectedImage mSelectedImage = null;
    private long ANIMATION_DURATION = 2000;
    ObjectAnimator mSelectTypeAnimator;
    ObjectAnimator mSelectEditTypeAnimator;
    /**
     * Pending delayed task that slides the mode bar back in after scrolling stops; kept so it can
     * be removed before a new hide or show, or on destroy.
     */
    Runnable mVisibleSelectModeLayout;

    private GestureDetector sphereGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    /**
     * Created in setupListView; classifies each touch sequence on the list.
     */
    private Scroll scroll;

    /**
     * Instantiate this fragment with specify parameters.
     *
     * @param album      Album data will be load.
     * @param visiblePos Position current showing.
     * @return A properly configured fragment.
     */
    public static TimelineFragment newInstance(Album album, int visiblePos,Set<Integer> fileSet, boolean fileSelectMode) {
        // The id set is copied into an ArrayList because a Bundle stores Integer lists, not sets;
        // a null set leaves the key out, so nothing is preselected by id. fileSelectMode becomes the
        // initial range-mode flag read in onCreateView.
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putParcelable(ImageSelectActivity.ARGS_ALBUM, album);
        args.putInt(ImageSelectActivity.ARGS_FIRST_POSITION, visiblePos);
        if (fileSet != null) {
            ArrayList<Integer> fileList = new ArrayList<Integer>();
            fileList.addAll(fileSet);
            args.putIntegerArrayList(ImageSelectActivity.ARGS_SELECTED_MEDIAS, fileList);
        }
        args.putBoolean(ImageSelectActivity.ARGS_FILE_SELECT_MODE,fileSelectMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        View selectTypeLayout = view.findViewById(R.id.select_type_layout);
        mWeakSelectTypeLayout = new WeakReference<View>(selectTypeLayout);

        mImageLeft = view.findViewById(R.id.select_left);
        mTextRange = view.findViewById(R.id.select_range);
        mImageRight = view.findViewById(R.id.select_right);
        mTextOne = view.findViewById(R.id.select_one);

        // A missing flag reads as false, so the fragment then starts in one-by-one mode.
        mSelectMode = getArguments().getBoolean(ImageSelectActivity.ARGS_FILE_SELECT_MODE);

        RelativeLayout selectLeftBase = view.findViewById(R.id.select_left_base);
        RelativeLayout selectRightBase = view.findViewById(R.id.select_right_base);
        // The left button switches to one-by-one mode and the right to range mode; tapping the
        // button of the current mode does nothing, so a pending range start survives it.
        selectLeftBase.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mSelectMode) {
                    setSelectMode(false);
                }
            }
        });
        selectRightBase.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!mSelectMode) {
                    setSelectMode(true);
                }
            }
        });

        View selectEditTypeLayout = view.findViewById(R.id.select_edit_type_layout);
        mWeakSelectEditTypeLayout = new WeakReference<View>(selectEditTypeLayout);
        // Starts GONE; visibleSelectEditTypeLayout treats anything but VISIBLE as hidden, so the
        // first show still animates.
        selectEditTypeLayout.setVisibility(View.GONE);
        selectEditTypeLayout.findViewById(R.id.edit_image_button).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                gotoEditImage();
            }
        });
        selectEditTypeLayout.findViewById(R.id.edit_video_button).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                gotoEditVideo();
            }
        });
        selectEditTypeLayout.findViewById(R.id.unselect_button).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                unselectAll();
            }
        });

        selectEditTypeLayout.findViewById(R.id.timelapse_button).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                gotoTimelapse();
            }
        });

        // No media are loaded yet, so the map is empty and checkFileEditType gives NONE; the hide
        // call below then returns early because the layout is not VISIBLE.
        mSelectedImageMap = new HashMap<Integer, TimelineListRow.Image>();

        mSelectedVideo = null;

        FileEditType type = checkFileEditType();
        visibleSelectEditTypeLayout(!FileEditType.NONE.equals(type));

        // Applies the arrows and label colors for the mode read from the arguments; no range is
        // pending yet, so nothing is reset.
        setSelectMode(mSelectMode);

        return view;
    }

    public void showWarning() {
        Log.d(TAG, "showWarning");
        // The toast is shown only once onCreateView has run; the message joins two strings and
        // fills them with the thetalab string as format argument.
        if (mWeakSelectTypeLayout != null) {
            String mes = String.format(getString(R.string.WebOpenError) + "\n" + getString(R.string.NetWorkError),
                    getString(R.string.thetalab));
            Toast.makeText(getContext(),
                    mes,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the flagged items into the activity's shared Uri collection, replacing whatever it
     * held, then hands the sorted selection and the list's first visible position to the activity
     * with code 0.
     */
    void gotoEditImage() {
        ImageSelectActivity activity = (ImageSelectActivity) getContext();
        SelectedUriCollection selectedCollection = activity.getCollection();
        selectedCollection.clear();
        for(SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                File file = new File(selectedImage.getFilePath());
                selectedCollection.add(Uri.fromFile(file));
            }
        }
        // Nothing flagged means nothing to edit, so the activity is not called and the cleared
        // collection stays empty.
        if (selectedCollection.isEmpty()) {
            return;
        }
        activity.selectedImage(activity , listView.getFirstVisiblePosition(), 0, getSelectImageList());
    }

    void gotoEditVideo() {
        ImageSelectActivity activity = (ImageSelectActivity) getContext();
        SelectedUriCollection selectedCollection = activity.getCollection();
        selectedCollection.clear();
        for(SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                File file = new File(selectedImage.getFilePath());
                selectedCollection.add(Uri.fromFile(file));
            }
        }
        if (selectedCollection.isEmpty()) {
            return;
        }
        // Same steps as gotoEditImage; only the code passed to selectedImage differs, 1 here and 2
        // in gotoTimelapse.
        activity.selectedImage(activity , listView.getFirstVisiblePosition(), 1, getSelectImageList());
    }

    void gotoTimelapse() {
        ImageSelectActivity activity = (ImageSelectActivity) getContext();
        SelectedUriCollection selectedCollection = activity.getCollection();
        selectedCollection.clear();
        for(SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                File file = new File(selectedImage.getFilePath());
                selectedCollection.add(Uri.fromFile(file));
            }
        }
        if (selectedCollection.isEmpty()) {
            return;
        }
        activity.selectedImage(activity, listView.getFirstVisiblePosition(), 2, getSelectImageList());
    }

    /**
     * Goes through setSelectedImage for each flagged row so the id map, the video field and the
     * SelectedImage flags are cleared together, then redraws, hides the edit bar and reports a
     * count of zero. A pending range start is left as it is.
     */
    void unselectAll() {
        for(TimelineListRow.Media media : mMediaList) {
            if (media.isSelect()) {
                setSelectedImage(media, false);
            }
        }
        listView.invalidateViews();
        visibleSelectEditTypeLayout(false);
        if (getActivity() instanceof ImageSelectActivity) {
            ((ImageSelectActivity) getActivity()).changeDataCount(0);
        }
    }

    public void setSelectMode(boolean mode) {
        // A half-made range is dropped first: the start mark is cleared and the list redrawn, so
        // switching modes never carries a pending start into the other mode.
        if (mSelectStart) {
            mSelectStart = false;
            mSelectedImage.setStart(false);
            mSelectedImage = null;
            if (listView != null) {
                listView.invalidateViews();
            }
        }
        mSelectMode = mode;
        // Range mode shows the right arrow and highlights the range label; one-by-one mode shows
        // the left arrow and highlights the single label.
        if (mSelectMode) {
            mImageLeft.setVisibility(View.INVISIBLE);
            mImageRight.setVisibility(View.VISIBLE);
            mTextRange.setTextColor(getResources().getColor(R.color.timelapse_select_on));
            mTextOne.setTextColor(getResources().getColor(R.color.timelapse_select_off));
        } else {
            mImageLeft.setVisibility(View.VISIBLE);
            mImageRight.setVisibility(View.INVISIBLE);
            mTextRange.setTextColor(getResources().getColor(R.color.timelapse_select_off));
            mTextOne.setTextColor(getResources().getColor(R.color.timelapse_select_on));
        }
    }

    void visibleSelectModeLayout(final boolean isVisible) {
        // Cancelling a running slide fires its end listener first, which may set the layout
        // INVISIBLE; the VISIBLE set below comes after, so the new slide can be seen. Any delayed
        // show is also dropped so a hide during scrolling is not undone by an old timer.
        if (mSelectTypeAnimator != null) {
            mSelectTypeAnimator.cancel();
        }
        if (mVisibleSelectModeLayout != null) {
            listView.removeCallbacks(mVisibleSelectModeLayout);
        }
        mVisibleSelectModeLayout = null;

        final View layout = mWeakSelectTypeLayout.get();
        if (layout == null) {
            return;
        }

        Log.d(TAG, "visibleSelectModeLayout:" + isVisible);
        layout.setVisibility(View.VISIBLE);
        if (isVisible) {
            // Both directions start from the current translationY, so a slide cut off halfway
            // continues from where it stopped instead of jumping. Hiding moves the bar up by its
            // own height, e.g. a 120 px bar ends at -120.
            mSelectTypeAnimator = ObjectAnimator.ofFloat(layout, "translationY", layout.getTranslationY(), 0);
        } else {
            mSelectTypeAnimator = ObjectAnimator.ofFloat(layout, "translationY", layout.getTranslationY(), layout.getHeight() * -1);
        }
        mSelectTypeAnimator.setDuration(SELECT_MODE_ANIMATION_TIME);
        mSelectTypeAnimator.addListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator animator) {

            }

            public void onAnimationEnd(Animator animator) {
                mSelectTypeAnimator = null;
                // After a hide the bar is made INVISIBLE so it takes no taps while off screen;
                // after a show it stays VISIBLE.
                if (!isVisible) {
                    View layout = mWeakSelectTypeLayout.get();
                    if (layout != null) {
                        layout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            public void onAnimationCancel(Animator animator) {

            }

            public void onAnimationRepeat(Animator animator) {

            }
        });
        mSelectTypeAnimator.start();
    }

    enum FileEditType {
        NONE,
        IMAGE,
        VIDEO,
        TIMELAPSE,
    }

    FileEditType checkFileEditType() {

        // A selected video wins over any images; otherwise the image count decides, e.g. 1 gives
        // IMAGE, 3 gives TIMELAPSE and 0 gives NONE.
        if (mSelectedVideo != null) {
            return FileEditType.VIDEO;
        } else if (mSelectedImageMap.size() == 1) {
            return FileEditType.IMAGE;
        } else if (mSelectedImageMap.size() > 1) {
            return FileEditType.TIMELAPSE;
        } else {
            return FileEditType.NONE;
        }
    }

    void updateSelectEditTypeButton() {
        View layout = mWeakSelectEditTypeLayout.get();
        if (layout == null) {
            return;
        }

        final View edit_image_button = layout.findViewById(R.id.edit_image_button);
        final View edit_video_button = layout.findViewById(R.id.edit_video_button);
        final View unselect_button = layout.findViewById(R.id.unselect_button);
        final View timelapse_button = layout.findViewById(R.id.timelapse_button);

        // Shows exactly the buttons for the current type and hides the rest: edit image for one
        // image, edit video for a video, unselect plus timelapse for several images, none for
        // NONE.
        FileEditType type = checkFileEditType();
        switch (type) {
            case IMAGE: {
                edit_image_button.setVisibility(View.VISIBLE);
                edit_video_button.setVisibility(View.GONE);
                unselect_button.setVisibility(View.GONE);
                timelapse_button.setVisibility(View.GONE);
            } break;
            case VIDEO: {
                edit_video_button.setVisibility(View.VISIBLE);
                edit_image_button.setVisibility(View.GONE);
                unselect_button.setVisibility(View.GONE);
                timelapse_button.setVisibility(View.GONE);
            } break;
            case TIMELAPSE: {
                unselect_button.setVisibility(View.VISIBLE);
                timelapse_button.setVisibility(View.VISIBLE);
                edit_image_button.setVisibility(View.GONE);
                edit_video_button.setVisibility(View.GONE);
            } break;
            default: {
                edit_image_button.setVisibility(View.GONE);
                edit_video_button.setVisibility(View.GONE);
                unselect_button.setVisibility(View.GONE);
                timelapse_button.setVisibility(View.GONE);
            } break;
        }
    }

    void visibleSelectEditTypeLayout(final boolean isVisible) {

        // While a slide is running the request is dropped, not queued, so a selection change
        // within SELECT_MODE_ANIMATION_TIME can leave the bar in the older state until the next
        // call.
        if (mSelectEditTypeAnimator != null) {
            return;
        }

        final View layout = mWeakSelectEditTypeLayout.get();
        if (layout == null) {
            return;
        }

        Log.d(TAG, "visibleSelectEditTypeLayout:" + isVisible);

        // Buttons are refreshed even when the bar is already showing, so its contents follow the
        // selection without another slide.
        if (isVisible) {
            updateSelectEditTypeButton();
        }

        // Requests that match the current state end here; INVISIBLE and GONE both count as hidden.
        if (isVisible && layout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!isVisible && layout.getVisibility() != View.VISIBLE) {
            return;
        }

        // Showing slides up from one bar height below its place to 0; hiding slides back down to
        // that height, e.g. 0 to 150 for a 150 px bar.
        if (isVisible) {
            mSelectEditTypeAnimator = ObjectAnimator.ofFloat(layout, "translationY", layout.getHeight(), 0);
        } else {
            mSelectEditTypeAnimator = ObjectAnimator.ofFloat(layout, "translationY", 0, layout.getHeight());
        }
        mSelectEditTypeAnimator.setDuration(SELECT_MODE_ANIMATION_TIME);
        mSelectEditTypeAnimator.addListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator animator) {
                // Set at start for both directions, so a show makes the bar appear as soon as it
                // begins moving.
                layout.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animator) {
                mSelectEditTypeAnimator = null;
                if (!isVisible) {
                    View layout = mWeakSelectEditTypeLayout.get();
                    if (layout != null) {
                        layout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            public void onAnimationCancel(Animator animator) {

            }

            public void onAnimationRepeat(Animator animator) {

            }
        });
        mSelectEditTypeAnimator.start();
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is set up before loading starts because onLoad fills listView. Album and start
        // position come from the arguments, the view spec from the activity's intent, and the mime
        // types from the activity's shared collection.
        if (getActivity() instanceof ImageSelectActivity) {
            ViewResourceSpec viewSpec = (ViewResourceSpec) FragmentUtils.getIntentParcelableExtra(this, ImageSelectActivity.EXTRA_VIEW_SPEC);
            Album album = getArguments().getParcelable(ImageSelectActivity.ARGS_ALBUM);

            setupListView(getArguments().getInt(ImageSelectActivity.ARGS_FIRST_POSITION));
            Set<MimeType> mimeTypes = ((ImageSelectActivity) getActivity()).getCollection().getMimeTypeSet();
            mPhotoCollection.onCreate(getActivity(), this, mimeTypes);
            mPhotoCollection.load(album, viewSpec.isEnableCapture());
            getActivity().setTitle(album.getDisplayName(getActivity()));
        }
        // Any earlier dialog is dismissed before a new one is shown so only one is kept; onLoad or
        // onReset dismisses this one.
        dismissProgress();
        mProgressDialog = new SeamlessProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override public void onDestroyView() {
        // Stops the loader and drops the mode-bar animation and its delayed show so none of them
        // touch views after they are gone; listView is set to null only after its callbacks are
        // removed.
        dismissProgress();
        if (getActivity() instanceof ImageSelectActivity) {
            mPhotoCollection.onDestroy();
        }
        if (mSelectTypeAnimator != null) {
            mSelectTypeAnimator.cancel();
            mSelectTypeAnimator = null;
        }
        if (listView != null) {
            if (mVisibleSelectModeLayout != null) {
                listView.removeCallbacks(mVisibleSelectModeLayout);
                mVisibleSelectModeLayout = null;
            }
            listView = null;
        }
        super.onDestroyView();
    }

    /**
     * get first visible item position in grid view.
     * list view container will return the first position showing.
     *
     * @param firsVisibleListPos Position showing in the list view.
     * @return Position showing in the grid view.
     */
    public int getFirstVisibleGridVewPosition(int firsVisibleListPos) {
        // Worked through: with first 5 and last 9, visibleCnt is 5 and firstFullyVisibleItem is 4,
        // i.e. always first minus one; an argument of 6 then returns 6 and an argument of 3
        // returns 5. When the first visible position is 0 or 1 the check is not positive and the
        // first position is returned as is.
        int firstPosition = listView.getFirstVisiblePosition();
        //count of visible items.
        int visibleCnt = listView.getLastVisiblePosition() - firstPosition + 1;
        int firstFullyVisibleItem = listView.getLastVisiblePosition() - visibleCnt;
        return (firstFullyVisibleItem > 0 && firsVisibleListPos > firstFullyVisibleItem) ? firstPosition + 1 : firstPosition;
    }

    @Override public void onLoad(Cursor data) {
        // Builds the rows from the cursor, then removes the loading dialog.
        notifyListDataChanged(data);
        dismissProgress();
    }

    @Override public void onReset() {
        dismissProgress();
    }

    protected void dismissProgress() {
        // The field is cleared after dismissing, so repeated calls do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * update list view data with the loaded medias.
     *
     * @param cursor data of medias
     */
    private void notifyListDataChanged(Cursor cursor) {

        Set<Integer> selectedFileIds = new HashSet<Integer>();

        Bundle args = getArguments();
        // Ids passed through newInstance are read once and removed from the arguments, so a later
        // reload does not reselect them.
        if (args.containsKey(ImageSelectActivity.ARGS_SELECTED_MEDIAS)) {
            selectedFileIds.addAll(args.getIntegerArrayList(ImageSelectActivity.ARGS_SELECTED_MEDIAS));
            args.remove(ImageSelectActivity.ARGS_SELECTED_MEDIAS);
        }

        int dateColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
        int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int mediaTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        int widthColumn = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
        int heightColumn = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
        int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);

        // Rows are grouped by the formatted day string, e.g. two photos taken an hour apart on the
        // same day share one header; the pattern comes from a localized resource.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.timeline_locarized_date_pattern)), Locale.getDefault());

        // All selection state is rebuilt from scratch on each load; earlier choices survive only
        // through the argument ids or the activity's Uri collection below.
        mSelectImageList = new SelectedImage.SelectImageList();
        mMediaList = new ArrayList<TimelineListRow.Media>();
        mSelectedImageMap = new HashMap<Integer, TimelineListRow.Image>();
        mSelectedVideo = null;
        mSelectStart = false;
        mSelectedImage = null;

        SelectedUriCollection selectedCollection = ((ImageSelectActivity) getActivity()).getCollection();

        List<TimelineListRow> rowList = new ArrayList<TimelineListRow>();
        cursor.moveToFirst();
        // The leading padding row is added only when there is data, so an empty album leaves the
        // adapter empty and the empty label shows.
        if (cursor.getCount() > 0) {
            rowList.add(new TimelineListRow.Padding());
        }
        String lastDay = "";
        for (int i = 0; i < cursor.getCount(); i++) {
            long dateLong = cursor.getLong(dateColumn);
            String date = simpleDateFormat.format(new Date(dateLong));

            // A header is added whenever the day differs from the previous row's, so the cursor
            // has to be sorted by date for one header per day; a cursor order of day A, day B, day
            // A gives three headers.
            if (!lastDay.equals(date)) {
                TimelineListRow.CaptureDate captureDate = new TimelineListRow.CaptureDate();
                captureDate.setCaptureDate(date);
                rowList.add(captureDate);
                lastDay = date;
            }

            String path = cursor.getString(dataColumn);
            int mediaType = cursor.getInt(mediaTypeColumn);
            int width = cursor.getInt(widthColumn);
            int height = cursor.getInt(heightColumn);
            int id = cursor.getInt(idColumn);

            TimelineListRow.Media media = null;
            // Only image and video rows become list entries; any other media type gets no row and
            // no SelectedImage, though its day header above is still added.
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                TimelineListRow.Image item = new TimelineListRow.Image();
                item.setFilePath(path);
                item.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                media = item;
            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            {
                // The video row needs the play time, which is read through Item.valueOf from the
                // same cursor position.
                Item vitem = Item.valueOf(cursor);

                TimelineListRow.Video item = new TimelineListRow.Video();
                item.setFilePath(path);
                item.setVideoPlayTime(vitem.getDuration());
                item.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                media = item;
            }
            if (media != null) {
                // One SelectedImage is shared by the row and mSelectImageList, so flags set
                // through the row are seen when the list is scanned for counts and edit targets.
                SelectedImage selectedImage = new SelectedImage(false, id, dateLong, 0, width, height, path);
                mSelectImageList.add(selectedImage);
                media.setSelectedImage(selectedImage);
                mMediaList.add(media);

                // A row is preselected if its id came in the arguments or its file Uri is in the
                // activity's collection; both go through setSelectedImage so the map and video
                // field match the flags.
                if (selectedFileIds.contains(id)) {
                    setSelectedImage(media, true);
                } else if (selectedCollection.isSelected(Uri.fromFile(new File(path)))) {
                    setSelectedImage(media, true);
                }

                rowList.add(media);
            }

            cursor.moveToNext();
        }
        // The activity's collection has served for preselection and is emptied; gotoEdit* refill
        // it from the flags.
        selectedCollection.clear();

        TimelineSphereAdapter adapter = new TimelineSphereAdapter(getContext(),
                R.layout.adapter_timeline_sphere, rowList);

        listView.setAdapter(adapter);
        // Restores the scroll position given when the fragment was created.
        listView.setSelection(args.getInt(ImageSelectActivity.ARGS_FIRST_POSITION));

        TextView textView = (TextView) getView().findViewById(R.id.timeline_label_empty);
        textView.setText(R.string.l_empty_photo);
        textView.setTextSize(20);
        listView.setEmptyView(textView);

        // Slides the edit bar in when anything came back preselected.
        visibleSelectEditTypeLayout(mSelectedImageMap.size() > 0 || mSelectedVideo != null);

        // The count sent to the activity covers images and a video alike, since it is taken from
        // the flags.
        int cnt = 0;
        for(SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                cnt++;
            }
        }
        if (getActivity() instanceof ImageSelectActivity) {
            ((ImageSelectActivity) getActivity()).changeDataCount(cnt);
        }

    }

    protected void setupListView(int firstVisiblePos) {
        // An empty adapter and the empty label are installed first so the list has something to
        // show until onLoad replaces the adapter.
        listView = (HitRectListView) getView().findViewById(R.id.timeline_sphere_container);
        listView.setClipToPadding(false);

        ArrayList<TimelineListRow> rowList = new ArrayList<>();

        TimelineSphereAdapter adapter = new TimelineSphereAdapter(getActivity(),
                 0, rowList);
        listView.setAdapter(adapter);
        TextView textView = (TextView) getView().findViewById(R.id.timeline_label_empty);
        listView.setEmptyView(textView);

        listView.setSelection(firstVisiblePos);

        if (getActivity() instanceof ImageSelectActivity) {
            listView.setOnItemClickListener(mOnItemClickListener);
        }

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Multi-finger events feed only the pinch detector and return false, leaving them
                // to the list as well.
                if (event.getPointerCount() > 1) {
                    scaleGesDetector.onTouchEvent(event);
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new gesture resets the direction and lets onDown pick the pressed
                        // row's renderer.
                        scroll.start(event.getX(), event.getY());
                        sphereGesDetector.onTouchEvent(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        scroll.move(event.getX(), event.getY());
                        Scroll.Direction moveDir = scroll.getDirection();
                        // Horizontal drags turn the sphere and are consumed so the list stays
                        // still; vertical ones go to the list; while still undecided the move is
                        // consumed so neither reacts until the threshold is crossed.
                        if (moveDir == Scroll.Direction.HORIZONTAL) {
                            sphereGesDetector.onTouchEvent(event);
                            return true;
                        } else if (moveDir == Scroll.Direction.VERTICAL) {
                            return false;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The direction is read before end() resets it to STOPPED.
                        Scroll.Direction upDir = scroll.getDirection();
                        scroll.end();
                        sphereGesDetector.onTouchEvent(event);
                        if (upDir == Scroll.Direction.HORIZONTAL) {
                            return true;
                        } else if (upDir == Scroll.Direction.AMBIGUOUSLY) {
                            // A drag that never crossed the threshold had its moves consumed, so
                            // the up is passed to the list directly to end its touch handling; a
                            // tap with no move at all is STOPPED and falls through to false.
                            return listView.onTouchEvent(event);
                        }
                        return false;
                    default:
                        break;
                }
                sphereGesDetector.onTouchEvent(event);
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        // When scrolling stops the mode bar returns after
                        // SELECT_MODE_VISIBLE_DELAY ms; a touch scroll within that time hides it
                        // again and removes the pending show.
                        mVisibleSelectModeLayout = new Runnable() {
                            public void run() {
                                visibleSelectModeLayout(true);
                            }
                        };
                        listView.postDelayed(mVisibleSelectModeLayout, SELECT_MODE_VISIBLE_DELAY);
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  // スクロール中
                        visibleSelectModeLayout(false);
                        break;
                    default:
                        break;
                }
            }
            @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The tracker and detectors are created here; the touch listener above only runs on later
        // events, after these are set.
        scroll = new Scroll(getResources());

        sphereGesDetector = new GestureDetector(getContext(), onSphereGestureListener);
        scaleGesDetector = new ScaleGestureDetector(getContext(), onScaleGestureListener);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Header and padding rows are ignored. selectedCount is the number flagged
                    // before this tap and is compared against a limit of 300; deselecting stays
                    // allowed at the limit.
                    TimelineListRow item = (TimelineListRow) parent.getAdapter().getItem(position);
                    boolean showErrorMes = false;
                    if (item instanceof TimelineListRow.Media) {
                        int selectedCount = mSelectImageList.getSelectedCount();

                        TimelineListRow.Media mediaData = (TimelineListRow.Media)item;

                        if (mSelectMode) {
                            // First tap in range mode: a video or an already-selected image
                            // toggles on its own, while an unselected image becomes the pending
                            // start. Media that canSelectMedia refuses, such as an image while a
                            // video is selected, are left alone.
                            if (!mSelectStart) {
                                if (canSelectMedia(mediaData)) {
                                    if (item instanceof TimelineListRow.Video) {
                                        singleSelect(mediaData);
                                    } else if (mediaData.isSelect()) {
                                        singleSelect(mediaData);
                                    } else {
                                        SelectedImage selectedImage = mediaData.getSelectedImage();
                                        selectedImage.setStart(true);
                                        mSelectStart = true;
                                        mSelectedImage = selectedImage;
                                    }
                                }
                                listView.invalidateViews();
                            } else if (mSelectedImage != mediaData.getSelectedImage()) {
                                // Second tap on a different item marks it too, then mMediaList is
                                // walked in list order, so tap order does not matter: the first
                                // marked row opens the range, the second closes it, both marks are
                                // cleared, and every image between them inclusive is selected
                                // while videos are skipped. Example: rows A to E, start D, tap B
                                // selects B, C and D.
                                mediaData.getSelectedImage().setStart(true);

                                boolean selectRange = false;
                                boolean selectrangeend = false;
                                for (TimelineListRow.Media rangeMediaData : mMediaList) {
                                    if (rangeMediaData.isStart() && !selectRange) {
                                        // 開始位置
                                        rangeMediaData.getSelectedImage().setStart(false);
                                        selectRange = true;
                                    } else if (rangeMediaData.isStart() && selectRange) {
                                        // 終了位置
                                        rangeMediaData.getSelectedImage().setStart(false);
                                        selectrangeend = true;
                                    }

                                    // The limit is checked for every walked row, including rows
                                    // before the range, and only newly selected images add to the
                                    // count; once 300 is reached the remaining rows stay
                                    // unselected and the error dialog is flagged.
                                    if (selectedCount < 300) {
                                        // 選択数
                                        if (selectRange) {
                                            if (rangeMediaData instanceof TimelineListRow.Image) {
                                                if (!rangeMediaData.isSelect()) {
                                                    selectedCount++;
                                                }
                                                setSelectedImage(rangeMediaData, true);
                                            }
                                        }
                                    } else {
                                        showErrorMes = true;
                                    }
                                    if (selectrangeend) {
                                        break;
                                    }
                                }
                                listView.invalidateViews();
                                mSelectStart = false;
                                mSelectedImage = null;
                            } else if (selectedCount < 300 || mediaData.isSelect()) {
                                if (!mediaData.isSelect()) {
                                    singleSelect(mediaData);
                                    listView.invalidateViews();
                                } else {
                                    mediaData.getSelectedImage().setStart(false);
                                    listView.invalidateViews();
                                    showErrorMes = true;
                                }
                            } else {
                                mediaData.getSelectedImage().setStart(false);
                                listView.invalidateViews();
                                showErrorMes = true;
                            }
                        } else {
                            // One-by-one mode toggles the tapped item when allowed; at 300
                            // selected only deselecting works, and an attempt to select shows the
                            // error.
                            if (selectedCount < 300 || mediaData.isSelect()) {
                                if (canSelectMedia(mediaData)) {
                                    singleSelect(mediaData);
                                }
                                listView.invalidateViews();
                            } else {
                                listView.invalidateViews();
                                showErrorMes = true;
                            }
                        }

                        // The count is retaken from all flags because range selection may have
                        // added many items at once.
                        int cnt = 0;
                        for(SelectedImage selectedImage : mSelectImageList) {
                            if (selectedImage.getSelected()) {
                                cnt++;
                            }
                        }
                        if (getActivity() instanceof ImageSelectActivity) {
                            ((ImageSelectActivity) getActivity()).changeDataCount(cnt);
                        }

                        if (showErrorMes) {
                            // The dialog text gets the limit 300 as its format argument.
                            String errmes = getActivity().getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_select_error_message), 300);
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(errmes)
                                    .setPositiveButton(getActivity().getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button)), null)
                                    .show();
                        }

                        // Shows, updates or hides the edit bar to match the new selection.
                        TimelineFragment.FileEditType type = checkFileEditType();
                        visibleSelectEditTypeLayout(!FileEditType.NONE.equals(type));
                    }
                }
            };

    private void singleSelect(TimelineListRow.Media media) {
        // A row that carries the start mark is always selected rather than toggled; otherwise its
        // selection flips. In both cases any pending range ends.
        SelectedImage selectedImage = media.getSelectedImage();
        if (selectedImage.isStart()) {
            setSelectedImage(media, true);
        } else {
            setSelectedImage(media, !media.isSelect());
        }
        selectedImage.setStart(false);
        mSelectStart = false;
        mSelectedImage = null;
    }

    CameraMove getListItemCameraMove(int idx) {
        // idx is a child index among the visible rows, not an adapter position. Returns the
        // renderer of the image sphere or the video sphere, whichever view is VISIBLE, or null if
        // neither is.
        View view = listView.getChildAt(idx);
        TimelineTextureView glView = (TimelineTextureView) view.findViewById(R.id.glTimelineView);
        if (glView.getVisibility() == View.VISIBLE) {
            return glView.getRenderer();
        }
        TimelineVideoTextureView glVideoView = (TimelineVideoTextureView) view.findViewById(R.id.glTimelineVideoView);
        if (glVideoView.getVisibility() == View.VISIBLE) {
            return glVideoView.getRenderer();
        }

        return null;
    }

    private GestureDetector.OnGestureListener onSphereGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override public boolean onDown(MotionEvent e) {
                    // Presses outside any child give a negative index and keep the previous
                    // renderer. Stopping the fling on press lets a touch halt a spinning sphere.
                    int selectedIndex = listView.getTouchChildIndex((int) e.getX(), (int) e.getY());
                    if (selectedIndex >= 0) {
                        mCameraMove = getListItemCameraMove(selectedIndex);
                        if (mCameraMove != null) {
                            mCameraMove.stopFling();
                        }
                    }
                    return false;
                }
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                       float velocityY) {
                    if (mCameraMove != null) {
                        // Velocity in pixels per second is divided by 600, e.g. 1200 px/s to the
                        // right sets a fling of -2 on X; Y keeps its sign.
                        mCameraMove.setFlingX(-velocityX / 600);
                        mCameraMove.setFlingY(velocityY / 600);
                    }
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (null != mCameraMove) {
                        // GestureDetector distances are the previous position minus the current
                        // one; dividing by 400 gives the camera step, e.g. 40 px becomes 0.1, with
                        // Y negated.
                        mCameraMove.setCameraX(distanceX/400.0f);
                        mCameraMove.setCameraY(-distanceY/400.0f);
                    }
                    return false;
                }
            };

    private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private static final int PINCH_ADJAST = 5;
            float comparePos = 0f;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Spreading the fingers lowers the angle and pinching raises it by the span change
                // over PINCH_ADJAST, e.g. a span going from 200 to 250 px subtracts 10. comparePos
                // holds the last span, so each call applies only the change since the previous
                // one.
                float pos = detector.getCurrentSpan();
                if (null != mCameraMove) {
                    float angle = mCameraMove.getAngle();
                    if (comparePos < pos) {
                        angle -= (pos-comparePos)/PINCH_ADJAST;
                    } else if (comparePos > pos) {
                        angle += (comparePos-pos)/PINCH_ADJAST;
                    }
                    mCameraMove.setAngle(angle);
                }
                comparePos = pos;
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Seeding with the starting span keeps the first onScale from treating the whole
                // span as change.
                comparePos = detector.getCurrentSpan();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                comparePos = 0f;
                super.onScaleEnd(detector);
            }
        };

    public boolean canSelectVideo(@Nullable TimelineListRow.Video videoData) {
        // A video may be chosen only when nothing is selected, or when it is the selected video so
        // that it can be deselected.
        if (mSelectedImageMap.size() == 0 && mSelectedVideo == null) {
            return true;
        } else if (videoData != null && videoData.equals(mSelectedVideo)) {
            return true;
        }
        return false;
    }

    public boolean canSelectImage() {
        // Images are blocked only while a video is selected; otherwise any number may be added, up
        // to the limit kept in the click handler.
        if (mSelectedVideo == null) {
            return true;
        }
        return false;
    }

    public boolean canSelectMedia(TimelineListRow.Media mediaData) {
        if (mediaData instanceof TimelineListRow.Video) {
            return canSelectVideo((TimelineListRow.Video)mediaData);
        } else {
            return canSelectImage();
        }
    }

    private void setSelectedImage(TimelineListRow.Media mediaData, boolean selected) {
        // Keeps the id map, the video field and the shared SelectedImage flag in step. Deselecting
        // a video that is not the tracked one only logs, though its flag is still cleared below.
        SelectedImage selectedImage = mediaData.getSelectedImage();
        if (mediaData instanceof TimelineListRow.Image) {
            TimelineListRow.Image image = (TimelineListRow.Image)mediaData;
            if (selected) {
                mSelectedImageMap.put(image.getId(), image);
            } else {
                mSelectedImageMap.remove(image.getId());
            }
        } else if (mediaData instanceof TimelineListRow.Video) {
            if (selected) {
                mSelectedVideo = (TimelineListRow.Video)mediaData;
            } else if (mediaData == mSelectedVideo) {
                mSelectedVideo = null;
            } else {
                Log.d(TAG, "Error. Already selected another video.");
            }
        }

        selectedImage.setSelected(selected);
    }

    public Set<Integer> getSelectedMediaIds() {
        // Returns a new set of all selected ids, images and the video alike, so callers can change
        // it without touching the fragment's state.
        Set<Integer> set = new HashSet<Integer>();
        set.addAll(mSelectedImageMap.keySet());

        if (mSelectedVideo != null) {
            set.add(mSelectedVideo.getId());
        }
        return set;
    }

    public SelectedImage.SelectImageList getSelectImageList() {
        // Builds a new list of only the flagged items, ordered by
        // SDImageUtil.ComparableList(true); this is what the edit actions hand to the activity.
        SelectedImage.SelectImageList set = new SelectedImage.SelectImageList();
        for(SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                set.add(selectedImage);
            }
        }
        Collections.sort(set, new SDImageUtil.ComparableList(true));

        return set;
    }

    public boolean getSelectMode() {
        return mSelectMode;
    }

    /**
     * Decides per touch sequence whether a drag is horizontal or vertical; once decided, the
     * direction stays until start or end.
     */
    private static class Scroll {
        private float scrollDirectionThresholdInPixel = 0.f;

        private Point scrollStartPoint;

        private Direction direction = Direction.STOPPED;

        public Scroll(Resources resources) {
            // getDimension already returns pixels and the result is multiplied by the density once
            // more, e.g. 8 px at density 2 gives 16.
            scrollDirectionThresholdInPixel = resources.getDimension(R.dimen.scroll_direction_threshold)
                    * resources.getDisplayMetrics().density;
        }

        public void start(float x, float y) {
            scrollStartPoint = new Point(x, y);
            direction = Direction.STOPPED;
        }

        public void move(float currentX, float currentY) {

            // The first move after start leaves STOPPED, so a touch whose moves never exceed the
            // threshold ends as AMBIGUOUSLY.
            if (direction == Direction.STOPPED) {
                direction = Direction.AMBIGUOUSLY;
            }
            if (direction == Direction.AMBIGUOUSLY && scrollStartPoint != null) {

                // Vertical is tested after horizontal, so a move past the threshold on both axes
                // at once counts as VERTICAL; with a threshold of 16, dx 20 and dy 5 gives
                // HORIZONTAL, dx 20 and dy 20 gives VERTICAL. A null start point leaves it
                // undecided.
                if (Math.abs(scrollStartPoint.getX() - currentX) > scrollDirectionThresholdInPixel) {
                    direction = Direction.HORIZONTAL;
                }
                if (Math.abs(scrollStartPoint.getY()- currentY) > scrollDirectionThresholdInPixel) {
                    direction = Direction.VERTICAL;
                }
            }
        }

        public void end() {
            // Resetting on up lets the next gesture start undecided.
            direction = Direction.STOPPED;
        }

        public Direction getDirection() {
            return direction;
        }

        public enum Direction {
            STOPPED,
            AMBIGUOUSLY,
            HORIZONTAL,
            VERTICAL,
        }

        private class Point {
            private float x;
            private float y;

            public Point(float x, float y) {
                this.x = x;
                this.y = y;
            }

            public float getX() {
                return x;
            }

            public void setX(float x) {
                this.x = x;
            }

            public float getY() {
                return y;
            }

            public void setY(float y) {
                this.y = y;
            }
        }
    }
}
