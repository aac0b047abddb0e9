/*
 * Runs the semi-automatic video crop screen as one shared edit state: the user places crop-point
 * markers on a video timeline, and each marker is mirrored as a crop point held by the activity.
 * onCreateView clears the root, inflates the menu, wires the header, timeline and play buttons,
 * and picks an edit or a view-only layout depending on whether the previous state was
 * ShareEditState. In edit mode it also starts a self-reposting refresh loop that moves the
 * timeline with playback every 10 ms. Leaving goes through goToShareScreen or
 * gotoPreviewEditScreen; both set goAnotherState, which stops the loop, and call
 * revertViewSettings before switching state. mIsEdited decides whether going back asks for
 * confirmation.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.CheckClickable;
import com.calnotor.view.RepeatableToast;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.view.VideoTimelineView;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoCropSemiAutoEditState implements EditState, EditState.OnRendererDragMove {
    private static final Logger LOG = new Logger(VideoCropSemiAutoEditState.class.getSimpleName());
    /**
     * Created once when the class loads; the constructor is private, so getInstance is the only
     * way in. Fields therefore survive between visits, and onCreateView resets the ones that
     * matter.
     */
    private static final VideoCropSemiAutoEditState sSingleton = new VideoCropSemiAutoEditState();
    /**
     * Stays null until onCreateView has seen a root view; revertViewSettings restores clickability
     * only once a value has been recorded.
     */
    private Boolean isClickableOfInitial = null;
    /**
     * Held weakly so the long-lived singleton does not keep a removed view hierarchy alive. Icon
     * updates are posted through it and are skipped once the view has been collected.
     */
    WeakReference<View> mWeakRootView;
    /**
     * Delay in milliseconds between refresh ticks, so the loop runs roughly 100 times per second
     * while the state is active.
     */
    private static final int REFRESH_INTERVAL = 10;
    /**
     * Only a successful addCropPoint sets this to true, and deleting markers never clears it.
     * onBackButton reads it to decide whether a discard confirmation is needed.
     */
    private boolean mIsEdited = false;
    /**
     * Crop point index seen at the last playback tick, or -1 before playback has started. The
     * refresh loop compares against it to detect entering a later marker area.
     */
    private int mCurrentPlayIndex = -1;
    /**
     * Kept so that a repeated duplicate-marker warning can cancel the toast still on screen, and
     * so that onExit can dismiss it.
     */
    private RepeatableToast mToast;
    // レイアウト遷移処理中にタイムラインの自動更新を継続させないためのフラグ
    private boolean goAnotherState = false;

    private VideoCropSemiAutoEditState() {
        LOG.i("VideoCropEditState()");
    }

    public static VideoCropSemiAutoEditState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }


    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup root) {
        LOG.i("onCreateView()");

        View view = null;
        // Everything below depends on the activity; when it is null nothing is wired up and null
        // is returned.
        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        if (activity != null) {
            // for RootView from back screen
            mWeakRootView = new WeakReference<View>(root);

            // Inflate the side menu
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // ビューのサイズ設定
                if (root != null) {
                    // Clears the previous state's menu so the new layout is not stacked on top of
                    // it.
                    root.removeAllViews();
                    // clickable
                    this.isClickableOfInitial = root.isClickable();
                    root.setClickable(false);

                    // ヘッダーを考慮して高さ調整
                    ViewGroup.LayoutParams params = root.getLayoutParams();
                    View parent = (View) root.getParent();
                    View header = activity.findViewById(R.id.preview_header_title);
                    if (header != null) {
                        // The root takes the parent's height minus the header's height, e.g. 1920
                        // - 144 = 1776 px. Nothing is resized when the header view is not found.
                        params.height = parent.getHeight() - header.getHeight();
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    }
                }
                // レイアウトファイルを読み込んで動的に生成
                view = inflater.inflate(R.layout.edit_effect_menu_video_crop_semiauto, root);
            }
            // バックボタン
            View btnBack = activity.findViewById(R.id.preview_back_button);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackButton(stateContext);
                    }
                });
            }
            // ヘッダータイトル設定
            TextView title = (TextView) activity.findViewById(R.id.header_title);
            if (title != null) {
                title.setText(activity.getResources().getText(R.string.video_semiauto_crop_title));
            }
            // メニューボタンの非表示処理
            ImageButton menuButton = (ImageButton) activity.findViewById(R.id.preview_menu_button);
            if (menuButton != null) {
                menuButton.setVisibility(View.INVISIBLE);
            }
            //「保存」ボタン設定
            TextView footerSaveFinishButton = (TextView) activity.findViewById(R.id.preview_header_save_button);
            if (footerSaveFinishButton != null) {
                // The button starts disabled because no markers exist yet. addCropPoint enables
                // it, and removing the last marker disables it again.
                setEnabledOfSaveButton(activity, false);

                // 「保存」ボタン押下
                footerSaveFinishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        goToShareScreen(activity);
                    }
                });
            }
            // クロップポイント追加ボタンの取得
            FrameLayout pointAddbutton = (FrameLayout) activity.findViewById(R.id.point_add_button);
            if (pointAddbutton != null) {
                pointAddbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View a_view) {
                        addCropPoint(activity);
                    }
                });
            }
            // プレイポーズボタンイベントの登録
            ImageView playPause = (ImageView) activity.findViewById(R.id.play_pause_button);
            if (playPause != null) {
                playPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View a_view) {
                        ImageView imageView = (ImageView) a_view;
                        onPlayPauseClick(activity);
                    }
                });
            }
            // タイムライン処理
            VideoTimelineView vtFilmStrip = (VideoTimelineView) activity.findViewById(R.id.video_timeline_view);
            // The timeline is loaded and given a listener only in edit mode. When returning from
            // the share screen its items are hidden by settingForLook.
            if (vtFilmStrip != null && !(activity.getBeforeState() instanceof ShareEditState)) {
                vtFilmStrip.setVideoUri(
                        activity.getOrgMovieUri(),
                        activity.isCutVideo(),
                        activity.getVideoEditStart(),
                        activity.getVideoEditEnd()
                );
                // Assigning the field replaces any listener from an earlier visit, so callbacks
                // always reach this visit's activity.
                vtFilmStrip.mListener = new VideoTimelineView.Listener() {
                    @Override
                    public void onScrollStateChanged(VideoTimelineView timeline,
                                                     int time, int direction) {
                        // スクロール中はタイムラインの位置を反映
                        if (direction != 0) {
                            activity.seekTo(time);
                            updateViewTargetMarker(activity, time);
                        }
                    }

                    @Override
                    public void onBeginDragging(VideoTimelineView timeline) {
                        // Pausing on drag stops the refresh loop from moving the timeline back to
                        // the playback position while the user scrolls it.
                        pauseVideo(activity);
                    }

                    @Override
                    public void onEndDragging(VideoTimelineView timeline) {
                    }

                    @Override
                    public void onMarkerClicked(VideoTimelineView timeline, VideoTimelineView.Marker marker) {
                        // Marker clicks do nothing during playback. Playback also clears every
                        // marker's selected flag, so a marker can only be selected while paused.
                        if (isPlayVideo(activity)) {
                            // 再生中の場合は無効
                            return;
                        }
                        // A marker is selected when it is near the current time while paused (see
                        // updateViewTargetMarker). Clicking a selected marker deletes it; clicking
                        // any other marker jumps to it.
                        if (marker.isSelected()) {
                            // クロップマーカーの削除処理
                            timeline.removeMarker(marker);
                            activity.deleteCropPoint(marker.getTime());
                            activity.hideCropPoint();
                            setBlurOfPointAddButton(activity, false);

                            // Once the last marker is gone there is nothing to save, so the save
                            // button is disabled again.
                            if (timeline.getMarkerList().size() == 0) {
                                setEnabledOfSaveButton(activity, false);
                            }
                        } else {
                            // クロップポイント前後の画像に切り替え（仮）
                            int targetTime = marker.getTime();

                            // Seeks the video, applies the activity's view state for that time and
                            // moves the timeline. updateViewTargetMarker then finds this marker
                            // near the new time and selects it, so a second click deletes it.
                            activity.seekTo(targetTime);
                            activity.applySightOfTime(targetTime);
                            timeline.setTime(targetTime, true);
                            updateViewTargetMarker(activity, targetTime);
                        }
                    }
                };
            }
            // 共有ボタン処理
            ImageView btnShare = (ImageView) activity.findViewById(R.id.share_button);
            if (btnShare != null) {
                btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToShareScreen(activity);
                    }
                });
            }

            // レイアウトの設定
            if (activity.getBeforeState() instanceof ShareEditState) {
                // Lookモード
                settingForLook(activity);
            } else {
                // Editモード
                settingForEdit(activity);
            }

            // コントロールバーの表示／非表示を無効化
            activity.setSingleTapEnabled(false);

            // 位置合わせ球を非表示に設定
            activity.setPositionSeekerVisibility(false);
            // Reset on every visit, including view-only mode; onBackButton still asks for
            // confirmation in view-only mode because the previous state is ShareEditState.
            mIsEdited = false;
            // MovieViewの初期化
            initMovie(activity);
            // The flag is cleared before the loop starts; otherwise a true value left by the last
            // exit would stop the new loop at its first tick.
            if (!(activity.getBeforeState() instanceof ShareEditState)) {
                goAnotherState = false;
                // タイムラインの定期的な更新の開始
                startRefreshTimeline(stateContext);
            }
        }

        return view;
    }

    @Override
    public void onExit(StateContext stateContext) {
        // The refresh loop is not stopped here; it stops through goAnotherState, which is set by
        // the two transition methods.
        LOG.i("onExit()");
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        if (activity != null) {
            // 中央の十字線の表示／非表示設定（OFF）
            activity.setCenterCrossVisible(false);

            if (this.mToast != null) {
                this.mToast.cancel();
            }
            this.mToast = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemClicked(final StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));

        // The result is the negation of CheckClickable.isClickable(); menu items are otherwise
        // ignored.
        return !CheckClickable.isClickable();
    }

    @Override
    public void onViewClicked(final StateContext stateContext, View v) {
        LOG.i(String.format("onViewClicked(view:%s)", v.getResources().getResourceEntryName(v.getId())));

        // Apart from this double-tap guard, view clicks need no handling, because each button has
        // its own listener set in onCreateView.
        if (!CheckClickable.isClickable()) {
            // 連打防止処理
            return;
        }
    }

    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {

        // Routes the system back action through the same path as the header back button, and
        // always reports it as handled.
        onBackButton(stateContext);

        return true;
    }

    @Override
    public void onHeightChanged(final StateContext stateContext, final int originDx, final int prevDx) {

        LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)", originDx, prevDx));

    }

    /**
     * Always pauses and rewinds to 0 first. View-only mode then auto-plays from the start, while
     * edit mode stays paused and syncs the timeline and markers to position 0. The play/pause icon
     * is updated last so it matches the final player state.
     */
    private void initMovie(final VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }
        final MovieEquirectangular movie = activity.getMovie();
        // 一時停止
        movie.pause();
        activity.seekTo(0);

        if (activity.getBeforeState() instanceof ShareEditState) {
            // set auto play mode
            movie.setAutoPlay(true);
            movie.start();
        } else {
            // set pause mode
            movie.setAutoPlay(false);
            refreshTimeline(activity);
        }

        // ボタンアイコン
        updatePlayPauseButtonIcon(activity);
    }

    // スクロール操作の開始イベントを受け取る
    @Override
    public void onRendererScrollBegin(StateContext stateContext, PrimeRenderer primeRenderer) {
        LOG.d("onRendererScrollBegin");
        // The StateContext is cast directly to the activity here rather than through
        // getActivity(), so this callback needs the context to be the activity itself.
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext;
        if (isPlayVideo(activity)) {
            // Dragging the rendered view during playback switches the activity into crop-point
            // editing.
            activity.setCropPointEditing();
        }
    }

    // 制御点の追加
    private void addCropPoint(VideoEditMainActivity activity) {
        if (activity == null)
            return;

        VideoTimelineView vtFilmStrip = (VideoTimelineView) activity.findViewById(R.id.video_timeline_view);
        if (vtFilmStrip == null)
            return;
        // The marker is placed at the timeline's time, not at the player's position; the two
        // differ while the user is scrolling.
        int currentTime = vtFilmStrip.getTime();
        LOG.d("addCropPoint milliSecond:" + currentTime);
        List<VideoTimelineView.Marker> nearMarkerList = vtFilmStrip.getNearlyMarker(currentTime);
        // Any marker near the current time counts as a duplicate; the warning is shown and nothing
        // is added.
        if (nearMarkerList.size() > 0) {
            // マーカが重複する場合のエラーメッセージ表示

            int duration = 0;
            if (this.mToast != null) {
                this.mToast.cancel();
                // 先に表示中のトーストをキャンセルした場合は200msを指定する
                duration = 200;
            }
            int message = LocalizationUtil.getLocalizedResource(R.string.edit_video_semi_dialog_cannot_delete);
            this.mToast = RepeatableToast.makeText(activity, message, Toast.LENGTH_LONG);
            this.mToast.setGravity(Gravity.CENTER, 0, 0);
            // A duration of 0 is used for the first toast, and 200 when an earlier one was just
            // cancelled.
            this.mToast.show(duration);

        } else {
            // The marker is added to both the timeline and the activity so the two lists stay in
            // step; marker deletion in onCreateView removes from both as well.
            vtFilmStrip.addMarker(currentTime);
            activity.AddCropPoint(currentTime);
            activity.showCropPoint(currentTime);
            updateViewTargetMarker(activity, currentTime);
            setEnabledOfSaveButton(activity, true);

            mIsEdited = true;
        }
    }

    /**
     * An enabled button gets white text and a disabled one gets the translucent gray color, so its
     * state is visible as well as functional.
     */
    private void setEnabledOfSaveButton(final VideoEditMainActivity activity, boolean isEnabled) {
        if (activity == null)
            return;
        // フッターの「保存」ボタン
        TextView footerSaveFinishButton = (TextView) activity.findViewById(R.id.preview_header_save_button);
        if (footerSaveFinishButton != null) {
            footerSaveFinishButton.setEnabled(isEnabled);
            int textColor = 0;
            if (isEnabled) {
                textColor = Color.WHITE;
            } else {
                textColor = ContextCompat.getColor(activity, R.color.disable_gray_with_transparent);
            }
            footerSaveFinishButton.setTextColor(textColor);
        }
    }

    // 共有画面遷移用
    private void goToShareScreen(final VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }

        // The flag is set first so that the next pending refresh tick stops instead of touching
        // views during the transition.
        goAnotherState = true;

        this.revertViewSettings(activity);

        // 画面比率の保存(戻る処理用)
        activity.saveViewRatio();

        // ヘッダーの切り替え
        activity.visibleShareHeaderView(true);
        activity.visiblePreviewHeaderView(false);

        // 画面の向きを縦に設定
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 【共有(Share)】へ画面遷移
        activity.setState(ShareEditState.getInstance());
    }

    /**
     * Assumes the context returns a non-null activity, because getBeforeState is called on it
     * without a check.
     */
    private void onBackButton(final StateContext stateContext) {
        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        // The dialog is skipped only when no marker was added and the previous state was not the
        // share screen. Otherwise only the positive button leaves; the negative button has a null
        // listener and just dismisses the dialog.
        if ((!mIsEdited) && !(activity.getBeforeState() instanceof ShareEditState)) {
            // 変更が存在しない場合には確認ダイアログを表示せずに、プレビュー編集画面に遷移
            gotoPreviewEditScreen(activity);
        } else {
            // エフェクト編集状態の破棄確認
            showConfirmFinishDialog(activity, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    gotoPreviewEditScreen(activity);
                }
            });
        }
    }

    private void gotoPreviewEditScreen(final VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }

        // The order matches goToShareScreen: stop the loop, revert the view settings, then restore
        // the angle before changing state.
        goAnotherState = true;
        this.revertViewSettings(activity);

        // 回転角度を戻す
        activity.revertAngle();

        // 【プレビュー編集】へ画面遷移
        activity.setState(PreviewEditState.getInstance());
    }

    private void updatePlayPauseButtonIcon(final VideoEditMainActivity activity) {
        if (activity == null)
            return;

        final ImageView playPause = (ImageView) activity.findViewById(R.id.play_pause_button);
        if (playPause == null)
            return;
        // While playing the button shows the pause icon; while stopped it shows the play icon.
        if (isPlayVideo(activity)) {
            playPause.setImageResource(R.mipmap.icon_mv_cont_pouse);
        } else {
            playPause.setImageResource(R.mipmap.icon_mv_cont_play);
        }
    }

    private void onPlayPauseClick(final VideoEditMainActivity activity) {
        if (isPlayVideo(activity)) {
            pauseVideo(activity);
        } else {
            playVideo(activity);
        }

        // After toggling, the timeline is synced to the player position, which also refreshes
        // marker selection and the icon.
        refreshTimeline(activity);
    }

    private void pauseVideo(final VideoEditMainActivity activity) {
        if (activity == null)
            return;

        // 画面設定を戻す
        unlockOrientation(activity);
        // Pausing frees rotation and returns the activity to crop-point editing, the reverse of
        // what playVideo sets.
        activity.setCropPointEditing();

        activity.doPause(true);
        // The icon update is posted to the root's UI-thread queue, so it runs after the current
        // callback. If the root has been collected, the update is skipped.
        View root = this.mWeakRootView.get();
        if (root != null) {
            root.post(() -> {
                updatePlayPauseButtonIcon(activity);
            });
        }
    }

    private void playVideo(final VideoEditMainActivity activity) {
        if (activity == null)
            return;

        // 画面固定
        lockOrientation(activity);
        // Rotation is locked to the current orientation during playback, and the activity switches
        // to crop-point playback.
        activity.setCropPointPlayback();

        activity.doPlay(true);
        View root = this.mWeakRootView.get();
        if (root != null) {
            root.post(() -> {
                updatePlayPauseButtonIcon(activity);
            });
        }

        // The timeline time is in milliseconds and is multiplied by 1000 as a long, the same
        // scaling the refresh loop uses. With int arithmetic, any time above 2,147,483 ms would
        // overflow.
        long currentPosition = ((VideoTimelineView) activity.findViewById(R.id.video_timeline_view)).getTime() * 1000L;
        mCurrentPlayIndex = activity.getCropPointIndex(currentPosition);
    }

    private void revertViewSettings(final VideoEditMainActivity activity) {
        View root = this.mWeakRootView.get();
        // Clickability is restored even when the activity is null, but only if onCreateView
        // recorded a value.
        if (root != null && this.isClickableOfInitial != null) {
            root.setClickable(this.isClickableOfInitial);
        }
        if (activity == null) {
            return;
        }

        // 元に戻す
        unlockOrientation(activity);
        activity.setCropPointPlayback();

        activity.hideCropPoint();

        setVisibilityOfSaveButton(activity, false);

        // The movie is left paused with auto-play on, ready for the next screen.
        activity.getMovie().pause();
        activity.getMovie().setAutoPlay(true);

    }

    // 画面固定（縦または横）
    private void lockOrientation(final VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }
        final Configuration configuration = activity.getResources().getConfiguration();
        // The sensor variants keep the current portrait or landscape orientation but still allow
        // the upside-down flip. In any other configuration orientation the request is left
        // unchanged.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    // 画面固定解除（自動回転有効）
    private void unlockOrientation(final VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }
        // UNSPECIFIED lets the system choose the orientation again, which undoes lockOrientation
        // and the portrait request made when going to the share screen.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void settingForEdit(final VideoEditMainActivity activity) {
        setVisibilityOfSaveButton(activity, true);
        setVisibilityOfEditItems(activity, true);
        setVisibilityOfShareButton(activity, false);
        activity.setGestureEnabled(true);
        // Crop points are initialized only in edit mode; view-only mode keeps the existing ones.
        activity.setCropPointInit();
    }

    private void settingForLook(final VideoEditMainActivity activity) {
        setVisibilityOfSaveButton(activity, false);
        setVisibilityOfEditItems(activity, false);
        setVisibilityOfShareButton(activity, true);
        activity.setGestureEnabled(false);
    }

    private void setVisibilityOfView(final VideoEditMainActivity activity, int viewId, final boolean isVisibility) {
        if (activity == null) {
            return;
        }

        View view = activity.findViewById(viewId);
        if (view != null) {
            // GONE rather than INVISIBLE, so hidden items also give up their layout space.
            view.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        }
    }

    private void setVisibilityOfSaveButton(final VideoEditMainActivity activity, final boolean isVisibility) {
        setVisibilityOfView(activity, R.id.preview_header_save_button, isVisibility);
    }

    private void setVisibilityOfEditItems(final VideoEditMainActivity activity, final boolean isVisibility) {
        setVisibilityOfView(activity, R.id.video_timeline_view, isVisibility);
        setVisibilityOfView(activity, R.id.point_add_button, isVisibility);
        setVisibilityOfView(activity, R.id.play_pause_button, isVisibility);
        // The center cross belongs to the edit items; updateViewTargetMarker later toggles it with
        // the play state.
        activity.setCenterCrossVisible(isVisibility);
    }

    private void setVisibilityOfShareButton(final VideoEditMainActivity activity, final boolean isVisibility) {
        setVisibilityOfView(activity, R.id.share_button, isVisibility);
    }

    private void setBlurOfPointAddButton(final VideoEditMainActivity activity, boolean isBlur) {
        if (activity == null)
            return;
        FrameLayout pointAddbutton = (FrameLayout) activity.findViewById(R.id.point_add_button);
        if (pointAddbutton != null) {
            if (isBlur) {
                // The add button is dimmed to 0.6 alpha whenever a marker is already near the
                // current time, where adding would be rejected, and is fully opaque otherwise.
                pointAddbutton.setAlpha(0.6f);
            } else {
                pointAddbutton.setAlpha(1.0f);
            }
        }
    }

    private void showConfirmFinishDialog(final VideoEditMainActivity activity,
                                         final DialogInterface.OnClickListener listener) {
        // No dialog is built for a destroyed activity.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        final AlertDialog confirmDeleteDialog = new AlertDialog.Builder(activity)
                .setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title))
                .setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_comfirm_exit_edit_message)))
                .setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_negative_button)), null)
                .setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button)), listener).create();

        confirmDeleteDialog.show();
    }

    /**
     * Each call schedules exactly one tick, and each tick schedules the next, forming a chain. The
     * chain ends when a tick finds goAnotherState set, or at the start if the activity or the
     * posting view is missing.
     */
    void startRefreshTimeline(final StateContext stateContext) {
        // タイムラインの更新処理
        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        if (activity == null) {
            return;
        }

        ImageView playPause = (ImageView) activity.findViewById(R.id.play_pause);
        if (playPause == null) {
            return;
        }
        playPause.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!goAnotherState) {
                    if (isPlayVideo(activity)) {
                        refreshTimeline(activity);

                        // 次のマーカーエリアに達したら再生用のクロップポイント設定
                        int currentPosition = activity.getVideoPlayCurrentPosition();
                        // The player position in milliseconds is scaled by 1000 to look up the
                        // crop point index. Playback crop is reapplied only when the index grows,
                        // e.g. 0 to 1; seeking backwards just records the smaller index.
                        int index = activity.getCropPointIndex(currentPosition * 1000L);
                        if (mCurrentPlayIndex < index) {
                            activity.setCropPointPlayback();
                        }
                        mCurrentPlayIndex = index;
                    }
                    // Reposting happens whether or not the video is playing, so the loop keeps
                    // running while paused and resumes refreshing as soon as playback starts.
                    startRefreshTimeline(stateContext);
                }
            }
        }, REFRESH_INTERVAL);
    }

    private void refreshTimeline(final VideoEditMainActivity activity) {
        if (activity == null)
            return;
        // Takes the player's position, syncs the timeline and markers to it, then updates the
        // icon.
        int currentPlayPosition = activity.getVideoPlayCurrentPosition();
        refreshTimeline(activity, currentPlayPosition);
        updatePlayPauseButtonIcon(activity);
    }

    private void refreshTimeline(final VideoEditMainActivity activity, int a_currentTime) {

        if (activity == null)
            return;


        VideoTimelineView vtFilmStrip = (VideoTimelineView) activity.findViewById(R.id.video_timeline_view);
        if (vtFilmStrip == null) {
            return;
        }
        // Uses the one-argument setTime, unlike the marker click, which passes true as a second
        // argument.
        vtFilmStrip.setTime(a_currentTime);

        updateViewTargetMarker(activity, a_currentTime);
    }

    // takes millisec.
    private void updateViewTargetMarker(VideoEditMainActivity activity, int a_currentTime) {
        if (activity == null)
            return;

        VideoTimelineView vtFilmStrip = (VideoTimelineView) activity.findViewById(R.id.video_timeline_view);
        if (vtFilmStrip == null)
            return;
        // The near markers drive three things: which crop point is shown, how the add button is
        // dimmed, and which markers are selected. Only the first near marker's time is shown.
        List<VideoTimelineView.Marker> nearMarkerList = vtFilmStrip.getNearlyMarker(a_currentTime);

        if (nearMarkerList.size() > 0) {
            activity.showCropPoint(nearMarkerList.get(0).getTime());
            setBlurOfPointAddButton(activity, true);
        } else {
            activity.hideCropPoint();
            setBlurOfPointAddButton(activity, false);
        }

        List<VideoTimelineView.Marker> markerList = vtFilmStrip.getMarkerList();
        // While playing, the center cross is hidden and every marker is deselected. While paused,
        // exactly the near markers are selected, which makes a click on them delete the marker.
        if (isPlayVideo(activity)) {
            // 再生中の場合
            activity.setCenterCrossVisible(false);
            for (VideoTimelineView.Marker marker : markerList) {
                marker.setSelected(false);
            }
        } else {
            // 停止中の場合
            activity.setCenterCrossVisible(true);
            for (VideoTimelineView.Marker marker : markerList) {
                if (nearMarkerList.contains(marker)) {
                    marker.setSelected(true);

                } else {
                    marker.setSelected(false);
                }

            }
        }
    }

    /**
     * Delegates to the activity's player state, so the activity must not be null.
     */
    private boolean isPlayVideo(VideoEditMainActivity activity) {
        return activity.isPlaying();
    }

}
