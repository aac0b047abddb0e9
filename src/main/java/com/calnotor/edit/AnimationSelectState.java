/*
 * Runs the animation-selection screen of the image editor as one shared edit state. onCreateView
 * inflates the menu into the given root, wires the custom, ten preset and auto buttons, the speed
 * slider and the header buttons, and restores the previous selection and scroll position. A tapped
 * button resolves to an AnimationInfo, which is kept in mCurrentAnimationInfo and handed to the
 * activity for playback. The slider maps its progress to a duration factor that is stored both
 * here and in the activity. The auto animation is built on a background task and stored in the
 * activity when it finishes. Helpers reach the activity and root only through the weak references
 * that onCreateView sets, so they return early or do nothing until that call has run.
 */
package com.calnotor.edit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.galvitro.convertlibrary.tween.TweenOperation;
import com.calnotor.animation.ViewPoint;
import com.calnotor.animation.ViewPointGenerator;
import com.calnotor.animation.ViewPointPlayer;
import com.calnotor.edit.helper.EditImageAnimationExistMenuHelper;
import com.calnotor.edit.helper.EditImageMainMenuHelper;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.HintView;

import java.lang.ref.WeakReference;

/**
 * Besides the edit-state lifecycle, it receives tween invalidation and view-point prepare and
 * completion callbacks. All of these reach the activity through the same weak reference.
 */
public class AnimationSelectState implements EditState, EditState.ObjectTappable
        , ViewPointPlayer.ViewPointCompletionCallback, ViewPointPlayer.ViewPointPrepareCallback
        , TweenOperation.OnInvalidationListener
{
    private static final Logger LOG = new Logger(AnimationSelectState.class.getSimpleName());

    /**
     * Delay in milliseconds before the "auto animation ready" toast is shown once background
     * generation ends.
     */
    private static final int TOAST_SLEEP_TIME_AT_STOP = 500;
    /**
     * Size of mEditMenuButtonArray. It matches the twelve entries of each parallel id array at the
     * end of the class.
     */
    private static final int NUM_OF_MENU_ITEMS = 12;

    /**
     * Upper bound for the stored trial counter in countUpTrial. Once the counter reaches this
     * value it is no longer incremented.
     */
    private static final int FREE_TRIAL_COUNT = 3;

    /**
     * The slider maps to a speed factor between SPEED_1_3 and SPEED_3, and SPEED_1 sits at the
     * slider's centre.
     */
    private static final double SPEED_1 = 1.0;
    private static final double SPEED_1_3 = 1.0 / 3;
    private static final double SPEED_3 = 3.0;

    /**
     * Created eagerly and reused for every visit to this screen, so fields such as mScrollPosition
     * and mAnimationDurationFactor carry over between visits unless init() resets them.
     */
    private static AnimationSelectState sSingleton = new AnimationSelectState();

    public static AnimationSelectState getInstance() {
        LOG.i("getInstance()");
        return sSingleton;
    }

    /**
     * Returns null if onCreateView has not yet stored an activity, or if the stored activity has
     * been garbage-collected. Callers check for null before use.
     */
    private EditMainActivity2 getActivity() {
        LOG.i("getActivity()");
        if( mWeakActivity == null ) return null;
        return mWeakActivity.get();
    }

    /**
     * Resets the per-session fields to their starting values: factor 1.0, scroll 0, no selection,
     * no pending auto tap and no toast. The stored activity and root references are left
     * untouched.
     */
    @Override
    public void init() {
        LOG.i("init()");
        mAnimationDurationFactor = 1.0;
        mScrollPosition = 0;
        mCurrentAnimationInfo = null;
        isAutoAnimationTap = false;
        mToast = null;
    }

    /**
     * Private so that getInstance() is the only way to obtain the state. Only the weak-reference
     * array is allocated here; its slots are filled later in onCreateView.
     */
    private AnimationSelectState() {
        LOG.i("AnimationSelectState()");
        mEditMenuButtonArray = new WeakReference[NUM_OF_MENU_ITEMS];
    }

    /**
     * Both references are weak, so this long-lived singleton does not keep a finished activity or
     * its views alive.
     */
    WeakReference<EditMainActivity2> mWeakActivity;
    WeakReference<ViewGroup> mWeakRootView;
    /**
     * The animation currently selected and playing. It is compared with equals against each
     * button's info to decide which button is highlighted and whether a tap is a re-selection.
     */
    AnimationInfo mCurrentAnimationInfo;
    /**
     * Horizontal scroll offset of the animation menu. It is saved after an animation tap and
     * restored when the view is next created.
     */
    int mScrollPosition = 0;
    /**
     * Set when the auto button is tapped while generation is still running.
     * GenerateAutoAnimationTask then shows a completion toast. Only init() sets it back to false.
     */
    private boolean isAutoAnimationTap;

    @Override
    public View onCreateView( final StateContext stateContext, ViewGroup root ) {
        LOG.i("onCreateView()");
        final EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        View virtualView = null;

        if( activity != null ) {
            // Gestures on the activity are switched off while this menu is shown.
            // getOnGestureListener also returns null.
            activity.setGestureEnabled(false);
            mWeakRootView = new WeakReference<ViewGroup>(root);
            mWeakActivity = new WeakReference<EditMainActivity2>(activity);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(inflater != null ) {
                if( root != null ) {
                    // Any earlier state's menu is removed and the root is set to wrap its new
                    // content before inflating. The root is kept invisible during setup.
                    root.setVisibility(View.INVISIBLE);
                    root.removeAllViews();
                    ViewGroup.LayoutParams params = root.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                // Because a root is passed, LayoutInflater attaches the layout to it and returns
                // the root itself, so later lookups on virtualView search the whole root.
                virtualView = inflater.inflate(R.layout.edit_effect_menu_animation_select, root);

                if (virtualView != null) {
                    // One shared listener serves the animation buttons, the main and sub menu
                    // items and the stamp-text button. onViewClicked tells them apart by view id.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every tap marks the image as edited before dispatching, even a tap
                            // on a menu item that is already selected. Because of this, going back
                            // afterwards asks for confirmation.
                            Editor.getEditor().setEdited(true);
                            onViewClicked(stateContext, v);
                        }
                    };

                    // Buttons absent from the layout are skipped, and their slots in
                    // mEditMenuButtonArray stay null. Index i of the array matches index i of
                    // sEditMenuButtonArrayId.
                    for( int i = 0; i < sEditMenuButtonArrayId.length; i++ ) {
                        View btnEdit = virtualView.findViewById(sEditMenuButtonArrayId[i]);
                        if( btnEdit != null ) {
                            btnEdit.setOnClickListener(onClickListener);
                            mEditMenuButtonArray[i] = new WeakReference<View>(btnEdit);
                        }
                    }


                    // PROJECTION and EDIT_ANIMATION are marked selected, so the menus show this
                    // screen as the animated projection view.
                    EditImageMainMenuHelper.setOnClickListener(virtualView, onClickListener);
                    EditImageMainMenuHelper.setSelected(virtualView, EditImageMainMenuHelper.EditImageMainMenuItem.PROJECTION, true);
                    EditImageAnimationExistMenuHelper.setOnClickListener(virtualView, onClickListener);
                    EditImageAnimationExistMenuHelper.setSelected(virtualView, EditImageAnimationExistMenuHelper.EditImageAnimationExistMenuItem.EDIT_ANIMATION, true);

                    // The stamp-text button is looked up on the activity, not on the inflated
                    // view, and onExit clears its listener again.
                    View stampTextButton = activity.findViewById(R.id.btn_stamp_text_edit);
                    stampTextButton.setOnClickListener(onClickListener);

                    activity.visibleStampTextButton(true);
                    activity.visibleSelectImageButton(true);
                    // When the activity holds a thumbnail URI, the animation on/off sub menu is
                    // disabled and the select-image button is hidden.
                    if(activity.getmThumbnailUri() != null){
                        disableSubMenu();
                        activity.visibleSelectImageButton(false);
                    }

                    // Forces the menu strip to the width the activity computes, with a wrapped
                    // height.
                    LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
                    if (menuLayout != null){
                        menuLayout.setLayoutParams(
                                new LinearLayout.LayoutParams(activity.getMenuWidth(),
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    // The rounded-corner backgrounds depend on the current orientation; see
                    // changeCorner.
                    int orientation = activity.getResources().getConfiguration().orientation;
                    changeCorner(activity, orientation);
                }

                // The slider reference is kept weakly so that the helpers can read getMax() later.
                // The layout listener keeps the speed label positioned as the slider is laid out.
                SeekBar slider = (SeekBar)virtualView.findViewById(R.id.animation_speed_slider);
                if( slider != null ) {
                    slider.addOnLayoutChangeListener(seekBarLayoutChangeListener);
                    mAnimationSpeedSliderRef = new WeakReference<SeekBar>(slider);
                    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            LOG.i(String.format("onProgressChanged(progress:%d, fromUser:%s)", progress, fromUser));
                            // Only user drags recompute the factor. setSliderValue moves the
                            // slider programmatically, so it gets fromUser false here and updates
                            // the label itself.
                            if (fromUser) {
                                changeSliderValue(progress, seekBar);
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            LOG.i("onStartTrackingTouch()");
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            LOG.i("onStopTrackingTouch()");
                            // Releasing the slider restarts playback only if it was stopped. The
                            // new factor is recorded as an event either way.
                            if (activity.isStopAnimation()) {
                                processPlayAnimation();
                            }
                            Bundle param = new Bundle();
                            param.putString("animation_speed", String.valueOf(mAnimationDurationFactor));
                            FAUtil.sendEvent("pic_animation_slider_speed", param);
                        }
                    });
                }

                // Places the thumb to match the factor already stored in the activity.
                setSliderValue();
            }

            Toolbar toolbar = (Toolbar)activity.findViewById(R.id.edit_tool_bar);
            final Toolbar toolbarLight = (Toolbar)activity.findViewById(R.id.edit_tool_bar_light);
            if( toolbarLight != null ) {
                // When coming back from the custom-animation editor, this reverses
                // gotoCustomAnimation. The light toolbar starts pushed up by its height minus
                // GOTO_CUSTOM_ANIMATION_VIEW_MARGIN and the root starts pushed down by its height,
                // and both then slide to 0 together over GOTO_CUSTOM_ANIMATION_TIME ms.
                if (AnimationEditMainState.getInstance().equals(activity.getBeforeState())) {
                    toolbarLight.setTranslationY(-1 * toolbarLight.getHeight() + GOTO_CUSTOM_ANIMATION_VIEW_MARGIN);
                    toolbarLight.setVisibility(View.INVISIBLE);
                    root.setVisibility(View.INVISIBLE);

                    // Posted so that it runs after layout, when getHeight() of the toolbar and the
                    // root returns measured values instead of 0.
                    toolbarLight.post(new Runnable() {
                        @Override
                        public void run() {
                            AnimatorSet animationSet = new AnimatorSet();

                            ObjectAnimator move1 = ObjectAnimator.ofFloat(toolbarLight, "translationY", new float[]{
                                    -1 * toolbarLight.getHeight() + GOTO_CUSTOM_ANIMATION_VIEW_MARGIN, 0});
                            move1.setDuration(GOTO_CUSTOM_ANIMATION_TIME);
                            ObjectAnimator move2 = ObjectAnimator.ofFloat(root, "translationY", new float[]{
                                    root.getHeight(), 0});
                            move2.setDuration(GOTO_CUSTOM_ANIMATION_TIME);
                            animationSet.playTogether(move1, move2);

                            animationSet.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    LOG.i("onCreateView() onAnimationStart()");
                                    // The layout is requested at start and end so that the root is
                                    // laid out again around the moving translation.
                                    root.requestLayout();
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    LOG.i("onCreateView() onAnimationEnd()");
                                    root.requestLayout();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    LOG.i("onCreateView() onAnimationCancel()");
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                    LOG.i("onCreateView() onAnimationRepeat()");
                                }
                            });

                            animationSet.start();
                        }
                    });
                } else {
                    // On any other entry, leftover offsets from an earlier slide are cleared
                    // without animation.
                    toolbarLight.setTranslationY(0);
                    toolbarLight.setVisibility(View.INVISIBLE);
                    root.setTranslationY(0);
                    root.setVisibility(View.INVISIBLE);
                }
            }
            toolbar.setVisibility(View.INVISIBLE);

            FrameLayout backButton = (FrameLayout)activity.findViewById(R.id.back_btn);
            if(backButton != null){
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackButton(stateContext);
                    }
                });
            }

            FrameLayout writeButton = (FrameLayout)activity.findViewById(R.id.write_btn);
            if(writeButton != null){
                writeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWriteButton(stateContext, view);
                    }
                });
            }

            // The hint for the auto button appears only until the user has dismissed it once;
            // finishHintView stores the flag that suppresses it.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            boolean isAutoAnimationChecked = sharedPreferences.getBoolean("hintAnimationAutoKey", false);
            if( !(isAutoAnimationChecked) ) {
                View auto = activity.findViewById(R.id.btn_animation_auto);
                if( auto != null ) {
                    auto.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    int ofs[] = new int[2];

                                    // Converts a 5 dp margin to pixels, rounded to the nearest
                                    // integer. For example, density 2.0 gives (int)(10 + 0.5) = 10
                                    // px.
                                    int margin = (int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f);
                                    auto.getLocationInWindow(ofs);
                                    // The hint is centred on the auto button. Its width argument
                                    // is half the button width plus the margin, so a 100 px button
                                    // at density 2.0 passes 60.
                                    showHintView(activity, ofs[0] + auto.getWidth()/2, ofs[1] + auto.getHeight()/2, auto.getWidth()/2 + margin ,auto.getHeight());
                                    // The listener removes itself after the first layout, so the
                                    // hint is set up once per view creation.
                                    auto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                    );
                }
            }

            View okButton = activity.findViewById(R.id.hint_ok_button_bottom);
            if( okButton != null ) {
                okButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finishHintView(activity);
                            }
                        }
                );
            }

            // With no stored selection, the default preset is started and the scroll is reset.
            // Otherwise the stored factor is reused, and the projection of both the editor and the
            // activity is switched to the one saved with the animation if it differs.
            mCurrentAnimationInfo = activity.getAnimationInfo();
            if( mCurrentAnimationInfo == null ) {
                mScrollPosition = 0;
                startDefaultAnimation();
            } else {
                mAnimationDurationFactor = activity.getAnimationDurationFactor();

                if( !Editor.getEditor().getProjectionType().equals(mCurrentAnimationInfo.projectionType)) {
                    Editor.getEditor().setProjection(mCurrentAnimationInfo.projectionType, activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());
                    activity.setProjection(mCurrentAnimationInfo.projectionType, activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());
                }

                // A stopped animation gets its play button back, so the user can resume it.
                if( activity.isStopAnimation() ) {
                    activity.showAnimationPlayButton(true);
                }
            }

            final HorizontalScrollView scrollView = (HorizontalScrollView)activity.findViewById(R.id.animation_menu);
            if( scrollView != null ) {
                // Posted so the scroll happens after the menu has laid out its children. scrollTo
                // on an unmeasured view would have nothing to scroll.
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(mScrollPosition, 0);
                    }
                });
            }

            // Highlights the button whose info equals the current selection. When no selection was
            // stored, startDefaultAnimation runs this again in a posted runnable, after it has set
            // the selection.
            updatePresetButton();

            if(activity.getmThumbnailUri() != null)
                activity.visibleSelectImageButton(false);

            // Generation starts only when the activity has no auto animation and reports that none
            // is being edited. This avoids a second concurrent task on each re-entry.
            if( activity.getAutoAnimationInfo() == null && !activity.getIsAutoAnimationEditing()) {
                new GenerateAutoAnimationTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return virtualView;
    }

    /**
     * A non-static inner task. It holds the activity weakly but writes the singleton's mToast and
     * reads isAutoAnimationTap from onPostExecute on the main thread.
     */
    private class GenerateAutoAnimationTask extends AsyncTask<Void, Void, AnimationInfo> {
        private WeakReference<EditMainActivity2> taskActivity;

        public GenerateAutoAnimationTask(EditMainActivity2 activity) {
            taskActivity = new WeakReference<>(activity);
        }

        @Override
        protected AnimationInfo doInBackground(Void... params) {
            EditMainActivity2 activity = taskActivity.get();
            if ( activity == null ) return null;

            return activity.generateAutoAnimationInfo();
        }

        @Override
        protected void onPostExecute(final AnimationInfo info) {
            final EditMainActivity2 activity = taskActivity.get();
            if( activity == null ) {
                return;
            }
            // The completion toast appears only if the user tapped the auto button while
            // generation was pending. Any visible toast is cancelled first, and the new one
            // follows TOAST_SLEEP_TIME_AT_STOP ms later.
            if( isAutoAnimationTap ){
                if (mToast != null) {
                    mToast.cancel();
                }

                activity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mToast = Toast.makeText(activity, LocalizationUtil.getLocalizedResource(R.string.complete_animation_auto_notice_message), Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();
                    }
                }, TOAST_SLEEP_TIME_AT_STOP);
            }
            // Stored even when the result is null, which makes the next onCreateView start
            // generation again.
            activity.setAutoAnimationInfo(info);
        }
    }

    @Override
    public void onExit( StateContext stateContext ) {
        LOG.i("onExit()");
        final EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        if( activity != null ) {
            View stampTextButton = activity.findViewById(R.id.btn_stamp_text_edit);
            stampTextButton.setOnClickListener(null);

            SeekBar slider = (SeekBar)activity.findViewById(R.id.animation_speed_slider);
            slider.removeOnLayoutChangeListener(seekBarLayoutChangeListener);
        }
    }

    @Override
    public void onHeightChanged( StateContext stateContext, int base, int current ) {
    }

    @Override
    public boolean onCreateOptionsMenu( StateContext stateContext, Menu menu ) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( StateContext stateContext, Menu menu ) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }

    @Override
    public boolean onMenuItemClicked( StateContext stateContext, MenuItem item ) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));

        switch( item.getItemId() ) {
            case android.R.id.home:
                onBackClicked(stateContext, item);
                break;
        }

        return false;
    }

    @Override
    public boolean onBackClicked( final StateContext stateContext, MenuItem item ) {
        LOG.i("onBackClicked");
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        if( Editor.getEditor().isEdited()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            alertDialogBuilder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            alertDialogBuilder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gotoBackScreen(stateContext, true);
                }
            });
            alertDialogBuilder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } else {
            gotoBackScreen(stateContext, false);
        }

        return true;
    }

    /**
     * Same behaviour as onBackClicked, for the on-screen back button.
     */
    private void onBackButton( final StateContext stateContext )
    {
        LOG.i("onBackClicked");
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        if( Editor.getEditor().isEdited()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            alertDialogBuilder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            alertDialogBuilder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gotoBackScreen(stateContext, true);
                }
            });
            alertDialogBuilder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } else {
            gotoBackScreen(stateContext, false);
        }
    }

    /**
     * Saves the view ratio before switching to the preview state, so the preview can use the ratio
     * in effect at this point.
     */
    private void onWriteButton( StateContext stateContext, View view )
    {
        FAUtil.sendEvent("pic_confirm");

        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.saveViewRatio();

        PreviewEditState previewState = PreviewEditState.getInstance();
        activity.setState(previewState);
    }

    /**
     * Returns to the top screen. The edit state is cleared only when the user confirmed leaving
     * through the dialog.
     */
    private void gotoBackScreen(final StateContext stateContext, boolean isEdited)
    {
        EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.gotoTop();
        // isEdited is true only on the dialog's OK path, so leaving without edits keeps the edit
        // state.
        if(isEdited)
            activity.clearEditState();
    }

    @Override
    public void onViewClicked( final StateContext stateContext, final View view ) {
        LOG.i("onViewClicked()");
        final EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();

        ViewPointGenerator viewPointGenerator = ViewPointGenerator.sharedInstance();
        boolean updateAnimation = true;

        AnimationInfo selectedAnimationInfo = null;

        int id = view.getId();

        EditImageAnimationExistMenuHelper.EditImageAnimationExistMenuItem existMenuItem =
                EditImageAnimationExistMenuHelper.getEnumById(id);

        // Choosing "without animation" stops any playback, turns animation editing off and moves
        // to the projection state. Choosing "with animation" only records the event, since this
        // screen already is that mode.
        if( existMenuItem != null )
        {
            if ( EditImageAnimationExistMenuHelper.EditImageAnimationExistMenuItem.EDIT_IMAGE.equals(existMenuItem) )
            {
                FAUtil.sendEvent("pic_without_animation");

                if (!activity.isStopAnimation()) {
                    activity.stopAnimation();
                }
                activity.setEditAnimation(false);
                activity.showAnimationPlayButton(false);
                activity.setState(ProjectionEditState.getInstance());
            } else { // EDIT_ANIMATION
                FAUtil.sendEvent("pic_with_animation");
            }

            return;
        }

        EditImageMainMenuHelper.EditImageMainMenuItem mainMenuItem =
                EditImageMainMenuHelper.getEnumById(id);

        // PROJECTION only records the event because it is the current screen. The other items
        // switch to their edit state.
        if( mainMenuItem != null ) {
            switch( mainMenuItem ) {
                case PROJECTION:
                    FAUtil.sendEvent("pic_projection");
                break;
                case CROP:
                    FAUtil.sendEvent("pic_crop");
                    activity.setState(TypeCropEditState.getInstance());
                break;
                case FILTER:
                    FAUtil.sendEvent("pic_filter");
                    activity.setState(FilterEditState.getInstance());
                break;
                case IMAGE_CORRECT:
                    FAUtil.sendEvent("pic_correction");
                    activity.setState(ImageCorrectionEditState.getInstance());
                break;
                default:
                break;
            }
            return;
        }

        // Preset buttons 1 to 10 map to generator indices 0 to 9. For example,
        // btn_animation_preset10 asks for getPresetAnimation(9), the same preset
        // startDefaultAnimation selects.
        switch( id ) {
            case R.id.btn_animation_custom:
                updateAnimation = true;
                selectedAnimationInfo = activity.getCustomAnimationInfo();
                FAUtil.sendEvent("ani_custom");
                break;

            case R.id.btn_animation_preset1:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(0);
                FAUtil.sendEvent("ani_group_photo1");
                break;

            case R.id.btn_animation_preset2:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(1);
                FAUtil.sendEvent("ani_group_photo2");
                break;

            case R.id.btn_animation_preset3:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(2);
                FAUtil.sendEvent("ani_sky");
                break;

            case R.id.btn_animation_preset4:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(3);
                FAUtil.sendEvent("ani_face_to_face");
                break;

            case R.id.btn_animation_preset5:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(4);
                FAUtil.sendEvent("ani_meal");
                break;

            case R.id.btn_animation_preset6:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(5);
                FAUtil.sendEvent("ani_nature");
                break;

            case R.id.btn_animation_preset7:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(6);
                FAUtil.sendEvent("ani_building");
                break;

            case R.id.btn_animation_preset8:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(7);
                FAUtil.sendEvent("ani_starry_sky");
                break;

            case R.id.btn_animation_preset9:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(8);
                FAUtil.sendEvent("ani_flower_garden");
                break;

            case R.id.btn_animation_preset10:
                updateAnimation = true;
                selectedAnimationInfo = viewPointGenerator.getPresetAnimation(9);
                FAUtil.sendEvent("ani_horizontal");
                break;

            case R.id.btn_animation_auto:
                updateAnimation = true;
                selectedAnimationInfo = activity.getAutoAnimationInfo();
                FAUtil.sendEvent("ani_auto");
                break;

            // This case has no break, so it falls into default and updateAnimation becomes false
            // after the state switch.
            case R.id.btn_stamp_text_edit:
                FAUtil.sendEvent("pic_stamp_text");

                activity.visibleHeaderView(false);
                activity.setState(StampTextSelectState.getInstance());

            default:
                updateAnimation = false;
                break;
        }

        // A null info means the chosen animation does not exist yet. A custom tap then opens the
        // custom editor, and an auto tap during generation shows a wait notice and arms
        // isAutoAnimationTap.
        if( updateAnimation ) {
            if( selectedAnimationInfo == null ) {
                if( id == R.id.btn_animation_custom ) {
                    gotoCustomAnimation();
                }

                if( id == R.id.btn_animation_auto && activity.getIsAutoAnimationEditing()) {
                    isAutoAnimationTap = true;
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(activity, LocalizationUtil.getLocalizedResource(R.string.execute_animation_auto_notice_message), Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                }
                return;
            }

            // Tapping the already-selected animation does not restart it. Custom opens its editor,
            // preset10 and auto show a notice toast, and every other preset stops playback and
            // opens AnimationLastEditState, which returns to this state.
            if( selectedAnimationInfo.equals(mCurrentAnimationInfo) ) {

                if( id == R.id.btn_animation_custom ) {
                    gotoCustomAnimation();
                } else {

                    if( id == R.id.btn_animation_preset10 || id == R.id.btn_animation_auto ) {
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(activity, LocalizationUtil.getLocalizedResource(R.string.final_position_notice_message), Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();
                    } else {
                        if( !activity.isStopAnimation() ) {
                            activity.stopAnimation();
                        }

                        FAUtil.sendEvent("ani_positioning");
                        AnimationLastEditState editState = AnimationLastEditState.getInstance();
                        editState.setReturnState(activity.getState());
                        activity.setState(editState);
                    }
                }
            } else {
                // A new selection first pushes the current slider factor to the activity, so
                // playback starts at the chosen speed. It then refreshes the highlight and plays.
                activity.setAnimationDurationFactor(mAnimationDurationFactor);

                mCurrentAnimationInfo = selectedAnimationInfo;
                activity.invalidateOptionsMenu();

                updatePresetButton();
                processPlayAnimation();
            }

            // The scroll offset is saved only on this path, where a non-null animation was picked,
            // and onCreateView restores it next time.
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView)activity.findViewById(R.id.animation_menu);
            if( horizontalScrollView != null ) {
                mScrollPosition = horizontalScrollView.getScrollX();
            }
        }
    }

    /**
     * Sets the thumbnail alpha to 0 and flags custom editing. The light toolbar then slides up by
     * its full height while the root slides down by its height, over GOTO_CUSTOM_ANIMATION_TIME
     * ms. The state switches to AnimationEditMainState only when the slide ends.
     */
    void gotoCustomAnimation() {
        LOG.i("gotoCustomAnimation()");
        final EditMainActivity2 activity = getActivity();
        if( activity != null && activity.getOpenGLRenderer() != null ) {
            activity.getOpenGLRenderer().setThumbAlpha(0.0f);
        }

        activity.setIsCustomAnimationEditing(true);

        final Toolbar toolbarLight = (Toolbar)activity.findViewById(R.id.edit_tool_bar_light);
        AnimatorSet animationSet = new AnimatorSet();

        ObjectAnimator move1 = ObjectAnimator.ofFloat(toolbarLight, "translationY", new float[]{
                0, -1 * toolbarLight.getHeight()});
        move1.setDuration(GOTO_CUSTOM_ANIMATION_TIME);
        ViewGroup rootView = mWeakRootView.get();
        ObjectAnimator move2 = ObjectAnimator.ofFloat(rootView, "translationY", new float[]{
                0, rootView.getHeight()});
        move2.setDuration(GOTO_CUSTOM_ANIMATION_TIME);
        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LOG.i("gotoCustomAnimation() onAnimationStart()");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.i("gotoCustomAnimation() onAnimationEnd()");

                // The toolbar is hidden before its translation is reset, so it does not flash back
                // into place, and it does not start offset the next time it is shown.
                toolbarLight.setVisibility(View.INVISIBLE);
                toolbarLight.setTranslationY(0);

                activity.visibleHeaderView(false);
                activity.setState(AnimationEditMainState.getInstance());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LOG.i("gotoCustomAnimation() onAnimationCancel()");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LOG.i("gotoCustomAnimation() onAnimationRepeat()");
            }
        });
        animationSet.playTogether(move1, move2);
        animationSet.start();
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener( StateContext stateContext ) {
        LOG.i("getOnGestureListener()");
        return null;
    }

    @Override
    public void longTapped( StateContext stateContext, Object object ) {
    }

    /**
     * Plays only a selection that exists and reports itself enabled, and only while the activity
     * is still alive.
     */
    private void processPlayAnimation() {
        LOG.i("processPlayAnimation()");
        if( mCurrentAnimationInfo == null || !(mCurrentAnimationInfo.isEnabled()) ) {
            return;
        }

        EditMainActivity2 activity = getActivity();
        if( activity == null ) {
            return;
        }

        activity.playAnimation(mCurrentAnimationInfo);
    }

    /**
     * Walks the twelve parallel id arrays and sets each button's selected state and icon. The
     * selected icon comes from sCurrentImageMipmapArrayId, the others from
     * sNormalImageMipmapArrayId.
     */
    private void updatePresetButton() {
        LOG.i("updatePresetButton()");
        EditMainActivity2 activity = getActivity();
        if( activity == null ) {
            return;
        }

        ViewPointGenerator viewPointGenerator = ViewPointGenerator.sharedInstance();
        int size = sEditAnimationImageArrayId.length;
        for( int index = 0; index < size; index++ ) {
            AnimationInfo info = null;
            // Index 0 is the custom animation, ANIMATION_AUTO_INDEX is the auto one, and the
            // indices in between are presets shifted by one. For example, index 3 reads
            // getPresetAnimation(2).
            if( index == 0 ) {
                info = activity.getCustomAnimationInfo();
            } else if( index == ANIMATION_AUTO_INDEX ) {
                info = activity.getAutoAnimationInfo();
            } else {
                info = viewPointGenerator.getPresetAnimation(index - 1);
            }

            boolean selected = (mCurrentAnimationInfo != null && mCurrentAnimationInfo.equals(info)) ? true : false;

            ImageView imageView = (ImageView)activity.findViewById(sEditAnimationImageArrayId[index]);
            View textView = (View)activity.findViewById(sEditAnimationTextArrayId[index]);
            // A button missing its image or its text view is left unchanged.
            if( imageView != null && textView != null) {
                imageView.setSelected(selected);
                imageView.setImageResource(selected ? sCurrentImageMipmapArrayId[index] : sNormalImageMipmapArrayId[index]);
                textView.setSelected(selected);

            }
        }
    }

    /**
     * Selects the preset at generator index 9 as the default. The highlight, menu refresh and
     * playback are posted to the activity handler, so they run after the current layout pass.
     */
    public void startDefaultAnimation() {
        LOG.i("startDefaultAnimation()");
        ViewPointGenerator viewPointGenerator = ViewPointGenerator.sharedInstance();
        mCurrentAnimationInfo = viewPointGenerator.getPresetAnimation(9);
        final EditMainActivity2 activity = getActivity();
        if( activity != null ) {
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updatePresetButton();
                    activity.invalidateOptionsMenu();

                    processPlayAnimation();
                }
            });
        }
    }

    @Override
    public void onInvalidation() {
        LOG.i("onInvalidation()");
        EditMainActivity2 activity = getActivity();
        if( activity == null ) {
            return;
        }

        activity.showAnimationPlayButton(true);
    }

    @Override
    public void prepareCallback(ViewPoint viewPoint) {
        LOG.i("prepareCallback()");
        EditMainActivity2 activity = getActivity();
        if( activity == null ) {
            return;
        }
    }

    @Override
    public void completionCallback() {
        LOG.i("completionCallback()");
        EditMainActivity2 activity = getActivity();
        if( activity == null ) {
            return;
        }
    }

    /**
     * Increments the stored trial counter by one and caps it at FREE_TRIAL_COUNT. For example, 2
     * becomes 3, and once the counter is at 3 it stays 3. commit() writes synchronously.
     */
    public void countUpTrial(EditMainActivity2 activity) {
        LOG.i(String.format("countUpTrial(activity:%s)", activity.getClass().getSimpleName()));
        SharedPreferences sharedPreferences = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        int trialCount = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_CUSTOM_TRIAL_COUNT", 0);
        if( trialCount < FREE_TRIAL_COUNT ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("SHARED_PREFERENCE_KEY_CUSTOM_TRIAL_COUNT", trialCount + 1);
            editor.commit();
        }
    }

    /**
     * Converts slider progress to a speed factor, interpolating linearly on each half. Progress 0
     * to centre gives 1/3 to 1, and centre to max gives 1 to 3. With max 100, progress 25 gives
     * 1/3 + 0.5 × 2/3 ≈ 0.67, and progress 75 gives 2.0. The result updates the label, the
     * activity and this state.
     */
    void changeSliderValue(int progress, final SeekBar seekBar) {
        LOG.i(String.format("changeSliderValue(activity:%d)", progress));
        if( mAnimationSpeedSliderRef != null && mAnimationSpeedSliderRef.get() != null ) {
            final EditMainActivity2 activity = getActivity();
            if( activity != null ) {
                int maxProgress = mAnimationSpeedSliderRef.get().getMax();
                // With an odd max, integer division puts the centre just below half. For example,
                // max 99 gives 49.
                int centerProgress = maxProgress / 2;

                double value = SPEED_1;
                final TextView textView = (TextView) activity.findViewById(R.id.current_speed);
                if (progress < centerProgress) {
                    value = MathUtil.linearInterpolation(0, centerProgress, SPEED_1_3, SPEED_1, progress);
                    // The clamps keep the factor within 1/3 to 3 even if the interpolation
                    // overshoots at the ends.
                    if (value < SPEED_1_3) {
                        value = SPEED_1_3;
                    }
                } else {
                    value = MathUtil.linearInterpolation(centerProgress, maxProgress, SPEED_1, SPEED_3, progress);
                    if (value > SPEED_3) {
                        value = SPEED_3;
                    }
                }
                updateSpeedLabel(value, textView, seekBar);
                activity.setAnimationDurationFactor(value);
                mAnimationDurationFactor = value;
            }
            LOG.d(String.format("progress: %d", progress));
        }
    }

    /**
     * Applies the inverse of changeSliderValue to place the thumb from the activity's stored
     * factor. With max 100, factor 2.0 gives 50 + 0.5 × 50 = 75, and factor 0.5 gives 0.25 × 50 =
     * 12.5, which the int cast truncates to 12.
     */
    void setSliderValue() {
        LOG.i("setSliderValue()");
        int progress = 0;
        double value = SPEED_1;
        final EditMainActivity2 activity = getActivity();
        final TextView textView = (TextView) activity.findViewById(R.id.current_speed);
        if( activity != null && mAnimationSpeedSliderRef != null && mAnimationSpeedSliderRef.get() != null ) {
            value = activity.getAnimationDurationFactor();
            SeekBar seekBar = mAnimationSpeedSliderRef.get();
            int maxProgress = seekBar.getMax();
            int centerProgress = maxProgress / 2;

            // A factor of exactly 1.0 takes the upper branch and lands on the centre.
            if( value < SPEED_1 ) {
                progress = (int)MathUtil.linearInterpolation(SPEED_1_3, SPEED_1, 0, centerProgress, value);
                if( progress < 0 ) {
                    progress = 0;
                }
            } else {
                progress = (int)MathUtil.linearInterpolation(SPEED_1, SPEED_3, centerProgress, maxProgress, value);
                if( progress > maxProgress ) {
                    progress = maxProgress;
                }
            }
            updateSpeedLabel(value, textView, seekBar);
            seekBar.setProgress(progress);
        }
    }

    /**
     * Re-runs changeSliderValue with the current progress whenever the slider is laid out. The
     * label follows the thumb, whose bounds are valid only after layout, and the factor is pushed
     * to the activity again.
     */
    View.OnLayoutChangeListener seekBarLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ViewGroup rootView = mWeakRootView.get();
            if( rootView == null ) {
                return;
            }

            SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.animation_speed_slider);
            changeSliderValue(seekBar.getProgress(), seekBar);
        }
    };

    /**
     * Shows the factor with one decimal and a trailing "x", for example 0.67 becomes "0.7x". The
     * label's X is set to the right edge of the thumb drawable's bounds.
     */
    public void updateSpeedLabel(double progress, TextView textLabel, SeekBar seekBar) {
        textLabel.setText( String.format("%.1f", progress) + "x");
        float xThumb = seekBar.getThumb().getBounds().right;
        textLabel.setX(xThumb);
    }

    /**
     * Disables the sub menu's animation on/off buttons and hides their captions. onCreateView
     * calls it when the activity has a thumbnail URI.
     */
    public void disableSubMenu(){

        if (getActivity() != null){
            View viewSubMenu = getActivity().findViewById(R.id.edit_image_sub_menu);
            View buttonAbsence = viewSubMenu.findViewById(R.id.animation_absence_button);
            View buttonPresence = viewSubMenu.findViewById(R.id.animation_presence_button);
            buttonAbsence.setEnabled(false);
            buttonPresence.setEnabled(false);
            TextView textAbsence = (TextView) viewSubMenu.findViewById(R.id.animation_absence_text);
            TextView textPresence = (TextView) viewSubMenu.findViewById(R.id.animation_presence_text);
            textAbsence.setVisibility(View.INVISIBLE);
            textPresence.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Landscape uses the rounded-corner backgrounds and portrait uses the zero-corner variants.
     * Any other orientation value leaves both backgrounds unchanged.
     */
    public void changeCorner(EditMainActivity2 activity, int orientation){

        LinearLayout layoutMain = (LinearLayout) activity.findViewById(R.id.edit_image_main_menu);
        LinearLayout layoutSeekBar = (LinearLayout) activity.findViewById(R.id.animation_speed_slider_layout);

        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            layoutSeekBar.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            layoutMain.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        }
        else if(orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            layoutSeekBar.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            layoutMain.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }

    /**
     * Other code can read the current selection, which is null before any selection or after
     * init().
     */
    public AnimationInfo getCurrentAnimationInfo(){
        return this.mCurrentAnimationInfo;
    }

    /**
     * Set in onCreateView when the slider exists. The slider helpers use it to read getMax() and
     * set progress.
     */
    private WeakReference<SeekBar> mAnimationSpeedSliderRef;

    /**
     * The factor last chosen with the slider or restored from the activity. It starts at 1.0, the
     * centre of the slider.
     */
    double mAnimationDurationFactor = 1.0;
    /**
     * The single toast this state shows. Each new toast cancels the previous one, so notices do
     * not queue up.
     */
    private Toast mToast;

    /**
     * Makes the hint view visible and centres its highlight on the given rectangle. The hint type
     * depends on the orientation, and the requested orientation is left unspecified. Other
     * orientation values only make the view visible.
     */
    private void showHintView(EditMainActivity2 activity, int centerX, int centerY, int width,int height) {
        HintView hintView = (HintView) activity.findViewById(R.id.hint_view);
        if (hintView != null) {
            Configuration config = activity.getResources().getConfiguration();
            hintView.setVisibility(View.VISIBLE);
            if( config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                hintView.setCenterPoint(centerX, centerY, width, height, HintView.HintType.ANIMATION_AUTO);
            } else if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                hintView.setCenterPoint(centerX, centerY, width, height, HintView.HintType.ANIMATION_AUTO_LANDSCAPE);
            }
        }
    }

    /**
     * Hides the hint and stores the dismissed flag with commit(). onCreateView then skips the hint
     * on later entries.
     */
    private void finishHintView( EditMainActivity2 activity ) {
        HintView hintView = (HintView)activity.findViewById(R.id.hint_view);
        if( hintView != null ) {
            hintView.setVisibility(View.INVISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            SharedPreferences.Editor edit = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit();
            edit.putBoolean("hintAnimationAutoKey", true);
            edit.commit();
        }
    }

    /**
     * These five arrays are parallel, twelve entries each. Index 0 is custom, indices 1 to 10 are
     * presets 1 to 10, and index 11 is auto. Reordering one array without the others would pair
     * buttons with the wrong icons.
     */
    private static int[] sEditMenuButtonArrayId = {
        R.id.btn_animation_custom, R.id.btn_animation_preset1, R.id.btn_animation_preset2,
        R.id.btn_animation_preset3, R.id.btn_animation_preset4, R.id.btn_animation_preset5,
        R.id.btn_animation_preset6, R.id.btn_animation_preset7, R.id.btn_animation_preset8,
        R.id.btn_animation_preset9, R.id.btn_animation_preset10, R.id.btn_animation_auto
    };

    private static int[] sEditAnimationImageArrayId = {
            R.id.btn_animation_custom_image, R.id.btn_animation_preset1_image, R.id.btn_animation_preset2_image,
            R.id.btn_animation_preset3_image, R.id.btn_animation_preset4_image, R.id.btn_animation_preset5_image,
            R.id.btn_animation_preset6_image, R.id.btn_animation_preset7_image, R.id.btn_animation_preset8_image,
            R.id.btn_animation_preset9_image, R.id.btn_animation_preset10_image, R.id.btn_animation_auto_image
    };

    private static int[] sEditAnimationTextArrayId = {
            R.id.btn_animation_custom_text, R.id.btn_animation_preset1_text, R.id.btn_animation_preset2_text,
            R.id.btn_animation_preset3_text, R.id.btn_animation_preset4_text, R.id.btn_animation_preset5_text,
            R.id.btn_animation_preset6_text, R.id.btn_animation_preset7_text, R.id.btn_animation_preset8_text,
            R.id.btn_animation_preset9_text, R.id.btn_animation_preset10_text, R.id.btn_animation_auto_text
    };

    /**
     * Icons for the unselected state, in the same order as the button ids.
     * sCurrentImageMipmapArrayId holds the matching selected icons.
     */
    private static int[] sNormalImageMipmapArrayId = {
            R.mipmap.icon_photo_filter_09, R.mipmap.icon_photo_filter_12, R.mipmap.icon_photo_filter_13,
            R.mipmap.icon_photo_filter_16, R.mipmap.icon_photo_filter_10, R.mipmap.icon_photo_filter_14,
            R.mipmap.icon_photo_filter_15, R.mipmap.icon_photo_filter_08, R.mipmap.icon_photo_filter_17,
            R.mipmap.icon_photo_filter_11, R.mipmap.animation_horizontal_normal, R.mipmap.animation_auto_normal
    };

    private static int[] sCurrentImageMipmapArrayId = {
            R.mipmap.icon_photo_filter_09_active, R.mipmap.icon_photo_filter_12_active, R.mipmap.icon_photo_filter_13_active,
            R.mipmap.icon_photo_filter_16_active, R.mipmap.icon_photo_filter_10_active, R.mipmap.icon_photo_filter_14_active,
            R.mipmap.icon_photo_filter_15_active, R.mipmap.icon_photo_filter_08_active, R.mipmap.icon_photo_filter_17_active,
            R.mipmap.icon_photo_filter_11_active, R.mipmap.animation_horizontal_active, R.mipmap.animation_auto_active
    };

    /**
     * Must equal the position of the auto entries in the parallel arrays, so that
     * updatePresetButton reads the auto info for that button.
     */
    private static final int ANIMATION_AUTO_INDEX = 11;

    /**
     * Duration in milliseconds of the toolbar and root slides. The margin is added to the
     * toolbar's start offset when it slides back in.
     */
    private static final int GOTO_CUSTOM_ANIMATION_TIME = 200;
    private static final int GOTO_CUSTOM_ANIMATION_VIEW_MARGIN = 20;

    /**
     * Weak references to the wired animation buttons, filled in onCreateView at the same indices
     * as sEditMenuButtonArrayId.
     */
    private WeakReference<? extends View>[] mEditMenuButtonArray;

}
