/*
 * Runs the screen for adding and editing text captions (telops) on a video: on entry it pauses the
 * movie at position 0, inflates a timeline, a style panel, a color panel and a tab menu, and keeps
 * a repeating 10 ms task that moves the timeline cursor while the video plays. Each user change to
 * a telop is wrapped in a command and run through TelopEditHistoryStack, which gives undo and
 * redo; execCommand, undo and redo then refresh the panels and re-select the telop. The selected
 * telop (mCurrentTelop) and the mode (mTelopEditMode) decide which panel is shown and which tab
 * buttons are enabled. Leaving through complete, back or cancel restores the headers, view size,
 * orientation and sound, then switches the activity to the state saved on entry.
 */
package com.pelvilia.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;
import com.calnotor.model.Trimming;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.DecorationView;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.Telop;
import com.pelvilia.model.telop.AddCommand;
import com.pelvilia.model.telop.CopyCommand;
import com.pelvilia.model.telop.DeleteCommand;
import com.pelvilia.model.telop.DivideCommand;
import com.pelvilia.model.telop.DurationTimeCommand;
import com.pelvilia.model.telop.PositionCommand;
import com.pelvilia.model.telop.TelopAlignmentCommand;
import com.pelvilia.model.telop.TelopBackgroundColorCommand;
import com.pelvilia.model.telop.TelopColorCommand;
import com.pelvilia.model.telop.TelopEditHistoryStack;
import com.pelvilia.model.telop.TelopFontCommand;
import com.pelvilia.model.telop.TelopSpaceCommand;
import com.pelvilia.model.telop.TelopStyleCommand;
import com.pelvilia.model.telop.TelopTextCommand;
import com.pelvilia.view.VideoTelopBarView;
import com.pelvilia.view.VideoTelopColorView;
import com.pelvilia.view.VideoTelopEditStyleView;
import com.pelvilia.view.VideoTelopTabMenuView;
import com.pelvilia.view.VideoTelopTimelineView;
import com.pelvilia.view.VideoTelopToolBarView;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.TelopModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance is both the edit state and the listener for its own views. It gets the
 * timeline, style panel, color panel, tab menu and the TextDecorationView that draws the selected
 * telop's text box.
 */
public class VideoTelopEditState implements EditState, EditState.ObjectTappable,
        VideoTelopTabMenuView.OnTabMenuClickListener,
        TextDecorationView.OnInputModeListener,
        DecorationView.DecorationViewListener,
        DecorationView.DecorationViewUpdateStamp,
        VideoTelopEditStyleView.VideoTelopEditStyleViewListener,
        VideoTelopColorView.VideoTelopColorViewListener {
    private static final Logger LOG = new Logger(VideoTelopEditState.class.getSimpleName());

    /**
     * Created eagerly and reused on every entry, so fields keep values between visits;
     * onCreateView and onExit reset the ones that must not carry over.
     */
    private static VideoTelopEditState sSingleton = new VideoTelopEditState();
    /**
     * Holds the parent passed to onCreateView; readers check get() for null because a weak
     * reference returns null once the view is collected.
     */
    WeakReference<View> mWeakRootView;
    /**
     * Set in onCreateView and used without null checks by most methods, so those methods need
     * onCreateView to have run first.
     */
    private VideoEditMainActivity mActivity;
    private View mCoverView;
    /**
     * State to return to on complete or cancel; it is only overwritten when entering from a state
     * other than the full-screen telop state, so a round trip through full screen keeps the
     * original target.
     */
    private EditState mBackEditState;
    /**
     * Telop the user has selected; null means no selection, and setTabMenuButtonColor then leaves
     * every tab disabled.
     */
    private Telop mCurrentTelop;
    /**
     * Clone of the selected telop taken before a drag or a text edit; it is passed to
     * PositionCommand or TelopTextCommand as the "before" value for undo.
     */
    private Telop mTempTelopInfo;
    /**
     * Kept in a field so the listener can remove itself after its first layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * These weak references are set to null in onCreateView and onExit; the get...View() helpers
     * then return null, and several callers skip work on null.
     */
    private WeakReference<VideoTelopEditStyleView> weakVideoTelopEditStyleView;
    private WeakReference<VideoTelopColorView> weakVideoTelopColorView;
    private WeakReference<VideoTelopTimelineView> weakVideoTelopTimelineView;
    private WeakReference<VideoTelopTabMenuView> weakVideoTelopTabMenuView;

    /**
     * Stays at -1 until the first global layout after setMenuGlobalLayoutListener measures the
     * menu.
     */
    private int mMenuHeight = -1;

    /**
     * Touch sizes in dp, passed to the decoration view's setTouchSensitivity.
     */
    private static final int TOUCH_RANGE_DP_WIDTH = 32;
    private static final int HANDLE_CIRCLE_DP_RADIUS = 32;

    /**
     * Default length of a new telop, in the same units as video positions; addTelop cuts it short
     * near the end of the video.
     */
    private static final int INIT_TELOP_TIME = 2000;
    /**
     * Delay passed to View.postDelayed, which takes milliseconds.
     */
    private static final int REFRESH_INTERVAL = 10;

    /**
     * Checked on each tick of the refresh task; when true the task stops re-posting itself.
     */
    private boolean goAnotherState = false;

    /**
     * Decides which bottom panel is shown: TEXT_STYLE shows the style panel, TEXT_COLOR the color
     * panel, and NONE and TEXT_INPUT the timeline.
     */
    enum TelopEditMode {
        NONE,
        TEXT_INPUT,
        TEXT_STYLE,
        TEXT_COLOR,
    }

    /**
     * setToolState does nothing when asked for the mode already held, so onCreateView assigns NONE
     * directly.
     */
    private TelopEditMode mTelopEditMode = TelopEditMode.NONE;
    /**
     * True when the movie's sound source was MUTE on entry; revertSoundMute uses it to set the
     * source back to MUTE after raising the volume.
     */
    private boolean mIsBackMute = false;

    /**
     * Private so the only instance is the one returned by getInstance.
     */
    private VideoTelopEditState() {
        LOG.i("VideoTelopEditState()");
    }

    public static VideoTelopEditState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    /**
     * Called at the end of onCreateView, so every entry, including a return from full screen,
     * starts paused at position 0 with autoplay off and the timeline cursor moved there.
     */
    private void initMovie(VideoEditMainActivity activity) {
        // stop video and seek 0 on enter this state
        MovieEquirectangular movie = activity.getMovie();
        movie.pause();
        activity.seekTo(0);
        movie.setAutoPlay(false);
        refreshTimeline(activity);
    }

    /**
     * Posts a task on the play/pause button that re-posts itself every REFRESH_INTERVAL ms. The
     * timeline cursor is moved only while the video is playing, so a paused video keeps whatever
     * position the user scrolled to.
     */
    void startRefreshTimeline (final StateContext stateContext){
        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        ImageView play_pause = activity.findViewById(R.id.play_pause);
        play_pause.postDelayed(new Runnable(){

            @Override
            public void run() {
                // Returning here without re-posting ends the chain of tasks.
                if(goAnotherState){
                    return;
                }

                // While paused the task still re-posts itself but leaves the timeline alone, so
                // user scrolling is not overwritten.
                if(isPlayVideo(activity)){
                    refreshTimeline(activity);
                }

                startRefreshTimeline(stateContext);
            }
        }, REFRESH_INTERVAL);
    }

    /**
     * Copies the activity's playback position into the timeline cursor; it does nothing once the
     * timeline reference is cleared or collected.
     */
    private void refreshTimeline(VideoEditMainActivity activity) {
        VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
        if (videoTelopTimelineView!= null) {
            int currentPos = activity.getVideoPlayCurrentPosition();
            LOG.d(String.format("refreshTimeline currentPos:%d", currentPos));
            videoTelopTimelineView.setTime(currentPos);
        }
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup parent) {
        LOG.i("onCreateView()");

        View convertView = null;
        boolean isSoundMute = false;
        // Old references are dropped first so nothing acts on views from an earlier entry before
        // the new layout is inflated.
        weakVideoTelopTimelineView = null;
        weakVideoTelopEditStyleView = null;
        weakVideoTelopColorView = null;
        mActivity = (VideoEditMainActivity) stateContext.getActivity();
        if(mActivity != null){
            MovieEquirectangular movie = mActivity.getMovie();
            // Coming back from full screen continues the same history session and keeps the saved
            // back state; any other entry starts a new session, saves the view ratio and records
            // the sound state.
            if(mActivity.getBeforeState() != VideoTelopFullScreenEditState.getInstance()){
                mBackEditState = mActivity.getBeforeState();
                mActivity.saveViewRatio();

                // start edit history
                TelopEditHistoryStack.getInstance().editStart();

                // A MUTE source is silenced with volume 0 and remembered in mIsBackMute so leaving
                // can put it back.
                if(movie.getSoundSourceType() == MovieEquirectangular.SoundType.MUTE){
                    isSoundMute = true;
                    mIsBackMute = true;
                    movie.setVolume(0);
                }
            }else if(movie.getVolume() <= 0){
                isSoundMute = true;
            }

            mWeakRootView = new WeakReference<>(parent);
            LayoutInflater layoutInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(layoutInflater != null) {
                // The parent is emptied and set to wrap its content so the inflated menu alone
                // decides its height.
                if(parent != null) {
                    parent.removeAllViews();
                    parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // Inflating with a non-null root attaches the layout to parent and returns parent
                // itself, so later lookups on convertView search the whole parent.
                convertView = layoutInflater.inflate(R.layout.edit_effect_menu_video_telop, parent);

                // replace background
                ImageView bgImage = (ImageView) mActivity.findViewById(R.id.video_background_image);
                bgImage.setImageBitmap(mActivity.getBackgroundImage());

                mCoverView = convertView.findViewById(R.id.telop_cover_view);

                final VideoTelopTimelineView videoTelopTimelineView = (VideoTelopTimelineView) convertView.findViewById(R.id.video_telop_timeline_view);
                weakVideoTelopTimelineView = new WeakReference<>(videoTelopTimelineView);
                // setup timeline thumbnails
                videoTelopTimelineView.setVideoUri(mActivity.getOrgMovieUri(), mActivity.isCutVideo(),
                        mActivity.getVideoEditStart(), mActivity.getVideoEditEnd());
                videoTelopTimelineView.setOnVideoTelopClickListener(new VideoTelopTimelineView.VideoTelopTimelineViewListener() {
                    @Override
                    public void onAddTelopTime(int currentTime) {
                        playVideo(false);
                        addTelop(currentTime);
                    }

                    @Override
                    public void onScrollChange(int currentTime, boolean fromUser) {
                        LOG.d(String.format("onScrollChange() %d %b video:%d", currentTime, fromUser
                                , mActivity.getVideoPlayDuration()));

                        // dragged the timeline
                        if (fromUser) {
                            if (mActivity.isPlaying()) {
                                mActivity.doPause(true);
                                View rootView = mWeakRootView.get();
                                if (rootView != null) {
                                    // The play button update is posted to the root view's message
                                    // queue instead of being done inside the scroll callback.
                                    rootView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            VideoTelopToolBarView telopToolBarView = rootView.findViewById(R.id.telop_tool_bar);
                                            telopToolBarView.setPlayButtonMode(false);
                                        }
                                    });
                                }
                            }
                            mActivity.seekTo(currentTime);

                            // Tab buttons are recomputed because whether divide is enabled depends
                            // on where the cursor now sits.
                            if(mCurrentTelop != null){
                                setTabMenuButtonColor();
                            }
                        }
                    }

                    @Override
                    public void onClickTelopBar(VideoTelopBarView barView, Telop telop) {
                        playVideo(false);
                        // set selected one
                        setCurrentTelop(telop);
                    }

                    @Override
                    public void onChangeTelopBarTime(VideoTelopBarView barView, Telop telop, int startTime, int lengthTime) {
                        FAUtil.sendEvent("video_telop_bar_duration_time");
                        playVideo(false);
                        if(getDecorationView() == null){
                            return;
                        }
                        telopDurationTime(telop, startTime, lengthTime);
                    }

                    @Override
                    public void onClickMuteButton(VideoTelopTimelineView videoTelopTimelineView, boolean isSoundMute) {
                        FAUtil.sendEvent("video_telop_bgm_mute");
                        MovieEquirectangular movie = mActivity.getMovie();
                        if(isSoundMute){
                            movie.setVolume(0);
                        }else{
                            if(movie.getSoundSourceType() == MovieEquirectangular.SoundType.MUTE){
                                movie.setSoundSourceType(MovieEquirectangular.SoundType.MONO_3D);
                            }
                            movie.setVolume(1);
                        }
                    }
                });
                // The mute button starts in the state worked out above: muted for a MUTE source
                // or, on return from full screen, for volume 0.
                videoTelopTimelineView.setSoundMute(isSoundMute);

                // set current telop list
                List<Telop> telopList = mActivity.getTelopList();
                // Each telop already on the activity becomes a bar on the new timeline.
                if(telopList != null) {
                    setTelopList(telopList);
                }

                VideoTelopEditStyleView videoTelopEditStyleView = (VideoTelopEditStyleView) convertView.findViewById(R.id.video_telop_style_view);
                weakVideoTelopEditStyleView = new WeakReference<>(videoTelopEditStyleView);
                videoTelopEditStyleView.setListener(this);

                final VideoTelopColorView videoTelopColorView = (VideoTelopColorView) convertView.findViewById(R.id.video_telop_color_view);
                weakVideoTelopColorView = new WeakReference<>(videoTelopColorView);
                videoTelopColorView.setListener(this);

                final VideoTelopTabMenuView videoTelopTabMenuView =
                        (VideoTelopTabMenuView) convertView.findViewById(R.id.telop_tab_menu);
                weakVideoTelopTabMenuView = new WeakReference<>(videoTelopTabMenuView);
                videoTelopTabMenuView.setOnTabMenuClickListener(this);

                // set the update button color
                setUndoRedoButtonColor();

                // Gives the history stack the activity, the decoration view, the timeline and this
                // state, which the commands use when they run, undo or redo.
                TelopEditHistoryStack.getInstance().setupEdit(mActivity, getDecorationView(), videoTelopTimelineView, this);

                if (convertView != null) {
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VideoTelopEditState.this.onViewClicked(stateContext, v);
                        }
                    };

                    // The menu is given the activity's menu width so it lines up with the area set
                    // up below.
                    View menuLayout = convertView.findViewById(R.id.menu_layout);
                    if (menuLayout != null) {
                        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                                mActivity.getMenuWidth(),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        menuLayout.setLayoutParams(layoutParam);
                    }
                    final View main = mActivity.findViewById(R.id.activity_main);
                    // Posted so it runs after layout; the text scroll view gets the menu width and
                    // a left margin equal to minus the main view's translationX, so a translation
                    // of 120 px gives a margin of -120 px.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            View view = mActivity.findViewById(R.id.sphere_main_edit_text_scroll);
                            if (view != null) {

                                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                layoutParams.width = mActivity.getMenuWidth();

                                ViewGroup.MarginLayoutParams marginLayoutParams =
                                        (ViewGroup.MarginLayoutParams)layoutParams;

                                marginLayoutParams.setMargins(
                                        -(int)main.getTranslationX(),
                                        marginLayoutParams.topMargin,
                                        marginLayoutParams.rightMargin,
                                        marginLayoutParams.bottomMargin
                                );
                            }
                        }
                    });
                }
            }

            // Registered on every entry, including a return from full screen, so the view is
            // shrunk again once the menu has been measured.
            setMenuGlobalLayoutListener();

            TextView completeView = (TextView) mActivity.findViewById(R.id.video_complete);
            if(completeView != null) {
                completeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is passed as the StateContext here; onCompleteButton only
                        // calls getActivity on it.
                        onCompleteButton(mActivity);
                    }
                });
            }

            // set values to view menu
            VideoTelopToolBarView videoTelopToolBarView = (VideoTelopToolBarView) parent.findViewById(R.id.telop_tool_bar);
            setupVideoTelopToolBarView(videoTelopToolBarView);

            // Shows the video header and telop background, hides the other headers and the
            // position seeker, and locks the screen to portrait.
            setVisibleVideoTelopScreen(mActivity);

            TextView cancelView = ((TextView)mActivity.findViewById(R.id.video_cancel));
            if(cancelView != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackButton(stateContext);
                    }
                });
            }

            // setup telop text view
            TextDecorationView v = getDecorationView();
            // Sets up the shared text box for flat video: it is not in 360-degree mode, tap
            // editing is off, and dragging it is reported to the listener below.
            if (v != null) {
                v.setOnInputModeListener(this);
                v.setTouchSensitivity(TOUCH_RANGE_DP_WIDTH, HANDLE_CIRCLE_DP_RADIUS);
                v.setIs360Degree(false);
                v.setTapEditDisabled(true);
                v.setDecorationViewDragEditListener(new DecorationView.DecorationViewDragEditListener() {
                    @Override
                    public void onStartDragEdit(Stamp drawingObject) {
                        if (mCurrentTelop == null) {
                            mTempTelopInfo = null;
                            return;
                        }

                        setTelopFlameColor(false);
                        mTempTelopInfo = mCurrentTelop.clone();
                    }

                    @Override
                    public void onEndDragEdit(Stamp drawingObject) {
                        if (mCurrentTelop != null && mTempTelopInfo != null) {
                            FAUtil.sendEvent("video_telop_position");
                            setTelopFlameColor(true);
                            mCurrentTelop.captureTextStamp((TextStamp) drawingObject);
                            telopPosition(mCurrentTelop, mTempTelopInfo);
                        } else {
                            mTempTelopInfo = null;
                        }
                    }
                });
            }

            View cancelTextView = mActivity.findViewById(R.id.text_input_header_cancel);
            // The text-input header's cancel button throws away the typed text; see
            // textInputCancel.
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textInputCancel();
                }
            });

            View fixTextView = mActivity.findViewById(R.id.text_input_header_fix);
            fixTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onInputTextChanged disables fix while the text is empty, and this check
                    // makes a disabled button do nothing.
                    if(!v.isEnabled()) {
                        return;
                    }
                    // Tab buttons are refreshed after the fix because textInputFix may have added
                    // a telop and changed the mode.
                    textInputFix();
                    setTabMenuButtonColor();
                }
            });

            // Single taps on the activity are turned off while this state is active.
            mActivity.setSingleTapEnabled(false);
        }

        Editor editor = Editor.getEditor();
        // A trimming type other than ORIGINAL is applied again so the preview keeps the crop and
        // orientation chosen earlier.
        if (editor.getTrimmingType() != null &&
                editor.getTrimmingType() != Trimming.TrimmingType.ORIGINAL) {
            mActivity.setTrimming(
                    editor.getTrimmingType(),
                    editor.getTrimmingOriginalOrientation(),
                    editor.getTrimmingOrientation(),
                    editor.getTrimmingRect());
        }

        TextDecorationView decorationView = getDecorationView();
        // Registers this state as the decoration view's stamp updater, so prepareStampObject is
        // called while the text box is edited.
        decorationView.setOpenGLRenderer(this);

        // Assigned directly, not through setToolState, because setToolState ignores a mode equal
        // to the one already held, which may be left over from a previous visit.
        mTelopEditMode = TelopEditMode.NONE;
        setVideoTelopScreen(mTelopEditMode);

        initMovie(mActivity);

        setTabMenuButtonColor();

        // Cleared before the first tick so the new refresh task keeps running.
        goAnotherState = false;

        startRefreshTimeline(stateContext);
        return convertView;
    }

    /**
     * Adds a one-shot layout listener to the edit menu: after layout it stores the menu height and
     * shrinks the video view using the header and menu heights. The listener then removes itself,
     * so the shrink happens once for each registration.
     */
    public void setMenuGlobalLayoutListener() {
        View menu = mActivity.findViewById(R.id.edit_effect_menu);
        if(menu != null) {
            final View menuView = menu;
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMenuHeight = menuView.getHeight();
                    // runOnUiThread runs the block at once when already on the UI thread, where
                    // layout callbacks are delivered, so the shrink uses the height stored just
                    // above.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View headerView = mActivity.findViewById(R.id.header_container);
                            int headerHeight = headerView.getHeight();
                            mActivity.shrinkViewSize(headerHeight, mMenuHeight);
                        }
                    });

                    menuView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            };

            menu.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    public void onExit(StateContext stateContext) {
        View rootView = mWeakRootView.get();
        if(rootView != null) {
            VideoTelopToolBarView videoTelopToolBarView = rootView.findViewById(R.id.telop_tool_bar);
            videoTelopToolBarView.setVideoTelopToolBarViewListener(null);
        }

        weakVideoTelopTimelineView = null;
        weakVideoTelopEditStyleView = null;
        weakVideoTelopColorView = null;
        weakVideoTelopTabMenuView = null;

        mCoverView = null;
        this.mCurrentTelop = null;

        // edit end
        TelopEditHistoryStack.getInstance().endEdit();

        // reset common views and listeners
        ImageView bgImage = (ImageView) mActivity.findViewById(R.id.video_background_image);
        bgImage.setImageBitmap(null);

        View cancelTextView = mActivity.findViewById(R.id.text_input_header_cancel);
        cancelTextView.setOnClickListener(null);

        View fixTextView = mActivity.findViewById(R.id.text_input_header_fix);
        // Fix is enabled again because onInputTextChanged may have left it disabled, and the
        // header is shared with other screens.
        fixTextView.setEnabled(true);
        fixTextView.setOnClickListener(null);

        mActivity.visibleTextInputHeaderView(false);
    }

    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        // While typing, back cancels only the text input and stays on this screen; in any other
        // mode it acts like the cancel button. It always reports the event as handled.
        if(mTelopEditMode == TelopEditMode.TEXT_INPUT){
            textInputCancel();
        }else {
            onBackButton(stateContext);
        }
        return true;
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {return false;}

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {return false;}

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return false;
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int oldHeight, int newHeight) {

    }

    @Override
    public void onViewClicked(StateContext stateContext, View v) {
        // Only logs the clicked view's resource entry name; the clickability check has no effect
        // here.
        LOG.i(String.format("onViewClicked(view:%s)", v.getResources().getResourceEntryName(v.getId())));
        if (!CheckClickable.isClickable()) {
        }
    }

    /**
     * Leaves the screen and keeps the edits: it commits any open text box, marks the editor as
     * edited if the history has changes, restores the activity's layout, headers, orientation and
     * sound, and switches to the saved back state.
     */
    private void onCompleteButton(StateContext stateContext) {
        LOG.i(String.format("onBackClicked()"));

        TextDecorationView v = getDecorationView();
        if(v != null && v.isObjectEditable()) {
            v.fixObject();
        }

        // isEdited -> true
        if(TelopEditHistoryStack.getInstance().isEdited()) {
            Editor.getEditor().setEdited(true);
        }

        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        revertSoundMute(activity);
        activity.resetViewRatio();
        activity.expandViewSize();
        activity.visibleHeaderView(true);
        activity.visiblePreviewHeaderView(false);
        activity.visibleShareHeaderView(false);
        activity.visibleVideoHeaderView(false);
        activity.visibleVideoTelopBackGround(false);
        activity.visibleTextInputHeaderView(false);
        activity.setPositionSeekerVisibility(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        activity.setState(mBackEditState);
    }

    /**
     * With no recorded edits it leaves at once; otherwise it asks for confirmation, and the
     * negative button has no listener, so it only closes the dialog.
     */
    private void onBackButton(final StateContext stateContext) {
        LOG.i(String.format("onBackClicked()"));

        // confirm where edited ?
        if(!TelopEditHistoryStack.getInstance().isEdited()){
            // edit back screen when not edited
            gotoBackScreen(stateContext);
            return;
        }

        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
        builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.common_dialog_comfirm_exit_edit_message));
        builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoBackScreen(stateContext);
            }
        });
        builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_negative_button)), null);
        builder.create().show();
    }

    private void gotoBackScreen(StateContext stateContext) {
        // Leaves the screen and drops the edits. The history is rolled back only when the previous
        // state is not the full-screen telop state, and each telop's model is then sent to the
        // renderer again so the preview shows the reverted telops.
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        if(activity.getBeforeState() != VideoTelopFullScreenEditState.getInstance()) {
            // Rollback edit when from edit state
            TelopEditHistoryStack.getInstance().editCancel();

            for(Telop telop : activity.getTelopList()){
                activity.renderer.updateTelop(telop.getTelopModel());
                LOG.d(String.format("bitmap %d %d", telop.getTelopModel().getBitmap().getWidth(), telop.getTelopModel().getBitmap().getHeight()));

            }
        }

        // An open text box is committed after the rollback, so it is fixed in its reverted form
        // before the state changes.
        TextDecorationView v = getDecorationView();
        if(v != null && v.isObjectEditable()) {
            v.fixObject();
        }
        revertSoundMute(activity);
        activity.resetViewRatio();
        activity.expandViewSize();
        activity.visibleHeaderView(true);
        activity.visiblePreviewHeaderView(false);
        activity.visibleShareHeaderView(false);
        activity.visibleVideoHeaderView(false);
        activity.visibleVideoTelopBackGround(false);
        activity.visibleTextInputHeaderView(false);
        activity.setPositionSeekerVisibility(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        activity.setState(mBackEditState);
    }

    /**
     * Always sets volume back to 1, which also undoes a mute from the timeline button, and puts
     * the source back to MUTE only when it was MUTE on entry; the flag is cleared so the next
     * entry starts over.
     */
    private void revertSoundMute(VideoEditMainActivity activity){
        MovieEquirectangular movie = activity.getMovie();
        movie.setVolume(1);
        if(mIsBackMute){
            movie.setSoundSourceType(MovieEquirectangular.SoundType.MUTE);
        }
        mIsBackMute = false;
    }

    private boolean isPlayVideo(VideoEditMainActivity activity){
        return activity.isPlaying();
    }

    /**
     * GONE instead of INVISIBLE, so a hidden view takes no layout space; an id that is not found
     * is ignored.
     */
    private void setVisibilityOfView(VideoEditMainActivity activity, int viewResId, boolean isVisible) {
        View v = activity.findViewById(viewResId);
        if (v != null) {
            v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setVisibleVideoTelopScreen(VideoEditMainActivity activity) {
        activity.visibleHeaderView(false);
        activity.setPositionSeekerVisibility(false);
        activity.visibleShareHeaderView(false);
        activity.visiblePreviewHeaderView(false);
        activity.visibleVideoHeaderView(true);
        activity.visibleVideoTelopBackGround(true);
        activity.visibleTextInputHeaderView(false);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Does nothing when playback is already in the requested state; otherwise it plays or pauses
     * and, if the root view is still alive, updates the toolbar's play button.
     */
    private void playVideo(boolean isPlay){
        if(mActivity.isPlaying() == isPlay){
            return;
        }

        if(isPlay){
            mActivity.doPlay(false);
        }else{
            mActivity.doPause(false);
        }
        if(mWeakRootView == null){
            return;
        }

        View rootView = mWeakRootView.get();
        if(rootView == null){
            return;
        }

        VideoTelopToolBarView telopToolBarView = rootView.findViewById(R.id.telop_tool_bar);
        telopToolBarView.setPlayButtonMode(isPlay);
    }

    /**
     * Each toolbar action except play pauses playback first. Full screen also drops the selection,
     * restores the view size and changes state.
     */
    private void setupVideoTelopToolBarView(final VideoTelopToolBarView videoTelopToolBarView) {
        videoTelopToolBarView.setVideoTelopToolBarViewListener(new VideoTelopToolBarView.VideoTelopToolBarViewListener() {
            @Override
            public void onClickUndo() {
                playVideo(false);
                undo();
            }

            @Override
            public void onClickRedo() {
                playVideo(false);
                redo();
            }

            @Override
            public void onClickPlay() {
                playVideo(!mActivity.isPlaying());
            }

            @Override
            public void onClickFullScreen() {
                playVideo(false);
                setCurrentTelop(null);

                mActivity.visibleVideoHeaderView(false);
                mActivity.expandViewSize();
                mActivity.setState(VideoTelopFullScreenEditState.getInstance());

                // In portrait it lifts the portrait lock set on entry. In landscape it asks for
                // landscape first, then posts a request to lift the lock again.
                if (mActivity.isPortrait()) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }else{
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // after set landscape, resetting activity preference
                    mActivity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows exactly one of the three bottom panels for the given mode; if any of the three views
     * is gone it changes nothing.
     */
    private void setVideoTelopScreen(TelopEditMode mode) {
        VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
        VideoTelopColorView videoTelopColorView = getVideoTelopColorView();
        VideoTelopEditStyleView videoTelopEditStyleView = getVideoTelopStyleView();

        if (videoTelopTimelineView == null
                || videoTelopColorView == null
                || videoTelopEditStyleView == null) {
            return;
        }

        switch (mode) {
            case TEXT_STYLE:
                videoTelopTimelineView.setVisibility(View.GONE);
                videoTelopEditStyleView.setVisibility(View.VISIBLE);
                videoTelopColorView.setVisibility(View.GONE);
                break;

            case TEXT_COLOR:
                videoTelopTimelineView.setVisibility(View.GONE);
                videoTelopEditStyleView.setVisibility(View.GONE);
                videoTelopColorView.setVisibility(View.VISIBLE);
                break;

            case NONE:
            case TEXT_INPUT:
            default:
                videoTelopTimelineView.setVisibility(View.VISIBLE);
                videoTelopEditStyleView.setVisibility(View.GONE);
                videoTelopColorView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Maps a tab tap to a mode and applies it through setToolState, then updates the tab buttons.
     * Copy and divide only act in NONE mode with a selection and a decoration view; otherwise they
     * return before the mode or buttons change.
     */
    @Override
    public void onTelopMenuChanged(VideoTelopTabMenuView.TelopMenuItem item) {
        TelopEditMode mode;
        playVideo(false);

        switch (item) {
            case TEXT_INPUT:
                FAUtil.sendEvent("video_telop_text_edit");
                mode = TelopEditMode.TEXT_INPUT;

                // backup current telop info
                if(mCurrentTelop != null) {
                    // Saves the text before editing; textInputFix passes this snapshot to
                    // TelopTextCommand as the "before" value.
                    mTempTelopInfo = mCurrentTelop.clone();
                }
                break;

            case COLOR_EDIT:
                mode = TelopEditMode.TEXT_COLOR;
                setTelopColorView();
                break;

            case STYLE_EDIT:
                mode = TelopEditMode.TEXT_STYLE;
                setTelopStyleView();
                break;
            case TELOP_COPY:
                FAUtil.sendEvent("video_telop_copy");
                if (!(mTelopEditMode == TelopEditMode.NONE
                        && mCurrentTelop != null && getDecorationView() != null)) {
                    return;
                }

                mode = TelopEditMode.NONE;
                telopCopy(mCurrentTelop);
                break;

            case TELOP_DIVIDE:
                FAUtil.sendEvent("video_telop_divide");
                if (!(mTelopEditMode == TelopEditMode.NONE
                        && mCurrentTelop != null && getDecorationView() != null)) {
                    return;
                }

                mode = TelopEditMode.NONE;
                // telopDivide only splits when this cursor time lies strictly inside the telop, so
                // a stale cursor does nothing.
                int currentTime = getVideoTelopTimelineView().getCurrentTime();
                telopDivide(mCurrentTelop, currentTime);
                break;

            case CONFIRM:
                mode = TelopEditMode.NONE;
                // Confirm drops the selection, which fixes the text box and hides the timeline
                // handles.
                setCurrentTelop(null);
                break;

            default:
                mode = TelopEditMode.NONE;
                break;

        }

        setToolState(mode);
        setTabMenuButtonColor();
    }

    /**
     * Returns null when onCreateView or onExit cleared the reference or the view was collected;
     * the same pattern is used by the three getters below.
     */
    private VideoTelopTimelineView getVideoTelopTimelineView() {
        if (weakVideoTelopTimelineView != null && weakVideoTelopTimelineView.get() != null) {
            return weakVideoTelopTimelineView.get();
        }
        return null;
    }

    private VideoTelopColorView getVideoTelopColorView() {
        if (weakVideoTelopColorView != null && weakVideoTelopColorView.get() != null) {
            return weakVideoTelopColorView.get();
        }
        return null;
    }

    private VideoTelopEditStyleView getVideoTelopStyleView() {
        if (weakVideoTelopEditStyleView != null && weakVideoTelopEditStyleView.get() != null) {
            return weakVideoTelopEditStyleView.get();
        }
        return null;
    }

    private VideoTelopTabMenuView getVideoTelopTabMenuView() {
        if (weakVideoTelopTabMenuView != null && weakVideoTelopTabMenuView.get() != null) {
            return weakVideoTelopTabMenuView.get();
        }
        return null;
    }

    /**
     * Before creating a telop it closes any open text box: if typing, it leaves input mode and
     * builds a bitmap for non-empty text, then keeps the box if it has a bitmap and drops it
     * otherwise. The new telop is not in history yet; textInputFix adds it with AddCommand.
     */
    private void addTelop(int telopTime) {
        VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
        if (videoTelopTimelineView == null) {
            return;
        }

        TextDecorationView decorationView = getDecorationView();
        if (decorationView.isObjectEditable()) {
            if(decorationView.isInputMode()){
                decorationView.setInputMode(false, false);
                decorationView.setObjectVisible(true, false);
                if(!decorationView.getInputString().isEmpty()) {
                    decorationView.makeBitmap();
                }
            }

            if (decorationView.getBitmap() != null) {
                fixDecor(mActivity, decorationView);
            } else {
                decorationView.cancelObject();
            }
        }

        TextStamp textStamp = new TextStamp();
        Telop telop = new Telop(textStamp);

        int videoTotalTime = mActivity.getVideoPlayDuration();
        // A start at or past the end moves to 500 before the end. With a total of 10000, a start
        // of 12000 becomes 9500 with duration 500.
        if (telopTime >= videoTotalTime) {
            telopTime = videoTotalTime - 500;
        }

        // The length is 2000 cut off at the video end: a start of 3000 gives 2000, and a start of
        // 9000 with a total of 10000 gives 1000.
        int duration = Math.min(telopTime + INIT_TELOP_TIME, videoTotalTime) - telopTime;

        telop.setStart(telopTime);
        telop.setDuration(duration);

        View glView = mActivity.getGLSurfaceView();
        // The GL view size is stored so the telop's position can be scaled between the edit view
        // and the rendered video.
        telop.setScreenSize(glView.getWidth(), glView.getHeight());
        decorationView.addObject(textStamp);

        decorationView.invalidate();

        mActivity.setGestureEnabled(false);
        mCurrentTelop = telop;
        // Opens text input for the new telop right away, since it has no text yet.
        setToolState(TelopEditMode.TEXT_INPUT);
    }

    /**
     * Looked up on the activity on every call; it returns null if the current layout has no such
     * view, which several callers check.
     */
    private TextDecorationView getDecorationView() {
        return ((TextDecorationView)mActivity.findViewById(R.id.sphere_main_text));
    }

    @Override
    public boolean onPreInputModeChanged(TextDecorationView v, boolean inputMode) {
        VideoEditMainActivity activity = mActivity;
        if(inputMode){
            setTextInputModeScreen(true);
            getDecorationView().setObjectVisible(false, true);

            if(mCurrentTelop != null && mCurrentTelop.getTelopModel() != null) {
                mCurrentTelop.getTelopModel().setHidden(true);
            }
        }
        else {
            setTextInputModeScreen(false);

            if(mCurrentTelop != null && mCurrentTelop.getTelopModel() != null) {
                mCurrentTelop.getTelopModel().setHidden(false);
            }
        }

        return true;
    }

    @Override
    public void onInputModeChanged(TextDecorationView v, boolean inputMode) {
        LOG.d(String.format("onInputModeChanged"));
    }

    @Override
    public void onInputTextChanged(TextDecorationView v, String inputString) {
        LOG.d(String.format("onTextChanged text: %s", inputString));

        // A null or empty string disables the fix button, so a telop cannot be saved without text.
        boolean validateFix = (inputString != null) && (inputString.length() > 0);

        View fixTextView = mActivity.findViewById(R.id.text_input_header_fix);
        fixTextView.setEnabled(validateFix);
    }

    @Override
    public void onClickEditDelete(View v, Object tag) {
        FAUtil.sendEvent("video_telop_delete");
        if(mCurrentTelop == null) {
            return;
        }

        execCommand(new DeleteCommand(mCurrentTelop));
    }

    /**
     * Angle, rect and scale are read from the view before fixObject, then written into the stamp
     * it returns; a null stamp gets nothing written.
     */
    private void fixDecor(VideoEditMainActivity activity, TextDecorationView decorationView) {
        double rotateAngle = decorationView.getAngle();
        Rect rect = decorationView.getRect();
        double scale = decorationView.getScale();
        TextStamp textStamp = (TextStamp)decorationView.fixObject();

        // This uses the Editor class from com.calnotor.edit, not the Editor from this package
        // that onCreateView reads trimming from.
        com.calnotor.edit.Editor.getEditor().setEdited(true);
        if (textStamp != null) {
            textStamp.setRect(rect);
            textStamp.setWidthPerScale(decorationView.getObjectWidth());
            textStamp.setPositionInEditView(rect.centerX(), rect.centerY(), decorationView.getWidth(), decorationView.getHeight());
            textStamp.setRotateAngleInEditView(rotateAngle);
            textStamp.setScaleInEditView(scale);
        }
    }

    /**
     * Switches the panels and stores the new mode; asking for the mode already held does nothing.
     * TEXT_INPUT needs a decoration view and a selection, or the method returns with the mode
     * unchanged.
     */
    public void setToolState(TelopEditMode mode) {
        if(mode == mTelopEditMode){
            return;
        }

        switch (mode) {
            case TEXT_INPUT: {
                TextDecorationView v = getDecorationView();
                if (v != null && mCurrentTelop != null) {
                    if(!v.isInputMode()) {
                        View fixTextView = mActivity.findViewById(R.id.text_input_header_fix);
                        // Fix starts enabled only if the telop already has text, so a new telop
                        // cannot be saved until something is typed.
                        fixTextView.setEnabled(mCurrentTelop.getText().length() > 0);
                        v.setInputMode(true);
                    }
                    setTextInputModeScreen(true);
                } else {
                    // TEXT_INPUTには遷移しない
                    return;
                }
            }
            break;

            case NONE:
            case TEXT_COLOR:
            case TEXT_STYLE:
                // not change input screen
                break;

            default:
                setTextInputModeScreen(false);
                break;
        }

        // The mode is stored only after the panels switch, so the early return above leaves both
        // unchanged.
        setVideoTelopScreen(mode);
        mTelopEditMode = mode;
    }

    /**
     * Leaves input mode and puts the telop's stored text back into its stamp, dropping what was
     * typed. A telop not yet in the activity's list, which only addTelop creates, is then dropped
     * from the selection; an existing one is attached again to show its old text.
     */
    private void textInputCancel(){
        TextDecorationView v = getDecorationView();
        v.setInputMode(false, false);
        setToolState(TelopEditMode.NONE);

        // check and revert telop string
        mCurrentTelop.getTextStamp().setTextString(mCurrentTelop.getText());
        Telop telop = mActivity.getTelopWithTextStamp(mCurrentTelop.getTextStamp());
        if(telop == null) {
            setCurrentTelop(null);
        }else{
            v.attach(mCurrentTelop.getTextStamp());
        }
    }

    /**
     * Commits typed text: it leaves input mode, stores the text box geometry, builds the bitmap
     * and copies the stamp into the telop. A telop not yet in the activity's list is added with
     * AddCommand; an existing one gets a TelopTextCommand with the snapshot taken when text input
     * was chosen.
     */
    private void textInputFix(){
        VideoTelopTimelineView timelineView = getVideoTelopTimelineView();
        if (timelineView == null) {
            return;
        }

        TextDecorationView decorationView = getDecorationView();
        decorationView.setInputMode(false, false);
        decorationView.setObjectVisible(true, true);

        VideoEditMainActivity activity = mActivity;
        // Any fling is stopped before the text box geometry is read.
        activity.stopFling();

        makeDecor(activity, decorationView);
        decorationView.makeBitmap();

        View glView = mActivity.getGLSurfaceView();
        mCurrentTelop.setScreenSize(glView.getWidth(), glView.getHeight());
        mCurrentTelop.captureTextStamp(mCurrentTelop.getTextStamp());
        LOG.d(String.format("input size:%s",mCurrentTelop.getSize().toString()));

        Telop telop = mActivity.getTelopWithTextStamp(mCurrentTelop.getTextStamp());
        if(telop == null) {
            FAUtil.sendEvent("video_telop_add");
            // new input
            execCommand(new AddCommand(mCurrentTelop));
            final VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
            // Posted so the bar added by the command exists before the timeline is scrolled to it.
            videoTelopTimelineView.post(new Runnable() {
                @Override
                public void run() {
                    VideoTelopBarView barView = videoTelopTimelineView.getTelopBar(mCurrentTelop);
                    if(barView != null) {
                        videoTelopTimelineView.scrollToTelopBar(barView);
                    }
                }
            });
        }else{
            // text change
            execCommand(new TelopTextCommand(mCurrentTelop, mCurrentTelop.getText(), mTempTelopInfo));
        }

        setToolState(TelopEditMode.NONE);
    }

    /**
     * Like fixDecor, but it uses setObject, stores a scale of 1.0 and adds the stamp back to the
     * view, so the text box stays on screen after the text is committed.
     */
    private void makeDecor(VideoEditMainActivity activity, DecorationView decorationView) {
        double rotateAngle = decorationView.getAngle();
        Rect rect = decorationView.getRect();
        TextStamp textStamp = (TextStamp)decorationView.setObject();
        if (textStamp != null) {
            textStamp.setRect(rect);
            textStamp.setWidthPerScale(decorationView.getObjectWidth());
            textStamp.setPositionInEditView(rect.centerX(), rect.centerY(), decorationView.getWidth(), decorationView.getHeight());
            textStamp.setRotateAngleInEditView(rotateAngle);
            textStamp.setScaleInEditView(1.0);
        }
        decorationView.addObject(textStamp);
    }

    private void setTextInputModeScreen(boolean inputMode) {
        // While typing, the cover view blocks the screen behind, the video header gives way to the
        // text-input header, and gestures are off; leaving input mode reverses each of these.
        if(inputMode){
            mActivity.visibleVideoHeaderView(false);
            mActivity.visibleTextInputHeaderView(true);
            mCoverView.setVisibility(View.VISIBLE);
            mActivity.setGestureEnabled(false);
        }else{
            mActivity.visibleVideoHeaderView(true);
            mActivity.visibleTextInputHeaderView(false);
            mCoverView.setVisibility(View.INVISIBLE);
            mActivity.setGestureEnabled(true);
        }
    }

    @Override
    public double getStampScaleRad(int rotateLevel, int stampWidth, int width, int height) {
        return 0;
    }

    @Override
    public void prepareStampObject(Stamp stamp) {
        TextDecorationView decorationView = getDecorationView();
        if(decorationView == null || mCurrentTelop == null){
            return;
        }

        TextStamp textStamp = (TextStamp)stamp;
        textStamp.setRect(decorationView.getRect());

        View glSurfaceView = mActivity.getGLSurfaceView();
        mCurrentTelop.setScreenSize(glSurfaceView.getWidth(), glSurfaceView.getHeight());
        mCurrentTelop.captureTextStamp(textStamp);

        Bitmap bitmap = TextDecorationView.createBitmap((TextStamp) stamp);
        TelopModel telopModel = mCurrentTelop.getTelopModel();
        if(telopModel != null){
            mCurrentTelop.updateTelopModel(telopModel, bitmap);
            mActivity.renderer.updateTelop(telopModel);
        }
    }

    @Override
    public void resetStampObject() {

    }

    @Override
    public void longTapped(StateContext stateContext, Object tapped) {

    }

    @Override
    public boolean singleTapped(StateContext stateContext, Object tapped) {
        return false;
    }

    /**
     * Null drops the selection: any open text box is committed, handles are hidden and the tabs
     * are disabled. A telop becomes selected: the previous box is committed, the telop's stamp is
     * refreshed for the current GL size and attached to the decoration view, and its frame is
     * drawn white.
     */
    public void setCurrentTelop(Telop telop) {
        VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
        TextDecorationView decorationView = getDecorationView();

        if(telop == null) {
            mCurrentTelop = null;

            if(decorationView != null && decorationView.isObjectEditable()) {
                decorationView.fixObject();
            }

            if(videoTelopTimelineView != null){
                videoTelopTimelineView.setHideHandleAll();
            }

            setTabMenuButtonColor();
        }else {
            if(decorationView == null) {
                // Without a decoration view a non-null telop is not selected and the previous
                // selection stays.
                return;
            }

            if(decorationView.isObjectEditable()) {
                decorationView.fixObject();
            }
            mCurrentTelop = telop;

            if(videoTelopTimelineView != null){
                videoTelopTimelineView.setHandleVisible(telop);
            }

            TextStamp textStamp = telop.getTextStamp();

            View glView = mActivity.getGLSurfaceView();
            telop.setScreenSize(glView.getWidth(), glView.getHeight());
            // Recomputes the stamp from the telop for the screen size just set, so the box matches
            // the rendered telop if the GL view size changed.
            telop.updateTextStamp(textStamp);

            LOG.d("setCurrentTelop() " + textStamp.getTextString());

            decorationView.attach(textStamp);
            decorationView.setDecorationViewListener(this);

            setTabMenuButtonColor();

            setTelopFlameColor(true);
        }
    }

    public Telop getCurrentTelop(){
        return mCurrentTelop;
    }

    @Override
    public void onTelopColorChanged(int telopColor) {
        FAUtil.sendEvent("video_telop_text_color");
        playVideo(false);
        if(getDecorationView() == null){
            return;
        }
        if(mCurrentTelop.getTextColor() == telopColor){
            return;
        }
        execCommand(new TelopColorCommand(mCurrentTelop, telopColor));
    }

    @Override
    public void onTelopBackgroundColorChanged(int telopBackgroundColor) {
        FAUtil.sendEvent("video_telop_background_color");
        playVideo(false);
        if(getDecorationView() == null){
            return;
        }
        // The same background color records nothing, and for styles other than BOX and
        // BOX_TRANSLUCENT the change is ignored.
        if(mCurrentTelop.getTextBackgroundColor() == telopBackgroundColor){
            return;
        }

        List<TextStamp.TextStyle> boxStyles = Arrays
                .asList(TextStamp.TextStyle.BOX, TextStamp.TextStyle.BOX_TRANSLUCENT);
        if(boxStyles.contains(mCurrentTelop.getTextStyle())) {
            execCommand(new TelopBackgroundColorCommand(mCurrentTelop, telopBackgroundColor));
        }
    }

    /**
     * After the copy runs, execCommand selects the original again; the copy is then selected and
     * the timeline scrolls to its bar once it has been laid out.
     */
    private void telopCopy(Telop telop){
        if(telop == null){
            return;
        }

        CopyCommand copyCommand = new CopyCommand(telop);
        execCommand(copyCommand);
        // copy need change select telop
        setCurrentTelop(copyCommand.getAddedTelop());
        final VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
        videoTelopTimelineView.post(new Runnable() {
            @Override
            public void run() {
                VideoTelopBarView barView = videoTelopTimelineView.getTelopBar(mCurrentTelop);
                if(barView != null) {
                    videoTelopTimelineView.scrollToTelopBar(barView);
                }
            }
        });
    }

    private void telopDivide(Telop telop, int position){
        if(telop == null){
            return;
        }
        // The split point must lie strictly inside the telop: with start 1000 and duration 2000,
        // positions 1001 to 2999 pass.
        if(!(position > telop.getStart() && position < telop.getDuration()+telop.getStart())) {
            return;
        }

        DivideCommand divideCommand = new DivideCommand(telop, position);
        execCommand(divideCommand);

        // divide need change select telop
        setCurrentTelop(divideCommand.getAddedTelop());
        final VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
        videoTelopTimelineView.post(new Runnable() {
            @Override
            public void run() {
                VideoTelopBarView barView = videoTelopTimelineView.getTelopBar(mCurrentTelop);
                if(barView != null) {
                    videoTelopTimelineView.scrollToTelopBar(barView);
                }
            }
        });
    }

    /**
     * Each helper below wraps one change in its command so it can be undone; a null telop records
     * nothing.
     */
    private void telopDurationTime(Telop telop, int startTime, int durationTime) {
        if(telop == null){
            return;
        }

        execCommand(new DurationTimeCommand(telop, startTime, durationTime));
    }

    private void telopSpace(Telop telop, int space){
        if(telop == null){
            return;
        }

        execCommand(new TelopSpaceCommand(telop, space));
    }

    private void telopStyle(Telop telop, TextStamp.TextStyle style){
        if(telop == null){
            return;
        }

        execCommand(new TelopStyleCommand(telop, style));
    }

    private void telopAlignment(Telop telop, TextStamp.TextAlignment alignment){
        if(telop == null){
            return;
        }

        execCommand(new TelopAlignmentCommand(telop, alignment));
    }

    /**
     * Both arguments go straight to the command, the current telop after the drag and the clone
     * from before it.
     */
    private void telopPosition(Telop afterTelop, Telop beforeTelop){
        execCommand(new PositionCommand(afterTelop, beforeTelop));
    }

    /**
     * Runs a command, then refreshes the panels and the undo/redo buttons. The selection is saved
     * first because the command may remove that telop; if it is gone from the activity's list the
     * selection is cleared and the mode reset, otherwise it is selected again so the text box
     * shows the changed stamp.
     */
    private void execCommand(TelopEditHistoryStack.Command command){
        // copy need
        Telop telop = mCurrentTelop;
        TelopEditHistoryStack.getInstance().execCommand(command);
        checkCurrentTelopStateToSetView();
        setUndoRedoButtonColor();
        setTelopColorView();

        if(telop != null && mActivity.getTelopIndex(telop) < 0){
            // stamp not exist
            setCurrentTelop(null);
            checkCurrentTelopStateToSetView();
        }else{
            setCurrentTelop(telop);
        }
    }

    /**
     * Steps back one command and restores the selection the same way as execCommand; a telop that
     * no longer exists after the undo is deselected.
     */
    private void undo(){
        // edit prev command
        // copy need
        Telop telop = mCurrentTelop;
        TelopEditHistoryStack.getInstance().undo();
        checkCurrentTelopStateToSetView();
        setUndoRedoButtonColor();
        setTelopColorView();

        if(telop != null && mActivity.getTelopIndex(telop) < 0){
            // stamp not exist
            setCurrentTelop(null);
            checkCurrentTelopStateToSetView();
        }else{
            setCurrentTelop(telop);
        }

        LOG.i(String.format("undo() undo:%d redo:%d", TelopEditHistoryStack.getInstance().getUndoStackSize(),
                TelopEditHistoryStack.getInstance().getRedoStackSize()));
    }

    /**
     * Applies the next undone command again and restores the selection as undo does.
     */
    private void redo(){
        // re-edit next command
        // copy need
        Telop telop = mCurrentTelop;
        TelopEditHistoryStack.getInstance().redo();
        checkCurrentTelopStateToSetView();
        setUndoRedoButtonColor();
        setTelopColorView();

        if(telop != null && mActivity.getTelopIndex(telop) < 0){
            // stamp not exist
            setCurrentTelop(null);
            checkCurrentTelopStateToSetView();
        }else{
            setCurrentTelop(telop);
        }

        LOG.i(String.format("redo() undo:%d redo:%d", TelopEditHistoryStack.getInstance().getUndoStackSize(),
                TelopEditHistoryStack.getInstance().getRedoStackSize()));
    }

    /**
     * The toolbar reads the history stack's state itself; this only asks it to update the buttons.
     */
    private void setUndoRedoButtonColor(){
        // 更新ボタンの色設定
        View rootView = mActivity.findViewById(R.id.telop_tool_bar);
        VideoTelopToolBarView videoTelopToolBarView = rootView.findViewById(R.id.telop_tool_bar);
        videoTelopToolBarView.updateUndoRedoButtonState();
    }

    /**
     * Disables every tab, then enables them only with a selection. Copy and divide are offered
     * only in NONE or TEXT_INPUT mode, divide also needs the cursor to pass checkDivideTelop, and
     * the tab for the open style or color panel is marked selected.
     */
    private void setTabMenuButtonColor() {
        List<VideoTelopTabMenuView.TelopMenuItem> enableMenuItems;

        VideoTelopTabMenuView videoTelopTabMenuView = getVideoTelopTabMenuView();

        videoTelopTabMenuView.setDisabledAll();

        if(mCurrentTelop == null) {
            return;
        }

        // TEXT_INPUT is grouped with NONE because both show the timeline.
        List<TelopEditMode> isNoneList = Arrays.asList(TelopEditMode.NONE, TelopEditMode.TEXT_INPUT);
        boolean isNone = isNoneList.contains(mTelopEditMode);

        if(isNone) {
            enableMenuItems = new ArrayList<>(Arrays.asList(
                    VideoTelopTabMenuView.TelopMenuItem.TEXT_INPUT,
                    VideoTelopTabMenuView.TelopMenuItem.STYLE_EDIT,
                    VideoTelopTabMenuView.TelopMenuItem.COLOR_EDIT,
                    VideoTelopTabMenuView.TelopMenuItem.TELOP_COPY,
                    VideoTelopTabMenuView.TelopMenuItem.CONFIRM));
        }else{
            enableMenuItems = new ArrayList<>(Arrays.asList(
                    VideoTelopTabMenuView.TelopMenuItem.TEXT_INPUT,
                    VideoTelopTabMenuView.TelopMenuItem.STYLE_EDIT,
                    VideoTelopTabMenuView.TelopMenuItem.COLOR_EDIT,
                    VideoTelopTabMenuView.TelopMenuItem.CONFIRM));
        }

        // 分割はアクションモードの時だけ
        if (isNone) {
            VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
            int cursor = videoTelopTimelineView.getCurrentTime();
            if (checkDivideTelop(mCurrentTelop, cursor)) {
                enableMenuItems.add(VideoTelopTabMenuView.TelopMenuItem.TELOP_DIVIDE);
            }
        }

        for(VideoTelopTabMenuView.TelopMenuItem item : enableMenuItems) {
            videoTelopTabMenuView.setMenuButtonEnabled(item, true);
        }

        if(mTelopEditMode == TelopEditMode.TEXT_STYLE){
            videoTelopTabMenuView.
                    setMenuButtonSelected(VideoTelopTabMenuView.TelopMenuItem.STYLE_EDIT, true);
        }else if(mTelopEditMode == TelopEditMode.TEXT_COLOR){
            videoTelopTabMenuView.
                    setMenuButtonSelected(VideoTelopTabMenuView.TelopMenuItem.COLOR_EDIT, true);
        }
    }

    /**
     * Adds each given telop as a bar on the timeline; it does nothing when the timeline is gone.
     */
    private void setTelopList(List<Telop> telopList) {
        VideoTelopTimelineView videoTelopTimelineView = getVideoTelopTimelineView();
        if(videoTelopTimelineView == null) {
            return;
        }

        for(Telop telop : telopList) {
            videoTelopTimelineView.addTelop(telop);
        }
    }

    /**
     * Fills the style panel from the selected telop, and does nothing without one.
     */
    private void setTelopStyleView() {
        if(mCurrentTelop == null) {
            return;
        }

        VideoTelopEditStyleView videoTelopEditStyleView = getVideoTelopStyleView();
        videoTelopEditStyleView.setTelop(mCurrentTelop);
    }

    /**
     * Shows the selected telop's colors in the color panel; execCommand, undo and redo call it so
     * the panel follows the change.
     */
    private void setTelopColorView() {
        if(mCurrentTelop == null) {
            return;
        }

        VideoTelopColorView videoTelopColorView = getVideoTelopColorView();
        videoTelopColorView.setSelectedTelopColor(mCurrentTelop);
    }

    /**
     * With no selection left, the mode returns to NONE, which shows the timeline, and the tabs are
     * disabled.
     */
    private void checkCurrentTelopStateToSetView(){
        if(mCurrentTelop != null) {
            setTelopStyleView();
        }else{
            setToolState(TelopEditMode.NONE);
            setTabMenuButtonColor();
        }
    }

    /**
     * This decides whether the divide tab is enabled: the cursor must be at least 500 past the
     * start and before the end. With start 1000 and duration 2000, that is 1500 to 2999
     * inclusive.
     */
    private boolean checkDivideTelop(Telop telop, int position) {
        if(telop == null){
            return false;
        }
        // This lower margin of 500 applies only to the tab; telopDivide itself accepts any
        // position strictly inside the telop.
        return telop.getStart() + 500 <= position
                && position < telop.getStart() + telop.getDuration();
    }

    /**
     * True draws the frame in white for a selected telop; false uses the active menu color, which
     * the drag listener sets while a drag is in progress.
     */
    private void setTelopFlameColor(boolean isSelect){
        TextDecorationView v = getDecorationView();
        if(v == null) {
            return;
        }
        if(isSelect) {
            v.setFrameColor(Color.WHITE);
        }else{
            v.setFrameColor(mActivity.getResources().getColor(R.color.edit_menu_active));
        }
    }

    @Override
    public void onTelopStyleChanged(VideoTelopEditStyleView view, TextStamp.TextStyle style) {
        FAUtil.sendEvent(getTextStyleAction(style));
        playVideo(false);
        if(getDecorationView() == null){
            return;
        }
        telopStyle(mCurrentTelop, style);
    }

    @Override
    public void onTelopFontTypeChanged(VideoTelopEditStyleView view, Typeface typeface) {
        FAUtil.sendEvent("video_telop_font");
        playVideo(false);
        execCommand(new TelopFontCommand(mCurrentTelop, typeface));
    }

    @Override
    public void onTelopTextAlignmentChanged(VideoTelopEditStyleView view, TextStamp.TextAlignment alignment) {
        FAUtil.sendEvent(getTextAlignmentAction(alignment));
        playVideo(false);
        if(getDecorationView() == null){
            return;
        }
        telopAlignment(mCurrentTelop, alignment);
    }

    @Override
    public void onTelopTextSpaceChanged(VideoTelopEditStyleView view, int before, int after, boolean update) {
        playVideo(false);
        if(mCurrentTelop == null){
            return;
        }
        mCurrentTelop.setTextSpace(after);

        getDecorationView().attach(mCurrentTelop.getTextStamp());
        if(update) {
            FAUtil.sendEvent("video_telop_text_space");
            telopSpace(mCurrentTelop, before);
        }
    }

    /**
     * Builds a new table on each call and returns the event name for the style, or null for a
     * style not listed.
     */
    public static String getTextStyleAction(TextStamp.TextStyle style){
        Map<TextStamp.TextStyle, String> table = new HashMap<>();
        table.put(TextStamp.TextStyle.NORMAL, "video_telop_normal_style");
        table.put(TextStamp.TextStyle.BOX, "video_telop_box_style");
        table.put(TextStamp.TextStyle.BOX_TRANSLUCENT, "video_telop_box_translucent_style");
        table.put(TextStamp.TextStyle.NEON, "video_telop_neon_style");

        return table.get(style);
    }

    /**
     * Same lookup for alignment; an alignment other than LEFT, CENTER or RIGHT gives null.
     */
    public static String getTextAlignmentAction(TextStamp.TextAlignment alignment){
        Map<TextStamp.TextAlignment, String> table = new HashMap<>();
        table.put(TextStamp.TextAlignment.LEFT, "video_telop_left_align");
        table.put(TextStamp.TextAlignment.CENTER, "video_telop_center_align");
        table.put(TextStamp.TextAlignment.RIGHT, "video_telop_right_align");
        return table.get(alignment);
    }
}
