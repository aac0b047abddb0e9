/*
 * Shows an album's images and videos as a timeline of date headers and thumbnail rows, and lets
 * the user select media to hand to ImageSelectActivity for editing. onActivityCreated sets up an
 * empty list and starts AlbumPhotoCollection; onLoad then passes the cursor to
 * notifyListDataChanged, which builds the rows and restores earlier selections. Selection state
 * lives in three places that must agree: each SelectedImage flag, mSelectedImageMap for images and
 * mSelectedVideo for the one video, and setSelectedImage is the method that updates all three
 * together. After each change the bottom edit bar is slid in or out with buttons matching
 * checkFileEditType.
 */
package com.calnotor.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.view.TimelineListRow;
import com.jalnevo.view.TimelineListRow.CaptureDate;
import com.jalnevo.view.TimelineListRow.Image;
import com.jalnevo.view.TimelineListRow.ImageList;
import com.jalnevo.view.TimelineListRow.Media;
import com.jalnevo.view.TimelineListRow.Padding;
import com.jalnevo.view.TimelineListRow.Video;
import com.calnotor.R;
import com.calnotor.activity.ImageSelectActivity;
import com.calnotor.utils.SDImageUtil;
import com.calnotor.view.SelectedImage;
import com.calnotor.view.SelectedImage.SelectImageList;
import com.calnotor.view.ThumbnailAdapter;
import com.calnotor.view.ThumbnailGridAdapter;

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

public class ThumbnailFragment extends Fragment
        implements AlbumPhotoCollection.AlbumPhotoCallbacks {
    public final static String TAG = ThumbnailFragment.class.getSimpleName();
    /**
     * Loader whose AlbumPhotoCallbacks land in onLoad and onReset; it is started in
     * onActivityCreated and stopped in onDestroyView.
     */
    private final AlbumPhotoCollection mPhotoCollection = new AlbumPhotoCollection();
    private TextView mTextRange;
    private ImageView mImageRight = null;
    private TextView mTextOne;
    private ImageView mImageLeft = null;

    /**
     * True between the first and second tap of a range selection; while true, mSelectedImage holds
     * the SelectedImage marked as the range start.
     */
    private boolean mSelectStart = false;
    /**
     * True means range mode, chosen with the right button; false means single-tap mode, chosen
     * with the left button.
     */
    private boolean mSelectMode = false;
    private SelectedImage mSelectedImage = null;
    private SelectImageList mSelectImageList;
    protected ListView listView;
    /**
     * Both bars are held weakly; every method that uses them returns early once the reference has
     * been cleared.
     */
    private WeakReference<View> mWeakSelectTypeLayout;
    private WeakReference<View> mWeakSelectEditTypeLayout;
    /**
     * Every Image and Video built from the cursor, in cursor order; range selection walks this
     * list, so its order defines what lies between two taps.
     */
    private ArrayList<Media> mMediaList;
    /**
     * Selected images keyed by id. One entry means IMAGE editing and more than one means TIMELAPSE
     * in checkFileEditType.
     */
    private Map<Integer, Image> mSelectedImageMap;
    /**
     * The single selected video, or null; while set, canSelectImage refuses images.
     */
    private Video mSelectedVideo;
    ObjectAnimator mSelectTypeAnimator;
    ObjectAnimator mSelectEditTypeAnimator;
    private Animation inAnimation;
    private Animation outAnimation;
    private SeamlessProgressDialog mProgressDialog;

    private long ANIMATION_DURATION = 2000;

    /**
     * Pending delayed task that re-shows the select-type bar after scrolling stops. It is kept so
     * visibleSelectModeLayout and onDestroyView can remove it before it runs.
     */
    Runnable mVisibleSelectModeLayout = null;
    private static final int SELECT_MODE_ANIMATION_TIME = 200;
    private static final int SELECT_MODE_VISIBLE_DELAY = 1000;

    /**
     * Which edit action the current selection allows, as derived by checkFileEditType and shown by
     * updateSelectEditTypeButton.
     */
    enum FileEditType {
        NONE,
        IMAGE,
        VIDEO,
        TIMELAPSE
    }

    /**
     * Packs the album, the scroll position and the selected ids into arguments. The set is copied
     * into an ArrayList because a Bundle stores integer lists, not sets; when it is null the key
     * is absent and notifyListDataChanged restores nothing from arguments.
     */
    public static ThumbnailFragment newInstance(Album album,
                                                int firstVisibleGridVewPosition,
                                                int firstVisibleGridVewPositionOfset,
                                                Set<Integer> selectedMediaIds,
                                                boolean fileSelectMode) {
        ThumbnailFragment instance = new ThumbnailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ImageSelectActivity.ARGS_ALBUM, album);
        args.putInt(ImageSelectActivity.ARGS_FIRST_POSITION, firstVisibleGridVewPosition);
        args.putInt(ImageSelectActivity.ARGS_FIRST_POSITION_OFSET, firstVisibleGridVewPositionOfset);
        if (selectedMediaIds != null) {
            ArrayList<Integer> aryMedias = new ArrayList<Integer>();
            aryMedias.addAll(selectedMediaIds);
            args.putIntegerArrayList(ImageSelectActivity.ARGS_SELECTED_MEDIAS, aryMedias);
        }
        args.putBoolean(ImageSelectActivity.ARGS_FILE_SELECT_MODE, fileSelectMode);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thumbnail, container, false);


        View selectTypeLayout = view.findViewById(R.id.select_type_layout);
        mWeakSelectTypeLayout = new WeakReference<>(selectTypeLayout);
        mImageLeft = (ImageView) view.findViewById(R.id.select_left);
        mTextRange = (TextView) view.findViewById(R.id.select_range);
        mImageRight = (ImageView) view.findViewById(R.id.select_right);
        mTextOne = (TextView) view.findViewById(R.id.select_one);
        // The mode is read before the listeners are set so that setSelectMode at the end of this
        // method applies matching arrows and text colours.
        mSelectMode = getArguments().getBoolean(ImageSelectActivity.ARGS_FILE_SELECT_MODE);
        RelativeLayout selectLeftButtonBase = (RelativeLayout) view.findViewById(R.id.select_left_base);
        RelativeLayout selectRightButtonBase = (RelativeLayout) view.findViewById(R.id.select_right_base);
        // Left button returns to single-tap mode; it does nothing when that mode is already
        // active.
        selectLeftButtonBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectMode == true) {
                    setSelectMode(false);
                }

            }
        });
        // Right button switches to range mode; it does nothing when range mode is already active.
        selectRightButtonBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectMode == false) {
                    setSelectMode(true);
                }
            }
        });

        final View selectEditTypeLayout = view.findViewById(R.id.select_edit_type_layout);
        mWeakSelectEditTypeLayout = new WeakReference<>(selectEditTypeLayout);
        // The edit bar starts GONE. visibleSelectEditTypeLayout animates only when the visibility
        // differs from the request, so the first show after a selection slides it in.
        selectEditTypeLayout.setVisibility(View.GONE);

        View gotoImageEditButton = selectEditTypeLayout.findViewById(R.id.edit_image_button);
        gotoImageEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoEditImage();
            }
        });

        View gotoVideoEditButton = selectEditTypeLayout.findViewById(R.id.edit_video_button);
        gotoVideoEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoEditVideo();
            }
        });
        View unselectButton = selectEditTypeLayout.findViewById(R.id.unselect_button);
        unselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAll();
            }
        });
        View timelapseButton = selectEditTypeLayout.findViewById(R.id.timelapse_button);
        timelapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoTimelapse();
            }
        });

        // Nothing is selected yet, so checkFileEditType returns NONE. The hide request then
        // returns early because the bar is not VISIBLE; restored selections are applied only after
        // the cursor loads.
        mSelectedImageMap = new HashMap<>();
        mSelectedVideo = null;

        FileEditType type = checkFileEditType();
        visibleSelectEditTypeLayout(!FileEditType.NONE.equals(type));

        // setSelectMode skips the redraw while listView is still null, until setupListView runs.
        setSelectMode(mSelectMode);
        return view;
    }

    public void showWarning() {
        Log.d(TAG, "showWarning");
        if (mWeakSelectTypeLayout != null) {
            // The two messages are joined and used as a format pattern, with the thetalab string
            // as its argument.
            String warning_string = String.format(getString(R.string.WebOpenError) + "\n" + getString(R.string.NetWorkError), getString(R.string.thetalab));
            Toast toast = Toast.makeText(getContext(), warning_string, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Cancels pending ThumbnailGridAdapter work, then rebuilds the activity's shared collection
     * from the SelectedImage flags. It hands over the first visible position, the value 0 and a
     * sorted copy of the selection.
     */
    void gotoEditImage() {
        ThumbnailGridAdapter.cancel();

        ImageSelectActivity context = (ImageSelectActivity) getContext();
        SelectedUriCollection collection = context.getCollection();
        collection.clear();
        for (SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                collection.add(Uri.fromFile(new File(selectedImage.getFilePath())));
            }
        }
        // With nothing selected the activity is not called, but its collection has already been
        // cleared.
        if (collection.isEmpty()) return;
        context.selectedImage(context, listView.getFirstVisiblePosition(),
                0, getSelectImageList());
    }

    /**
     * Same steps as gotoEditImage, but it passes 1, the value used by the video button.
     */
    void gotoEditVideo() {
        ThumbnailGridAdapter.cancel();

        ImageSelectActivity context = (ImageSelectActivity) getContext();
        SelectedUriCollection collection = context.getCollection();
        collection.clear();
        for (SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                collection.add(Uri.fromFile(new File(selectedImage.getFilePath())));
            }
        }
        if (collection.isEmpty()) return;
        context.selectedImage(context, listView.getFirstVisiblePosition(),
                1, getSelectImageList());
    }

    /**
     * Same steps as gotoEditImage, but it passes 2, the value used by the timelapse button.
     */
    void gotoTimelapse() {
        ThumbnailGridAdapter.cancel();

        ImageSelectActivity context = (ImageSelectActivity) getContext();
        SelectedUriCollection collection = context.getCollection();
        collection.clear();
        for (SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                collection.add(Uri.fromFile(new File(selectedImage.getFilePath())));
            }
        }
        if (collection.isEmpty()) return;
        context.selectedImage(context, listView.getFirstVisiblePosition(),
                2, getSelectImageList());
    }

    /**
     * Deselects through setSelectedImage so the map and mSelectedVideo are emptied along with the
     * flags. It then redraws, hides the edit bar and reports a count of zero to the activity.
     */
    void unselectAll() {
        for (Media media : mMediaList) {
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

    void visibleSelectModeLayout(boolean isVisible) {
        // Cancelling and removing the pending task make the latest call win. A cancelled
        // ObjectAnimator still runs its end listener, which nulls the field and may set INVISIBLE,
        // but the VISIBLE set below comes after that.
        if (mSelectTypeAnimator != null) {
            mSelectTypeAnimator.cancel();
        }

        if (null != mVisibleSelectModeLayout) {
            listView.removeCallbacks(mVisibleSelectModeLayout);
        }
        mVisibleSelectModeLayout = null;

        View selectLayout = mWeakSelectTypeLayout.get();
        if (null == selectLayout) {
            return;
        }

        Log.d(TAG, "visibleSelectModeLayout:" + isVisible);

        // The bar is made visible before sliding, so a slide-in can be seen; a slide-out sets
        // INVISIBLE only when it ends.
        selectLayout.setVisibility(View.VISIBLE);
        if (isVisible) {
            // Starting from the current translation lets a reversed slide continue from where an
            // interrupted one stopped instead of jumping.
            mSelectTypeAnimator = ObjectAnimator.ofFloat(selectLayout, "translationY", selectLayout.getTranslationY(), 0);
        } else {
            // Hiding moves the bar up by its own height, off the top edge; with a height of 120 px
            // it slides from its current offset to -120.
            int height = selectLayout.getHeight();
            mSelectTypeAnimator = ObjectAnimator.ofFloat(selectLayout, "translationY", selectLayout.getTranslationY(), height * -1);
        }
        mSelectTypeAnimator.setDuration(SELECT_MODE_ANIMATION_TIME);
        mSelectTypeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSelectTypeAnimator = null;

                if (false == isVisible) {
                    View selectLayout = mWeakSelectTypeLayout.get();
                    if (null != selectLayout) {
                        selectLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mSelectTypeAnimator.start();
    }

    /**
     * A selected video takes priority. Otherwise the number of selected images decides: one gives
     * IMAGE, two or more give TIMELAPSE and none gives NONE.
     */
    FileEditType checkFileEditType() {
        if (mSelectedVideo != null) {
            return FileEditType.VIDEO;
        }
        if (mSelectedImageMap.size() == 1) {
            return FileEditType.IMAGE;
        }
        if (mSelectedImageMap.size() > 1) {
            return FileEditType.TIMELAPSE;
        }
        return FileEditType.NONE;
    }

    void updateSelectEditTypeButton() {
        View selectLayout = mWeakSelectEditTypeLayout.get();
        if (null == selectLayout) {
            return;
        }

        View gotoImageEditButton = selectLayout.findViewById(R.id.edit_image_button);
        View gotoVideoEditButton = selectLayout.findViewById(R.id.edit_video_button);
        View unselectButton = selectLayout.findViewById(R.id.unselect_button);
        View timelapseButton = selectLayout.findViewById(R.id.timelapse_button);
        FileEditType type = checkFileEditType();
        // Exactly one button group is left visible: the image button for IMAGE, the video button
        // for VIDEO, or unselect plus timelapse for TIMELAPSE.
        switch (type) {
            case IMAGE:
                gotoImageEditButton.setVisibility(View.VISIBLE);
                gotoVideoEditButton.setVisibility(View.GONE);
                unselectButton.setVisibility(View.GONE);
                timelapseButton.setVisibility(View.GONE);
                break;
            case VIDEO:
                gotoVideoEditButton.setVisibility(View.VISIBLE);
                gotoImageEditButton.setVisibility(View.GONE);
                unselectButton.setVisibility(View.GONE);
                timelapseButton.setVisibility(View.GONE);
                break;
            case TIMELAPSE:
                unselectButton.setVisibility(View.VISIBLE);
                timelapseButton.setVisibility(View.VISIBLE);
                gotoImageEditButton.setVisibility(View.GONE);
                gotoVideoEditButton.setVisibility(View.GONE);
                break;
            case NONE:
            default:
                gotoImageEditButton.setVisibility(View.GONE);
                gotoVideoEditButton.setVisibility(View.GONE);
                unselectButton.setVisibility(View.GONE);
                timelapseButton.setVisibility(View.GONE);
                break;
        }
    }

    void visibleSelectEditTypeLayout(boolean isVisible) {
        // A call made while the bar is animating is dropped, not queued, so the bar can end in the
        // opposite state from the last request. Item clicks are also ignored during this time.
        if (null != mSelectEditTypeAnimator) {
            return;
        }

        final View selectLayout = mWeakSelectEditTypeLayout.get();
        if (null == selectLayout) {
            return;
        }

        Log.d(TAG, "visibleSelectEditTypeLayout:" + isVisible);

        // Buttons are refreshed even when the bar is already shown, so a change from IMAGE to
        // TIMELAPSE swaps buttons without another slide.
        if (isVisible) {
            updateSelectEditTypeButton();
        }
        if (isVisible && selectLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // INVISIBLE and GONE both count as hidden, so hiding an already hidden bar does nothing.
        if (!isVisible && selectLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        if (isVisible) {
            // The bar slides up from one height below its resting place to 0, and back down when
            // hiding; visibility is set to VISIBLE only in onAnimationStart, when the slide
            // begins.
            mSelectEditTypeAnimator = ObjectAnimator.ofFloat(selectLayout, "translationY", selectLayout.getHeight(), 0);
        } else {
            mSelectEditTypeAnimator = ObjectAnimator.ofFloat(selectLayout, "translationY", 0, selectLayout.getHeight());
        }
        mSelectEditTypeAnimator.setDuration(SELECT_MODE_ANIMATION_TIME);
        mSelectEditTypeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                selectLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSelectEditTypeAnimator = null;

                if (false == isVisible) {
                    View selectLayout = mWeakSelectEditTypeLayout.get();
                    if (null != selectLayout) {
                        selectLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mSelectEditTypeAnimator.start();
    }

    /**
     * {@link Fragment#onActivityCreated(Bundle)}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list, the loader and the title are set up only when hosted by ImageSelectActivity,
        // because the loader needs that activity's mime types and the list code later casts to it.
        if (getActivity() instanceof ImageSelectActivity) {
            ViewResourceSpec viewResourceSpec = (ViewResourceSpec) FragmentUtils.getIntentParcelableExtra(this,
                    ImageSelectActivity.EXTRA_VIEW_SPEC);
            Bundle args = getArguments();
            Album album = args.getParcelable(ImageSelectActivity.ARGS_ALBUM);
            // An empty adapter is installed first so the empty view and the scroll listener are in
            // place before data arrives; the saved position is applied in notifyListDataChanged.
            setupListView(0);
            Set<MimeType> mimeTypeSet = ((ImageSelectActivity) getActivity()).getCollection().getMimeTypeSet();
            mPhotoCollection.onCreate(getActivity(), this, mimeTypeSet);
            mPhotoCollection.load(album, viewResourceSpec.isEnableCapture());
            getActivity().setTitle(album.getDisplayName(getActivity()));
        }
        // Any earlier dialog is dismissed before its reference is replaced. The new dialog is
        // closed by onLoad, onReset or onDestroyView through dismissProgress.
        dismissProgress();
        mProgressDialog = new SeamlessProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    protected void setupListView(int initPosition) {
        listView = (ListView) getView().findViewById(R.id.thumbnail_container);
        listView.setClipToPadding(false);

        ThumbnailAdapter adapter = new ThumbnailAdapter(getActivity(), 0, new ArrayList<TimelineListRow>());
        listView.setAdapter(adapter);

        TextView emptyView = (TextView) getView().findViewById(R.id.timeline_label_empty);
        listView.setEmptyView(emptyView);

        // The adapter is empty at this point, so this selection has effect only as a starting
        // point; the real restore uses setSelectionFromTop after loading.
        listView.setSelection(initPosition);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fling state has no case here, so the bar keeps whatever state the touch-scroll
                // or idle case left it in.
                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        visibleSelectModeLayout(false);
                        break;
                    case SCROLL_STATE_IDLE:
                        // スクロールが終了したときもう一回実行
                        mVisibleSelectModeLayout = new Runnable() {
                            @Override
                            public void run() {
                                visibleSelectModeLayout(true);
                            }
                        };
                        // The bar returns one second after scrolling stops. A new touch scroll
                        // before then calls visibleSelectModeLayout, which removes this task.
                        listView.postDelayed(mVisibleSelectModeLayout, SELECT_MODE_VISIBLE_DELAY);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * {@link Fragment#onDestroyView()}
     */
    @Override
    public void onDestroyView() {
        // Stops the loader and removes the delayed task so that no callback touches views after
        // they are destroyed. listView is nulled, so later list access needs a new view.
        dismissProgress();
        if (getActivity() instanceof ImageSelectActivity) {
            mPhotoCollection.onDestroy();
        }
        if (mSelectTypeAnimator != null) {
            mSelectTypeAnimator.cancel();
            mSelectTypeAnimator = null;
        }
        if (listView != null) {
            if (null != mVisibleSelectModeLayout) {
                listView.removeCallbacks(mVisibleSelectModeLayout);
                mVisibleSelectModeLayout = null;
            }
            listView = null;
        }
        super.onDestroyView();
    }

    /**
     * Index of the first visible row, to pass back into newInstance when the fragment is
     * recreated.
     */
    public int getFirstVisibleGridVewPosition() {
        return listView.getFirstVisiblePosition();
    }

    /**
     * Pixel offset of the first visible row's top, used with the position above. It needs at least
     * one child view to be attached.
     */
    public int getFirstVisibleGridVewPositionOfset() {
        return listView.getChildAt(0).getTop();
    }

    @Override
    public void onLoad(Cursor images) {
        // Builds the rows before dismissing the dialog, so the list is filled by the time the
        // dialog goes away.
        notifyListDataChanged(images);
        dismissProgress();
    }

    @Override
    public void onReset() {
        dismissProgress();
    }

    /**
     * カーソルからデータを復元する
     *
     * @param cursor 画像/動画のカーソル
     */
    private void notifyListDataChanged(Cursor cursor) {
        Set<Integer> selectIds = new HashSet<>();
        Bundle args = getArguments();
        // Ids from the arguments are consumed once and removed, so a later reload does not reapply
        // them over the user's later changes.
        if (args.containsKey(ImageSelectActivity.ARGS_SELECTED_MEDIAS)) {
            selectIds.addAll(args.getIntegerArrayList(ImageSelectActivity.ARGS_SELECTED_MEDIAS));
            args.remove(ImageSelectActivity.ARGS_SELECTED_MEDIAS);
        }

        // Rows are grouped by the formatted string, so the date pattern decides how coarse a group
        // is: two items on one day share a header only if the pattern yields the same text.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                getResources().getString(LocalizationUtil.getLocalizedResource(R.string.timeline_locarized_date_pattern)), Locale.getDefault());
        // All selection state is rebuilt from scratch for each cursor, then restored from
        // arguments and from the activity collection.
        mSelectImageList = new SelectImageList();
        mMediaList = new ArrayList<>();
        mSelectStart = false;
        mSelectedImage = null;
        mSelectedImageMap = new HashMap<>();
        mSelectedVideo = null;
        SelectedUriCollection collection = ((ImageSelectActivity) getActivity()).getCollection();

        List<TimelineListRow> tableData = new ArrayList<TimelineListRow>();
        cursor.moveToFirst();
        String captureDateStr = "";
        ImageList imageList = null;
        int col_num = getResources().getInteger(R.integer.timeline_thumbnail_col_count);
        List<Media> imagesInTheRow = null;

        // The leading Padding row is added only when there is data, so an empty cursor leaves the
        // adapter empty and the empty view appears.
        if (cursor.getCount() > 0) {
            tableData.add(new Padding());
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));
            Date date = new Date(dateTaken);
            String dateString = dateFormat.format(date);

            // 取得した日付と比較
            if (!captureDateStr.equals(dateString)) {
                CaptureDate captureDate = new CaptureDate();
                captureDate.setCaptureDate(dateString);
                tableData.add(captureDate);

                imageList = new ImageList();
                imagesInTheRow = new ArrayList<Media>();
                imageList.setMediaList(imagesInTheRow);
                tableData.add(imageList);

                captureDateStr = dateString;
            }

            // ファイルの追加
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            // Rows that are neither image nor video leave media null; they are skipped, but the
            // cursor still advances at the end of the loop.
            int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
            Media media = null;
            int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
            int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                Image image = new Image();
                media = image;
                image.setFilePath(filePath);
                image.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
            }
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                Video video = new Video();
                media = video;
                video.setFilePath(filePath);
                Item item = Item.valueOf(cursor);
                video.setVideoPlayTime(item.getDuration());
                video.setId(id);
            }

            if (null != media) {
                // A full row is closed by starting another under the same date header.
                if (imagesInTheRow.size() >= col_num) {
                    imageList = new ImageList();
                    imagesInTheRow = new ArrayList<Media>();
                    imageList.setMediaList(imagesInTheRow);
                    tableData.add(imageList);
                }

                // Each item gets its own SelectedImage, which the Media, mSelectImageList and the
                // adapter share, so setting its flag is seen everywhere.
                SelectedImage selectedImage = new SelectedImage(false, id, dateTaken, 0, width, height, filePath);
                mSelectImageList.add(selectedImage);
                media.setSelectedImage(selectedImage);
                imagesInTheRow.add(media);
                mMediaList.add(media);

                // An item is restored as selected if its id came from the arguments or its file
                // URI is in the activity collection. Restoring calls setSelectedImage directly,
                // without canSelectMedia or the 300 cap.
                boolean isSelected = selectIds.contains(id);
                if (!isSelected) {
                    if (collection.isSelected(Uri.fromFile(new File(filePath)))) {
                        isSelected = true;
                    }
                }
                if (isSelected) {
                    setSelectedImage(media, true);
                }
                Log.d(TAG, String.format("file id:%5d  path:%s", media.getId(), media.getFilePath()));
            }

            // 最後のデータを操作した後、次のデータに移動
            cursor.moveToNext();
        }

        // The activity collection is emptied once it has been read; the goto methods rebuild it
        // from the flags before it is handed on.
        collection.clear();

        ThumbnailAdapter adapter = new ThumbnailAdapter(getContext(), R.layout.adapter_thumbnail, tableData);
        listView.setAdapter(adapter);

        // Restores the scroll position that was passed into newInstance, now that the real rows
        // exist.
        listView.setSelectionFromTop(args.getInt(ImageSelectActivity.ARGS_FIRST_POSITION),
                args.getInt(ImageSelectActivity.ARGS_FIRST_POSITION_OFSET));

        // Shows the edit bar when the restore left anything selected.
        visibleSelectEditTypeLayout(mSelectedImageMap.size() > 0 || null != mSelectedVideo);

        int cnt = 0;
        for (SelectedImage selectedImage : mSelectImageList) {
            if (selectedImage.getSelected()) {
                cnt++;
            }
        }
        if (getActivity() instanceof ImageSelectActivity) {
            ((ImageSelectActivity) getActivity()).changeDataCount(cnt);
        }
    }


    /**
     * Safe to call repeatedly: the dialog is dismissed once and the field is nulled.
     */
    protected void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void setSelectMode(boolean selectMode) {
        // Switching mode abandons a half-finished range by clearing the start marker and
        // redrawing. The redraw is skipped while the view is being recreated and listView is null.
        if (mSelectStart) {
            mSelectStart = false;
            mSelectedImage.setStart(false);
            mSelectedImage = null;
            if (listView != null) {
                listView.invalidateViews();
            }
        }
        mSelectMode = selectMode;
        // Range mode shows the right arrow and highlights the range label; single mode shows the
        // left arrow and highlights the single label.
        if (selectMode) {
            mImageLeft.setVisibility(View.INVISIBLE);
            mImageRight.setVisibility(View.VISIBLE);
            mTextRange.setTextColor(this.getResources().getColor(R.color.timelapse_select_on));
            mTextOne.setTextColor(this.getResources().getColor(R.color.timelapse_select_off));
        } else {
            mImageLeft.setVisibility(View.VISIBLE);
            mImageRight.setVisibility(View.INVISIBLE);
            mTextRange.setTextColor(this.getResources().getColor(R.color.timelapse_select_off));
            mTextOne.setTextColor(this.getResources().getColor(R.color.timelapse_select_on));
        }
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the edit bar slides, so selection cannot change under a
                // half-finished animation.
                if (null != mSelectEditTypeAnimator) {
                    return;
                }
                TimelineListRow row = (TimelineListRow) parent.getAdapter().getItem(position);
                boolean isOver = false;
                if (row instanceof Media) {
                    // The count is taken before this tap is applied; the 300 limit is compared
                    // against it.
                    int count = mSelectImageList.getSelectedCount();
                    Media mediaSelected = (Media) row;

                    if (mSelectMode) {
                        // On a first range tap, a video or an already selected item is toggled as
                        // a single tap, while an unselected image becomes the start marker and
                        // nothing is selected yet.
                        if (!mSelectStart) {
                            if (canSelectMedia(mediaSelected)) {
                                if (mediaSelected instanceof Video) {
                                    singleSelect(mediaSelected);
                                } else if (mediaSelected.isSelect()) {
                                    singleSelect(mediaSelected);
                                } else {
                                    SelectedImage select = mediaSelected.getSelectedImage();
                                    select.setStart(true);
                                    mSelectStart = true;
                                    mSelectedImage = select;
                                }
                            }
                        } else {
                            // Second tap on another item: it is marked as a start too, then
                            // mMediaList is walked. The first marked item opens the range and the
                            // second closes it, so tap order does not matter. Tapping index 5
                            // after index 2 selects images 2 through 5, and videos inside the
                            // range are skipped.
                            if (mSelectedImage != mediaSelected.getSelectedImage()) {
                                boolean flg = false;
                                boolean isEnd = false;
                                mediaSelected.getSelectedImage().setStart(true);
                                for (Media media : mMediaList) {
                                    if (media.isStart() && flg == false) {
                                        media.getSelectedImage().setStart(false);
                                        flg = true;
                                    } else if (media.isStart() && flg == true) {
                                        media.getSelectedImage().setStart(false);
                                        isEnd = true;
                                    }
                                    // Every image selected in the range that was not selected
                                    // before raises count. Once count reaches 300, later items are
                                    // not selected and the error dialog is flagged.
                                    if (count < 300) {
                                        if (flg == true && media instanceof Image) {
                                            if (!media.isSelect()) {
                                                count++;
                                            }
                                            setSelectedImage(media, true);
                                        }
                                    } else {
                                        isOver = true;
                                    }
                                    // the end of the range is selected too
                                    if (isEnd) {
                                        break;
                                    }
                                }
                                mSelectStart = false;
                                mSelectedImage = null;
                            } else if (count < 300 && !mediaSelected.isSelect()) {
                                singleSelect(mediaSelected);
                            } else {
                                mediaSelected.getSelectedImage().setStart(false);
                                isOver = true;
                            }
                        }
                    } else {
                        // In single mode an already selected item can always be tapped to deselect
                        // it. A new selection needs the count under 300 and must pass
                        // canSelectMedia.
                        if (count < 300 || mediaSelected.isSelect()) {
                            if (canSelectMedia(mediaSelected)) {
                                singleSelect(mediaSelected);
                            }
                        } else {
                            isOver = true;
                        }
                    }
                    listView.invalidateViews();
                    // The selected count is recomputed from the flags, because the range walk
                    // counts only newly selected images.
                    count = 0;
                    for (SelectedImage selectedImage : mSelectImageList) {
                        if (selectedImage.getSelected()) {
                            count++;
                        }
                    }
                    if (getActivity() instanceof ImageSelectActivity) {
                        ((ImageSelectActivity) getActivity()).changeDataCount(count);
                    }
                    if (isOver) {
                        // The message pattern takes 300 as its argument, the same limit used in
                        // the checks above.
                        String msg = getActivity().getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_select_error_message), 300);
                        new AlertDialog.Builder(getActivity())
                                .setMessage(msg)
                                .setPositiveButton(getActivity().getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button)), null)
                                .show();
                    }

                    // The edit bar is refreshed or hidden after every change to the selection.
                    FileEditType type = checkFileEditType();
                    visibleSelectEditTypeLayout(!FileEditType.NONE.equals(type));
                }
            }
        };
    }

    /**
     * Returns true when nothing is selected, or when the tapped video is the one already selected,
     * so that it can be deselected. Any selected image blocks every video.
     */
    public boolean canSelectVideo(Video mediaSelected) {
        if (mSelectedImageMap.size() == 0 && null == mSelectedVideo) {
            return true;
        }
        if (null == mediaSelected || !mediaSelected.equals(mSelectedVideo)) {
            return false;
        }
        return true;
    }

    /**
     * Images are refused only while a video is selected, which keeps videos and images from being
     * mixed.
     */
    public boolean canSelectImage() {
        return null == mSelectedVideo;
    }

    public boolean canSelectMedia(Media mediaSelected) {
        if (mediaSelected instanceof Video) {
            return canSelectVideo((Video) mediaSelected);
        } else {
            return canSelectImage();
        }
    }

    /**
     * A start-marked item is always selected, which completes a range of one; any other item is
     * toggled. The range state is then cleared in every case.
     */
    private void singleSelect(Media media) {
        SelectedImage select = media.getSelectedImage();
        if (select.isStart()) {
            setSelectedImage(media, true);
        } else {
            setSelectedImage(media, !media.isSelect());
        }
        select.setStart(false);
        mSelectStart = false;
        mSelectedImage = null;
    }

    private void setSelectedImage(Media media, boolean selected) {
        SelectedImage selectedImage = media.getSelectedImage();
        // Images are added to or removed from the map by id. Selecting a video overwrites
        // mSelectedVideo, and a deselect clears it only when it is that same object; otherwise it
        // just logs.
        if (media instanceof Image) {
            Image image = (Image) media;
            if (selected) {
                mSelectedImageMap.put(image.getId(), image);
            } else {
                mSelectedImageMap.remove(image.getId());
            }
        } else if (media instanceof Video) {
            if (selected) {
                mSelectedVideo = (Video) media;
            } else {
                if (media == mSelectedVideo) {
                    mSelectedVideo = null;
                } else {
                    Log.d(TAG, "Error. Already selected another video.");
                }
            }
        }
        // The shared flag is always updated, whichever branch ran above.
        selectedImage.setSelected(selected);
    }

    /**
     * Image ids plus the video's id, in a form that can be passed straight into newInstance to
     * restore the selection.
     */
    public Set<Integer> getSelectedMediaIds() {
        Set<Integer> ids = new HashSet<>();
        ids.addAll(mSelectedImageMap.keySet());
        if (null != mSelectedVideo) {
            ids.add(mSelectedVideo.getId());
        }
        return ids;
    }

    /**
     * Returns a new list of the selected items, sorted by SDImageUtil.ComparableList;
     * mSelectImageList keeps its cursor order.
     */
    public SelectImageList getSelectImageList() {
        SelectImageList list = new SelectImageList();
        for (SelectedImage image : mSelectImageList) {
            if (image.getSelected()) {
                list.add(image);
            }
        }
        Collections.sort(list, new SDImageUtil.ComparableList(true));
        return list;
    }

    public boolean getSelectMode() {
        return mSelectMode;
    }
}
