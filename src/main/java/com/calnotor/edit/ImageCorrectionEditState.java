/*
 * Runs the image-correction panel of the editor as a single shared edit state inside
 * EditMainActivity2, with one slider for each of seven correction types. onCreateView inflates the
 * panel and wires the menu, stamp-text, back and write buttons. It builds each slider from
 * parallel static tables and the Editor's current values. Every slider move writes into the
 * Editor's ImageCorrectionItems and asks the activity to reapply them. The menu scroll offset is
 * saved in onExit, restored after the next onCreateView and reset by init. Back actions ask for
 * confirmation whenever the Editor reports edits.
 */
package com.calnotor.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.edit.helper.EditImageMainMenuHelper;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.ImageCorrectionSliderView;

import java.lang.ref.WeakReference;

public class ImageCorrectionEditState implements EditState {
    private static final String TAG = "ImageCorrectionEditState";
    private static final Logger LOG = new Logger(TAG);

    /**
     * Multiplied by edit_menu_label_button_height in changeCorner to size the top menu scroll
     * view. With a 48px dimension, portrait gives 48 × 3.4 = 163.2, truncated to 163.
     */
    private static float VIEW_HEIGHT_SCALE_PORTRAIT = 3.4f;
    private static float VIEW_HEIGHT_SCALE_LANDSCAPE = 2.0f;
    /**
     * Created eagerly and returned by every getInstance call, so the instance fields below carry
     * over from one visit of this state to the next.
     */
    private static ImageCorrectionEditState sSingleton = new ImageCorrectionEditState();
    /**
     * Holds the inflated root weakly so slider callbacks can find the activity through getActivity
     * without keeping the view hierarchy alive.
     */
    private WeakReference<View> mWeakRootView;
    /**
     * Vertical offset of the id_horizon scroll view. It is stored by onExit, applied in
     * onCreateView and zeroed by init.
     */
    private int mScrollY;
    /**
     * This array and the four tables below are parallel: index i in each describes the same
     * slider. The setup loop runs over the length of sImageCorrectionItemTypeArray, so the tables
     * must keep the same order and at least that many entries.
     */
    private static int[] sEditMenuIconArrayId = {
            R.drawable.selector_btn_image_correction_exposure,
            R.drawable.selector_btn_image_correction_contrast,
            R.drawable.selector_btn_image_correction_color,
            R.drawable.selector_btn_image_correction_highlight,
            R.drawable.selector_btn_image_correction_shadow,
            R.drawable.selector_btn_image_correction_brightness,
            R.drawable.selector_btn_image_correction_chroma,
    };
    private static int[] sEditMenuItemLabelId = {
            R.string.image_exposure,
            R.string.image_contrast,
            R.string.image_color_temperature,
            R.string.image_highlight,
            R.string.image_shadow,
            R.string.image_articulation,
            R.string.image_saturation,
    };
    private static int[] sEditMenuId = {
            R.id.edit_effect_main_menu_exposure,
            R.id.edit_effect_main_menu_contrast,
            R.id.edit_effect_main_menu_color,
            R.id.edit_effect_main_menu_highlight,
            R.id.edit_effect_main_menu_shadow,
            R.id.edit_effect_main_menu_brightness,
            R.id.edit_effect_main_menu_chroma,
    };
    private static ImageCorrectionItems.ImageCorrectionItemType[] sImageCorrectionItemTypeArray = {
            ImageCorrectionItems.ImageCorrectionItemType.EXPOSURE,
            ImageCorrectionItems.ImageCorrectionItemType.CONTRAST,
            ImageCorrectionItems.ImageCorrectionItemType.WHITE_BALANCE,
            ImageCorrectionItems.ImageCorrectionItemType.HIGHLIGHT,
            ImageCorrectionItems.ImageCorrectionItemType.SHADOW,
            ImageCorrectionItems.ImageCorrectionItemType.BRIGHTNESS,
            ImageCorrectionItems.ImageCorrectionItemType.SATURATION
    };
    //{fDefaultValue, scaleMin, scaleMax}
    private static float[][] sImageCorrectionDefaultArray = {
            {0.0f, -1.2f, 1.2f},        // EXPOSURE
            {1.0f, 0.7f, 2.0f},         // CONTRAST
            {5000.0f, 3800.0f, 12000.0f},   //WHITE_BALANCE
            {1.0f, 0.0f, 1.0f},           //HIGHLIGHT
            {0.0f, 0.0f, 1.0f},             //SHADOW
            {0.0f, -0.3f, 0.3f},         //BRIGHTNESS
            {1.0f, 0.3f, 1.7f},         // SATURATION
    };

    public static ImageCorrectionEditState getInstance() {
        return sSingleton;
    }

    private ImageCorrectionEditState() {

    }

    @Override
    public void init() {
        // Resets the remembered scroll so a new session opens the menu at the top.
        mScrollY = 0;
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup parent) {
        // Gives up before touching any view when there is no activity or no inflater.
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (activity == null) return null;
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return null;
        }
        // Empties the container so inflating into it replaces the previous state's panel. Setting
        // the height to WRAP_CONTENT lets the new panel size it.
        if (parent != null) {
            parent.removeAllViews();
            parent.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        // create view
        View rootView = layoutInflater.inflate(R.layout.edit_effect_menu_image_correction, parent);
        // Because inflate is given a non-null parent, it attaches the layout and returns that
        // parent. The weak reference and the findViewById calls below therefore work on the
        // container.
        if (rootView != null) {

            mWeakRootView = new WeakReference<>(rootView);

            // listener
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onViewClicked(stateContext, view);
                }
            };
            EditImageMainMenuHelper.setOnClickListener(rootView, listener);
            // The stamp-text button shares the panel listener. onViewClicked handles it in its
            // no-enum branch, and onExit detaches it again.
            activity.findViewById(R.id.btn_stamp_text_edit).setOnClickListener(listener);
            activity.visibleStampTextButton(true);
            // The select-image button is shown only when the activity has no thumbnail URI.
            if (activity.getmThumbnailUri() != null) {
                activity.visibleSelectImageButton(false);
            } else {
                activity.visibleSelectImageButton(true);
            }
            LinearLayout menuLayout = (LinearLayout)activity.findViewById(R.id.menu_layout);
            if (menuLayout != null) {
                // Forces the menu layout to the activity's menu width, with wrap-content height.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(activity.getMenuWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                menuLayout.setLayoutParams(layoutParam);
            }

            // change image corner
            int orientation = activity.getResources().getConfiguration().orientation;
            changeCorner(activity, orientation);
        }

        // For each index i, finds the slider by sEditMenuId[i] and configures it from the same
        // index of every table. The slider starts at the Editor's stored value for that type.
        for (int i = 0, size = sImageCorrectionItemTypeArray.length; i < size; i++) {
            ImageCorrectionSliderView sliderView =
                    ((ImageCorrectionSliderView)rootView.findViewById(sEditMenuId[i]));
            // A final copy of i, for the anonymous listener to capture.
            final int itemIndex = i;
            // Setup takes icon, label, max, min, default, current value and listener in that
            // order, which is the reverse of the table's column order. For CONTRAST it gets 2.0,
            // 0.7, 1.0 and then the stored contrast.
            sliderView.Setup(sEditMenuIconArrayId[i],
                    sEditMenuItemLabelId[i],
                    sImageCorrectionDefaultArray[i][2],         //scaleMax
                    sImageCorrectionDefaultArray[i][1],         //scaleMin
                    sImageCorrectionDefaultArray[i][0],         // fDefaultValue
                    Editor.getEditor().getImageCorrectionItems().getValue(sImageCorrectionItemTypeArray[i]),
                    new ImageCorrectionSliderView.SliderChangeListener() {
                        @Override
                        public void onProgressChanged(float value) {
                            // Finds the activity through the weak root instead of the captured
                            // one. The value is stored in the Editor even if the activity is gone,
                            // but it is only reapplied when an activity is found.
                            EditMainActivity2 activity = getActivity();
                            Editor.getEditor().getImageCorrectionItems().
                                    setValue(sImageCorrectionItemTypeArray[itemIndex], value);
                            if (activity != null) {
                                activity.applyImageCorrectionItems();
                            }
                        }

                        @Override
                        public void onStopTrackingTouch() {
                            // Runs once per drag, on release. It sends the analytics event for
                            // this type and sets the Editor's edited flag, which the back handlers
                            // use to decide whether to confirm.
                            final String sActionName = FAUtil.getImageCorrectionAction(sImageCorrectionItemTypeArray[itemIndex]);
                            FAUtil.sendEvent(sActionName);

                            Editor.getEditor().setEdited(true);
                        }
                    });
        }

        ((Toolbar)activity.findViewById(R.id.edit_tool_bar)).setVisibility(View.GONE);
        // The back and write buttons belong to the activity, so they are rebound to this state
        // each time its view is created.
        FrameLayout backButton = (FrameLayout)activity.findViewById(R.id.back_btn);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackButton(stateContext);
                }
            });
        }
        FrameLayout writeButton = (FrameLayout)activity.findViewById(R.id.write_btn);
        if (writeButton != null) {
            writeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onWriteButton(stateContext);
                }
            });
        }

        // Posting delays setScrollY until after the pending layout pass. At that point the scroll
        // view knows its content height and can take the saved offset.
        final ScrollView scrollView = (ScrollView)activity.findViewById(R.id.id_horizon);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setScrollY(mScrollY);
            }
        });

        // Marks the image-correct entry as selected in the shared main menu.
        EditImageMainMenuHelper.setSelected(rootView, EditImageMainMenuHelper.EditImageMainMenuItem.IMAGE_CORRECT, true);

        return rootView;
    }

    /**
     * Height changes need no handling in this state.
     */
    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {

    }

    /**
     * Returning null means this state handles no gestures.
     */
    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext) {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    /**
     * Saves the scroll offset so onCreateView can restore it, then detaches the stamp-text
     * listener. Otherwise that button would keep calling into this state after leaving it.
     */
    @Override
    public void onExit(StateContext stateContext) {
        LOG.d("onExit(StateContext stateContext)");
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        if (activity != null) {
            // scroll position save
            ScrollView scrollView = (ScrollView)activity.findViewById(R.id.id_horizon);
            mScrollY = scrollView.getScrollY();
            activity.findViewById(R.id.btn_stamp_text_edit).setOnClickListener(null);
        }

    }

    /**
     * When the Editor reports edits, a dialog asks for confirmation. OK leaves through
     * goBackScreen with clearing, and Cancel only closes the dialog. Without edits it leaves at
     * once, without clearing. It returns true in both branches.
     */
    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        final EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();

        // Change back button behavior
        if (Editor.getEditor().isEdited()) {
            // Show dialog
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
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;

        } else {
            goBackScreen(stateContext, false);
            return true;
        }
    }

    /**
     * Same flow as onBackClicked for the on-screen back button, with one difference. The no-edit
     * branch calls revertAngle before leaving, while the confirmed-edit branch does not.
     */
    private void onBackButton(final StateContext stateContext) {
        final EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();

        // Change back button behavior
        if (Editor.getEditor().isEdited()) {
            // Show dialog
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
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            activity.revertAngle();
            goBackScreen(stateContext, false);
        }
    }

    /**
     * Logs the confirm event, swaps to the preview header, saves the view ratio and then moves to
     * PreviewEditState.
     */
    private void onWriteButton(StateContext stateContext) {
        FAUtil.sendEvent("pic_confirm");
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.saveViewRatio();
        activity.setState(PreviewEditState.getInstance());
    }

    /**
     * When isEdited is true, clearEditState runs first. Both paths then switch to the preview
     * header and return via gotoTop.
     */
    private void goBackScreen(StateContext stateContext, boolean isEdited) {
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        if (isEdited) {
            activity.clearEditState();
        }
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.gotoTop();
    }

    /**
     * The home item starts the back flow. ret is never changed, so every item, home included,
     * returns false.
     */
    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackClicked(stateContext, item);
                break;

            default:
                break;
        }

        return ret;
    }

    /**
     * Maps the clicked id to a main-menu item. CROP, FILTER and PROJECTION switch state, and
     * PROJECTION goes to AnimationSelectState while animation editing is on. IMAGE_CORRECT only
     * logs, because this state is already showing. An id with no menu item can only be the
     * stamp-text button.
     */
    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        int id = view.getId();
        EditImageMainMenuHelper.EditImageMainMenuItem item = EditImageMainMenuHelper.getEnumById(id);
        if (item != null) {
            switch (item) {
                case CROP:
                    FAUtil.sendEvent("pic_crop");
                    activity.setState(TypeCropEditState.getInstance());
                    break;

                case PROJECTION:
                    FAUtil.sendEvent("pic_projection");
                    if (activity.isEditAnimation()) {
                        activity.setState(AnimationSelectState.getInstance());
                    } else {
                        activity.setState(ProjectionEditState.getInstance());
                    }
                    break;

                case FILTER:
                    FAUtil.sendEvent("pic_filter");
                    activity.setState(FilterEditState.getInstance());
                    break;

                case IMAGE_CORRECT:
                    FAUtil.sendEvent("pic_correction");
                    break;

                default:
                    break;
            }
        } else {
            if (id == R.id.btn_stamp_text_edit) {
                FAUtil.sendEvent("pic_stamp_text");
                activity.visibleHeaderView(false);
                activity.setState(StampTextSelectState.getInstance());
            }

        }
    }

    /**
     * Returns the activity only while the root view is alive and its context is an
     * EditMainActivity2; otherwise it returns null.
     */
    EditMainActivity2 getActivity() {
        if (mWeakRootView != null && mWeakRootView.get() != null) {
            Context context = mWeakRootView.get().getContext();
            if (context instanceof EditMainActivity2) {
                return (EditMainActivity2) context;
            }
        }
        return null;
    }

    /**
     * Landscape gets the rounded top and bottom backgrounds and a scale of 2.0, and portrait gets
     * the zero-corner ones and 3.4. Any other orientation leaves the backgrounds unchanged and
     * uses a scale of 1.0. The scroll height is the button-height dimension times that scale,
     * truncated to int.
     */
    public void changeCorner(EditMainActivity2 activity, int orientation) {
        LOG.d("changeCorner(EditMainActivity2 activity, int orientation)");
            LinearLayout bottomMenu = (LinearLayout)activity.findViewById(R.id.edit_image_main_menu);
            ScrollView topMenuScroll = (ScrollView)activity.findViewById(R.id.id_horizon);
        float viewScale = 1.0f;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topMenuScroll.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            bottomMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
            viewScale = VIEW_HEIGHT_SCALE_LANDSCAPE;

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            topMenuScroll.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            bottomMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
            viewScale = VIEW_HEIGHT_SCALE_PORTRAIT;
        }
        ViewGroup.LayoutParams layoutParams = topMenuScroll.getLayoutParams();
        layoutParams.height = (int)(
                ((activity.getResources().getDimension(R.dimen.edit_menu_label_button_height) * viewScale)));
        topMenuScroll.setLayoutParams(layoutParams);

    }
}
