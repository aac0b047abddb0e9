/*
 * Runs the background-color step of the image editor as a singleton EditState. onCreateView
 * inflates the hue menu and wires the menu, back, write, picture and stamp-text buttons to this
 * state's handlers. It also seeds two ColorSeekBars from the activity's current sphere background
 * color, split into HSV. The hue bar and the brightness/saturation bar share mHue, mSaturation and
 * mBrightness. Each live change updates those fields and pushes an RGB color to the activity, and
 * each finished drag sends an analytics event with the color as hex. Navigation hands control to
 * other state singletons through activity.setState.
 */
package com.calnotor.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.edit.helper.EditBackgroundFilterMenuHelper;
import com.calnotor.edit.helper.EditImageMainMenuHelper;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.ColorSeekBar;

import java.lang.ref.WeakReference;

public class HueEditState implements EditState {

    private static final Logger LOG = new Logger(HueEditState.class.getSimpleName());

    /**
     * Created once when the class loads, so the fields below keep their values between visits to
     * this state until onCreateView seeds them again.
     */
    private static final HueEditState sSingleton = new HueEditState();

    public static HueEditState getInstance() {
        return sSingleton;
    }

    private HueEditState() {
    }

    int mScrollX;

    @Override
    public void init() {
        // Called through the EditState interface; here it only resets the scroll offset.
        mScrollX = 0;
    }

    /**
     * mHue holds whole degrees (0 to 359) truncated from Color.colorToHSV. mBrightness and
     * mSaturation hold 0 to 1. These defaults are overwritten from the activity's color each time
     * onCreateView runs.
     */
    int mHue = 0;
    float mBrightness = 0.0F;
    float mSaturation = 1.0F;

    /**
     * Held weakly so this long-lived singleton does not keep an old view tree alive. Callers use
     * get(), which returns null once the view has been collected.
     */
    WeakReference<View> mWeakRootView;

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup container) {
        // Stays null, and is returned as null, when there is no activity, no inflater service, or
        // inflation yields nothing.
        View view = null;
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (activity != null) {
            activity.setDetectionLongTapResetFilterEnable(true);

            LayoutInflater layoutInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                // clear container
                if (container != null) {
                    // Clears the previous state's menu before inflating. WRAP_CONTENT lets the
                    // container shrink or grow to fit this menu.
                    container.removeAllViews();
                    container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // With a non-null root, inflate attaches the layout and returns the root itself.
                // In that case view and mWeakRootView refer to the container, not the inflated
                // child.
                view = layoutInflater.inflate(R.layout.edit_effect_menu_image_hue, container);
                if (view != null) {
                    mWeakRootView = new WeakReference<View>(view);

                    // One listener is shared by both menu helpers and the stamp-text button. It
                    // routes every click to onViewClicked, which tells them apart by view id.
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onViewClicked(stateContext, view);
                        }
                    };
                    EditImageMainMenuHelper.setOnClickListener(view, listener);
                    EditImageMainMenuHelper.setSelected(view, EditImageMainMenuHelper.EditImageMainMenuItem.FILTER, true);

                    EditBackgroundFilterMenuHelper.setOnClickListener(view, listener);
                    EditBackgroundFilterMenuHelper.setSelected(view, EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND,
                            true);

                    activity.findViewById(R.id.btn_stamp_text_edit).setOnClickListener(listener);
                    activity.visibleStampTextButton(true);
                    // The select-image button is forced visible only when no thumbnail has been
                    // chosen; otherwise its visibility is left unchanged.
                    if (activity.getmThumbnailUri() == null) {
                        activity.visibleSelectImageButton(true);
                    }

                    LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
                    if (menuLayout != null) {
                        menuLayout.setLayoutParams(new LinearLayout.LayoutParams(activity
                                .getMenuWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
                    }

                    // Picks the corner drawables for the orientation in effect when the view is
                    // built.
                    changeCorner(activity, activity.getResources().getConfiguration().orientation);
                }
            }

            // Back
            FrameLayout backFrameLayout = (FrameLayout) activity
                    .findViewById(R.id.back_btn);
            if (backFrameLayout != null) {
                backFrameLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackButton(stateContext);
                    }
                });
            }

            // finish layout
            FrameLayout finishFrameLayout = (FrameLayout) activity.findViewById(R.id.write_btn);
            if (finishFrameLayout != null) {
                finishFrameLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWriteButton(stateContext, view);
                    }
                });
            }

            final TextView addText = (TextView) activity
                    .findViewById(R.id.add_text);

            final ColorSeekBar hueColorBar = (ColorSeekBar) activity
                    .findViewById(R.id.hue_seek_bar);
            final ColorSeekBar bsColorBar = (ColorSeekBar) activity
                    .findViewById(R.id.bs_seek_bar);

            //Add hue editing bar
            int defaultColor = activity.getSphereBackgroundColor();

            float[] defaultHsv = new float[3];
            Color.colorToHSV(defaultColor, defaultHsv);
            // Example: a background of 0xFF3366CC gives V = 204/255 = 0.8, S = (204-51)/204 = 0.75
            // and H = 240 - 60*51/153 = 220, so mHue = 220.
            mHue = (int) defaultHsv[0];
            mSaturation = defaultHsv[1];
            mBrightness = defaultHsv[2];

            hueColorBar.setHueValue(mHue);
            // Only the hue is taken from the hue bar's color. It is recombined with the stored
            // saturation and brightness, so dragging hue keeps the chosen shade. The
            // brightness/saturation bar is told the new hue first so its gradient follows.
            hueColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
                @Override
                public void onColorChangeListener(int color) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    mHue = (int) hsv[0];
                    bsColorBar.setHueValueForBs(mHue);

                    hsv[1] = mSaturation;
                    hsv[2] = mBrightness;
                    color = Color.HSVToColor(hsv);
                    // Splits the packed ARGB int and drops alpha. For 0xFF3366CC this gives r =
                    // 51, g = 102, b = 204.
                    int r = (color >> 16) & 0x0FF;
                    int g = (color >> 8) & 0x0FF;
                    int b = (color >> 0) & 0x0FF;
                    activity.setSphereBackgroundColor(r, g, b);
                }
            });
            // Runs when a drag ends. It rebuilds the same recombined color and reports it, e.g.
            // "#3366CC", since %02X pads each channel to two uppercase hex digits.
            hueColorBar.setOnFinishColorChangListener(new ColorSeekBar.OnFinishColorChangListener() {
                @Override
                public void onColorChanged(int color) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);

                    hsv[1] = mSaturation;
                    hsv[2] = mBrightness;
                    color = Color.HSVToColor(hsv);

                    Bundle params = new Bundle();
                    params.putString("background_color", String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color)));
                    FAUtil.sendEvent("pic_background_color_slider", params);
                }
            });

            //Add bs editing bar
            bsColorBar.setBsValue(mBrightness, mSaturation);
            // Saturation and brightness are set before the hue so the bar starts at the activity's
            // current color.
            bsColorBar.setHueValueForBs(mHue);
            bsColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
                @Override
                public void onColorChangeListener(int color) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    // Pure black reports saturation 0, which would lose the saturation. It is
                    // reset to 1.0 so a later hue or brightness change rebuilds a saturated color
                    // instead of gray. A gray with V above 0 still keeps S = 0.
                    if(hsv[1] == 0 && hsv[2] == 0) {
                        mSaturation = 1.0F;
                    }else {
                        mSaturation = hsv[1];
                    }
                    mBrightness = hsv[2];

                    // Unlike the hue bar, this pushes the bar's own color unchanged, without
                    // recombining it with mHue.
                    int r = (color >> 16) & 0x0FF;
                    int g = (color >> 8) & 0x0FF;
                    int b = (color >> 0) & 0x0FF;
                    activity.setSphereBackgroundColor(r, g, b);
                }
            });
            bsColorBar.setOnFinishColorChangListener(new ColorSeekBar.OnFinishColorChangListener() {
                @Override
                public void onColorChanged(int color) {
                    // The reported hex color takes its hue from the bar's color and its saturation
                    // and brightness from the fields just updated by the live listener.
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);

                    hsv[1] = mSaturation;
                    hsv[2] = mBrightness;
                    color = Color.HSVToColor(hsv);

                    Bundle params = new Bundle();
                    params.putString("background_color", String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color)));
                    FAUtil.sendEvent("pic_background_brightness_slider", params);
                }
            });

            FrameLayout btnPicture = (FrameLayout) activity.findViewById(R.id.picture_btn);
            // Logs the analytics event before asking the activity to set a background image.
            btnPicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    FAUtil.sendEvent("pic_backimage");
                    activity.setSphereBackgroundImage();
                }
            });
        }

        return view;
    }

    @Override
    public void onExit(StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (activity != null) {
            // Detaches this state's listener from the shared stamp-text button, so clicks made
            // after leaving no longer reach onViewClicked.
            activity.findViewById(R.id.btn_stamp_text_edit).setOnClickListener(null);
        }
    }

    private void onWriteButton(StateContext stateContext, View view) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // Switches to the preview header and saves the view ratio before handing control to
        // PreviewEditState.
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.saveViewRatio();
        activity.setState(PreviewEditState.getInstance());
    }

    /**
     * Handles the back menu item. Asks for confirmation when the document has been edited.
     *
     * @param stateContext Editing context to be referenced.
     * @param item         Selected item.
     * @return always true.
     */
    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        // Same flow as onBackButton, except that revertAngle is not called on the unedited path.
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (Editor.getEditor().isEdited()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);

            ad.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            ad.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            ad.setPositiveButton(
                    activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK clears the edit information and returns to the top. The negative
                            // button has a null listener, so it only dismisses the dialog and
                            // stays here.
                            gotoBackScreen(stateContext, true);
                        }
                    });
            ad.setNegativeButton(
                    activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                    null);

            ad.create().show();
        } else {
            gotoBackScreen(stateContext, false);
        }
        return true;
    }

    /**
     * The process when the back button is pressed
     *
     * @param stateContext Editing context to be referenced.
     */
    private void onBackButton(final StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // When there are edits, leaving needs confirmation. Without edits the view angle is
        // reverted and the screen leaves at once.
        if (Editor.getEditor().isEdited()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);

            ad.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            ad.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            ad.setPositiveButton(
                    activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoBackScreen(stateContext, true);
                        }
                    });
            ad.setNegativeButton(
                    activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                    null);

            ad.create().show();
        } else {
            // Reached only when nothing was edited. The confirmed-dialog path goes to the top
            // without reverting the angle.
            activity.revertAngle();
            gotoBackScreen(stateContext, false);
        }
    }

    /**
     * Returns to the top screen.
     *
     * @param stateContext Editing context to be referenced.
     * @param deleteEdit   true to clear the edit state first.
     */
    private void gotoBackScreen(StateContext stateContext, boolean deleteEdit) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (deleteEdit) {
            //グラフィックはそのままでエディット情報をクリア
            activity.clearEditState();
        }
        // The header swap is made in both cases, before gotoTop, so it does not depend on whether
        // the edit was cleared.
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.gotoTop();
    }

    // Callback methods
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        // Only the home item is handled. The method returns false in every case, even though
        // onBackClicked returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackClicked(stateContext, item);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final StateContext stateContext, Menu menu) {
        // Adds no items and reports true; onPrepareOptionsMenu below likewise changes nothing.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }


    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // Checked in order: the stamp-text button first, then the main menu items via getEnumById,
        // then the filter and background toggles.
        int id = view.getId();
        if (id == R.id.btn_stamp_text_edit) {
            activity.visibleHeaderView(false);
            activity.setState(StampTextSelectState.getInstance());
        } else {
            EditImageMainMenuHelper.EditImageMainMenuItem menuItem = EditImageMainMenuHelper.getEnumById(id);
            if (menuItem != null) {
                // FILTER and any unlisted item do nothing here, because this state already marks
                // FILTER as selected.
                switch (menuItem) {
                    case PROJECTION:
                        // In animation editing, the projection item leads to the animation
                        // selector instead of projection editing.
                        if (activity.isEditAnimation()) {
                            activity.setState(AnimationSelectState.getInstance());
                        } else {
                            activity.setState(ProjectionEditState.getInstance());
                        }
                        break;
                    case CROP:
                        activity.setState(TypeCropEditState.getInstance());
                        break;
                    case IMAGE_CORRECT:
                        activity.setState(ImageCorrectionEditState.getInstance());
                        break;
                }
            } else if (id == R.id.filter_switch_button) {
                // Acts only when the filter tab is not already selected. The editor is marked
                // edited before the state changes, so a later back press will ask for
                // confirmation.
                if (!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER)) {
                    EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
                    EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER, true);

                    Editor.getEditor().setEdited(true);

                    gotoFilterEdit(stateContext);
                }
            } else if (id == R.id.background_switch_button) {
                // Choosing the background tab only updates the tab selection; control stays in
                // this state.
                if (!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND)) {
                    EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
                    EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND, true);
                }
            }
        }
    }

    void gotoFilterEdit(StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // Package-private, so other states in this package can also switch to filter editing.
        activity.setState(FilterEditState.getInstance());
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {
        // Nothing to do
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext) {
        // This state handles no gestures, so it returns no listener.
        return null;
    }

    /**
     * Landscape uses rounded corners on both menus, and portrait uses the zero-corner variants.
     * Any other orientation value leaves both backgrounds as they are.
     */
    public void changeCorner(EditMainActivity2 activity, int orientation) {
        LinearLayout main = (LinearLayout) activity.findViewById(R.id.edit_image_main_menu);
        LinearLayout sub = (LinearLayout) activity.findViewById(R.id.edit_image_sub_menu);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sub.setBackground(activity.getResources().getDrawable(
                    R.drawable.edit_menu_top_corner));
            main.setBackground(activity.getResources().getDrawable(
                    R.drawable.edit_menu_bottom_corner));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            sub.setBackground(activity.getResources().getDrawable(
                    R.drawable.edit_menu_top_corner_zero));
            main.setBackground(activity.getResources().getDrawable(
                    R.drawable.edit_menu_bottom_corner_zero));
        }
    }

}
