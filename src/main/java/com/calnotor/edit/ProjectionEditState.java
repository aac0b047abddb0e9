/*
 * Drives the projection step of the image editor as a single shared state object. onCreateView
 * inflates the projection menu into the given container and routes the menu buttons through one
 * listener to onViewClicked. It also records the Editor's current projection and background as the
 * starting point. Tapping a projection updates both the activity preview and the shared Editor,
 * marks the edit as changed when the type differs, and re-highlights the chosen button; other taps
 * open the gallery, start the animation flow or switch the activity to another state. The back and
 * write buttons either return to the top screen, after a confirmation when there are edits, or
 * move on to the preview state.
 */
package com.calnotor.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.edit.helper.EditImageAnimationExistMenuHelper;
import com.calnotor.edit.helper.EditImageAnimationExistMenuHelper.EditImageAnimationExistMenuItem;
import com.calnotor.edit.helper.EditImageMainMenuHelper;
import com.calnotor.edit.helper.EditImageMainMenuHelper.EditImageMainMenuItem;
import com.calnotor.edit.helper.EditProjectionMenuHelper;
import com.calnotor.model.Projection;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.HintView;

import java.lang.ref.WeakReference;

/**
 * Only the one instance below exists, so its fields carry over between visits and each
 * onCreateView overwrites them.
 */
public class ProjectionEditState implements EditState {
    private static final Logger LOG = new Logger(ProjectionEditState.class.getSimpleName());

    /**
     * Weakly holds the container passed to onCreateView, so checkCurrentTextColor can reach the
     * projection buttons without keeping the view alive. It is only set when onCreateView runs
     * with an activity, so checkCurrentTextColor must not run before that.
     */
    WeakReference<View> mWeakRootView;

    /**
     * Values read from the Editor each time the view is created.
     */
    protected Projection.ProjectionType mInitialProjectionType;
    protected Projection.BackgroundType mInitialBgType;
    protected int mInitialBgColor;
    /**
     * The projection last applied; onViewClicked compares a new choice against it to decide
     * whether the edit counts as changed.
     */
    protected Projection.ProjectionType mCurrentProjectionType;

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static ProjectionEditState sSingleton = new ProjectionEditState();

    public static ProjectionEditState getInstance() {
        return sSingleton;
    }

    private ProjectionEditState() {
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup viewGroup) {
        // Stays null when there is no activity or no inflater, and the caller then receives null.
        View rootView = null;
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        if (activity != null) {
            activity.setDetectionLongTapResetFilterEnable(true);
            mWeakRootView = new WeakReference<>(viewGroup);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                if (viewGroup != null) {
                    // Removes the previous state's views first, because the inflate call below
                    // attaches the new layout into this container; WRAP_CONTENT lets the container
                    // size itself to the projection menu.
                    viewGroup.removeAllViews();
                    viewGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // With a non-null parent, inflate attaches into it and returns the parent itself,
                // so rootView is the container rather than the layout's own root.
                rootView = inflater.inflate(R.layout.edit_effect_menu_image_projection, viewGroup);

                if (rootView != null) {
                    // One listener serves every wired button; onViewClicked tells them apart by
                    // view id.
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onViewClicked(stateContext, view);
                        }
                    };
                    EditImageMainMenuHelper.setOnClickListener(rootView, listener);
                    // Marks the projection tab and the edit-image option as selected so the menus
                    // reflect the current state.
                    EditImageMainMenuHelper.setSelected(rootView, EditImageMainMenuItem.PROJECTION, true);
                    EditImageAnimationExistMenuHelper.setOnClickListener(rootView, listener);
                    EditImageAnimationExistMenuHelper.setSelected(rootView, EditImageAnimationExistMenuItem.EDIT_IMAGE, true);

                    EditProjectionMenuHelper.setOnClickListener(rootView, listener);

                    // These buttons belong to the activity layout and are used without a null
                    // check, so that layout must contain them.
                    View stampTextEditButton = activity.findViewById(R.id.btn_stamp_text_edit);
                    stampTextEditButton.setOnClickListener(listener);
                    activity.visibleStampTextButton(true);
                    View selectImageButton = activity.findViewById(R.id.btn_select_image);
                    selectImageButton.setOnClickListener(listener);
                    activity.visibleSelectImageButton(true);

                    // Gives the menu the activity's computed width and a wrap-content height.
                    LinearLayout menu_layout = (LinearLayout)activity.findViewById(R.id.menu_layout);
                    if(menu_layout != null){
                        menu_layout.setLayoutParams(
                                new LinearLayout.LayoutParams(activity.getMenuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    // Picks the menu background corners for the current orientation.
                    changeCorner(activity, activity.getResources().getConfiguration().orientation);
                }
            }

            // Runs even if inflation failed; the toolbar must exist in the activity layout since
            // there is no null check.
            Toolbar editToolbar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
            editToolbar.setVisibility(View.GONE);

            FrameLayout backButton = (FrameLayout) activity.findViewById(R.id.back_btn);
            if (backButton != null) {
                backButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackButton(stateContext);
                    }
                });
            }

            FrameLayout writeButton = (FrameLayout) activity.findViewById(R.id.write_btn);
            if (writeButton != null) {
                writeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWriteButton(stateContext, view);
                    }
                });
            }

            // Snapshots the Editor; starting mCurrentProjectionType equal to the initial type
            // means tapping the already-active projection does not mark the image as edited.
            Editor editor = Editor.getEditor();
            mInitialProjectionType = editor.getProjectionType();
            mCurrentProjectionType = mInitialProjectionType;
            mInitialBgType = editor.getBackgroundType();
            mInitialBgColor = editor.getBackgroundColor();

            activity.setGestureEnabled(true);
            activity.visibleHeaderView(true);
            activity.visiblePreviewHeaderView(false);
            // Relies on mWeakRootView having been set earlier in this method.
            checkCurrentTextColor(stateContext);

            // Deferred to a later message on the activity's handler instead of running during view
            // creation, since showFirstHint reads the buttons' on-screen positions and sizes.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showFirstHint(activity);
                }
            });

        }

        return rootView;
    }

    /**
     * Shows at most one hint per call, in a fixed order: the live-photo hint first, then the
     * crop-size hint. Each hint's dismissal callback stores its flag and calls this method again,
     * so the second hint follows the first; once both flags are true nothing is shown. If the
     * target button is not found, nothing is shown and its flag stays false.
     */
    private void showFirstHint(final EditMainActivity2 activity) {
        SharedPreferences pref = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        boolean isDisplayedLivePhoto = pref.getBoolean("hintLivePhotoKey", false);
        boolean isDisplayedPhotoCropSize = pref.getBoolean("hintPhotoCropSizeKey", false);

        if (!isDisplayedLivePhoto) {
            View selectImage = activity.findViewById(R.id.btn_select_image);
            if (null != selectImage) {
                float density = activity.getResources().getDisplayMetrics().density;
                // Converts 5 dp to pixels with rounding; at density 3.0 this is 5 × 3 + 0.5 =
                // 15.5, truncated to 15 px.
                int marginPx = (int) (5f * density + 0.5f);
                int[] location = new int[2];
                selectImage.getLocationInWindow(location);
                // Centre of the button in window coordinates; for a button at (100, 40) with width
                // 80 and height 60 this gives (140, 70), and the horizontal extent passed below is
                // 15 + 40 = 55 px.
                int x = location[0] + selectImage.getWidth() / 2;
                int y = location[1] + selectImage.getHeight() / 2;
                activity.showHintView(x, y, marginPx + selectImage.getWidth() / 2, selectImage.getHeight(),
                        HintView.HintType.LIVE_PHOTO,
                        HintView.HintType.LIVE_PHOTO_LANDSCAPE, () -> {
                            activity.setPreferencesBoolean("hintLivePhotoKey", true);
                            showFirstHint(activity);
                        });
            }
        } else if (!isDisplayedPhotoCropSize) {
            // Same geometry as the live-photo hint, measured around the crop button.
            View crop = activity.findViewById(R.id.crop_button);
            if (null != crop) {
                float density = activity.getResources().getDisplayMetrics().density;
                int marginPx = (int) (5f * density + 0.5f);
                int[] location = new int[2];
                crop.getLocationInWindow(location);
                int x = location[0] + crop.getWidth() / 2;
                int y = location[1] + crop.getHeight() / 2;
                activity.showHintView(x, y, marginPx + crop.getWidth() / 2, crop.getHeight(),
                        HintView.HintType.PHOTO_CROP_SIZE,
                        HintView.HintType.PHOTO_CROP_SIZE, () -> {
                            activity.setPreferencesBoolean("hintPhotoCropSizeKey", true);
                            showFirstHint(activity);
                        });
            }
        }
    }

    @Override
    public void init() {

    }

    @Override
    public void onExit(StateContext stateContext) {
        // Only the stamp-text button's listener is cleared on exit.
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        View stampTextEditButton = activity.findViewById(R.id.btn_stamp_text_edit);
        stampTextEditButton.setOnClickListener(null);

    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        // Only the toolbar home item is handled; any other item returns false so it is left for
        // other handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                return onBackClicked(stateContext, item);
            default:
                return false;
        }
    }

    /**
     * When the Editor reports edits, a confirmation dialog appears and only its positive button
     * discards them through goBackScreen with clearing. Cancel just dismisses the dialog. Without
     * edits the angle is reverted and the screen is left without clearing. The hint view is hidden
     * first so it does not remain over the dialog or the next screen. The method returns true in
     * both paths.
     */
    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        HintView hintView = (HintView) activity.findViewById(R.id.hint_view);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }

        if (Editor.getEditor().isEdited()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBackScreen(stateContext, true);
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);

            builder.create().show();

        } else {
            activity.revertAngle();
            goBackScreen(stateContext, false);
        }
        return true;
    }

    /**
     * Handler for the on-screen back button; it follows the same confirmation flow as
     * onBackClicked but leaves the hint view as it is.
     */
    private void onBackButton(final StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        if (Editor.getEditor().isEdited()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBackScreen(stateContext, true);
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);

            builder.create().show();

        } else {
            activity.revertAngle();
            goBackScreen(stateContext, false);
        }
    }

    /**
     * Keeps the edits and moves to the preview state, swapping the headers the same way
     * goBackScreen does and saving the view ratio before the state changes.
     */
    private void onWriteButton(final StateContext stateContext, View view) {
        FAUtil.sendEvent("pic_confirm");
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.saveViewRatio();
        activity.setState(PreviewEditState.getInstance());
    }

    /**
     * isClear is true only after the user has confirmed discarding edits in the back dialog.
     */
    private void goBackScreen(StateContext stateContext, boolean isClear) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (isClear) {
            activity.clearEditState();
        }
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);

        activity.gotoTop();
    }

    @Override
    public void onViewClicked(final StateContext stateContext, View view) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // Ids are checked in this order: the two activity buttons, then projection buttons, then
        // animation options, then main-menu tabs; an id matching none of them is ignored.
        int viewId = view.getId();
        if (viewId == R.id.btn_stamp_text_edit) {
            FAUtil.sendEvent("pic_stamp_text");
            activity.visibleHeaderView(false);
            activity.setState(StampTextSelectState.getInstance());
        } else if (viewId == R.id.btn_select_image) {
            LOG.i("tap btn_select_image");
            FAUtil.sendEvent("pic_animation_photo");

            activity.showGallery();
        } else {
            Projection.ProjectionType projectionType = EditProjectionMenuHelper.getImageProjectionTypeById(viewId);
            if (projectionType != null) {
                Projection.ProjectionType beforeType = mCurrentProjectionType;
                // Defaults to no background and colour 0; only equirectangular, split and mirror
                // ball take the activity's sphere background, while rectilinear and little planet
                // keep NONE and 0.
                Projection.BackgroundType bgType = Projection.BackgroundType.NONE;
                int bgColor = 0;
                String eventName = "";
                switch (projectionType) {
                    case EQUIRECTANGULAR: {
                        eventName = "pic_flat";
                        bgType = activity.getSphereBackgroundType();
                        bgColor = activity.getSphereBackgroundColor();
                        break;
                    }
                    case RECTILINEAR: {
                        eventName = "pic_straight";
                        bgType = Projection.BackgroundType.NONE;
                        break;
                    }
                    case LITTLE_PLANET: {
                        eventName = "pic_littleplanet";
                        bgType = Projection.BackgroundType.NONE;
                        break;
                    }
                    case SPLIT: {
                        eventName = "pic_split";
                        bgType = activity.getSphereBackgroundType();
                        bgColor = activity.getSphereBackgroundColor();
                        break;
                    }
                    case MIRROR_BALL: {
                        eventName = "pic_mirrorball";
                        bgType = activity.getSphereBackgroundType();
                        bgColor = activity.getSphereBackgroundColor();
                        break;
                    }
                }
                mCurrentProjectionType = projectionType;

                // Applies the choice to both the preview and the Editor so they agree; the Editor
                // value is what onCreateView reads on the next visit.
                activity.setProjection(mCurrentProjectionType, bgType, bgColor);

                Editor.getEditor().setProjection(mCurrentProjectionType, bgType, bgColor);
                FAUtil.sendEvent(eventName);

                // Projection type is different from selected previous time
                if (!mCurrentProjectionType.equals(beforeType)) {
                    // Picking the same type again leaves the flag unchanged, and this path never
                    // sets it back to false.
                    Editor.getEditor().setEdited(true);
                }

                // Moves the highlight to the newly chosen projection button.
                checkCurrentTextColor(stateContext);
            } else {
                EditImageAnimationExistMenuHelper.EditImageAnimationExistMenuItem animExistItem =
                        EditImageAnimationExistMenuHelper.getEnumById(viewId);

                if (animExistItem != null) {
                    // Only the with-animation option marks the image as edited and leaves this
                    // state; the other option only sends its event, since this state already edits
                    // the still image.
                    if (EditImageAnimationExistMenuItem.EDIT_ANIMATION.equals(animExistItem)) {
                        FAUtil.sendEvent("pic_with_animation");
                        Editor.getEditor().setEdited(true);
                        ((EditMainActivity2) stateContext.getActivity()).setEditAnimation(true);
                        gotoAnimation(stateContext);
                    } else {
                        FAUtil.sendEvent("pic_without_animation");
                    }
                } else {
                    EditImageMainMenuHelper.EditImageMainMenuItem mainMenu = EditImageMainMenuHelper.getEnumById(viewId);
                    if (mainMenu != null) {
                        switch (mainMenu) {
                            case FILTER:
                                FAUtil.sendEvent("pic_filter");
                                activity.setState(FilterEditState.getInstance());
                                break;
                            case PROJECTION:
                                // Projection is the tab already shown, so only the event is sent
                                // and the state stays the same.
                                FAUtil.sendEvent("pic_projection");
                                break;
                            case CROP:
                                FAUtil.sendEvent("pic_crop");
                                activity.setState(TypeCropEditState.getInstance());
                                break;
                            case IMAGE_CORRECT:
                                FAUtil.sendEvent("pic_correction");
                                activity.setState(ImageCorrectionEditState.getInstance());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Package-private helper that switches the activity to the animation selection state.
     */
    void gotoAnimation(final StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        activity.setState(AnimationSelectState.getInstance());
    }

    /**
     * Clears the highlight on every projection button and then selects the one matching
     * mCurrentProjectionType, so exactly the current choice appears selected.
     */
    private void checkCurrentTextColor(StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        View rootView = mWeakRootView.get();
        EditProjectionMenuHelper.setSelectedAll(rootView, false);
        EditProjectionMenuHelper.setSelected(rootView, mCurrentProjectionType, true);
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {

    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext) {
        return null;
    }

    /**
     * In landscape the sub-menu gets the top-corner drawable and the main menu the bottom-corner
     * one; in portrait both get the zero-corner variants. Any other orientation value leaves the
     * backgrounds unchanged. Both menus are used without null checks, so the activity layout must
     * contain them.
     */
    public void changeCorner(EditMainActivity2 activity, int orientation) {
        LinearLayout imageMainMenu = (LinearLayout) activity.findViewById(R.id.edit_image_main_menu);
        LinearLayout subMenu = (LinearLayout) activity.findViewById(R.id.edit_image_sub_menu);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            imageMainMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            subMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            imageMainMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }
}
