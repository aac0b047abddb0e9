/*
 * Drives the video editor's preview screen as one shared state object that the editing activity
 * switches into and out of. onCreateView clears the given root and inflates the preview menu into
 * it. It wires the header, share, edit, crop and overflow-menu buttons, starts playback and
 * restores any wipe overlay; onExit later puts back the root's clickable flag recorded there.
 * Button handlers move the activity to the share, projection-edit, manual-crop or semi-auto-crop
 * state through setState, saving the current angle first for edit and crop. First-use hints keep
 * appearing until their OK button is pressed, which writes a boolean flag to a private shared
 * preferences file that this class also reads before showing them.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.model.Projection;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.HintView;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.WipeType;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.view.VideoDecorationView;

import java.lang.ref.WeakReference;

/**
 * Serves both as the preview EditState and as the decoration view's wipe listener; showWipeView
 * registers this object as that listener, so wipe gestures on the decoration view arrive in the
 * callbacks near the end of the class.
 */
public class PreviewEditState implements EditState, VideoDecorationView.DecorationViewListener {

    private static final Logger LOG = new Logger(PreviewEditState.class.getSimpleName());

    /**
     * Created eagerly and reused for every visit to the preview, so instance fields such as
     * mWeakRootView and isClickableOfInitial carry over between visits and are overwritten each
     * time onCreateView runs.
     */
    private static PreviewEditState sSingleton = new PreviewEditState();

    private static final int INDEX_BACKGROUND_TYPE_COLOR = 0;
    private static final int INDEX_BACKGROUND_TYPE_IMAGE = 1;


    private PreviewEditState() {
        LOG.i("PreviewEditState()");
    }

    public static PreviewEditState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    /**
     * Read from the activity in onCreateView and tested by isNeedBackground, so it reflects the
     * projection at the time the view was last created.
     */
    protected Projection.ProjectionType mCurrentProjectionType;

    /**
     * Held weakly so the shared singleton does not keep a finished activity's view tree alive;
     * onExit and toggleCropMenu read it, and toggleCropMenu uses the root's parent as its
     * full-height reference.
     */
    WeakReference<View> mWeakRootView;

    @Override
    public View onCreateView(final StateContext context, final ViewGroup root) {
        LOG.i("onCreateView()");

        MainMenuView.initState();

        final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
        // Without an activity nothing is wired and no view is returned.
        if (activity == null) {
            return null;
        }

        // Stored before inflation, so onExit and toggleCropMenu can reach the root even when no
        // inflater was available.
        mWeakRootView = new WeakReference<>(root);

        final View.OnClickListener clickListener;

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(context, v);
            }
        };

        mCurrentProjectionType = activity.getProjection();
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        if (inflater != null) {
            // Removes the previous state's views and records the root's clickable flag for onExit
            // before turning clicks off. Lets the height wrap the inflated menu.
            if (root != null) {
                root.removeAllViews();
                isClickableOfInitial = root.isClickable();
                root.setClickable(false); /* disable root view clicking. */
                root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // With a non-null root, this inflate overload attaches the layout to root and returns
            // root itself, so v is the container rather than the inflated child.
            v = inflater.inflate(R.layout.edit_effect_menu_video_preview, root);

            // set listener
            if (v != null) {
                // The menu gets the activity's menu width and a wrapped height; toggleCropMenu
                // restores these same values when the crop submenu closes.
                LinearLayout element = activity.findViewById(R.id.menu_layout);
                if(element != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) element.getLayoutParams();
                    layoutParams.width = activity.getMenuWidth();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    element.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A touch-down anywhere on the menu closes an open crop submenu first.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // check video crop menu is shown
                                ConstraintLayout layout = activity.findViewById(R.id.edit_top_menu_video_crop_layout);
                                if (layout != null && layout.getVisibility() == View.VISIBLE) {
                                    toggleCropMenu(activity);   // hide video crop menu
                                }
                            }
                            // Returning false leaves the event unconsumed, so the button under the
                            // finger still receives its click after the submenu closes.
                            return false;
                        }
                    });
                }
            }
        }

        Toolbar closeTool = activity.findViewById(R.id.edit_tool_bar_dark);
        Toolbar expandTool = activity.findViewById(R.id.edit_tool_bar_light);

        // Only the preview header stays in use: the light toolbar keeps its space while invisible,
        // and the dark toolbar and the action bar are removed from layout.
        if (expandTool != null) {
            expandTool.setVisibility(View.INVISIBLE);
        }
        closeTool.setVisibility(View.GONE);

        //disable action bar
        activity.findViewById(R.id.edit_tool_bar).setVisibility(View.GONE);

        TextView subTitle = (TextView) activity.findViewById(R.id.header_title);

        if (subTitle != null) {
            // The header title shows the date text supplied by the activity.
            subTitle.setText(activity.getHeaderDate());
        }

        ImageButton backButton = (ImageButton) activity.findViewById(R.id.preview_back_button);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButton(context);
                }
            });
        }

        // set dropdown button
        ImageButton btnMenu = (ImageButton) activity.findViewById(R.id.preview_menu_button);

        if (btnMenu != null) {
            final MediaEditEntry mediaEditEntry;

            mediaEditEntry = activity.getMediaEditEntry();

            Editor edit = Editor.getEditor();

            // Computed once here and captured by the click listener, so later projection changes
            // do not affect the menu items.
            boolean isEquirectangular = Projection.ProjectionType.EQUIRECTANGULAR.equals(activity.getProjection());

            // The overflow button shows when a saved edit entry exists, when unsaved edits exist,
            // or when the movie has a quaternion table and the projection is not equirectangular.
            // Otherwise it is INVISIBLE and keeps its layout space. The click handler re-tests the
            // same conditions in the same order to build its item list.
            if (mediaEditEntry != null) {
                btnMenu.setVisibility(View.VISIBLE);
            } else if (edit.isEdited()) {
                btnMenu.setVisibility(View.VISIBLE);
            } else if (activity.getMovie() != null && activity.getMovie().isQuaternionTable() && !isEquirectangular) {
                btnMenu.setVisibility(View.VISIBLE);
            } else {
                btnMenu.setVisibility(View.INVISIBLE);
            }

            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    // Re-read at click time, so the items reflect whether the entry exists and is
                    // exported when the menu is opened.
                    final MediaEditEntry mediaEditEntry = activity.getMediaEditEntry();
                    if(mediaEditEntry != null){
                        // An exported entry offers only deletion.
                        if(mediaEditEntry.isExported()){

                            //check exported movie file
                            String[] items = new String[1];
                            items[0] = activity.getResources().getString(R.string.edit_preview_menu_delete);

                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.deleteMedia();
                                }
                            });

                        } else {

                            //check edited exported movie file

                            String[] items = new String[2];
                            // Index 0 shows the original, index 1 deletes. With a quaternion table
                            // on a non-equirectangular projection, index 2 holds the quaternion
                            // label, and any other index falls to the else branch below.
                            items[0] = activity.getResources().getString(R.string.edit_preview_menu_original);
                            items[1] = activity.getResources().getString(R.string.edit_preview_menu_delete);

                            if(activity.getMovie() != null && activity.getMovie().isQuaternionTable() && !isEquirectangular) {
                                items = new String[3];
                                items[0] = activity.getResources().getString(R.string.edit_preview_menu_original);
                                items[1] = activity.getResources().getString(R.string.edit_preview_menu_delete);
                                items[2] = activity.getMovie().getQuaternionLabel();

                            }

                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        activity.showOriginalMedia();
                                    } else if (which == 1) {
                                        activity.deleteMedia();
                                    } else {
                                        // Sets quaternion use to the opposite of the stored zenith
                                        // default. If the preference was never written, the
                                        // default reads as true and quaternion use is set to
                                        // false.
                                        activity.getMovie().setUseQuaternion(!getDefaultAdjZenith(context));
                                    }
                                }
                            });
                        }
                    } else if(edit.isEdited()) {
                        //check edited movie file

                        String[] items = new String[1];
                        // Unsaved edits without an entry: index 0 shows the original, and the
                        // optional index 1 is the quaternion toggle handled by the else branch.
                        items[0] = activity.getResources().getString(R.string.edit_preview_menu_original);

                        if(activity.getMovie() != null && activity.getMovie().isQuaternionTable() && !isEquirectangular) {
                            items = new String[2];
                            items[0] = activity.getResources().getString(R.string.edit_preview_menu_original);
                            items[1] = activity.getMovie().getQuaternionLabel();
                        }

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    activity.showOriginalMedia();
                                } else {
                                    activity.getMovie().setUseQuaternion(!getDefaultAdjZenith(context));
                                }
                            }
                        });

                    } else {
                        //  check original movie file

                        String[] items = new String[1];
                        // Neither an entry nor unsaved edits exist at click time, so the
                        // quaternion label is the only item offered.
                        items[0] = activity.getMovie().getQuaternionLabel();

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.getMovie().setUseQuaternion(!getDefaultAdjZenith(context));
                            }
                        });
                    }


                    // A null listener makes Cancel simply dismiss the dialog.
                    builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
                    builder.create().show();
                }
            });
        }

        FrameLayout shareButton = (FrameLayout) activity.findViewById(R.id.edit_top_share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToShareScreen(context);
                }
            });
        }

        final FrameLayout editButton;
        editButton = (FrameLayout) activity.findViewById(R.id.edit_top_edit_button);
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SharedPreferences prefs = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
                    boolean hintMovieEditKey = prefs.getBoolean("hintMovieEditKey", false);
                    // Once the edit hint has been acknowledged, the button goes straight to the
                    // edit screen. Until then a press only shows the hint and leaves the state
                    // unchanged.
                    if (hintMovieEditKey) {
                        gotoEditScreen(activity);
                        return;
                    }
                    // display hint view
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    // The hint is offset by half the button width plus 10dp, rounded. With density
                    // 2.0 and a 120px button, basicOffsetX = (int)20.5 = 20 and offsetX = (int)(60
                    // + 20) = 80; offsetY is the button height.
                    float widthPercent = 0.5f;
                    int basicOffsetX = (int)(10 * metrics.density + 0.5f);
                    int offsetX = (int)(widthPercent * (float)v.getWidth() + basicOffsetX);
                    int offsetY = v.getHeight();
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    // The button centre is in window coordinates and is passed without the
                    // visible-frame adjustment that showHintView applies.
                    int viewCenterX = location[0] + v.getWidth()/2;
                    int viewCenterY = location[1] + v.getHeight()/2;
                    activity.showHintView(viewCenterX, viewCenterY, offsetX, offsetY, HintView.HintType.MOVIE_EDIT, new VideoEditMainActivity.OnHintOKClickListener() {
                        @Override
                        public void onHintOKClickListener(HintView.HintType hintType) {
                            // Records the acknowledgement, so the next press of the edit button
                            // navigates directly.
                            onClickHintOKButton(activity, hintType);
                            return;
                        }
                    });
                }
            });
        }

        final SharedPreferences sp = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        // Starts from a cleared crop with the crop submenu hidden, so the first toggleCropMenu
        // call opens it.
        activity.clearVideoCrop();

        ConstraintLayout cropMenuLayout = (ConstraintLayout) activity.findViewById(R.id.edit_top_menu_video_crop_layout);
        if (cropMenuLayout != null) {
            cropMenuLayout.setVisibility(View.GONE);
        }

        FrameLayout cropButton = (FrameLayout) activity.findViewById(R.id.edit_top_video_crop_menu_button);
        if (cropButton != null) {
            // The crop hint waits for layout so the button has a real size and position when the
            // hint is placed.
            final boolean hintVideoCropRenewShown = sp.getBoolean("hintVideoCropRenewKey", false);
            if(!hintVideoCropRenewShown) {
                showHintViewAfterLayout(activity, cropButton, HintView.HintType.VIDEO_CROP_RENEW);
            }

            cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCropMenu(activity);
                }
            });
        }

        FrameLayout manualButton = (FrameLayout) activity.findViewById(R.id.edit_top_video_manual_button);
        if (manualButton != null) {
            manualButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToManualCropScreen(activity);
                }
            });
        }
        FrameLayout semiButton = (FrameLayout) activity.findViewById(R.id.edit_top_video_semi_button);
        if (semiButton != null) {
            semiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSemiAutoCropScreen(activity);
                }
            });
        }

        // Add gesture support
        activity.setGestureEnabled(true);
        activity.setSingleTapEnabled(false);
        activity.setPositionSeekerVisibility(false);

        ImageView playPause = (ImageView) activity.findViewById(R.id.play_pause);
        playPause.setImageResource(R.mipmap.icon_mv_cont_pouse);

        // Media that is neither exported nor backed by an edit entry first shows a progress dialog
        // while the application loads the background image. The callback then hides the dialog,
        // sets the sphere background when the projection needs one and none is set, and starts
        // playback if it is paused.
        if (!activity.isMediaExported() && activity.getMediaEditEntry() == null) {
            activity.showProgressDialog();
            CalnoTorApplication app = (CalnoTorApplication) activity.getApplication();
            app.getBackgroundImage(new MovieExtractor.OnBackgroundCompleteListener() {
                @Override
                public void onCompleted(MovieExtractor extractor) {
                    // When the activity is finishing, the callback returns before touching any UI,
                    // so the dialog is not hidden and playback is not started.
                    if(activity.isFinishing()) {
                        return;
                    }
                    activity.hideProgressDialog();
                    /* to assure setting the background. */
                    if (isNeedBackground() && (context.getEditable().getBackgroundType() == null ||
                            Projection.BackgroundType.NONE.equals(context.getEditable().getBackgroundType()))) {
                        activity.setSphereBackgroundImage();
                    }
                    final boolean play = activity.isPlaying();
                    if (!play) {
                        activity.doPlay(true);
                    }
                }
            });
        }

        // Media with an edit entry that is not exported starts playback at once, without loading a
        // background. Exported media is not started from here.
        if (!activity.isMediaExported() && activity.getMediaEditEntry() != null) {
            final boolean play = activity.isPlaying();
            // start playback if paused
            if (!play) {
                activity.doPlay(true);
            }
        }

		/* disable edit button when exported */
        final MediaEditEntry mediaEditEntry;
        mediaEditEntry = activity.getMediaEditEntry();
        // For an exported entry, the edit and crop buttons and their labels become INVISIBLE,
        // keeping their space so the remaining buttons do not shift.
        if (mediaEditEntry != null && mediaEditEntry.isExported()) {
            final TextView editButtonText;
            editButtonText = (TextView) activity.findViewById(R.id.edit_top_edit_text);

            if (editButton != null) {
                editButton.setVisibility(View.INVISIBLE);
            }
            if (editButtonText != null) {
                editButtonText.setVisibility(View.INVISIBLE);
            }

            final TextView videoCropMenuButtonText;
            videoCropMenuButtonText = (TextView) activity.findViewById(R.id.edit_top_video_crop_menu_text);
            if (cropButton != null) {
                cropButton.setVisibility(View.INVISIBLE);
            }
            if (videoCropMenuButtonText != null) {
                videoCropMenuButtonText.setVisibility(View.INVISIBLE);
            }
        }

        WipeType wipeType = activity.getWipeType();
        Rect wipeRect = activity.getWipeRect();
        // The wipe overlay is restored only when the activity reports both a wipe type other than
        // NONE and a rectangle.
        if(wipeType != WipeType.NONE && wipeRect != null) {
            showWipeView(context, wipeType,wipeRect);
        }

        VideoDecorationView decorationView = (VideoDecorationView) activity.findViewById(R.id.sphere_main_wipe);
        if (decorationView != null) {
            decorationView.setObjectVisible(false, true);
        }

        // Runs after showWipeView, which turns gestures off when it shows a wipe, so every path
        // reaching this line ends with gestures enabled.
        activity.setGestureEnabled(true);

        // Returns the root that inflate returned, or null when no inflater was available.
        return v;
    }

    /**
     * Stays null until onCreateView sees a non-null root; onExit restores the flag only when it
     * has been recorded.
     */
    private Boolean isClickableOfInitial = null;

    @Override
    public void onExit(StateContext context) {
        LOG.i("onExit()");
        // Relies on onCreateView having set the weak reference; the root may already be collected,
        // in which case nothing is restored.
        View view = mWeakRootView.get();
        if(view != null) {
            if (isClickableOfInitial != null) {
                view.setClickable(isClickableOfInitial);
            }
        }
    }

    /**
     * True for mirror-ball and equirectangular projections, the two cases in which the background
     * callback may set a sphere background image.
     */
    private boolean isNeedBackground() {
        LOG.i("isNeedBackground()");
        return Projection.ProjectionType.MIRROR_BALL.equals(mCurrentProjectionType) ||
                Projection.ProjectionType.EQUIRECTANGULAR.equals(mCurrentProjectionType);
    }

    /**
     * Returns true so the options menu is displayed; this state adds no items.
     */
    @Override
    public boolean onCreateOptionsMenu(final StateContext context, final Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final StateContext context, final Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }

    /**
     * With unsaved edits, a confirmation dialog appears and OK goes to the top screen while Cancel
     * stays. Without edits it goes there directly. The method always reports the click as handled.
     */
    @Override
    public boolean onBackClicked(final StateContext context, final MenuItem item) {

        LOG.i(String.format("onBackClicked()"));
        final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();

        Editor editor = Editor.getEditor();
        if(editor.isEdited()){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)  ));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.gotoTop();
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else{
            activity.gotoTop();
        }

        return true;
    }

    /**
     * Every size choice uses the visibility from before the toggle. Opening gives the root's
     * parent height minus the header height and MATCH_PARENT width; for example, 1800 - 200 =
     * 1600. Closing restores WRAP_CONTENT height and the activity's menu width.
     */
    private void toggleCropMenu(VideoEditMainActivity activity) {

        final ConstraintLayout layout = activity.findViewById(R.id.edit_top_menu_video_crop_layout);
        final View root = (View)mWeakRootView.get().getParent();

        final View header = activity.findViewById(R.id.preview_header_title);

        int menuHeight;
        menuHeight = root.getHeight() - header.getHeight(); // full height

        int nextVisibility = (layout.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;

        // closing menu wraps its content
        if(layout.getVisibility() == View.VISIBLE) {
            menuHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        int menuWidth;
        menuWidth = layout.getVisibility() == View.VISIBLE ?  activity.getMenuWidth() : ViewGroup.LayoutParams.MATCH_PARENT;

        layout.setVisibility(nextVisibility);

        ImageView icon = (ImageView)activity.findViewById(R.id.image_video_crop_image);
        TextView text = (TextView)activity.findViewById(R.id.edit_top_video_crop_menu_text);
        if(nextVisibility == View.VISIBLE) {
            // While open, the crop icon is dimmed by a lighting filter that multiplies by dark
            // gray with nothing added, and its label turns gray. Closing clears the filter and
            // turns the label white.
            icon.setColorFilter(new LightingColorFilter(Color.DKGRAY, 0));
            text.setTextColor(Color.GRAY);
        } else {
            icon.clearColorFilter();
            text.setTextColor(Color.WHITE);
        }

        LinearLayout element = activity.findViewById(R.id.menu_layout);

        // The menu and its parent container get the same size so both expand and collapse
        // together; the cast requires the parent to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams containerParam = (RelativeLayout.LayoutParams) ((View)element.getParent()).getLayoutParams();
        containerParam.height = menuHeight;
        containerParam.width = menuWidth;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) element.getLayoutParams();

        layoutParams.height = menuHeight;
        layoutParams.width = menuWidth;

        // display hint view
        if(nextVisibility == View.VISIBLE) {
            final SharedPreferences prefs = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            boolean hintVideoSemiautoKey = prefs.getBoolean("hintVideoSemiautoKey", false);
            if (!hintVideoSemiautoKey) {
                FrameLayout semiButton = (FrameLayout) activity.findViewById(R.id.edit_top_video_semi_button);
                showHintViewAfterLayout(activity, semiButton, HintView.HintType.VIDEO_SEMIAUTO);
            }
        }
    }

    /**
     * Sends an analytics event carrying the model name, or "No data" when absent. Then it swaps
     * the preview header for the share header, locks portrait orientation and switches to the
     * share state.
     */
    private void goToShareScreen(final StateContext context) {

        final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();

        String modelName = activity.getmThetaModelName() != null ? activity.getmThetaModelName() : "No data";
        // FA
        Bundle bundle = new Bundle();
        bundle.putString("theta_model_name", modelName);
        FAUtil.sendEvent("video_share", bundle);

        activity.visibleShareHeaderView(true);
        activity.visiblePreviewHeaderView(false);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.setState(ShareEditState.getInstance());
    }

    /**
     * runOnUiThread runs the view-ratio reset immediately when called on the UI thread, as from a
     * click, so the reset happens before the state switch. From another thread it is posted
     * instead.
     */
    private void gotoEditScreen(final VideoEditMainActivity activity){
        // FA
        FAUtil.sendEvent("video_edit");

        activity.visibleHeaderView(true);
        activity.visiblePreviewHeaderView(false);
        activity.saveCurrentAngle();
        activity.setPositionSeekerVisibility(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resetViewRatio();
            }
        });
        activity.setState(ProjectionEditState.getInstance());
    }

    /**
     * The current angle is saved before the switch, as for the edit screen, so the crop state
     * starts from the viewed angle.
     */
    private void goToManualCropScreen(final VideoEditMainActivity activity) {
        // FA
        FAUtil.sendEvent("manual_crop");

        activity.saveCurrentAngle();
        activity.setState(VideoCropManualEditState.getInstance());
    }

    private void goToSemiAutoCropScreen(final VideoEditMainActivity activity) {
        // FA
        FAUtil.sendEvent("semiauto_crop");

        activity.saveCurrentAngle();
        activity.setState(VideoCropSemiAutoEditState.getInstance());
    }

    /**
     * Same confirmation flow as onBackClicked, but confirming performs the activity's back action
     * instead of going to the top screen.
     */
    private void onBackButton(StateContext context) {

        LOG.i(String.format("onBackClicked()"));
        final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
        Editor editor = Editor.getEditor();
        if(editor.isEdited()){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)  ));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.performBackPressed();
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else{
            activity.performBackPressed();
        }
    }

    @Override
    public boolean onMenuItemClicked(final StateContext context, final MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));

        // While clicks are blocked, the item is reported as handled so nothing else acts on it.
        if (!CheckClickable.isClickable()) {
            return true;
        }

        final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();

        switch (item.getItemId()) {

        // The toolbar up arrow behaves exactly like onBackClicked.
        case android.R.id.home:
            return onBackClicked(context, item);

        default:
            return false;
        }
    }

    @Override
    public void onViewClicked(final StateContext context, final View view) {

        LOG.i(String.format("onViewClicked(view:%s)", view.getResources().getResourceEntryName(view.getId())));

        if (!CheckClickable.isClickable()) {
            return;
        }

    }

    @Override
    public void onHeightChanged(StateContext context, int originDx, int prevDx) {
        LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)", originDx, prevDx));
    }

    /**
     * Stops any running fling and records the wipe type. Showing a wipe disables the activity's
     * gestures so touches go to the wipe, while NONE hides it and re-enables them. This object is
     * registered as listener in both cases.
     */
    private void showWipeView(StateContext context, WipeType viewType, Rect rect){
        VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
        VideoDecorationView decorationView = (VideoDecorationView)activity.findViewById(R.id.sphere_main_wipe);
        if (decorationView != null) {
            activity.stopFling();
            activity.setWipeType(viewType);
            if(viewType != WipeType.NONE) {
                decorationView.showWipe(viewType, rect);
                decorationView.setDecorationViewListener(this);
                activity.setGestureEnabled(false);
            } else {
                decorationView.hideWipe();
                decorationView.setDecorationViewListener(this);
                activity.setGestureEnabled(true);
            }
        }
    }

    @Override
    public void onChangeWipeRect(VideoDecorationView view, RectF rect) {
        Log.i("Preview","onChangeWipeRect");
    }

    @Override
    public void onChangeWipeMoving(VideoDecorationView view, boolean moving) {
        Log.i("Preview","onChangeWipeMoving");
    }

    /**
     * The fling is forwarded only when the view's context is the editing activity; otherwise it is
     * ignored after logging.
     */
    @Override
    public void onWipeFling(VideoDecorationView view, float velocityX, float velocityY, float diff) {
        Log.i("Preview","onWipeFling");
        Context context = view.getContext();
        if(context instanceof VideoEditMainActivity) {
            VideoEditMainActivity activity = (VideoEditMainActivity) context;
            activity.wipeFling(velocityX, velocityY, diff);
        }
    }

    /**
     * Scaling is forwarded to the activity under the same context check as flings.
     */
    @Override
    public void onWipeScale(VideoDecorationView view, float scale) {
        Log.i("Preview","onWipeScale");
        Context context = view.getContext();
        if(context instanceof VideoEditMainActivity) {
            VideoEditMainActivity activity = (VideoEditMainActivity) context;
            activity.wipeScale(scale);
        }
    }

    private void setWipeGestureEnabled(StateContext context, boolean enabled) {
        final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
        VideoDecorationView decorationView = (VideoDecorationView) activity.findViewById(R.id.sphere_main_wipe);
        if (decorationView != null) {
            if (decorationView.getObject() != null) {
                decorationView.setEditable(enabled);
            }
        }
    }

    /**
     * Reads the zenith default from the shared preferences file, treating an absent key as true.
     */
    private boolean getDefaultAdjZenith(StateContext context) {
        final SharedPreferences sp = context.getActivity().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        boolean defaultZenith = sp.getBoolean("defaultZenithKey", true);
        return defaultZenith;
    }

    /**
     * Displays hint views after changing layout state
     */
    private void showHintViewAfterLayout(final VideoEditMainActivity activity, final View targetView, final HintView.HintType hintType) {
        if (activity == null || targetView == null) {
            return;
        }
        // The listener removes itself after its first layout callback, so each call shows the hint
        // once. Null arguments return without registering anything.
        targetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LOG.d("addOnGlobalLayoutListener");
                showHintView(activity, targetView, hintType);
                targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Displays hint views
     */
    private void showHintView(final VideoEditMainActivity activity, View targetView, final HintView.HintType hintType) {
        if (activity == null || targetView == null) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The horizontal offset is 12dp, rounded, plus half the target width. At density 3.0 with
        // a 90px target, (int)36.5 = 36 and the offset is 36 + 45 = 81; the vertical offset is the
        // target height.
        int offsetX = (int)(12 * metrics.density + 0.5f);
        int[] location = new int[2];
        targetView.getLocationInWindow(location);
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Only the x coordinate is shifted by the visible frame's left edge, so the centre is
        // measured from the visible area horizontally; y stays in window coordinates.
        location[0] = location[0] - rect.left;
        int viewCenterX = location[0] + targetView.getWidth()/2;
        int viewCenterY = location[1] + targetView.getHeight()/2;
        activity.showHintView(viewCenterX, viewCenterY, offsetX + targetView.getWidth()/2, targetView.getHeight(), hintType, new VideoEditMainActivity.OnHintOKClickListener() {
            @Override
            public void onHintOKClickListener(HintView.HintType hintType) {
                onClickHintOKButton(activity, hintType);
                return;
            }
        });
    }

    /**
     * Writes flags to shared preferences
     */
    private void onClickHintOKButton(final VideoEditMainActivity activity, final HintView.HintType hintType) {
        // Each of the three hint types maps to its own preference key, and any other type commits
        // no new flag. commit writes synchronously, so the flag is stored before the next button
        // press reads it.
        if (hintType == null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (hintType == HintView.HintType.MOVIE_EDIT) {
            editor.putBoolean("hintMovieEditKey", true);
        } else if (hintType == HintView.HintType.VIDEO_CROP_RENEW) {
            editor.putBoolean("hintVideoCropRenewKey", true);
        } else if (hintType == HintView.HintType.VIDEO_SEMIAUTO) {
            editor.putBoolean("hintVideoSemiautoKey", true);
        }
        editor.commit();
    }
}
