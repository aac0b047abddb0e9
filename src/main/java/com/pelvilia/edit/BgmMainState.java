/*
 * Drives the background-music screen of the video editor as one shared instance: onCreateView
 * inflates the sub-menu into the given container, wires the add, mute, back and confirm buttons,
 * syncs the mute button with the movie's sound type and starts playback once the view is posted.
 * Clicks on add and mute go to onViewClicked, which opens the music picker for a result or toggles
 * mute and marks the edit as changed. Back asks for confirmation only when the editor reports
 * edits, and choosing another main-menu item hands the activity a different state's singleton.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.BgmSelectActivity;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

/**
 * Also implements the orientation interface so the activity can ask it for corner styling and menu
 * height, and listens to the main menu directly.
 */
public class BgmMainState implements EditState, EditState.ViewOrientation, MainMenuView.OnMainMenuClickListener {
    private static final Logger LOG = new Logger(BgmMainState.class.getSimpleName());
    /**
     * Set on every onCreateView and held weakly, so the static instance does not keep the context
     * reachable; onMainMenuChanged reads it, so onCreateView must have run first.
     */
    WeakReference<StateContext> weakStateContext;
    /**
     * Built eagerly when the class loads; with the private constructor, getInstance is the only
     * way to reach it, so its fields are shared by every use of the screen.
     */
    private static final BgmMainState sSingleton = new BgmMainState();

    private BgmMainState() {
        LOG.i("BgmMainState()");
    }

    public static BgmMainState getInstance() {
        LOG.i("getInstance()");
        return sSingleton;
    }

    @Override
    public void init() {

    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup container) {
        LOG.i("onCreateView()");
        weakStateContext = new WeakReference<>(stateContext);
        final VideoEditMainActivity v = (VideoEditMainActivity) stateContext.getActivity();
        // Without the activity there is nothing to inflate into, so no view is produced.
        if (v == null) {
            return null;
        }
        View subMenuLayout = null;
        LayoutInflater layoutInflater = (LayoutInflater) v.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            // Clearing drops the previous menu before this one is added, and the height is reset
            // to wrap content so the container fits the new menu instead of a fixed height.
            if (container != null) {
                container.removeAllViews();
                container.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
            // With a non-null container, inflate attaches the layout and returns the container
            // itself, so later lookups search its children; with a null container it returns the
            // detached inflated root.
            subMenuLayout = layoutInflater.inflate(R.layout.tpv_edit_effect_menu_bgm, container);

            if (subMenuLayout != null) {
                // One listener serves both the add and mute buttons; onViewClicked tells them
                // apart by view id.
                View.OnClickListener listener = view -> BgmMainState.this.onViewClicked(stateContext, view);


                View addBgmLayout = subMenuLayout.findViewById(R.id.add_bgm_btn);
                if (addBgmLayout != null) {
                    addBgmLayout.setOnClickListener(listener);
                }
                // The mute button is looked up on the whole activity, not only within the inflated
                // menu.
                View mButtonMute = v.findViewById(R.id.btn_mute);
                if (mButtonMute != null) {
                    mButtonMute.setOnClickListener(listener);
                }

                LinearLayout layout = (LinearLayout) v.findViewById(R.id.menu_layout);
                if (layout != null) {
                    // The menu row takes the activity's menu width and wraps its height.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(v.getMenuWidth(),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(params);
                }
                // Applies the corner backgrounds for the orientation in effect when the view is
                // built.
                changeCorner(v, v.getResources().getConfiguration().orientation);
                v.firstChangeSeekMenuLayout();
            }
        }

        FrameLayout backLayout = (FrameLayout) v.findViewById(R.id.back_btn);
        if (backLayout != null) {
            // Uses the same confirmation path as the toolbar back item.
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButton(stateContext);
                }
            });
        }

        FrameLayout nextLayout = (FrameLayout) v.findViewById(R.id.write_btn);
        if (nextLayout != null) {
            // Confirm goes straight to preview, skipping the revertAngle step that the unedited
            // back path takes.
            nextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPreview(stateContext);
                }
            });
        }
        // Shows the movie's current sound type before the user touches anything.
        updateMuteButtonState(stateContext);
        MovieEquirectangular movie = v.getMovie();
        // Only an unprepared movie has its resume position reset; a prepared one is left
        // untouched.
        if (movie != null && !movie.isPrepared()) {
            movie.resetResumePosition();
        }
        v.setPositionSeekerVisibility(true);
        (container != null ? container : subMenuLayout).post(new Runnable() {
            @Override
            public void run() {
                v.getMovie().hasAudioTrack();
                if (!v.isPlaying()) {
                    v.doPlay(false);
                }
            }

        });
        // Highlights BGM as the current tab; this object then receives onMainMenuChanged when
        // another tab is chosen.
        VideoMainMenuView menuView = subMenuLayout.findViewById(R.id.edit_main_menu);
        menuView.setOnMainMenuClickListener(this);
        menuView.setSelectedMenuItem(MainMenuView.MenuItem.BGM);
        return subMenuLayout;
    }

    /**
     * Drives four views from one flag: the button and icon take the selected state, and exactly
     * one of the two labels is visible. For isMute true the off text shows and the on text goes
     * INVISIBLE, still keeping its space in the layout.
     */
    public void setMuteButtonMute(VideoEditMainActivity v, boolean isMute) {
        View mButtonMute = v.findViewById(R.id.btn_mute);
        if (mButtonMute != null) {
            mButtonMute.setSelected(isMute);
        }
        View selectedMark = v.findViewById(R.id.mute_icon);
        if (selectedMark != null) {
            selectedMark.setSelected(isMute);
        }
        View soundOn = v.findViewById(R.id.mute_on_text);
        if (soundOn != null) {
            soundOn.setVisibility(isMute ? View.INVISIBLE : View.VISIBLE);
        }
        View soundOff = v.findViewById(R.id.mute_off_text);
        if (soundOff != null) {
            soundOff.setVisibility(isMute ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onExit(StateContext stateContext) {
        LOG.i("onExit()");
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onPrepareOptionMenu()");
        return true;
    }

    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onBackClicked(item:%s)", item));
        onBackButton(stateContext);
        return true;
    }

    private void onBackButton(StateContext stateContext) {
        LOG.i(String.format("onBackClicked()"));
        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        // Unsaved edits bring up a confirm dialog; OK leaves through onBackPreviewSettings(true),
        // while Cancel has no listener and only dismisses the dialog.
        if (Editor.getEditor().isEdited()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title)
            );
            builder.setMessage(activity.getString(
                    LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message))
            );
            builder.setPositiveButton(
                    activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)
                    ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onBackPreviewSettings(true);
                        }
                    });
            builder.setNegativeButton(
                    activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)
                    ), null
            );
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // With no edits, the angle is reverted before the same exit the confirm button uses.
            activity.revertAngle();
            goToPreview(stateContext);
        }
    }

    /**
     * Sends the confirm analytics event and stores the view ratio before leaving through
     * onBackPreviewSettings(false).
     */
    private void goToPreview(StateContext stateContext) {
        FAUtil.sendEvent("video_confirm");
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        activity.saveViewRatio();
        activity.onBackPreviewSettings(false);
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));
        // While clicks are blocked the item is still reported as handled by returning true.
        if (!CheckClickable.isClickable()) {
            return true;
        }
        VideoEditMainActivity v = (VideoEditMainActivity) stateContext.getActivity();
        switch (item.getItemId()) {
            case android.R.id.home:
                return onBackClicked(stateContext, item);
            default:
                // Any other item returns false, leaving it to the caller.
                return false;
        }
    }

    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        LOG.i(String.format("onViewClicked(view:%s)", view.getResources().getResourceEntryName(view.getId())));
        // Blocked clicks are dropped before any action or analytics event.
        if (!CheckClickable.isClickable()) {
            return;
        }

        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        int id = view.getId();
        if (id == R.id.add_bgm_btn) {
            Intent intent = new Intent(activity, BgmSelectActivity.class);
            BgmType selectType = BgmType.SAMPLE;
            // The enum goes into the intent under its class name. BGM selection always opens on
            // SAMPLE, and the result comes back under REQUEST_TO_SELECT_SAMPLE.
            intent.putExtra(BgmType.class.getName(), selectType);
            FAUtil.sendEvent("video_bgm_add");
            activity.startActivityForResult(intent, VideoEditMainActivity.REQUEST_TO_SELECT_SAMPLE);
        } else if (id == R.id.btn_mute) {
            MovieEquirectangular movie = activity.getMovie();
            // Toggle: a muted movie is restored to ORIGINAL through the activity, while any other
            // sound type is muted directly on the movie; either way the button is refreshed and
            // the editor is marked edited.
            if (movie.getSoundSourceType() == MovieEquirectangular.SoundType.MUTE) {
                activity.setSoundType(MovieEquirectangular.SoundType.ORIGINAL);
            } else {
                movie.setSoundSourceType(MovieEquirectangular.SoundType.MUTE);
            }
            updateMuteButtonState(stateContext);
            FAUtil.sendEvent("video_bgm_mute");
            Editor.getEditor().setEdited(true);
        }
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int originDx, int prevDx) {
        LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)", originDx, prevDx));
    }

    /**
     * Maps MUTE to the muted look and every other sound type to the unmuted one.
     */
    private void updateMuteButtonState(StateContext stateContext) {
        LOG.i(String.format("updateMuteButtonState()"));
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        if (activity.getMovie().getSoundSourceType() == MovieEquirectangular.SoundType.MUTE) {
            setMuteButtonMute(activity, true);
        } else {
            setMuteButtonMute(activity, false);
        }
    }

    @Override
    public void changeCorner(StateContext stateContext, int orientation) {
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        VideoMainMenuView videoMainMenuView = (VideoMainMenuView) activity.findViewById(R.id.edit_main_menu);
        RelativeLayout menu = (RelativeLayout) activity.findViewById(R.id.edit_sub_menu);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            videoMainMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            menu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            videoMainMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }

    @Override
    public float getViewHeight(StateContext stateContext, int orientation) {
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        Resources resources = activity.getResources();
        float menuHeight = resources.getDimension(R.dimen.edit_menu_main_height);
        float settingHeight = resources.getDimension(R.dimen.edit_menu_projection_height);

        return menuHeight + settingHeight;
    }

    @Override
    public void onMainMenuChanged(MainMenuView.MenuItem menuItem) {
        // If the stored context has since been collected, the menu change is ignored.
        StateContext stateContext = weakStateContext.get();
        if (stateContext == null) {
            return;
        }
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        // Each other item logs its analytics event and swaps in that editor's singleton state; BGM
        // only logs because this state is already active, and a null item does nothing.
        if (menuItem != null) {
            switch (menuItem) {
                case IMAGE_CORRECT:
                    FAUtil.sendEvent("video_correction");
                    activity.setState(ImageCorrectionEditState.getInstance());
                    break;
                case FILTER:
                    FAUtil.sendEvent("video_filter");
                    activity.setState(FilterEditState.getInstance());
                    break;
                case CROP_SIZE:
                    FAUtil.sendEvent("video_cropsize");
                    activity.setState(TypeCropEditState.getInstance());
                    break;
                case VIDEO_TRIM:
                    FAUtil.sendEvent("video_trim");
                    activity.setState(TrimEditState.getInstance());
                    break;
                case VIDEO_TELOP:
                    FAUtil.sendEvent("video_telop");
                    activity.setState(VideoTelopEditState.getInstance());
                    break;
                case PROJECTION:
                    FAUtil.sendEvent("video_projection");
                    activity.setState(ProjectionEditState.getInstance());
                    break;
                case WIPE:
                    FAUtil.sendEvent("video_wipe");
                    activity.setState(WipeEditState.getInstance());
                    break;
                case BGM:
                    FAUtil.sendEvent("video_bgm");
                    break;
            }
        }
    }
}
