/*
 * Singleton edit state that lets the user choose a sphere background, either an image or a color.
 * onCreateView inflates the two-button menu, routes both buttons and the activity's next text to
 * onViewClicked, switches to the light toolbar, records the editor's projection type, background
 * type and color as a snapshot, and opens the dialog. Confirming through the next text or the back
 * action reads the background now chosen in the activity, and calls Editor.setProjection only when
 * it differs from that snapshot. Back also returns to the activity's previous state. Because one
 * instance is reused, every onCreateView overwrites the snapshot and the button references.
 */
package com.calnotor.edit;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.model.Projection;
import com.calnotor.utils.ToolBarUtil;
import com.pelvilia.view.CheckableImageView;

import java.lang.ref.WeakReference;

public class BackgroundEditState implements EditState {
    private static final int NUM_OF_MENU_ITEMS = 2;
    protected Projection.ProjectionType mCurrentProjectionType;

    protected Projection.ProjectionType mInitialProjectionType;
    protected Projection.BackgroundType mInitialBgType;
    protected int mInitialBgColor;

    private StateContext mStateContext;

    /**
     * One slot per menu button, in the same order as sEditMenuButtonArrayId. The references are
     * weak so the static singleton does not keep the inflated views reachable.
     */
    private WeakReference<? extends Checkable>[] mEditMenuButtonArray = new WeakReference[NUM_OF_MENU_ITEMS];

    private static BackgroundEditState sSingleton = new BackgroundEditState();
    public static BackgroundEditState getInstance() {
        return sSingleton;
    }

    private BackgroundEditState() {}
    private static int[] sEditMenuButtonArrayId =
        {R.id.image_btn, R.id.color_btn};

    @Override
    public void init() {
    }

    @Override
    public View onCreateView(StateContext stateContext, ViewGroup parentView) {
        // The editor is marked as edited as soon as this menu opens, before the user changes
        // anything.
        Editor.getEditor().setEdited(true);
        View v = null;
        // Final copy so the anonymous click listener below can capture the context.
        final StateContext stateContext1 = stateContext;

        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if(activity != null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null){
                if(parentView != null){
                    parentView.removeAllViews();
                    // The container is emptied and resized to the effect-menu height before
                    // inflating into it. Because a parent is passed, inflate attaches the layout
                    // and returns that parent, so later lookups search inside it.
                    parentView.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.edit_effect_menu_height);
                }
                v = inflater.inflate(R.layout.edit_effect_menu_background, parentView);

                if(v!=null){
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onViewClicked(stateContext1, view);
                        }
                    };

                    TextView nextText =
                            (TextView)activity.findViewById(R.id.next_text);
                    // The next text gets the same listener as the buttons, so onViewClicked tells
                    // them apart by view id.
                    if(nextText != null) {
                        nextText.setOnClickListener(clickListener);
                    }

                    CheckableImageView button;
                    for(int i=0;i<NUM_OF_MENU_ITEMS;i++){
                        button = v.findViewById(sEditMenuButtonArrayId[i]);
                        if(button != null) {
                            // A button missing from the layout leaves its slot unset.
                            mEditMenuButtonArray[i] =
                                    new WeakReference<CheckableImageView>(button);
                            button.setOnClickListener(clickListener);
                        }
                    }
                }
            }
            Toolbar toolbar = (Toolbar)activity.findViewById(R.id.edit_tool_bar);
            Toolbar toolbarLight = (Toolbar)activity.findViewById(R.id.edit_tool_bar_light);
            // The light toolbar becomes the action bar with no up arrow, and the regular toolbar
            // is hidden.
            if(toolbarLight != null) {
                activity.setSupportActionBar(toolbarLight);
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ToolBarUtil.initTitleBar(activity);
            }
            toolbar.setVisibility(View.GONE);
            TextView nextText =
                    (TextView)activity.findViewById(R.id.next_text);
            if(nextText != null){
                // The next text is hidden here even though it received a listener above, so the
                // confirm path below runs only once it is shown again.
                nextText.setVisibility(View.GONE);
                nextText.setText(LocalizationUtil.getLocalizedResource(R.string.timelapse_next_button));
                nextText.setTextColor(activity.getResources().getColor(R.color.navi_next));
            }

            // INVISIBLE rather than GONE keeps the layout space of the background menu.
            activity.findViewById(R.id.background_menu).setVisibility(View.INVISIBLE);

            final Editor editor = Editor.getEditor();
            // Snapshot taken before the dialog opens, so later comparisons measure only what
            // changed during this visit.
            mCurrentProjectionType = mInitialProjectionType = editor.getProjectionType();
            mInitialBgType = editor.getBackgroundType();
            mInitialBgColor = editor.getBackgroundColor();
            // Kept so dialogResult can reach the context without a parameter.
            mStateContext = stateContext;

            ((EditMainActivity2)stateContext.getActivity()).showDialog();
        }
        return v;
    }

    /**
     * Checks v and unchecks every other stored button, making the menu act like a radio group. A
     * view that is not Checkable, such as a plain text view, leaves all buttons untouched.
     */
    private void setExclusiveChecked(View v) {
        if (v instanceof Checkable) {
            ((Checkable) v).setChecked(true);

            WeakReference<? extends Checkable>[] buttons =
                    mEditMenuButtonArray;
            for (WeakReference<? extends Checkable> button : buttons) {
                Checkable ckbtn = button.get();
                if (ckbtn != null && ckbtn != v) {
                    ckbtn.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onExit(StateContext stateContext) {
    }

    @Override
    public void onViewClicked(final StateContext stateContext, View v) {
        int id = v.getId();
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        setExclusiveChecked(v);

        if (id == R.id.next_text) {
            // The background applies only to these three sphere projections. Any other projection
            // is committed with background NONE and color 0.
            if (mCurrentProjectionType == Projection.ProjectionType.MIRROR_BALL ||
                    mCurrentProjectionType == Projection.ProjectionType.EQUIRECTANGULAR ||
                    mCurrentProjectionType == Projection.ProjectionType.SPLIT) {
                Projection.BackgroundType backgroundType = activity.getSphereBackgroundType();
                int backgroundColor = 0;
                // The color is read only for COLOR backgrounds, so an image background is
                // committed with color 0.
                if (backgroundType == Projection.BackgroundType.COLOR) {
                    backgroundColor = activity.getSphereBackgroundColor();
                }
                // && binds tighter than ||, so a color change counts only when the type is COLOR.
                // For example, snapshot COLOR 0xFF0000 with current COLOR 0x00FF00 commits;
                // snapshot COLOR with current IMAGE commits because the type differs.
                if (mCurrentProjectionType != mInitialProjectionType ||
                        backgroundType != mInitialBgType ||
                        backgroundType == Projection.BackgroundType.COLOR &&
                        backgroundColor != mInitialBgColor) {
                    Editor.getEditor().setProjection(mCurrentProjectionType, backgroundType, backgroundColor);
                }
            } else {
                if (mCurrentProjectionType != mInitialProjectionType) {
                    Editor.getEditor().setProjection(mCurrentProjectionType, Projection.BackgroundType.NONE, 0);
                }
            }
        } else {
            // Both tab indicators are hidden first, so exactly one is visible after a button tap.
            activity.findViewById(R.id.tab_current_image).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.tab_current_color).setVisibility(View.INVISIBLE);

            if (id == R.id.color_btn) {
                activity.findViewById(R.id.tab_current_color).setVisibility(View.VISIBLE);
                ((EditMainActivity2) stateContext.getActivity()).showDialog();
            } else if (id == R.id.image_btn) {
                activity.findViewById(R.id.tab_current_image).setVisibility(View.VISIBLE);
                ((EditMainActivity2) stateContext.getActivity()).setSphereBackgroundImage();
            } else {
                Log.d("", "unknown selected id for projectionEditState");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        // Returning true keeps the options menu displayed, although no items are added.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemClicked(final StateContext stateContext, MenuItem item) {
        // Only the home/up item is handled; any other id returns false so it is passed on.
        switch (item.getItemId()){
            case android.R.id.home:
                return onBackClicked(stateContext, item);
        }
        return false;
    }

    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        // Commits with the same change test as the next text, then always leaves this state for
        // the activity's previous one, even when nothing changed.
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        // call OK on back key button, not cancel
        if (mCurrentProjectionType == Projection.ProjectionType.MIRROR_BALL ||
                mCurrentProjectionType == Projection.ProjectionType.EQUIRECTANGULAR ||
                mCurrentProjectionType == Projection.ProjectionType.SPLIT) {
            Projection.BackgroundType backgroundType = activity.getSphereBackgroundType();
            int backgroundColor = 0;
            if (backgroundType == Projection.BackgroundType.COLOR) {
                backgroundColor = activity.getSphereBackgroundColor();
            }
            if (mCurrentProjectionType != mInitialProjectionType ||
                    backgroundType != mInitialBgType ||
                    backgroundType == Projection.BackgroundType.COLOR &&
                    backgroundColor != mInitialBgColor) {
                Editor.getEditor().setProjection(mCurrentProjectionType, backgroundType, backgroundColor);
            }
        } else {
            if (mCurrentProjectionType != mInitialProjectionType) {
                Editor.getEditor().setProjection(mCurrentProjectionType, Projection.BackgroundType.NONE, 0);
            }
        }
        stateContext.setState(activity.getBeforeState());
        return true;
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current){
    }

    /**
     * Returns to the previous state without running the commit check, casting the stored context
     * straight to the activity.
     */
    public void dialogResult(){
        EditMainActivity2 activity = (EditMainActivity2)this.mStateContext;
        activity.setState(activity.getBeforeState());
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext){
        // No gesture handling while this state is active.
        return null;
    }
}
