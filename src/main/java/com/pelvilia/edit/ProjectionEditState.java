/*
 * Singleton edit state that shows the projection sub-menu of the video editor and applies the
 * chosen projection to both the state context's Editable and the shared Editor. onCreateView must
 * run first: it stores weak references to the StateContext and the menu container, which later
 * clicks, menu changes and hints read. It also snapshots the Editor's projection and background
 * and wires the back and write buttons. It pauses playback behind a progress dialog until the
 * application's background-image callback fires, then resumes playback. Main-menu selections hand
 * control to other edit states, and first-run hints are chained through flags in
 * SharedPreferences.
 */
package com.pelvilia.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import com.calnotor.edit.helper.EditProjectionMenuHelper;
import com.calnotor.model.Projection;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.HintView;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.Bgm;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

public class ProjectionEditState
        implements EditState, EditState.ViewOrientation, MainMenuView.OnMainMenuClickListener {

    private static final Logger LOG =
            new Logger(ProjectionEditState.class.getSimpleName());
    /**
     * Created eagerly, so every view creation reuses this one object and its fields keep their
     * values between visits to the state.
     */
    private static final ProjectionEditState sSingleton = new ProjectionEditState();
    /**
     * Along with the two fields below, this is a snapshot copied from the Editor in onCreateView,
     * before any projection click.
     */
    protected int mInitialBgColor;

    protected Projection.BackgroundType mInitialBgType;
    /**
     * Tracks the projection selected in this menu; the background rule, the edited flag and the
     * highlighted button all read it.
     */
    protected Projection.ProjectionType mCurrentProjectionType;
    protected Projection.ProjectionType mInitialProjectionType;
    /**
     * Held weakly so the singleton does not keep the state context alive; it is assigned in
     * onCreateView and read by onMainMenuChanged.
     */
    WeakReference<StateContext> weakStateContext;
    /**
     * Holds the container rather than the inflated layout, so selection highlighting and hint
     * lookups search the whole container.
     */
    WeakReference<View> mWeakRootView;

    private ProjectionEditState() {
        LOG.i("ProjectionEditState()");
    }

    public static ProjectionEditState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    @Override
    public View onCreateView(StateContext stateContext, ViewGroup container) {
        LOG.i("onCreateView()");
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        // Stored before the activity null check, so a later main-menu change still finds the
        // context even if this call returns early.
        weakStateContext = new WeakReference<>(stateContext);

        if (activity == null) {
            return null;
        }
        mWeakRootView = new WeakReference<View>(container);

        View layout = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            if (container != null) {
                // Clears the previous state's menu and lets the container wrap the new content
                // before inflating into it.
                container.removeAllViews();
                container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Because a root is passed, inflate attaches the menu to the container and returns the
            // container itself when it is non-null.
            layout = inflater.inflate(R.layout.edit_effect_menu_video_projection, container);
            if (layout != null) {
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onViewClicked(stateContext, v);
                    }
                };
                final View splitView = layout.findViewById(R.id.relative_split);
                // Hides the split option, so it is not offered in this menu.
                splitView.setVisibility(View.GONE);
                EditProjectionMenuHelper.setOnClickListener(layout, listener);
                LinearLayout menuLayout = activity.findViewById(R.id.menu_layout);
                if (menuLayout != null) {
                    menuLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            activity.getMenuWidth(),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Sets the menu corner shapes for the current orientation; the activity is passed
                // here as the StateContext.
                changeCorner(activity, activity.getResources().getConfiguration().orientation);
                activity.firstChangeSeekMenuLayout();
            }
        }

        FrameLayout backBtn = activity.findViewById(R.id.back_btn);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButton(stateContext);
                }
            });
        }

        FrameLayout writeBtn = activity.findViewById(R.id.write_btn);
        if (writeBtn != null) {
            writeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPreview(stateContext);
                }
            });
        }

        Editor editor = Editor.getEditor();
        // Current and initial projection start equal, so the first click is compared against the
        // Editor's stored value.
        mCurrentProjectionType = mInitialProjectionType = editor.getProjectionType();
        mInitialBgType = editor.getBackgroundType();
        mInitialBgColor = editor.getBackgroundColor();
        activity.setGestureEnabled(true);
        activity.setSingleTapEnabled(true);
        EditProjectionMenuHelper.setSelected(container, mCurrentProjectionType, true);

        // A movie that is not prepared has its resume position reset; a playing movie is paused
        // while the background image is fetched.
        MovieEquirectangular movie = activity.getMovie();
        if( movie != null ){
            if (movie.isPrepared() == false) {
                movie.resetResumePosition();
            }
            if( activity.isPlaying() ){
                activity.doPause(true);
            }
        }
        ImageView play_pause = activity.findViewById(R.id.play_pause);
        // Shows the play icon state to match the pause above.
        play_pause.setImageResource(R.mipmap.icon_mv_cont_pouse);
        activity.showProgressDialog();

        CalnoTorApplication application = (CalnoTorApplication) activity.getApplication();
        // When the background image is ready, the callback hides the dialog and may set a sphere
        // background. It then restarts playback.
        application.getBackgroundImage(new MovieExtractor.OnBackgroundCompleteListener() {
            @Override
            public void onCompleted(MovieExtractor extractor) {
                // Returns without touching the UI if the activity is already closing, which also
                // leaves the progress dialog as it is.
                if (activity.isFinishing()) {
                    return;
                }
                activity.hideProgressDialog();

                if (isNeedBackground()) {
                    Projection.BackgroundType bgType = stateContext.getEditable().getBackgroundType();
                    // A null background type counts the same as NONE, so the default sphere image
                    // is applied only when the user has chosen no background.
                    if (bgType == null || Projection.BackgroundType.NONE.equals(bgType)) {
                        activity.setSphereBackgroundImage();
                    }
                }
                if (activity.isPlaying() == false) {
                    activity.doPlay(true);
                }
            }
        });
        VideoMainMenuView mainMenuView = layout.findViewById(R.id.edit_main_menu);
        mainMenuView.setOnMainMenuClickListener(this);
        mainMenuView.setSelectedMenuItem(MainMenuView.MenuItem.PROJECTION);
        // Starts the first-run hint chain, which shows at most one hint at a time.
        showFirstHint(activity);
        return layout;
    }

    @Override
    public void onExit(StateContext stateContext) {
        LOG.i("onExit()");
    }

    /**
     * Only mirror ball and equirectangular projections show a background; little planet and
     * rectilinear do not.
     */
    private boolean isNeedBackground() {
        LOG.i("isNeedBackground()");
        return Projection.ProjectionType.MIRROR_BALL.equals(mCurrentProjectionType) ||
                Projection.ProjectionType.EQUIRECTANGULAR.equals(mCurrentProjectionType);
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override

    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {

        LOG.i(String.format("onBackClicked()"));

        onBackButton(stateContext);

        return true;

    }

    /**
     * Shared by the toolbar home item and the on-screen back button.
     */
    private void onBackButton(final StateContext stateContext) {

        LOG.i(String.format("onBackClicked()"));

        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        Editor editor = Editor.getEditor();

        // Asks for confirmation only after a change. OK calls onBackPreviewSettings(true) and
        // cancel just dismisses. With no changes it restores the view angle and goes to preview
        // without a dialog.
        if (editor.isEdited()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));

            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));

            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),

                    new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialog, int which) {

                            activity.onBackPreviewSettings(true);

                        }

                    });

            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);

            builder.create().show();

        } else {

            activity.revertAngle();

            goToPreview(stateContext);

        }

    }

    /**
     * Also used by the write button. It logs the confirm event, saves the view ratio and then
     * calls onBackPreviewSettings(false).
     */
    private void goToPreview(final StateContext stateContext) {
        FAUtil.sendEvent("video_confirm");
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        activity.saveViewRatio();
        activity.onBackPreviewSettings(false);
    }

    @Override
    public boolean onMenuItemClicked(final StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));
        // Returns true when the click gate refuses a click, so the item counts as consumed but
        // nothing happens.
        if(!CheckClickable.isClickable()){
            return true;
        }
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        // Only the home item is handled; any other item returns false to the caller.
        switch (item.getItemId()) {
            case android.R.id.home:
                return onBackClicked(stateContext, item);
        }
        return false;
    }

    @Override
    public void onViewClicked(StateContext stateContext, View v) {
        LOG.i(String.format("onViewClicked(view:%s)",
                v.getResources().getResourceEntryName(v.getId())));
        if(!CheckClickable.isClickable()){
            return ;
        }
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        Editable editable = stateContext.getEditable();
        // Ids that do not map to a projection give null and the click is ignored.
        Projection.ProjectionType projectionType =
                EditProjectionMenuHelper.getImageProjectionTypeById(v.getId());
        if (projectionType != null) {
            Projection.ProjectionType preProjectionType = mCurrentProjectionType;

            // Defaults cover the types that clear the background. For example, LITTLE_PLANET is
            // stored with NONE and color 0, while MIRROR_BALL keeps the Editable's current type
            // and color.
            Projection.BackgroundType bgType = Projection.BackgroundType.NONE;
            int bgColor = 0;
            switch (projectionType) {
                case MIRROR_BALL:
                    bgType = editable.getBackgroundType();
                    bgColor = editable.getBackgroundColor();
                    break;
                case LITTLE_PLANET:
                    bgType = Projection.BackgroundType.NONE;
                    break;
                case EQUIRECTANGULAR:
                    bgType = editable.getBackgroundType();
                    bgColor = editable.getBackgroundColor();
                    break;
                case RECTILINEAR:
                    bgType = Projection.BackgroundType.NONE;
                    break;
            }

            mCurrentProjectionType = projectionType;

            // The same projection, background and color are written to the state context's
            // Editable and to the shared Editor.
            editable.setProjection(mCurrentProjectionType, bgType, bgColor);

            Editor.getEditor().setProjection(mCurrentProjectionType,bgType,bgColor);

            FAUtil.sendEvent(FAUtil.getProjectionAction(mCurrentProjectionType));

            // The edited flag is set only when the type changes. Reselecting the same type leaves
            // it as it was, and this code never clears it.
            if (!mCurrentProjectionType.equals(preProjectionType)) {
                Editor editor = Editor.getEditor();
                editor.setEdited(true);
            }
            // Reads the root view from mWeakRootView, so onCreateView must have stored it first.
            setExclusiveChecked();
        }

    }

    @Override
    public void onMainMenuChanged(MainMenuView.MenuItem menuItem) {
        // Does nothing once the state context has been released.
        StateContext stateContext = weakStateContext.get();
        if (stateContext == null) {
            return;
        }
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        Editable editable = stateContext.getEditable();
        if (menuItem != null) {
            switch (menuItem) {
                // Choosing the current menu only logs the event and stays in this state.
                case PROJECTION:
                    FAUtil.sendEvent("video_projection");
                    break;
                case FILTER:
                    FAUtil.sendEvent("video_filter");
                    activity.setState(FilterEditState.getInstance());
                    break;
                case VIDEO_TRIM:
                    FAUtil.sendEvent("video_trim");
                    activity.setState(TrimEditState.getInstance());
                    break;
                case BGM:
                    FAUtil.sendEvent("video_bgm");
                    // Opens BgmEditState when both a BGM type and a BGM are already set, otherwise
                    // BgmMainState. Unlike the other items, it switches through setStateDelay with
                    // a delay of 100.
                    EditState defaultState = BgmMainState.getInstance();
                    BgmType bgmType = editable.getBgmType();
                    Bgm bgm = editable.getBgm();
                    long delay = 100;
                    if (bgmType != null && bgm != null) {
                        defaultState = BgmEditState.getInstance();
                    }
                    stateContext.setStateDelay(defaultState, delay);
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
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int originalOffset, int previousOffset) {
        LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)", originalOffset,
                previousOffset));
    }

    private void setExclusiveChecked() {
        LOG.i("setExclusiveChecked()");
        View rootView = mWeakRootView.get();
        EditProjectionMenuHelper.setSelectedAll(rootView, false);
        EditProjectionMenuHelper.setSelected(rootView, mCurrentProjectionType, true);
    }

    @Override
    public void changeCorner(final StateContext stateContext, int orientation) {
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        VideoMainMenuView mainMenuView = activity.findViewById(R.id.edit_main_menu);
        LinearLayout subLayout = activity.findViewById(R.id.edit_sub_menu);
        // Landscape uses rounded corners and portrait uses zero-corner drawables; any other
        // orientation value leaves the backgrounds unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subLayout.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            mainMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            subLayout.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            mainMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }

    @Override
    public float getViewHeight(StateContext stateContext, int orientation) {
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        Resources resources = activity.getResources();
        // Returns the main menu height plus the projection sub-menu height, the same for every
        // orientation.
        return resources.getDimension(R.dimen.edit_menu_main_height) + resources.getDimension(R.dimen.edit_menu_projection_height);
    }


    /**
     * Reads the crop-size flag first, then the telop flag, then the screenshot flag, and shows the
     * hint for the first flag that is false. Pressing OK on that hint writes its flag and calls
     * this method again, so the next hint appears. The chain ends once all three flags are true.
     */
    private void showFirstHint(VideoEditMainActivity activity) {
        SharedPreferences sp = activity.getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

        boolean keyCropSize = sp.getBoolean("hintCropSizeKey", false);
        boolean keyVideoTelop = sp.getBoolean("hintVideoTelopKey", false);
        boolean keyVideoScreenshot = sp.getBoolean("hintVideoScreenshotKey", false);
        if (!keyCropSize) {
            showMenuHint(activity, MainMenuView.MenuItem.CROP_SIZE, HintView.HintType.VIDEO_CROP_SIZE,
                    "hintCropSizeKey",
                    new Runnable() {
                        @Override
                        public void run() {
                            showFirstHint(activity);
                        }
                    });
        } else if (!keyVideoTelop) {
            showMenuHint(activity, MainMenuView.MenuItem.VIDEO_TELOP, HintView.HintType.VIDEO_TELOP,
                    "hintVideoTelopKey",
                    new Runnable() {
                        @Override
                        public void run() {
                            showFirstHint(activity);
                        }
                    });
        } else if (!keyVideoScreenshot) {
            showVideoScreenshotHint(activity, () -> showFirstHint(activity));
        }
    }

    private void showVideoScreenshotHint(VideoEditMainActivity activity, Runnable runnable) {
        WeakReference<View> rootView = mWeakRootView;
        // Needs the root view stored by onCreateView; without it no hint is shown and the chain
        // stops.
        if (rootView == null || rootView.get() == null) {
            return;
        }
        View view = rootView.get();
        if (view == null) {
            return;
        }

        View screenshot = activity.findViewById(R.id.snapshot_button);
        // The 500 delay lets layout finish before the button is measured.
        screenshot.postDelayed(() -> {
            int[] location = new int[2];
            screenshot.getLocationInWindow(location);
            // Centers the hint on the button. For an 81×60 button at (100, 200): x = 100 + 40 =
            // 140, y = 230, w = (int)(40 × 1.1) = 44, h = 60. The width is halved with integer
            // division before scaling.
            int x = location[0] + (screenshot.getWidth() / 2);
            int y = location[1] + (screenshot.getHeight() / 2);
            int w = (int) ((screenshot.getWidth() / 2) * 1.1);
            int h = screenshot.getHeight();
            activity.showHintView(x, y, w, h, HintView.HintType.VIDEO_SCREENSHOT, type -> {
                SharedPreferences.Editor editor = activity.getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE).edit();
                editor.putBoolean("hintVideoScreenshotKey", true);
                // commit writes synchronously, so the follow-up showFirstHint sees the flag as
                // true and moves on.
                editor.commit();
                runnable.run();
            });
        }, 500);
    }

    private void showMenuHint(VideoEditMainActivity activity, MainMenuView.MenuItem item, HintView.HintType hintType,
                              String keyString, Runnable onCloseListener) {
        WeakReference<View> root = mWeakRootView;
        if (root == null) {
            return;
        }
        View view = root.get();
        if (view == null) {
            return;
        }
        VideoMainMenuView mainMenuView = view.findViewById(R.id.edit_main_menu);
        // Scrolls the menu so the item is on screen; the delayed task below measures it after the
        // scroll.
        mainMenuView.setScrollToPosition(item);

        mainMenuView.postDelayed(new Runnable() {
            @Override
            public void run() {
                View itemView = mainMenuView.getMenuItemView(item);
                if (itemView == null) {
                    // When the item view is missing, no hint is shown and its flag is not written,
                    // so the same hint is tried on the next view creation.
                    LOG.e("Error. menu not found. " + item.toString());
                    return;
                }

                // Converts 5 dp to pixels with rounding. Density 2.0 gives (int)(10 + 0.5) = 10,
                // and density 1.5 gives (int)(7.5 + 0.5) = 8.
                int offset = (int) ((5 * activity.getResources().getDisplayMetrics().density) + 0.5F);
                final int[] location = new int[2];
                itemView.getLocationInWindow(location);
                // Centers the hint on the menu item. Its width is half the item's width plus the
                // offset, for example 60 + 10 = 70 for a 120 px item at density 2.0.
                activity.showHintView(location[0] + itemView.getWidth() / 2,
                        location[1] + itemView.getHeight() / 2,
                        itemView.getWidth() / 2 + offset, itemView.getHeight(),
                        hintType, new VideoEditMainActivity.OnHintOKClickListener() {
                            @Override
                            public void onHintOKClickListener(HintView.HintType type) {
                                SharedPreferences.Editor editor = activity.getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE).edit();
                                editor.putBoolean(keyString, true);
                                editor.commit();
                                if (onCloseListener != null) {
                                    onCloseListener.run();
                                }
                            }
                        });
            }
        }, 500);
    }
}
