/*
 * Runs the editor step where the user picks the camera view for the second-to-last point of an
 * animation, or the third-to-last when the animation id is 4. The one shared instance is handed to
 * the activity, and onCreateView does the setup: it adds an indicator panel over the edit
 * container, swaps in the light toolbar and moves the view to the chosen point. The gesture
 * listener it builds fades that panel out on the first touch. Done either writes the current
 * rotation and angle of view into the chosen point, or cancel restores the terminal point; then
 * gotoBeforeState restores the toolbars and switches to the state last passed to setReturnState.
 */
package com.calnotor.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector2;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.calnotor.animation.ViewPoint;
import com.calnotor.utils.AnimationUtil;
import com.calnotor.utils.ToolBarUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class AnimationLastEditState implements EditState {
    /**
     * Length in milliseconds of the indicator fade. It is also the delay before the indicator is
     * removed, so removal happens as the fade ends.
     */
    private static final int FADEOUT_ANIMATION_TIME = 500;
    private static final Logger LOG = new Logger(AnimationLastEditState.class.getSimpleName());
    /**
     * Created eagerly and reused for every visit, so each field below keeps its value between
     * visits until onCreateView or the exit path overwrites it.
     */
    private static final AnimationLastEditState sSingleton = new AnimationLastEditState();
    /**
     * Held weakly so this long-lived instance does not keep the activity or the inflated views
     * alive after they are gone.
     */
    private WeakReference<EditMainActivity2> mWeakActivity;
    private WeakReference<ViewGroup> mWeakIndicator;
    private GestureDetector.OnGestureListener mOnGestureListener;
    private EditState mReturnState;
    private ViewPoint mEditViewPoint;
    /**
     * Offsets counted back from the end of the view-point list: with 5 points, pos is 5-2=3
     * normally and 5-3=2 for animation 4.
     */
    private final int EDIT_POSITION = 2;
    private final int EDIT_POSITION_ANIMATION_4 = 3;
    private final int ANIMATION_4 = 4;
    /**
     * Title text size saved before the French-only override, so it can be restored on exit; 0
     * means there is nothing to restore.
     */
    private float mTitleTextSize = 0;
    /**
     * Non-null while a fade is running, which stops the many gesture callbacks from starting a
     * second fade.
     */
    AlphaAnimation mIndicatorFadeoutAnimation = null;

    private AnimationLastEditState() {
        LOG.i("AnimationLastEditState()");
    }

    /**
     * Null before onCreateView has stored an activity, or once the activity has been collected;
     * callers check for this.
     */
    private EditMainActivity2 getActivity() {
        LOG.i("getActivity()");
        if(mWeakActivity == null){
            return null;
        }
        return mWeakActivity.get();
    }

    public void setReturnState(EditState state) {
        LOG.i("setReturnState()");
        mReturnState = state;
    }

    public static AnimationLastEditState getInstance() {
        LOG.i("getInstance()");
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    @Override
    public View onCreateView(StateContext context, ViewGroup parent) {
        LOG.i("onCreateView()");
        // The context must be backed by EditMainActivity2, or this cast throws.
        EditMainActivity2 activity = (EditMainActivity2)context.getActivity();
        View view = null;

        if(activity != null) {
            activity.setGestureEnabled(true);
            mWeakActivity = new WeakReference<>(activity);

            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (factory != null) {
                if (parent != null) {
                    // Clears the previous tool panel. The indicator itself is not added here but
                    // to edit_main_container below.
                    parent.removeAllViews();
                }
                // Inflated without a parent because it is attached by addView below. Its root is
                // cast to ViewGroup on the next line.
                view = factory.inflate(R.layout.edit_effect_menu_animation_last_edit, null);

                if (view != null) {
                    // Kept so hideIndicator can remove it later and onCreateOptionsMenu can tell
                    // whether it is still shown.
                    mWeakIndicator = new WeakReference<>((ViewGroup) view);
                    final ViewGroup container = activity.findViewById(R.id.edit_main_container);
                    container.addView(view);
                    View title = view.findViewById(R.id.animation_last_edit_info_text);
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                }
            }

            Toolbar toolbar = activity.findViewById(R.id.edit_tool_bar);
            Toolbar toolbarLight = activity.findViewById(R.id.edit_tool_bar_light);
            if (toolbarLight != null) {
                Resources resource = activity.getResources();
                toolbarLight.setBackgroundColor(resource.getColor(R.color.image_correntin_edit_main_bar_background));
                activity.setSupportActionBar(toolbarLight);
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.btn_close_white_normal);
                ToolBarUtil.initTitleBar(activity);
                toolbarLight.setVisibility(View.VISIBLE);
                // Shifts the light toolbar up by the header margin; gotoBeforeState sets a
                // positive translation of the same size before hiding it.
                toolbarLight.setTranslationY(-resource.getDimension(R.dimen.edit_header_top_margin));
            }
            toolbar.setVisibility(View.GONE);

            TextView toolBarTitle = activity.findViewById(R.id.edit_tool_bar_title_light);
            if (toolBarTitle != null) {
                toolBarTitle.setVisibility(View.VISIBLE);
                toolBarTitle.setText(LocalizationUtil.getLocalizedResource(R.string.edit_animation_last_position));
                toolBarTitle.setTextColor(activity.getResources().getColor(R.color.image_correntin_edit_main_bar_text));
                String language = Locale.getDefault().getLanguage();
                // Reset first so a size saved on an earlier visit is not restored by mistake.
                mTitleTextSize = 0;
                // Only a French locale gets the smaller title size, and only then is the old size
                // saved for gotoBeforeState.
                if(language.equals("fr")){
                    mTitleTextSize =  toolBarTitle.getTextSize();
                    toolBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.animation_last_edit_title_size));
                }
            }

            activity.showAnimationPlayButton(false);

            // Every gesture except a long press starts the indicator fade. Each callback returns
            // false, so the listener claims none of the events.
            mOnGestureListener = new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    LOG.i("onCreateView() onDown()");
                    hideIndicatorWithAnimation();
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {
                    hideIndicatorWithAnimation();
                }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    hideIndicatorWithAnimation();
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    hideIndicatorWithAnimation();
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    hideIndicatorWithAnimation();
                    return false;
                }
            };

            activity.setLimitViewRotation(false);

            AnimationInfo info = activity.getAnimationInfo();
            if( info != null) {
                List<ViewPoint> viewPoints = info.getViewPoints();

                // Position is clamped at 0 for short lists: with 1 point, 1-2=-1 becomes 0.
                int count = viewPoints.size();
                int pos = count - EDIT_POSITION;
                if (info.animationId == ANIMATION_4) {
                    pos = count - EDIT_POSITION_ANIMATION_4;
                }
                if (pos < 0) {
                    pos = 0;
                }

                LOG.d(String.format("edit animation id:%d pos:%d, count:%d", info.animationId, pos, count));

                // Remembered so that finishEdit writes the user's rotation and angle of view into
                // this same ViewPoint object.
                mEditViewPoint = viewPoints.get(pos);
                activity.setViewPoosition(mEditViewPoint);
            }

            activity.visibleStampTextButton(false);
            activity.visibleSelectImageButton(false);
            activity.visibleHeaderView(false);
        }

        return view;
    }

    @Override
    public void onExit(StateContext context) {
        LOG.i("onExit()");
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext context, Menu menu) {
        LOG.i("onCreateOptionsMenu()");
        // Cleared first so items from the previous state's menu do not remain.
        menu.clear();
        MenuInflater inflater = context.getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_edit_done, menu);

        // The done item stays disabled while the indicator is showing. hideIndicator posts
        // invalidateOptionsMenu after clearing the reference, so the rebuilt menu leaves the item
        // enabled.
        ViewGroup indicator = getIndicatorView();
        if(indicator != null){
            MenuItem item = menu.findItem(R.id.next_text);
            item.setEnabled(false);
            item.getMenuInfo();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext context, Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }

    @Override
    public boolean onBackClicked(StateContext context, MenuItem item) {
        LOG.i("onBackClicked()");
        // Back discards the change: the view returns to the terminal point before leaving the
        // state.
        cancelEdit();
        gotoBeforeState();
        return true;
    }

    @Override
    public boolean onMenuItemClicked(StateContext context, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));

        // Home takes the back path and next_text takes the done path; other ids are ignored. The
        // method returns false in every case.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackClicked(context, item);
                break;

            case R.id.next_text:
                finishEdit();
                gotoBeforeState();
                break;
        }
        return false;
    }

    @Override
    public void onViewClicked(StateContext context, View v) {
        LOG.i("onViewClicked()");
        EditMainActivity2 activity = (EditMainActivity2) context.getActivity();

        int id = v.getId();

        switch (id) {
            case R.id.cancel_btn:
                cancelEdit();
                gotoBeforeState();
                break;

            case R.id.finish_btn:
                finishEdit();
                gotoBeforeState();
                break;
        }
    }

    @Override
    public void onHeightChanged(StateContext context, int base, int current) {
        LOG.i("onHeightChanged()");
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext context) {
        return mOnGestureListener;
    }

    private void cancelEdit() {
        LOG.i("cancelEdit()");
        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            // Stops any fling before the reset, so leftover motion does not move the view away
            // from the terminal point.
            activity.stopFling();

            ViewPoint viewPoint = activity.getAnimationInfo().terminalPoint();
            activity.setViewPoosition(viewPoint);
        }
    }

    private void finishEdit() {
        LOG.i("finishEdit()");
        Editor editor = Editor.getEditor();
        // The editor is marked as edited even when the activity is already gone.
        editor.setEdited(true);

        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            // Stops the fling so the rotation and angle read below are the final values.
            activity.stopFling();

            if (mEditViewPoint != null) {
                AnimationInfo animationInfo = activity.getAnimationInfo();
                Vector2 rotation = activity.getViewRotation();
                // The y component is sign-flipped before being stored into the chosen view point.
                rotation.y *= -1;

                mEditViewPoint.rotation = rotation;
                // Converts the view's position angle for the animation's projection type before
                // storing it as the point's angle of view.
                mEditViewPoint.angleOfView = AnimationUtil.getAngleOfViewAtViewToAnimation(activity.getViewPositionAngle(), animationInfo.projectionType);
            }
        }
    }

    /**
     * Restores the toolbars, title, header, indicator and play button, and switches state only at
     * the end, so the return state starts from the restored screen.
     */
    private void gotoBeforeState() {
        LOG.i("gotoBeforeState()");
        EditMainActivity2 activity = getActivity();

        Toolbar toolbar = activity.findViewById(R.id.edit_tool_bar_light);
        if (toolbar != null) {
            // Replaces the close icon set on entry with a black left arrow; progress 1 draws the
            // arrow fully.
            DrawerArrowDrawable drawable = new DrawerArrowDrawable(activity);
            drawable.setDirection(DrawerArrowDrawable.ARROW_DIRECTION_LEFT);
            drawable.setProgress(1);
            drawable.setColor(Color.BLACK);
            activity.getSupportActionBar().setHomeAsUpIndicator(drawable);
            toolbar.setTranslationY(activity.getResources().getDimension(R.dimen.edit_header_top_margin));
            toolbar.setVisibility(View.GONE);
        }

        TextView toolBarTitle = activity.findViewById(R.id.edit_tool_bar_title_light);

        // Restores the title size only if onCreateView saved one, then clears the saved value so
        // it is not applied twice.
        if (mTitleTextSize != 0 && toolBarTitle != null) {
            toolBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
            mTitleTextSize = 0;
        }

        toolbar = activity.findViewById(R.id.edit_tool_bar);
        if(toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ToolBarUtil.initTitleBar(activity);
        }
        activity.visibleHeaderView(true);
        // Removes the indicator at once, without the fade.
        hideIndicator();
        activity.showAnimationPlayButton(true);
        activity.setState(mReturnState);
    }

    private void hideIndicator() {
        LOG.i("hideIndicator()");
        final EditMainActivity2 activity = getActivity();
        if(activity != null) {
            // Posted so the menu is rebuilt after this method has cleared mWeakIndicator. The done
            // item then comes back enabled.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.invalidateOptionsMenu();
                }
            });

        }
        // Every path below ends with mWeakIndicator cleared, whether the view was collected,
        // already detached, or removed here.
        if(mWeakIndicator == null){
            return;
        }
        ViewGroup indicator = mWeakIndicator.get();
        if(indicator == null){
            mWeakIndicator = null;
            return;
        }

        ViewGroup viewGroup = (ViewGroup)indicator.getParent();
        if(viewGroup == null){
            mWeakIndicator = null;
            return;
        }

        viewGroup.removeView(indicator);
        mWeakIndicator = null;
    }

    private void hideIndicatorWithAnimation() {
        LOG.i("hideIndicatorWithAnimation()");
        // Returns early if a fade is already running, or if the indicator is gone, so a burst of
        // touch events runs the fade and removal only once.
        if(mIndicatorFadeoutAnimation != null){
            return;
        }
        if(mWeakIndicator == null){
            return;
        }
        ViewGroup indicator = mWeakIndicator.get();
        if(indicator == null){
            mWeakIndicator = null;
            return;
        }
        // Fades from fully opaque to transparent over the fade time.
        mIndicatorFadeoutAnimation = new AlphaAnimation(1,0);
        mIndicatorFadeoutAnimation.setDuration(FADEOUT_ANIMATION_TIME);
        indicator.startAnimation(mIndicatorFadeoutAnimation);
        // Posted on the indicator with the same delay as the fade. It removes the view after the
        // fade and clears the guard so a later entry can fade again.
        indicator.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideIndicator();
                mIndicatorFadeoutAnimation = null;
                }
        }, FADEOUT_ANIMATION_TIME);
    }

    /**
     * Null when no indicator was inflated, or once hideIndicator has removed it.
     */
    private ViewGroup getIndicatorView() {
        LOG.i("getIndicatorView()");
        if(mWeakIndicator == null){
            return null;
        }
        return mWeakIndicator.get();

    }
}
