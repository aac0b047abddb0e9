/*
 * Runs the editor's image-filter screen as one shared state object. onCreateView inflates the
 * filter menu into the container and wires a single click listener to the filter, main-menu and
 * filter/background switch items. It marks the filter held by Editor as selected and restores the
 * saved horizontal scroll. onViewClicked routes each tap: filter items apply a filter to the
 * activity and record it in Editor, while main-menu items, the stamp-text button and the
 * background switch hand control to other states through activity.setState. onExit saves the
 * scroll offset for the next visit, and the back paths ask for confirmation when Editor reports
 * edits.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.edit.helper.EditBackgroundFilterMenuHelper;
import com.calnotor.edit.helper.EditFilterMenuHelper;
import com.calnotor.edit.helper.EditImageMainMenuHelper;
import com.calnotor.filter.ImageFilter;
import com.calnotor.utils.FAUtil;

import java.lang.ref.WeakReference;

public class FilterEditState implements EditState {

    private static final Logger LOG = new Logger(FilterEditState.class.getSimpleName());

    /**
     * The single shared instance, so fields such as mScrollX survive between visits to this
     * screen; init is what resets them.
     */
    private static final FilterEditState sSingleton = new FilterEditState();

    /**
     * Filter last applied from this screen, reloaded from Editor in onCreateView; onViewClicked
     * compares against it so re-tapping the same filter does not re-apply it or mark the image
     * edited.
     */
    private ImageFilter.FilterType mCurrentFilterType;
    /**
     * Horizontal offset of the filter strip, written by onExit and restored by onCreateView; 0
     * means nothing is restored.
     */
    int mScrollX;

    /**
     * Menu root used by onViewClicked to update selection highlights; the weak reference does not
     * keep the view alive once its container drops it.
     */
    WeakReference<View> mWeakRootView;

    private FilterEditState() {
    }

    public static FilterEditState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
        // Only the scroll offset is reset here, so a new session starts with the strip at its left
        // edge; the filter type is re-read from Editor on every onCreateView.
        mScrollX = 0;
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup container) {
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // With no activity nothing can be inflated or wired, so no view is returned.
        if (activity == null) {
            return null;
        }

        activity.setDetectionLongTapResetFilterEnable(true);

        View view = null;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Clearing the container drops the previous state's menu before this one is added, and
            // the height is set to wrap so the container fits the filter menu.
            if (container != null) {
                container.removeAllViews();
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // With a non-null container, inflate attaches the layout to it and returns the
            // container itself, so view and mWeakRootView then refer to the container.
            view = inflater.inflate(R.layout.edit_effect_menu_image_filter, container);

            if (view != null) {

                mWeakRootView = new WeakReference<>(view);

                // One listener is shared by every menu item and button; each click funnels into
                // onViewClicked, which dispatches by view id.
                View.OnClickListener onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onViewClicked(stateContext, v);
                    }
                };

                EditFilterMenuHelper.setOnClickListener(view, onClickListener);

                EditImageMainMenuHelper.setOnClickListener(view, onClickListener);
                // Highlights the FILTER main item and, below, the EDIT_FILTER switch, so the menus
                // show which screen is active.
                EditImageMainMenuHelper.setSelected(view, EditImageMainMenuHelper.EditImageMainMenuItem.FILTER, true);

                EditBackgroundFilterMenuHelper.setOnClickListener(view, onClickListener);
                EditBackgroundFilterMenuHelper.setSelected(view, EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER, true);

                // The stamp-text button belongs to the activity layout rather than the inflated
                // menu, so it is looked up there; onExit removes this listener again.
                activity.findViewById(R.id.btn_stamp_text_edit).setOnClickListener(onClickListener);
                activity.visibleStampTextButton(true);

                // The select-image button is shown only when no thumbnail URI exists; the check at
                // 114 hides it otherwise, even if inflation produced no view.
                if (activity.getmThumbnailUri() == null) {
                    activity.visibleSelectImageButton(true);
                }

                EditFilterMenuHelper.setImageFilterThumbnail(view, activity.getImageThumbnail());

                LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);

                if (menuLayout != null) {
                    menuLayout.setLayoutParams(new LinearLayout.LayoutParams(activity.getMenuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Sets the menu corner backgrounds for the current orientation through
                // changeCorner.
                changeCorner(activity, activity.getResources().getConfiguration().orientation);
            }
        }

        if (activity.getmThumbnailUri() != null) {
            activity.visibleSelectImageButton(false);
        }

        // The back and write buttons are optional in the activity layout, so each listener is set
        // only when the view is found.
        FrameLayout back = (FrameLayout) activity.findViewById(R.id.back_btn);

        if(back != null){
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButton(stateContext);
                }
            });
        }

        FrameLayout write = (FrameLayout) activity.findViewById(R.id.write_btn);

        if(write != null){
            write.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWriteButton(stateContext, v);
                }
            });
        }

        mCurrentFilterType = Editor.getEditor().getFilterType();
        // The filter comes from the shared Editor so a filter chosen earlier in the session
        // appears selected; view is still null here if no inflater was available.
        EditFilterMenuHelper.setSelectedByImage(view, mCurrentFilterType, true);

        // A scroll is restored only when a nonzero offset was saved; posting defers it until after
        // the strip is laid out, since before layout it has no content width to scroll into.
        if (mScrollX > 0) {
            final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) activity.findViewById(R.id.id_horizon);
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.setScrollX(mScrollX);
                }
            });

        }

        return view;
    }

    @Override
    public void onExit(StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        if (activity != null) {

            // Saves the strip offset for the next onCreateView, then detaches the stamp-text
            // listener so its clicks no longer reach this state.
            mScrollX = ((HorizontalScrollView) activity.findViewById(R.id.id_horizon)).getScrollX();

            activity.findViewById(R.id.btn_stamp_text_edit).setOnClickListener(null);
        }
    }

    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        // With unsaved edits a dialog asks first: OK discards them through gotoBackScreen(true)
        // and Cancel only closes the dialog; with no edits it goes back without clearing. Returns
        // true to mark the back event handled.
        if (Editor.getEditor().isEdited()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    gotoBackScreen(stateContext, true);
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);

            builder.create().show();
        }
        else {
            gotoBackScreen(stateContext, false);
        }
        return true;
    }

    /**
     * Same confirmation flow as onBackClicked, except that when nothing is edited it also calls
     * activity.revertAngle before leaving; the confirmed-discard path does not.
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

                    gotoBackScreen(stateContext, true);
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);

            builder.create().show();
        }
        else {
            activity.revertAngle();
            gotoBackScreen(stateContext, false);
        }

    }

    /**
     * Confirms the edit: logs an event, switches from the edit header to the preview header, saves
     * the view ratio and moves to PreviewEditState.
     */
    private void onWriteButton(StateContext stateContext, View v){

        FAUtil.sendEvent("pic_confirm");

        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.saveViewRatio();
        activity.setState(PreviewEditState.getInstance());

    }

    /**
     * isClearEdit is true only after the user confirms discarding edits; in both cases the headers
     * are swapped and the activity returns to its top screen.
     */
    private void gotoBackScreen(final StateContext stateContext, boolean isClearEdit) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (isClearEdit) {
            activity.clearEditState();
        }
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.gotoTop();
    }

    @Override
    public boolean onMenuItemClicked(final StateContext stateContext, MenuItem item) {
        // Only the home item is handled, and false is returned in every case, even after the back
        // handling ran.
        if (item.getItemId() == android.R.id.home) {
            onBackClicked(stateContext, item);
        }
        return false;
    }

    @Override
    public void onViewClicked(final StateContext stateContext, View view) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        int id = view.getId();
        // The stamp-text button is checked first and leaves for StampTextSelectState without
        // touching the filter.
        if (id == R.id.btn_stamp_text_edit) {

            FAUtil.sendEvent("pic_stamp_text");
            activity.visibleHeaderView(false);
            activity.setState(StampTextSelectState.getInstance());
            return;
        }

        // A null type means the id is not a filter item, so the click falls through to the other
        // menus. Tapping the filter already applied skips setFilter and setEdited but still stores
        // it in Editor, refreshes the highlight and logs an event.
        ImageFilter.FilterType filterType = EditFilterMenuHelper.getImageFilterTypeById(id);
        if (filterType != null) {
            if (!filterType.equals(mCurrentFilterType)) {
                mCurrentFilterType = filterType;
                activity.setFilter(mCurrentFilterType);
                Editor.getEditor().setEdited(true);
            }

            Editor.getEditor().setFilter(mCurrentFilterType);
            // Clearing every item before selecting one keeps exactly one filter highlighted.
            EditFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
            EditFilterMenuHelper.setSelectedByImage(mWeakRootView.get(), mCurrentFilterType, true);

            FAUtil.sendEvent(FAUtil.getImageFilterAction(mCurrentFilterType));

            return;
        }

        // FILTER only logs, since this screen is already showing; PROJECTION chooses the animation
        // or projection state depending on activity.isEditAnimation.
        EditImageMainMenuHelper.EditImageMainMenuItem mainMenuItem = EditImageMainMenuHelper.getEnumById(id);
        if (mainMenuItem != null) {
            switch (mainMenuItem) {
                case FILTER:
                    FAUtil.sendEvent("pic_filter");
                    break;
                case PROJECTION:
                {
                    FAUtil.sendEvent("pic_projection");

                    if(activity.isEditAnimation()){
                        activity.setState(AnimationSelectState.getInstance());
                    }
                    else{
                        activity.setState(ProjectionEditState.getInstance());
                    }
                }
                break;
                case CROP:
                    FAUtil.sendEvent("pic_crop");
                    activity.setState(TypeCropEditState.getInstance());
                    break;
                case IMAGE_CORRECT:
                    FAUtil.sendEvent("pic_correction");
                    activity.setState(ImageCorrectionEditState.getInstance());
                    break;
            }

            return;
        }

        // Tapping an already selected switch does nothing. Selecting the filter switch only moves
        // the highlight; selecting the background switch also marks the image edited and leaves
        // for hue editing.
        if (id == R.id.filter_switch_button) {
            if (!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER)) {
                EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
                EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER, true);
            }
        }
        else if (id == R.id.background_switch_button) {
            if (!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND)) {
                EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
                EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND, true);
                Editor.getEditor().setEdited(true);
                gotoHueEdit(stateContext);
            }
        }
    }

    /**
     * Logs the background-colour event and hands control to HueEditState.
     */
    void gotoHueEdit(final StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        FAUtil.sendEvent("pic_backcolor");
        activity.setState(HueEditState.getInstance());
    }



    /**
     * No items are added here; returning true still lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    /**
     * Height changes need no handling on this screen.
     */
    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext) {
        // Null means this state supplies no gesture handling.
        return null;
    }

    /**
     * Picks menu corner backgrounds for the given Configuration.orientation value. Values other
     * than portrait and landscape leave both backgrounds as they are. Both menu views must exist
     * in the activity.
     */
    public void changeCorner(EditMainActivity2 mainActivity, int orientation ){
        LinearLayout mainMenu = (LinearLayout) mainActivity.findViewById(R.id.edit_image_main_menu);
        LinearLayout subMenu = (LinearLayout) mainActivity.findViewById(R.id.edit_image_sub_menu);


        // Landscape gives the sub menu the top-corner background and the main menu the
        // bottom-corner one; portrait uses the zero variants of the same pair.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subMenu.setBackground(mainActivity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            mainMenu.setBackground(mainActivity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        }
        else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            subMenu.setBackground(mainActivity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            mainMenu.setBackground(mainActivity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }

}
