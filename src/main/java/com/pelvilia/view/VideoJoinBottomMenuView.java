/*
 * Provides the bottom editing panel of a video-join screen, which hosts a scrollable timeline of
 * clips, a sub-menu area that expands for delete, transition and theme editing, and a fullscreen
 * playback bar. Timeline, sub-menu and fullscreen events are forwarded to one listener, while the
 * panel itself tracks the open sub-menu mode, the selected item and the play state. Every mode
 * change goes through setSubMenuMode, which swaps the sub-menu content, animates its height,
 * refreshes the add-view-point button and notifies the listener. On a configuration change the
 * layout is inflated again, and the saved time, zoom scale and play state are applied back to the
 * new child views.
 */
package com.pelvilia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.FAUtil;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;
import com.pelvilia.model.videojoin.VideoJoinThemeType;

/**
 * Child views are looked up by id on every call rather than cached, because initView removes and
 * inflates them again after a configuration change and any held reference would point at discarded
 * views.
 */
public class VideoJoinBottomMenuView extends FrameLayout {

    private static final Logger   LOG                  = new Logger(VideoJoinBottomMenuView.class.getSimpleName());
    private static final int      ANIMATION_TIME       = 300;
    private static final float    DISABLE_BUTTON_ALPHA = 0.6f;

    /**
     * Receives every forwarded event; it may be null, and each call site checks for that before
     * calling it.
     */
    private VideoJoinBottomMenuViewListener listener;
    /**
     * Mirrors whether the fullscreen panel is showing; only setFullScreen writes it.
     */
    private boolean                         isFullScreen      = false;
    /**
     * Model shared with the timeline and sub-menu editors; it starts as an empty instance so
     * restoreState can hand the timeline a value during construction.
     */
    private VideoJoinInfo                   videoJoinInfo     = new VideoJoinInfo();
    /**
     * Holds the timeline position and zoom scale only across a re-inflation: saveState fills these
     * fields and restoreState reads them.
     */
    private int                             currentTime       = 0;
    private double                          cellWidthScale    = 1.0;
    /**
     * Play state kept here so the play icons can be set again after the layout is inflated anew.
     */
    private boolean                         isPlayVideo       = false;
    /**
     * Current sub-menu mode; it starts as Close, and restoreState keeps only Full across a
     * re-inflation.
     */
    private SubMenuMode                     subMenuMode       = SubMenuMode.Close;
    /**
     * Item being edited by the delete or transition sub-menu; it is null when nothing is selected.
     */
    private VideoJoinItem                   selectedItem;

    /**
     * Callbacks the host implements; each passes this view as sender so one host can serve several
     * panels.
     */
    public interface VideoJoinBottomMenuViewListener {
        void onMoveStartVideoJoinItem(VideoJoinBottomMenuView sender, VideoJoinItem item);
        void onMovedVideoJoinItem(VideoJoinBottomMenuView sender, VideoJoinItem item, int index);
        void onDeleteVideoJoinItem(VideoJoinBottomMenuView sender, VideoJoinItem item, int index);
        void onChangeSubMenuMode(VideoJoinBottomMenuView sender, SubMenuMode newMode, SubMenuMode oldMode);
        void onScrollTimeline(VideoJoinBottomMenuView sender, int time, boolean fromUser);
        void onBeginTimelineDragging(VideoJoinBottomMenuView sender);
        void onEndTimelineDragging(VideoJoinBottomMenuView sender);
        void onTransitionStartLastFrameSelected(VideoJoinBottomMenuView sender, VideoJoinItem item, boolean isStartLastFrame);
        void onTransitionChanged(VideoJoinBottomMenuView sender, VideoJoinItem item);

        void onClickAddViewPoint(VideoJoinBottomMenuView sender, int time);
        void onClickViewPoint(VideoJoinBottomMenuView sender, int index, VideoJoinItem item, int time, boolean isStartPoint);
        void onAddVideoJoin(VideoJoinBottomMenuView sender);
        void onClickPlay(VideoJoinBottomMenuView sender);
        void onClickPrev(VideoJoinBottomMenuView sender);
        void onClickNext(VideoJoinBottomMenuView sender);
        void onScrollFullscreenSeekBar(VideoJoinBottomMenuView sender, double progress, boolean fromUser);
        void onChangedTheme(VideoJoinBottomMenuView sender, VideoJoinThemeType type);
    }


    public VideoJoinBottomMenuView(Context context) {
        super(context);
        this.initView(context);
    }

    public VideoJoinBottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public void setListener(VideoJoinBottomMenuViewListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the whole view tree and wires it; both constructors and onConfigurationChanged call
     * it, so it must leave no listener or child from an earlier inflation behind.
     */
    private void initView(Context context) {
        // Clearing first keeps a second inflation from stacking a new layout on top of the old
        // one.
        removeAllViews();
        LayoutInflater.from(context).inflate(R.layout.view_video_join_bottom_menu, this);

        ViewGroup editMenuPanel = findViewById(R.id.edit_menu);
        // Only the landscape layout gets rounded, clipped corners on the edit menu; portrait turns
        // clipping off explicitly because this code can run again after a rotation.
        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            float round = context.getResources().getDimension(R.dimen.video_join_base_round_radius);
            editMenuPanel.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The rect is built from the view's size at outline time, so the rounding
                    // follows later size changes.
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), round);
                }
            });
            editMenuPanel.setClipToOutline(true);
        } else {
            editMenuPanel.setClipToOutline(false);
        }

        // The timeline and fullscreen listeners are wired before restoreState, because
        // restoreState calls setSubMenuMode, which uses the timeline and may show the fullscreen
        // panel.
        this.initVideoJoinTimelineEditView();
        this.initClickListener();
        this.initFullScreenView();
        this.restoreState();
    }

    private void initClickListener() {
        View viewPointButton = findViewById(R.id.add_view_point_button);
        // The button's alpha serves as its enabled flag: updateButtons sets it below 1 to disable,
        // so taps on a dimmed button are ignored here.
        viewPointButton.setOnClickListener(v -> {
                    // 無効のときは処理しない「Disable」
                    if (v.getAlpha() < 1) return;
                    if (listener != null) {
                        listener.onClickAddViewPoint(
                                VideoJoinBottomMenuView.this, this.getCurrentTime());
                    }
                }
        );

        findViewById(R.id.theme_button).setOnClickListener(v -> {
            this.setSubMenuMode(SubMenuMode.Theme);
        });
        // Passing through Close first runs the normal close path and lets the listener see the old
        // sub-menu closed; the selection is then cleared before Full disables long press again.
        findViewById(R.id.fullscreen_button).setOnClickListener(v -> {
            this.setSubMenuMode(SubMenuMode.Close);
            VideoJoinTimelineEditView joinMenuPanel = findViewById(R.id.edit_join_menu);
            joinMenuPanel.setSelectedItem(null, false);
            this.setSubMenuMode(SubMenuMode.Full);
        });

        findViewById(R.id.play_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickPlay(this);
            }
        });
        findViewById(R.id.prev_video_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickPrev(this);
            }
        });
        findViewById(R.id.next_video_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickNext(this);
            }
        });
    }

    /**
     * Turns timeline gestures into mode changes and forwards the rest to the listener.
     */
    private void initVideoJoinTimelineEditView() {
        VideoJoinTimelineEditView joinMenuPanel = findViewById(R.id.edit_join_menu);

        joinMenuPanel.setListener(new VideoJoinTimelineEditView.VideoJoinTimelineEditViewListener() {
            @Override
            public void onTapItem(VideoJoinTimelineEditView sender, VideoJoinItem target, boolean isLongPress) {
                VideoJoinTimelineEditView joinMenuPanel = findViewById(R.id.edit_join_menu);
                // In Delete mode, a plain tap on the already selected item deselects it and closes
                // the menu, while any other tap, or a long press, moves the selection to the
                // tapped item.
                if (subMenuMode == SubMenuMode.Delete) {
                    if (selectedItem == target && !isLongPress) {
                        joinMenuPanel.setSelectedItem(null, false);
                        selectedItem = null;
                        setSubMenuMode(SubMenuMode.Close);
                    } else {
                        joinMenuPanel.setSelectedItem(target, false);
                        selectedItem = target;
                    }
                } else if (subMenuMode == SubMenuMode.Close) {
                    if (isLongPress && target != null) {
                        joinMenuPanel.setSelectedItem(target, true);
                        selectedItem = target;
                        setSubMenuMode(SubMenuMode.Transition);
                        // The timeline jumps to a point ANIMATION_TIME before the transition
                        // starts, clamped at zero: a transition starting at 1000 gives 700, one
                        // starting at 200 gives 0.
                        int t = Math.max(videoJoinInfo.getTransitionStartTime(target) - ANIMATION_TIME, 0);
                        // The listener is told directly as well, with fromUser true, so the player
                        // seeks to the same lead-in point.
                        setCurrentTime(t, true);
                        if (listener != null) {
                            listener.onScrollTimeline(VideoJoinBottomMenuView.this, t, true);
                        }
                    } else if (target != null) {
                        joinMenuPanel.setSelectedItem(target, false);
                        selectedItem = target;
                        setSubMenuMode(SubMenuMode.Delete);
                    }
                }
            }
            @Override
            public void onMoveStart(VideoJoinTimelineEditView sender, VideoJoinItem item) {
                if (listener != null) {
                    listener.onMoveStartVideoJoinItem(VideoJoinBottomMenuView.this, item);
                }
            }
            @Override
            public void onMoveEnd(VideoJoinTimelineEditView sender, VideoJoinItem item, int toIndex) {
                if (listener != null) {
                    listener.onMovedVideoJoinItem(VideoJoinBottomMenuView.this, item, toIndex);
                }
            }
            @Override
            public void onScrollTimeline(VideoJoinTimelineEditView sender, int time, boolean userOperation) {

                // Scrolling changes the current time, which decides whether the add-view-point
                // button is enabled, so the button state is refreshed on every scroll.
                updateButtons();

                if (listener != null) {
                    listener.onScrollTimeline(VideoJoinBottomMenuView.this, time, userOperation);
                }
            }
            @Override
            public void onBeginTimelineDragging(VideoJoinTimelineEditView sender) {
                if (listener != null) {
                    listener.onBeginTimelineDragging(VideoJoinBottomMenuView.this);
                }
            }

            @Override
            public void onEndTimelineDragging(VideoJoinTimelineEditView sender) {
                if (listener != null) {
                    listener.onEndTimelineDragging(VideoJoinBottomMenuView.this);
                }
            }

            @Override
            public void onClickViewPoint(VideoJoinTimelineEditView sender, int index, VideoJoinItem item, int time, boolean isStartPoint) {
                if (listener != null) {
                    listener.onClickViewPoint(VideoJoinBottomMenuView.this, index, item, time, isStartPoint);
                }
            }

            @Override
            public void onAddVideoJoin(VideoJoinTimelineEditView sender) {
                // Any open sub-menu is closed and the selection cleared before the host is asked
                // to add a clip, so no editor is left pointing at the old item list.
                setSubMenuMode(SubMenuMode.Close);
                VideoJoinTimelineEditView joinMenuPanel = findViewById(R.id.edit_join_menu);
                joinMenuPanel.setSelectedItem(null, false);
                if (listener != null) {
                    listener.onAddVideoJoin(VideoJoinBottomMenuView.this);
                }
            }
        });
    }

    /**
     * Connects the fullscreen bar: play and seek are forwarded, and shrink leaves Full through
     * setSubMenuMode, which hides the panel.
     */
    private void initFullScreenView() {
        VideoJoinFullScreenView fullPanel = findViewById(R.id.fullscreen_panel);
        fullPanel.setListener(new VideoJoinFullScreenView.VideoJoinFullScreenViewListener() {
            @Override
            public void onClickPlay() {
                if (listener != null) {
                    listener.onClickPlay(VideoJoinBottomMenuView.this);
                }
            }

            @Override
            public void onClickShrink() {
                VideoJoinBottomMenuView.this.setSubMenuMode(SubMenuMode.Close);
            }

            @Override
            public void onSeekProgress(double progress, boolean userOperation) {
                if (listener != null) {
                    listener.onScrollFullscreenSeekBar(VideoJoinBottomMenuView.this, progress, userOperation);
                }
            }
        });
        // The panel starts hidden; restoreState shows it again through setSubMenuMode when the
        // saved mode is Full.
        fullPanel.setVisibility(View.GONE);
    }

    /**
     * Switches between the edit panel and the fullscreen panel.
     */
    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;

        View normalPanel = this.findViewById(R.id.edit_panel);
        View fullPanel = this.findViewById(R.id.fullscreen_panel);
        // The edit panel becomes INVISIBLE rather than GONE, so it keeps its layout space, while
        // the hidden fullscreen panel is GONE.
        normalPanel.setVisibility(this.isFullScreen ? View.INVISIBLE : View.VISIBLE);
        fullPanel.setVisibility(this.isFullScreen ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.i("onConfigurationChanged");
        // The selection is dropped because the new layout's timeline starts with nothing selected;
        // restoreState likewise falls back to Close from any mode except Full.
        selectedItem = null;
        // State must be read from the old timeline before initView removes it.
        this.saveState();
        this.initView(getContext());
    }

    /**
     * Copies from the timeline the values that a fresh inflation would reset.
     */
    private void saveState() {
        VideoJoinTimelineEditView timeline = findViewById(R.id.edit_join_menu);
        this.currentTime = timeline.getCurrentTime();
        this.cellWidthScale = timeline.getCellWidthScale();
    }

    private void restoreState() {
        VideoJoinTimelineEditView timeline = findViewById(R.id.edit_join_menu);
        // The scale is applied before the model and the time, presumably so the timeline lays out
        // its cells at the restored zoom before scrolling to the saved time.
        timeline.setCellWidthScale(this.cellWidthScale);
        timeline.setVideoJoinInfo(this.videoJoinInfo);
        timeline.setCurrentTime(this.currentTime);

        ImageView iconView = findViewById(R.id.play_button_icon);
        // The icon is set without checking for a change, because the new layout shows its default
        // icon whatever isPlayVideo holds.
        iconView.setImageResource(isPlayVideo ? R.mipmap.video_join_pose : R.mipmap.icon_mv_cont_play);
        VideoJoinFullScreenView fullScreenView = findViewById(R.id.fullscreen_panel);
        fullScreenView.setPlayMode(isPlayVideo);

        // Full survives a re-inflation; Delete, Transition and Theme fall back to Close because
        // their sub-menu content was discarded and selectedItem is null.
        SubMenuMode newMode = (subMenuMode == SubMenuMode.Full) ? SubMenuMode.Full : SubMenuMode.Close;
        this.setSubMenuMode(newMode);
    }

    /**
     * Replaces the shared model and hands it to the timeline; sub-menu editors built earlier keep
     * whatever they were given when they were created.
     */
    public void setVideoJoinInfo(VideoJoinInfo videoJoinInfo) {
        this.videoJoinInfo = videoJoinInfo;
        VideoJoinTimelineEditView timeline = findViewById(R.id.edit_join_menu);
        timeline.setVideoJoinInfo(this.videoJoinInfo);
    }

    // submenu

    public enum SubMenuMode {
        Close, Delete, Transition, Theme, Full,
    }

    /**
     * Single entry point for mode changes. The steps run in order: leave fullscreen if needed,
     * build the new sub-menu content, animate its height, refresh the button, and notify the
     * listener with both the new and the old mode.
     */
    private void setSubMenuMode(SubMenuMode mode) {
        SubMenuMode oldMode = this.subMenuMode;
        // Leaving Full hides the fullscreen panel; going from Full to Full skips this step, and
        // the Full case then shows the panel, which re-inflation needs.
        if (oldMode == SubMenuMode.Full && mode != SubMenuMode.Full) {
            this.setFullScreen(false);
        }

        VideoJoinTimelineEditView joinMenuPanel = findViewById(R.id.edit_join_menu);
        // Long press is disabled by default and enabled again only for Close, so it can open
        // transition editing only from the closed state.
        joinMenuPanel.setDisableLongPress(true);

        this.subMenuMode = mode;

        switch (mode) {
            case Close:
                joinMenuPanel.setDisableLongPress(false);
                break;
            case Delete:
                changeSubMenuItemDelete();
                break;
            case Transition:
                changeSubMenuTransitionSetting();
                break;
            case Theme:
                changeSubMenuThemeSetting();
                break;
            case Full:
                setFullScreen(true);
                break;
        }

        // Runs after the content has been swapped, so the new content is in place before the panel
        // grows into view.
        this.changeSubMenuHeight(mode);

        this.updateButtons();

        // This is also reached when the mode does not change, for example Close to Close, so the
        // listener may get calls where the new and old modes are equal.
        if (listener != null) {
            listener.onChangeSubMenuMode(VideoJoinBottomMenuView.this, mode, oldMode);
        }
    }

    public SubMenuMode getSubMenuMode() {
        return this.subMenuMode;
    }

    /**
     * Gives the target height of the sub-menu panel for a mode; Close and Full both map to 0, so
     * switching between them collapses the panel.
     */
    private int getSubMenuHeight(SubMenuMode mode) {
        float height = 0;
        switch (mode) {
            case Delete:
                height = getContext().getResources().getDimension(R.dimen.video_join_delete_menu_height);
                break;
            case Transition:
                height = getContext().getResources().getDimension(R.dimen.video_join_transition_menu_height);
                break;
            case Theme:
                height = getContext().getResources().getDimension(R.dimen.video_join_theme_menu_height);
                break;
            default:
                break;
        }
        // The dimension is a float in pixels and the cast truncates it, for example 120.75 becomes
        // 120.
        return (int) height;
    }

    /**
     * The timeline holds the time; this view stores it only while saving state.
     */
    public int getCurrentTime() {
        VideoJoinTimelineEditView timeline = findViewById(R.id.edit_join_menu);
        return timeline.getCurrentTime();
    }

    /**
     * The immediate flag is passed to the timeline unchanged; the one-argument overload passes
     * false.
     */
    public void setCurrentTime(int time, boolean immediate) {
        VideoJoinTimelineEditView timeline = findViewById(R.id.edit_join_menu);
        timeline.setCurrentTime(time, immediate);
    }

    public void setCurrentTime(int time) {
        setCurrentTime(time, false);
    }

    /**
     * Converts a time into the fullscreen bar's fraction; dividing as a double keeps the fraction,
     * so time 1500 with duration 6000 gives 0.25.
     */
    public void setCurrentTimeForFullScreen(int time, int duration) {
        VideoJoinFullScreenView fullPanel = findViewById(R.id.fullscreen_panel);
        double progress = time / (double)duration;
        fullPanel.setProgress(progress);
    }

    /**
     * Does the reverse: progress 0.25 with duration 6000 gives 1500, and the int cast truncates
     * any fractional part toward zero.
     */
    public int getCurrentTimeForFullScreen(int duration) {
        VideoJoinFullScreenView fullPanel = findViewById(R.id.fullscreen_panel);
        int time = (int)(fullPanel.getProgress() * duration);
        return time ;
    }

    public boolean isDraggingTimeline() {
        VideoJoinTimelineEditView timelineEditView = findViewById(R.id.edit_join_menu);
        return timelineEditView.isDraggingTimeline();
    }


    /**
     * Animates the sub-menu height from its current layout height to the mode's height over
     * ANIMATION_TIME, and returns early when both are already equal.
     */
    private void changeSubMenuHeight(SubMenuMode mode) {
        ViewGroup subPanel = findViewById(R.id.edit_sub_menu);
        int height = subPanel.getLayoutParams().height;
        int animatedEndHeight = this.getSubMenuHeight(mode);
        if (height == animatedEndHeight) return;

        // Each update writes a new height into the layout params and sets them back, which
        // triggers a relayout; no animator is cancelled, so a quick second change starts from
        // whatever height the panel has at that moment.
        ValueAnimator anim = ValueAnimator.ofInt(height, animatedEndHeight);
        anim.setDuration(ANIMATION_TIME);
        anim.addUpdateListener(animation -> {
            // Update Height
            ViewGroup.LayoutParams layoutParams = subPanel.getLayoutParams();
            layoutParams.height = (Integer) animation.getAnimatedValue();
            subPanel.setLayoutParams(layoutParams);
        });
        anim.start();
    }

    /**
     * Replaces the sub-menu content with the delete layout and wires its button.
     */
    private void changeSubMenuItemDelete() {
        ViewGroup subPanel = findViewById(R.id.edit_sub_menu);

        subPanel.removeAllViews();
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_video_join_delete, subPanel);

        subPanel.findViewById(R.id.delete_button).setOnClickListener(v -> {
            FAUtil.sendEvent("video_join_movie_delete");
            // The model must keep at least one item, so deleting when one or fewer remain shows an
            // error dialog instead of asking for confirmation.
            if (this.videoJoinInfo.getVideoJoinItemCount() <= 1) {
                //1個の場合は削除できない
                showDeleteErrorDialog();
            } else {
                this.deleteItemConfirm();
            }
        });
    }

    /**
     * The delete happens only from the dialog's positive button; the negative button just
     * dismisses it.
     */
    private void deleteItemConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.video_delete_confirm));
        builder.setPositiveButton(
                LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button),
                (dialog, id) -> {

                    VideoJoinTimelineEditView joinMenuPanel = findViewById(R.id.edit_join_menu);
                    // The index is read before the timeline deletes the item, so the listener
                    // receives the position the item held.
                    int index = videoJoinInfo.indexOf(selectedItem);
                    joinMenuPanel.deleteItem(selectedItem);

                    if (listener != null) {
                        listener.onDeleteVideoJoinItem(this, selectedItem, index);
                    }
                    // The selection is cleared only after the listener call, because that call is
                    // passed the deleted item.
                    selectedItem = null;
                    this.setSubMenuMode(SubMenuMode.Close);
                });
        builder.setNegativeButton(
                LocalizationUtil.getLocalizedResource(R.string.common_dialog_negative_button),
                null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows only a title and an OK button; nothing else changes, so the delete sub-menu stays
     * open.
     */
    private void showDeleteErrorDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(
                        LocalizationUtil.getLocalizedResource(R.string.morphing_error_delete_image)))
                .setPositiveButton(getResources().getString(
                        LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                        null)
                .create()
                .show();
    }

    /**
     * Builds a transition editor for selectedItem; its done action clears the timeline selection
     * and closes the menu.
     */
    private void changeSubMenuTransitionSetting() {
        ViewGroup subPanel = findViewById(R.id.edit_sub_menu);
        subPanel.removeAllViews();
        VideoJoinTransitionEditView transView = new VideoJoinTransitionEditView(getContext());
        subPanel.addView(transView);
        transView.setListener(
                new VideoJoinTransitionEditView.VideoJoinTransitionEditViewListener() {
                    @Override
                    public void onCompleted(VideoJoinTransitionEditView sender) {
                        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
                        timelineView.setSelectedItem(null, false);
                        setSubMenuMode(SubMenuMode.Close);
                    }

                    @Override
                    public void onChanged(VideoJoinTransitionEditView sender, VideoJoinItem item) {
                        if (listener != null) {
                            listener.onTransitionChanged(VideoJoinBottomMenuView.this, item);
                        }
                    }

                    @Override
                    public void onSelectedStartLastFrame(VideoJoinTransitionEditView sender, VideoJoinItem item, boolean isStartLastFrame) {
                        if (listener != null) {
                            listener.onTransitionStartLastFrameSelected(VideoJoinBottomMenuView.this, item, isStartLastFrame);
                        }
                        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
                        // Choosing the start or last frame can change how the timeline draws the
                        // item, so the timeline is refreshed after the listener has handled it.
                        timelineView.updateViews();
                    }
                });
        // The item is set after the listener is attached, so any callbacks fired during setup
        // already reach this view.
        transView.setVideoJoinItem(selectedItem);
    }


    /**
     * Theme editing applies to the whole project, so any selected clip is deselected first.
     */
    private void changeSubMenuThemeSetting() {
        ViewGroup subPanel = findViewById(R.id.edit_sub_menu);
        subPanel.removeAllViews();

        VideoJoinTimelineEditView joinMenuPanel = findViewById(R.id.edit_join_menu);
        joinMenuPanel.setSelectedItem(null, false);

        VideoJoinThemeEditView themeView = new VideoJoinThemeEditView(getContext());
        themeView.setThemeType(this.videoJoinInfo.getThemeType());
        // The theme icons are taken from the first item in the model.
        themeView.setThemeIcons(this.videoJoinInfo.getVideoJoinItem(0).getThemeIcons());
        subPanel.addView(themeView);
        themeView.setListener(new VideoJoinThemeEditView.VideoJoinThemeEditViewListener() {
            @Override
            public void onCompleted(VideoJoinThemeEditView sender) {
                setSubMenuMode(SubMenuMode.Close);
            }

            @Override
            public void onChanged(VideoJoinThemeEditView sender, VideoJoinThemeType type) {
                if (listener != null) {
                    listener.onChangedTheme(VideoJoinBottomMenuView.this, type);
                }
            }
        });
    }

    /**
     * Does nothing when the state has not changed; otherwise it updates the play icon on both the
     * edit panel and the fullscreen panel.
     */
    public void setPlayVideo(boolean isPlayVideo) {
        if (this.isPlayVideo != isPlayVideo) {
            this.isPlayVideo = isPlayVideo;

            ImageView iconView = findViewById(R.id.play_button_icon);
            // The edit icon is checked for null, but the fullscreen panel is not.
            if (iconView != null) {
                iconView.setImageResource(isPlayVideo ? R.mipmap.video_join_pose : R.mipmap.icon_mv_cont_play);
            }

            VideoJoinFullScreenView fullScreenView = findViewById(R.id.fullscreen_panel);
            fullScreenView.setPlayMode(isPlayVideo);
        }
    }

    public void updateThumbnails(int direction) {
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        timelineView.updateThumbnails(direction);
    }

    public void addViewPointMarker(VideoJoinItem item, int time) {
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        timelineView.addViewPointMarker(item, time);
    }

    public void deleteViewPointMarker(VideoJoinItem item, int time) {
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        timelineView.deleteViewPointMarker(item, time);
    }

    /**
     * Decides whether the add-view-point button is enabled by setting its alpha, which the click
     * handler checks. The sub-menu mode sets the starting alpha, and the time check below can only
     * lower it further.
     */
    private void updateButtons() {
        View viewPointButton = findViewById(R.id.add_view_point_button);

        // 共通の制限
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        // Only Close and Full, through default, leave the button enabled.
        switch (this.subMenuMode) {
            case Close:
                viewPointButton.setAlpha(1.0f);
                break;
            case Delete:
                viewPointButton.setAlpha(DISABLE_BUTTON_ALPHA);
                break;
            case Transition:
                viewPointButton.setAlpha(DISABLE_BUTTON_ALPHA);
                break;
            case Theme:
                viewPointButton.setAlpha(DISABLE_BUTTON_ALPHA);
                break;
            default:
                viewPointButton.setAlpha(1.0f);
                break;
        }

        // 現在時間での制限
        int time = timelineView.getCurrentTime();
        // At the current time, a 2D item always disables the button. Otherwise the time must fall
        // within the item's video span: with a start of 2000 and a duration of 3000, times from
        // 2000 to 5000 are allowed and 5500 is not. When no item is found, the mode's setting
        // stands.
        VideoJoinItem item = this.videoJoinInfo.getVideoJoinItemWithTime(time);
        if (item != null) {
            if (item.is2D()) {
                viewPointButton.setAlpha(DISABLE_BUTTON_ALPHA);
            } else {
                int st = videoJoinInfo.getVideoStartTime(item);
                int du = item.getDuration();
                if (time < st || time > st + du) {
                    viewPointButton.setAlpha(DISABLE_BUTTON_ALPHA);
                }
            }
        }

    }

    /**
     * Forces the timeline to redraw its items, for example after the host has changed the model.
     */
    public void updateTimelineView() {
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        timelineView.updateViews();
    }

    /**
     * Asks the timeline whether a view point already exists at the given time.
     */
    public boolean existsAddViewPoint(int time) {
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        return timelineView.existsAddViewPoint(time);
    }

    /**
     * Returns the timeline marker the timeline judges nearest to the given time.
     */
    public VideoJoinViewPointMarkerView getNearlyViewPointMarker(int time) {
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        return timelineView.getNearlyViewPointMarker(time);
    }

    /**
     * Changes only the timeline's selection; selectedItem and the sub-menu mode stay as they are,
     * so no editor opens.
     */
    public void setSelectedItem(VideoJoinItem item, boolean isChangeTime) {
        VideoJoinTimelineEditView timelineView = findViewById(R.id.edit_join_menu);
        timelineView.setSelectedItem(item, isChangeTime);
    }

}
