/*
 * Runs the edit step where the user turns the view to choose the camera position for one animation
 * view point, using one shared instance. The view point is read when the view is created and the
 * return state when leaving, so both setters need to be called before the state is entered.
 * onCreateView adds an overlay with a hint indicator and a finish button that stays disabled until
 * the first gesture fades the indicator out. Finish stores the current rotation, angle of view and
 * a square sphere thumbnail in the view point, then goes back; cancel or back only stops any fling
 * and goes back.
 */
package com.calnotor.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector2;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.calnotor.animation.ViewPoint;
import com.calnotor.utils.AnimationUtil;
import com.calnotor.utils.ToolBarUtil;

import java.lang.ref.WeakReference;

public class AnimationEditPositionState implements EditState {

    private final static Logger LOG = new Logger(AnimationEditPositionState.class.getSimpleName());
    /**
     * Created eagerly and reused, so fields such as the view point and return state keep their
     * last values between entries until they are overwritten.
     */
    private static AnimationEditPositionState sSingleton = new AnimationEditPositionState();

    /**
     * In milliseconds; used both as the fade length and as the delay before the indicator is
     * removed, so removal follows the end of the fade.
     */
    private static final int FADEOUT_ANIMATION_TIME = 500;

    private EditState mReturnState;
    private ViewPoint mViewPoint;

    /**
     * Non-null only while a fade is running, which keeps a burst of gesture callbacks from
     * starting a second fade.
     */
    AlphaAnimation mIndicatorFadeoutAnimation = null;

    /**
     * Weak references let the shared instance outlive the activity and its views without keeping
     * them alive.
     */
    private WeakReference<EditMainActivity2> mWeakActivity;
    private WeakReference<View> mWeakRoot;
    private WeakReference<View> mWeakIndicator;
    private WeakReference<View> mWeakFinishButton;

    public void setViewPoint(ViewPoint viewPoint) {
        LOG.i("setViewPoint()");
        mViewPoint = viewPoint;
    }

    /**
     * Returns null if no view has been created yet or the activity has been collected.
     */
    private EditMainActivity2 getActivity() {
        LOG.i("getActivity()");
        if (mWeakActivity == null) {
            return null;
        }
        return mWeakActivity.get();
    }

    public void setReturnState(EditState state) {
        LOG.i("setReturnState()");
        mReturnState = state;
    }

    private AnimationEditPositionState() {
        LOG.i("AnimationEditPositionState()");
    }

    public static AnimationEditPositionState getInstance() {
        LOG.i("getInstance()");
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup container) {
        LOG.i("onCreateView()");
        View root = null;
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (activity != null) {
            activity.setGestureEnabled(true);

            mWeakActivity = new WeakReference<EditMainActivity2>(activity);

            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                if (container != null) {
                    // The container is only emptied; the overlay itself is attached to
                    // edit_main_container below, not to this container.
                    container.removeAllViews();
                }
                // Inflated without a parent, so it is attached by hand to the activity's main
                // layout.
                root = layoutInflater.inflate(R.layout.edit_effect_menu_animation_edit_position, null);
                if (root != null) {

                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnimationEditPositionState.this.onViewClicked(stateContext, view);
                        }
                    };

                    mWeakRoot = new WeakReference<View>(root);

                    View indicatorView = root.findViewById(R.id.indicator_layout);
                    mWeakIndicator = new WeakReference<View>(indicatorView);

                    ViewGroup mainLayout = (ViewGroup) activity.findViewById(R.id.edit_main_container);
                    mainLayout.addView(root);

                    View v = root.findViewById(R.id.finish_btn);
                    mWeakFinishButton = new WeakReference<View>(v);
                    // Disabled until hideIndicator enables it, so at least one gesture is needed
                    // before the position can be confirmed.
                    v.setEnabled(false);
                    v.setOnClickListener(clickListener);
                    v = root.findViewById(R.id.cancel_btn);
                    v.setOnClickListener(clickListener);
                }
            }

            if (ToolBarUtil.isShowing(activity)) {
                ToolBarUtil.hideTitleBar(activity);
            }
            activity.showAnimationPlayButton(false);

            // Rebuilt on each onCreateView, so getOnGestureListener returns null before the first
            // view creation; every callback except long press starts the indicator fade.
            mOnGestureListener = new GestureDetector.OnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    LOG.i("onCreateView() onDown()");
                    hideIndicatorWithAnimation();
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    LOG.i("onCreateView() onShowPress()");
                    hideIndicatorWithAnimation();
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    LOG.i("onCreateView() onSingleTapUp()");
                    hideIndicatorWithAnimation();
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    hideIndicatorWithAnimation();
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    LOG.i("onCreateView() onLongPress()");
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    LOG.i("onCreateView() onFling()");
                    hideIndicatorWithAnimation();
                    return false;
                }
            };

            // Passes the stored view point to the activity, which is why setViewPoint has to come
            // before this state's view is created.
            activity.setViewPoosition(mViewPoint);
        }
        return root;
    }

    @Override
    public void onExit(StateContext stateContext) {
        LOG.i("onExit()");
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onCreateOptionMenu()");
        // Clearing the menu leaves no options-menu items while this state is shown.
        menu.clear();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }

    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        LOG.i("onBackClicked()");
        // Stops any fling first; the view point is not touched, so the position picked so far is
        // dropped.
        cancelEdit();
        gotoBeforeState();
        return true;
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));

        switch (item.getItemId()) {
        case R.id.next_text:
            finishEditAndGotoBeforeState();
            break;
        case android.R.id.home:
            onBackClicked(stateContext, item);
            break;
        default:
            break;
        }
        // Reports false even when an item was handled.
        return false;
    }

    @Override
    public void onViewClicked(StateContext stateContext, View v) {
        LOG.i("onViewClicked()");
        switch (v.getId()) {
        case R.id.cancel_btn:
            // A null item is passed; onBackClicked does not read it.
            onBackClicked(stateContext, null);
            break;
        case R.id.finish_btn:
            finishEditAndGotoBeforeState();
            break;
        default:
            break;
        }
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {
        LOG.i("onHeightChanged()");
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext) {
        return mOnGestureListener;
    }

    private void cancelEdit() {
        LOG.i("cancelEdit()");
        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            activity.stopFling();
        }
    }

    private void finishEditAndGotoBeforeState() {
        LOG.i("finishEditAndGotoBeforeState()");

        Editor.getEditor().setEdited(true);

        final EditMainActivity2 activity = getActivity();
        if (activity != null) {
            activity.showProgressDialog();
            // launch fling cancelation
            activity.stopFling();
        }

        // The view point is updated only when both the view point and the activity are present.
        if (mViewPoint != null && activity != null) {
            AnimationInfo animationInfo = activity.getAnimationInfo();
            Vector2 rotation = activity.getViewRotation();
            // The y component is negated before storing, e.g. a view rotation of (30, 15) is
            // stored as (30, -15).
            rotation.y *= -1d;
            mViewPoint.rotation = rotation;
            // The view angle is converted to an animation angle for the animation's projection
            // type.
            mViewPoint.angleOfView = AnimationUtil.getAngleOfViewAtViewToAnimation(activity.getViewPositionAngle(), animationInfo.projectionType);

            // Leaving the state waits for the capture; the thumbnail is set in the callback and
            // the dialog and state switch are posted to the activity handler rather than run in
            // the callback.
            activity.captureSpherebitmap(new OpenGLRenderer.OnCaptureBitmapListener() {
                @Override
                public void onCaptureBitmap(Bitmap bmp) {
                    int thumbnailSize = (int) activity.getResources().getDimension(R.dimen.edit_animation_thumbnail_item_width);
                    // Scales and center-crops to a square the size of the item width, e.g. a width
                    // of 120 gives a 120 by 120 thumbnail.
                    bmp = ThumbnailUtils.extractThumbnail(bmp, thumbnailSize, thumbnailSize);

                    mViewPoint.image = bmp;

                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideProgressDialog();
                            gotoBeforeState();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shared by cancel and finish: removes the overlay, shows the play button again and switches
     * to the saved return state.
     */
    private void gotoBeforeState() {
        LOG.i("gotoBeforeState()");
        EditMainActivity2 activity = getActivity();
        if (mWeakRoot != null) {
            View root = mWeakRoot.get();
            if (root != null) {
                ViewGroup parent = (ViewGroup) root.getParent();
                if (parent != null) {
                    parent.removeView(root);
                }
            }
        }
        activity.showAnimationPlayButton(true);
        activity.setState(mReturnState);
    }

    /**
     * Enables the finish button through the handler, then removes the indicator; the weak
     * reference is cleared on every path that reaches the indicator check, so the indicator is
     * removed at most once.
     */
    private void hideIndicator() {
        LOG.i("hideIndicator()");
        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    View finishButton = mWeakFinishButton.get();
                    if (finishButton != null) {
                        finishButton.setEnabled(true);
                    }
                }
            });
        }
        if (mWeakIndicator == null) {
            return;
        }
        View indicator = mWeakIndicator.get();
        if (indicator == null) {
            mWeakIndicator = null;
            return;
        }
        ViewGroup parent = (ViewGroup) indicator.getParent();
        if (parent == null) {
            mWeakIndicator = null;
            return;
        }
        parent.removeView(indicator);
        mWeakIndicator = null;
    }

    private void hideIndicatorWithAnimation() {
        // Only one fade runs at a time; scroll events arriving during it are ignored.
        if (mIndicatorFadeoutAnimation != null) {
            return;
        }
        // Once hideIndicator has cleared the reference, later gestures no longer fade or enable
        // anything.
        if (mWeakIndicator == null) {
            return;
        }
        View indicator = mWeakIndicator.get();
        if (indicator == null) {
            mWeakIndicator = null;
            return;
        }
        // Fades from fully opaque to transparent; the view is removed afterwards rather than left
        // invisible.
        mIndicatorFadeoutAnimation = new AlphaAnimation(1f, 0);
        mIndicatorFadeoutAnimation.setDuration(FADEOUT_ANIMATION_TIME);
        indicator.startAnimation(mIndicatorFadeoutAnimation);
        indicator.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideIndicator();
                // Cleared after removal, but with the indicator reference already gone no new fade
                // can start.
                mIndicatorFadeoutAnimation = null;
            }
        }, FADEOUT_ANIMATION_TIME);
    }

    /**
     * Set in onCreateView and handed out by getOnGestureListener.
     */
    private GestureDetector.OnGestureListener mOnGestureListener;
}
