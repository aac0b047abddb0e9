/*
 * Runs the video trim step of the editor as one shared instance: it builds the trim menu, pauses
 * playback and shows a progress dialog while the application extracts thumbnails. When thumbnails
 * arrive, they are filtered through Editor. The first delivery sets up the trim slider, resumes
 * playback and dismisses the dialog. The slider listener then clamps the start, current and end
 * thumbs against the activity's edit range for the chosen trim type (TRIMMING keeps the range, CUT
 * removes it). Main menu clicks switch to other edit states, and onExit clears the view and
 * activity references so the shared instance holds nothing between visits.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.MainMenuView;
import com.calnotor.view.SeamlessProgressDialog;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.edit.helper.EditVideoTrimMenuHelper;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.VideoTrimType;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.view.TrimSlider;
import com.pelvilia.view.TrimSliderHorizontalScrollView;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.opengl.filter.FilterType;

import java.lang.ref.WeakReference;

/**
 * {@link EditState}.
 */
public class TrimEditState implements EditState, EditState.ViewOrientation, MainMenuView.OnMainMenuClickListener {

    private static final Logger LOG = new Logger(TrimEditState.class.getSimpleName());

    /** シングルトンインスタンス. */
    private static final TrimEditState sSingleton = new TrimEditState();

    /**
     * Container passed to onCreateView; onViewClicked uses it to clear and set the selected trim
     * type button.
     */
    WeakReference<View> mWeakRootView;

    /** このクラスを保持するコンテキスト. */
    WeakReference<StateContext> weakStateContext;

    /** サムネール抽出完了待ちのタイムアウト. (msec) */
    private static final int THUMBNAIL_WAIT_TIME = 5000;
    /**
     * Time the thumbnail request was made; onProgress compares it with THUMBNAIL_WAIT_TIME.
     */
    private long mStartTime = 0;

    /**
     * Smallest length the video may keep after a trim or cut, in the same units as mDuration; both
     * the slider listener and the mode buttons enforce it.
     */
    private static final int MIN_PLAY_DURATION = 1000;

    /**
     * Non-cancellable dialog shown while thumbnails load. setThumnails treats "still showing" as
     * meaning the first delivery has not yet been handled.
     */
    private SeamlessProgressDialog mProgressDialog;
    /**
     * Filtered thumbnails read back from Editor, handed to the slider base for display.
     */
    private Bitmap[] mThumbnails;
    /**
     * Full movie length, read in onCreateView. It is the slider's full range and the base of all
     * clamp arithmetic. Because the instance is shared, it keeps its previous value if the movie
     * is null.
     */
    private int mDuration;
    /**
     * Activity set in onCreateView and cleared in onExit; the UI runnables check it for null
     * before touching views.
     */
    private VideoEditMainActivity mActivity;
    /**
     * Trim slider found in the activity window; setTrimSlider attaches the change listener to it.
     */
    private TrimSlider<Integer> mTrimSlider;
    /**
     * Scrollable holder of the slider that draws the thumbnails behind it and expands them during
     * long presses.
     */
    private TrimSliderHorizontalScrollView mTrimSliderBase;

    private static final int THUMBNAIL_MAX = 24;

    /**
     * コンストラクタ.
     */
    private TrimEditState() {
        LOG.i("TrimEditState()");
    }

    /**
     * {@link TrimEditState}のインスタンスを取得する.
     * @return {@link TrimEditState}のインスタンス
     */
    public static TrimEditState getInstance() {
        LOG.i("getInstance()");
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
        // NOP
    }

    /**
     * Steps run in order: store the context, read the duration, filter the existing thumbnails,
     * inflate the menu, wire the buttons, pause playback, show the dialog and request fresh
     * thumbnails.
     */
    @Override
    public View onCreateView(final StateContext stateContext, final ViewGroup container) {
        LOG.i("onCreateView()");
        // Held weakly so onMainMenuChanged can reach the context later without keeping it alive.
        weakStateContext = new WeakReference<>(stateContext);

        mActivity = (VideoEditMainActivity)stateContext.getActivity();
        // Without an activity nothing is inflated and no dialog or thumbnail request is started.
        if (mActivity == null) {
            return null;
        }

        MovieEquirectangular movie = mActivity.getMovie();
        if (movie != null) {

            if(!movie.isPrepared()) {
                movie.resetResumePosition();
            }
            // The duration is read whether or not the movie is prepared; only the resume position
            // reset depends on preparation.
            mDuration = movie.getDuration();
        }

        View root = null;
        LayoutInflater layoutInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {

            // Trim以外のFilterをかけた状態を作成
            FilterType filterType = Editor.getEditor().getFilterType();
            // Applies the current filter to the thumbnails Editor already has, so the slider shows
            // filtered frames until fresh ones arrive.
            Editor.getEditor().filterThumbnails(filterType);
            mThumbnails = Editor.getEditor().getThumbnails();

            if (container != null) {
                mWeakRootView = new WeakReference<View>(container);
                // Clears the previous state's menu so the inflated trim layout is the container's
                // only content.
                container.removeAllViews();

                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // With a non-null container, inflate attaches the layout and returns the container
            // itself, so later root lookups search the container.
            root = layoutInflater.inflate(R.layout.tpv_edit_effect_menu_trim, container);
            if (root != null) {

                // The slider views are looked up in the whole activity window, not in root.
                mTrimSliderBase = (TrimSliderHorizontalScrollView)mActivity.findViewById(R.id.trim_slider_base);

                mTrimSlider = (TrimSlider<Integer>)mActivity.findViewById(R.id.trim_slider);

                // Every trim type button is routed to onViewClicked with the same state context.
                EditVideoTrimMenuHelper.setOnClickListener(root, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        TrimEditState.this.onViewClicked(stateContext, view);
                    }
                });

                VideoTrimType videoTrimType = Editor.getEditor().getVideoTrimType();
                // Marks the stored trim type's button as selected and tells the slider which mode
                // to draw.
                EditVideoTrimMenuHelper.setSelected(root, videoTrimType, true);
                mTrimSlider.setVideoTrimType(videoTrimType);

                VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

                if (activity != null) {
                    LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
                    if (menuLayout != null) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.getMenuWidth(),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        menuLayout.setLayoutParams(params);
                    }
                }
                changeCorner(activity, activity.getResources().getConfiguration().orientation);
                activity.firstChangeSeekMenuLayout();
            }
        }

        // The back button goes through the same confirm-if-edited path as the toolbar home item.
        FrameLayout backBtn = (FrameLayout) mActivity.findViewById(R.id.back_btn);
        if(backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackButton(stateContext);
                }
            });
        }

        // The write button goes straight to the preview without a confirmation dialog.
        FrameLayout writeBtn = (FrameLayout) mActivity.findViewById(R.id.write_btn);
        if(writeBtn != null) {
            writeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPreview(stateContext);
                }
            });
        }


        // Playback stays paused while thumbnails load; setThumnails restarts it and switches the
        // icon back.
        if (mActivity.isPlaying()) {
            mActivity.doPause(true);
            // 再生ボタンのイメージを更新する.
            ImageView playPauseImageView = (ImageView)mActivity.findViewById(R.id.play_pause);
            playPauseImageView.setImageResource(R.mipmap.icon_mv_cont_play);
        }
        // Hides the normal position seeker; setTrimSlider later registers the trim slider as the
        // seeker.
        mActivity.setPositionSeekerVisibility(false);

        mProgressDialog = new SeamlessProgressDialog(mActivity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        CalnoTorApplication application = (CalnoTorApplication)stateContext.getActivity().getApplication();

        mStartTime = System.currentTimeMillis();

        // The application delivers extractor progress to this listener. onExit replaces it with
        // null so callbacks stop reaching this state.
        application.getMovieThumbnails(new MovieExtractor.OnThumbnailCompleteListener() {

            @Override
            public void onProgress(final MovieExtractor me) {
                LOG.i("onCreateView() onProgress()");

                // Progress is ignored for the first 5000 msec after the request, so the dialog
                // stays up until completion unless extraction runs longer than that.
                if (System.currentTimeMillis() - mStartTime < THUMBNAIL_WAIT_TIME) {
                    return;
                }

                Bitmap[] thumbnails = me.getThumbnails();

                // Once the dialog is gone, a progress update is skipped when it carries the same
                // number of bitmaps as are already displayed.
                if (!mProgressDialog.isShowing() && mThumbnails.length == thumbnails.length) {
                    return;
                }

                setThumnails(thumbnails);
            }

            @Override
            public void onCompleted(final MovieExtractor me) {
                LOG.i("onCreateView() onCompleted()");

                // Completion always delivers the final set, even inside the wait window.
                setThumnails(me.getThumbnails());
            }
        });


        // Finds the main menu in the container and marks VIDEO_TRIM so the menu reflects the
        // current state.
        final VideoMainMenuView edit_main_menu = (VideoMainMenuView)root.findViewById(R.id.edit_main_menu);
        edit_main_menu.setOnMainMenuClickListener(this);
        edit_main_menu.setSelectedMenuItem(MainMenuView.MenuItem.VIDEO_TRIM);
        return root;
    }

    /**
     * Clears the seeker, the thumbnail listener and every view reference. Runnables that run after
     * this see a null activity and return.
     */
    @Override
    public void onExit(final StateContext stateContext) {
        LOG.i("onExit()");

        if (mActivity != null) {
            mActivity.setPositionSeeker(null);
            CalnoTorApplication application = (CalnoTorApplication)mActivity.getApplication();
            application.getMovieThumbnails(null);
            mActivity = null;
        }

        mTrimSliderBase = null;
        mTrimSlider = null;
        mProgressDialog = null;
        mThumbnails = null;
    }

    /**
     * Set thumbnails.
     */
    private void setThumnails(final Bitmap[] thumnails) {
        LOG.i("setThumnails()");

        if (thumnails == null || thumnails.length == 0) {
            return;
        }

        if (mActivity == null) {
            return;
        }

        // サムネイルをセットしてFilterをかける
        Editor.getEditor().setThumbnails(thumnails);
        FilterType filterType = Editor.getEditor().getFilterType();
        Editor.getEditor().filterThumbnails(filterType);
        mThumbnails = Editor.getEditor().getThumbnails();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOG.i("setThumnails() run()");

                // Checked again because onExit may run between posting the runnable and running
                // it.
                if (mActivity == null) {
                    return;
                }

                // The first delivery, while the dialog is still showing, sets up the slider,
                // resumes playback and dismisses the dialog. Later deliveries only refresh the
                // thumbnails.
                if (mProgressDialog.isShowing()) {
                    setTrimSlider();

                    if (!mActivity.isPlaying()) {
                        mActivity.doPlay(true);
                        // 再生ボタンのイメージを更新する.
                        ImageView playPauseImageView = (ImageView)mActivity.findViewById(R.id.play_pause);
                        playPauseImageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
                    }

                    mProgressDialog.dismiss();

                } else {
                    mTrimSliderBase.setThumbnails(mThumbnails);
                }

            }
        });
    }

    /**
     * トリミングのスライダーのセットアップを行う.
     */
    private void setTrimSlider() {
        LOG.i("setTrimSlider()");

        if (mTrimSlider == null) {
            return;
        }

        mActivity.runOnUiThread(new Thread(new Runnable() {
            public void run() {

                mTrimSliderBase.setTrimSlider(mTrimSlider);
                mTrimSliderBase.setThumbnails(mThumbnails);

                // The listener keeps its own copy of the last values the slider set for each
                // thumb, starting at 0, 0 and the duration known when the listener is created.
                mTrimSlider.setOnRangeSeekBarChangeListener(new TrimSlider.OnChangeListener<Integer>() {

                    Integer selectedMin = 0;
                    Integer selectedCur = selectedMin;
                    Integer selectedMax = mDuration;

                    // Records whether playback was running when a drag began, so the end of the
                    // drag can resume it.
                    boolean mIsPlaying = false;

                    @Override
                    public void onValueSet(final TrimSlider<?> slider, final TrimSlider.Thumb thumb, final Integer value) {
                        LOG.v(String.format("onValueSet(thumb:%s)", thumb));

                        switch (thumb) {
                            case MIN:
                                selectedMin = value;
                                break;

                            case CUR:
                                selectedCur = value;
                                break;

                            case MAX:
                                selectedMax = value;
                                break;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final TrimSlider<?> slider, final TrimSlider.Thumb thumb, final boolean longTapped, final boolean clicked) {
                        LOG.v(String.format("onStartTrackingTouch(thumb:%s,  isLongTapped:%b, isPrimary:%b)", thumb, longTapped, clicked));

                        // A second touch that starts while a paused drag is active must not
                        // overwrite the flag with the paused state.
                        if (mIsPlaying) {
                            return;
                        }

                        mIsPlaying = mActivity.isPlaying();
                        if (mIsPlaying) {
                            mActivity.doPause(true);
                        }
                    }

                    @Override
                    public void onStartTrackingTouchLonged(final TrimSlider<?> slider, final TrimSlider.Thumb thumb, final boolean longTapped) {
                        LOG.v(String.format("onStartTrackingTouchLonged(thumb:%s, isLongTapped:%b)", thumb, longTapped));

                        if (!mIsPlaying) {
                            mIsPlaying = mActivity.isPlaying();
                            if (mIsPlaying) {
                                mActivity.doPause(true);
                            }
                        }

                        int viewSpan = (int)(mDuration / 3 * slider.getExpandedRangeRatio());

                        double viewStartRatio = slider.getNormalizedValue(thumb);
                        int start = (Integer) slider.getSelectedValue(thumb) - (int)(viewSpan * viewStartRatio);
                        int end = start + viewSpan;

                        ((TrimSlider<Integer>)slider).setRangeValues(start, end);
                        // A thumb whose stored value falls outside the zoomed window is hidden
                        // instead of being pinned to an edge.
                        if (start <= selectedMin && selectedMin <= end) {
                            ((TrimSlider<Integer>)slider).setSelectedMinValue(selectedMin);
                        } else {
                            slider.setThumbVisible(TrimSlider.Thumb.MIN, false);
                        }

                        if (start <= selectedCur && selectedCur <= end) {
                            ((TrimSlider<Integer>)slider).setSelectedCurValue(selectedCur);
                        } else {
                            slider.setThumbVisible(TrimSlider.Thumb.CUR, false);
                        }

                        if (start <= selectedMax && selectedMax <= end) {
                            ((TrimSlider<Integer>)slider).setSelectedMaxValue(selectedMax);
                        } else {
                            slider.setThumbVisible(TrimSlider.Thumb.MAX, false);
                        }

                        // Widens the thumbnail strip to match the zoomed range; the end of the
                        // long press undoes this.
                        mTrimSliderBase.expandThumbnailViews(true);
                    }

                    // Returns the value the thumb may take, after clamping. In TRIMMING mode the
                    // kept length is editEnd minus editStart. In CUT mode the span between them is
                    // removed, so the kept length is the duration minus editEnd plus editStart.
                    // Start and end changes mark the edit as modified and are passed to the
                    // activity.
                    @SuppressWarnings("unchecked")
                    @Override
                    public Integer onValueChanged(final TrimSlider<?> slider,
                                                  final TrimSlider.Thumb thumb, final Integer selected) {
                        LOG.v(String.format("onValueChanged(thumb:%s)", thumb));

                        Integer newSelected = selected;

                        VideoTrimType trimType = Editor.getEditor().getVideoTrimType();
                        boolean isCutMode = (VideoTrimType.CUT == trimType);

                        int editStart = mActivity.getVideoEditStart();
                        int editEnd = mActivity.getVideoEditEnd();
                        int duration = 0;

                        switch (thumb) {
                            case MIN:
                                Editor.getEditor().setEdited(true);
                                if (selected > editEnd) {
                                    newSelected = editEnd;
                                }

                                if (isCutMode) {
                                    // Example: duration 10000, editEnd 9500, selected 300 gives
                                    // 800 kept, so the start moves to 1000 - 500 = 500.
                                    duration = (mDuration - editEnd) + newSelected;
                                    if (duration < MIN_PLAY_DURATION) {
                                        newSelected = MIN_PLAY_DURATION - (mDuration - editEnd);
                                    }
                                } else {
                                    // Example: editEnd 5000, selected 4500 gives 500 kept, so the
                                    // start moves back to 4000.
                                    duration = editEnd - newSelected;
                                    if (duration < MIN_PLAY_DURATION) {
                                        newSelected = editEnd - MIN_PLAY_DURATION;
                                    }
                                }

                                mActivity.onChangeVideoStartEndFromTrimEdit(newSelected, editEnd, trimType);
                                break;

                            case CUR:
                                // In CUT mode a position inside the removed span jumps to its end.
                                // In TRIMMING mode it is clamped into the kept span.
                                if (isCutMode) {
                                    if (selected > editStart) {
                                        if (selected < editEnd) {
                                            newSelected = editEnd;
                                        }
                                    }
                                } else {
                                    if (selected < editStart) {
                                        newSelected = editStart;
                                    } else if (selected > editEnd) {
                                        newSelected = editEnd;
                                    }
                                }

                                // A seek is requested only when none is in progress and the player
                                // is prepared; otherwise the thumb moves without seeking.
                                if (!mActivity.isSeeking() && mActivity.isPrepared()) {
                                    mActivity.onSeekFromTrimEdit(newSelected, trimType);
                                }
                                break;

                            case MAX:
                                Editor.getEditor().setEdited(true);
                                if (selected < editStart) {
                                    newSelected = editStart;
                                }

                                if (isCutMode) {
                                    // Example: duration 10000, editStart 300, selected 9800 gives
                                    // 200 + 300 = 500 kept, so the end moves to 10000 - 700 =
                                    // 9300.
                                    duration = (mDuration - newSelected) + editStart;
                                    if (duration < MIN_PLAY_DURATION) {
                                        newSelected = mDuration - (MIN_PLAY_DURATION - editStart);
                                    }

                                } else {
                                    // Example: editStart 2000, selected 2500 gives 500 kept, so
                                    // the end moves to 3000.
                                    duration = newSelected - editStart;
                                    if (duration < MIN_PLAY_DURATION) {
                                        newSelected = editStart + MIN_PLAY_DURATION;
                                    }
                                }

                                mActivity.onChangeVideoStartEndFromTrimEdit(editStart, newSelected, trimType);
                                break;
                        }

                        return newSelected;
                    }

                    @Override
                    public void onEndTrackingTouch(final TrimSlider<?> slider, final TrimSlider.Thumb thumb, final boolean longTapped, final boolean clicked) {
                        LOG.v(String.format("onEndTrackingTouch(thumb:%s, isLongTapped:%b, isPrimary:%b)", thumb, longTapped, clicked));

                        Bundle bundle = new Bundle();

                        switch (thumb) {
                            case MIN:
                                ((TrimSlider<Integer>)slider).setSelectedMinValue(selectedMin);
                                bundle.putInt("timeslider_start", selectedMin);
                                FAUtil.sendEvent("video_timeslider_start", bundle);
                                break;

                            case CUR:
                                ((TrimSlider<Integer>)slider).setSelectedCurValue(selectedCur);
                                break;

                            case MAX:
                                ((TrimSlider<Integer>)slider).setSelectedMaxValue(selectedMax);
                                bundle.putInt("timeslider_end", selectedMax);
                                FAUtil.sendEvent("video_timeslider_end", bundle);
                                break;
                        }

                        if (mIsPlaying) {
                            if (clicked && !longTapped) {
                                mActivity.doPlay(true);
                                mIsPlaying = false;
                            }
                        }
                    }

                    @Override
                    public void onEndTrackingTouchLonged(final TrimSlider<?> slider, final TrimSlider.Thumb thumb, final boolean longTapped) {
                        LOG.v(String.format("onEndTrackingTouchLonged(thumb:%s, isLongTapped:%b)", thumb, longTapped));

                        if (mIsPlaying) {
                            mActivity.doPlay(true);
                            mIsPlaying = false;
                        }

                        ((TrimSlider<Integer>)slider).setRangeValues(0, mDuration);
                        slider.setThumbVisible(TrimSlider.Thumb.MIN, true);
                        slider.setThumbVisible(TrimSlider.Thumb.CUR, true);
                        slider.setThumbVisible(TrimSlider.Thumb.MAX, true);
                        ((TrimSlider<Integer>)slider).setSelectedMinValue(selectedMin);
                        ((TrimSlider<Integer>)slider).setSelectedCurValue(selectedCur);
                        ((TrimSlider<Integer>)slider).setSelectedMaxValue(selectedMax);

                        mTrimSliderBase.expandThumbnailViews(false);
                    }
                });

                // The activity now drives this slider as its position seeker; onExit passes null
                // to detach it.
                mActivity.setPositionSeeker(mTrimSlider);
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(final StateContext stateContext,
                                       final Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final StateContext stateContext,
                                        final Menu menu) {
        return true;
    }

    /**
     * Always reports the item as handled and uses the same path as the on-screen back button.
     */
    @Override
    public boolean onBackClicked(final StateContext context, final MenuItem menuItem) {
        LOG.i("onBackClicked()");
        onBackButton(context);
        return true;
    }

    /**
     * With unsaved edits, an OK/Cancel dialog is shown: OK returns with true, and Cancel only
     * closes the dialog. Without edits, the angle is reverted and the preview is opened as a
     * confirm.
     */
    private void onBackButton(final StateContext context) {
        LOG.i("onBackClicked()");

        final VideoEditMainActivity activity = (VideoEditMainActivity)context.getActivity();

        if (Editor.getEditor().isEdited()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            activity.onBackPreviewSettings(true);
                        }
                    });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            builder.create().show();
        } else {
            activity.revertAngle();
            goToPreview(context);
        }
    }

    /**
     * Logs the confirm event and saves the view ratio before returning to the preview settings
     * with false.
     */
    private void goToPreview(final StateContext context) {
        FAUtil.sendEvent("video_confirm");
        final VideoEditMainActivity activity = (VideoEditMainActivity)context.getActivity();
        activity.saveViewRatio();
        activity.onBackPreviewSettings(false);
    }

    @Override
    public boolean onMenuItemClicked(final StateContext context, final MenuItem menuItem) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", menuItem));

        // When CheckClickable refuses the click, the item is still reported as handled so nothing
        // else acts on it.
        if (!CheckClickable.isClickable()) {
            return true;
        }

        // Only the toolbar home item is handled; every other item returns false.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                return onBackClicked(context, menuItem);
        }

        return false;
    }

    @Override
    public void onViewClicked(final StateContext context, final View v) {
        Resources resources = v.getResources();
        LOG.i(String.format("onViewClicked(view:%s)", resources.getResourceEntryName(v.getId())));

        if (!CheckClickable.isClickable()) {
            return;
        }

        final VideoEditMainActivity activity = (VideoEditMainActivity)context.getActivity();
        Editable editable = context.getEditable();

        int viewId = v.getId();
        VideoTrimType trimType = Editor.getEditor().getVideoTrimType();
        // The type read from Editor is replaced by the one mapped from the clicked view id.
        trimType = EditVideoTrimMenuHelper.getEnumById(viewId);

        if (trimType == null) {
            return;
        }

        // Clears every button first so only the chosen type is shown as selected.
        EditVideoTrimMenuHelper.setSelectedAll(mWeakRootView.get(), false);

        int start = mActivity.getVideoEditStart();
        int end = mActivity.getVideoEditEnd();

        switch(trimType) {
            case TRIMMING:
                Editor.getEditor().setEdited(true);
                EditVideoTrimMenuHelper.setSelected(mWeakRootView.get(), VideoTrimType.TRIMMING, true);
                Editor.getEditor().setVideoTrimType(VideoTrimType.TRIMMING);
                mTrimSlider.setVideoTrimType(VideoTrimType.TRIMMING);
                // Example: start 9500, end 9800, duration 10000 gives end 10500, which passes the
                // duration, so the range becomes 9000 to 10000.
                if ((end - start) < MIN_PLAY_DURATION) {
                    end = start + MIN_PLAY_DURATION;
                    if (end > mDuration) {
                        start = mDuration - MIN_PLAY_DURATION;
                        end = mDuration;
                    }
                }
                mActivity.onChangeVideoTrim(start, end, VideoTrimType.TRIMMING);
                break;

            case CUT:
                Editor.getEditor().setEdited(true);
                EditVideoTrimMenuHelper.setSelected(mWeakRootView.get(), VideoTrimType.CUT, true);
                Editor.getEditor().setVideoTrimType(VideoTrimType.CUT);
                mTrimSlider.setVideoTrimType(VideoTrimType.CUT);
                // Example: duration 10000, start 200, end 9500 keeps 700, so start moves to 1000 -
                // 500 = 500. A negative result is replaced by a cut from 0 to the duration minus
                // the minimum.
                if (mDuration - end + start < MIN_PLAY_DURATION) {
                    start = MIN_PLAY_DURATION - (mDuration - end);
                    if (start < 0) {
                        start = 0;
                        end = mDuration - MIN_PLAY_DURATION;
                    }
                }
                mActivity.onChangeVideoTrim(start, end, VideoTrimType.CUT);
                break;
        }
    }

    /**
     * Switches to the state for the chosen menu item and logs an analytics event. VIDEO_TRIM only
     * logs, since this is already the current state. Nothing happens if the context has been
     * collected or the item is null.
     */
    @Override
    public void onMainMenuChanged(MainMenuView.MenuItem menuItem) {

        StateContext context = weakStateContext.get();
        if (context == null) {
            return;
        }

        final VideoEditMainActivity activity = (VideoEditMainActivity)context.getActivity();
        Editable editable = context.getEditable();

        if (menuItem == null) {
            return;
        }

        switch (menuItem) {
            case PROJECTION:
                FAUtil.sendEvent("video_projection");
                activity.setState(ProjectionEditState.getInstance());
                break;

            case FILTER:
                FAUtil.sendEvent("video_filter");
                activity.setState(FilterEditState.getInstance());
                break;

            case BGM:
                FAUtil.sendEvent("video_bgm");
                // The BGM edit state is chosen only when both a BGM type and a BGM are set;
                // otherwise the BGM main state is used. The switch goes through setStateDelay
                // instead of setState.
                EditState bgmEditMainState = BgmMainState.getInstance();
                BgmType bgmType = editable.getBgmType();
                Bgm bgm = editable.getBgm();
                if (bgmType != null && bgm != null) {
                    bgmEditMainState = BgmEditState.getInstance();
                }
                context.setStateDelay(bgmEditMainState, 100);
                break;

            case VIDEO_TRIM:
                FAUtil.sendEvent("video_trim");
                break;

            case WIPE:
                FAUtil.sendEvent("video_wipe");
                activity.setState(WipeEditState.getInstance());
                break;

            case IMAGE_CORRECT:
                FAUtil.sendEvent("video_correction");
                activity.setState(ImageCorrectionEditState.getInstance());
                break;

            case CROP_SIZE:
                FAUtil.sendEvent("video_cropsize");
                activity.setState(TypeCropEditState.getInstance());
                break;

            case VIDEO_TELOP:
                FAUtil.sendEvent("video_telop");
                activity.setState(VideoTelopEditState.getInstance());
                break;
        }
    }

    /**
     * Landscape uses rounded corner backgrounds on the sub and main menus, and portrait uses the
     * zero-corner versions. Other orientation values leave the backgrounds unchanged.
     */
    @Override
    public void changeCorner(StateContext stateContext, int orientation) {

        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        VideoMainMenuView edit_main_menu = (VideoMainMenuView)activity.findViewById(R.id.edit_main_menu);
        LinearLayout edit_sub_menu = (LinearLayout)activity.findViewById(R.id.edit_sub_menu);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            edit_sub_menu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            edit_main_menu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            edit_sub_menu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            edit_main_menu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int diff, int seekerHeight) {
    }

    /**
     * Returns the main menu height plus the projection menu height taken from the dimension
     * resources.
     */
    @Override
    public float getViewHeight(StateContext stateContext, int diff) {
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        Resources resources = activity.getResources();

        float mainMenuHeight = resources.getDimension(R.dimen.edit_menu_main_height);
        float projectionHeightHeight = resources.getDimension(R.dimen.edit_menu_projection_height);
        float viewHeight = projectionHeightHeight + mainMenuHeight;

        return viewHeight;
    }
}
