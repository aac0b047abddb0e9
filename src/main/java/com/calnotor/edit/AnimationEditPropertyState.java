/*
 * Shows and edits the settings of one animation transition: the viewpoint being edited and the
 * viewpoint before it in the same animation. setViewPoint must run before onCreateView, because it
 * records the edited point, finds its predecessor and clones both as backups. onCreateView
 * inflates the property panel and wires the direction, stop-time, easing and speed controls, then
 * starts a preview. The stop time is written to the edited point; direction, easing and duration
 * are written to the predecessor. Cancel copies the backups back, finish marks the editor as
 * edited, and both return to AnimationEditMainState, while player callbacks show or hide the play
 * button.
 */
package com.calnotor.edit;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.galvitro.convertlibrary.tween.TweenOperation;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.calnotor.animation.ViewPoint;
import com.calnotor.animation.ViewPointPlayer;
import com.calnotor.fragment.PhotoViewFragment;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ToolBarUtil;

import java.lang.ref.WeakReference;

/**
 * One shared instance serves as the edit state and also as the listener for the play button,
 * player prepare and completion, and tween invalidation, so its fields live on between visits
 * until setViewPoint replaces them.
 */
public class AnimationEditPropertyState implements EditState, PhotoViewFragment.OnPlayButtonListener, ViewPointPlayer.ViewPointPrepareCallback
        , ViewPointPlayer.ViewPointCompletionCallback, TweenOperation.OnInvalidationListener {
    private static final Logger LOG = new Logger(AnimationEditPropertyState.class.getSimpleName());

    /**
     * Created eagerly in the static block and handed out by getInstance.
     */
    private static AnimationEditPropertyState sSingleton;

    /**
     * The slider maps its left half onto DURATION_MIN..DURATION_DEFAULT and its right half onto
     * DURATION_DEFAULT..DURATION_MAX, so the slider's middle is 1.0 s.
     */
    private static final double DURATION_MIN = 0.1;
    private static final double DURATION_MAX = 3.9;
    private static final double DURATION_DEFAULT = 1.0;
    private static final int FADE_ANIMATION_TIME = 500;
    /**
     * Set in onCreateView and read through getActivity, so the helper methods depend on
     * onCreateView having run first.
     */
    WeakReference<EditMainActivity2> mWeakActivity;
    /**
     * The point whose stop time (delayTime) is edited; it is the live object inside
     * mAnimationInfo.viewPoints, so edits take effect at once.
     */
    private ViewPoint mViewPoint;
    /**
     * Clone taken in setViewPoint before any edit; cancelEdit copies it back into mViewPoint.
     */
    private ViewPoint mBackupViewPoint;
    /**
     * Predecessor of mViewPoint in the list; it holds the direction, easing and duration that the
     * controls change.
     */
    private ViewPoint mPrevViewPoint;
    private ViewPoint mBackupPrevViewPoint;
    private AnimationInfo mAnimationInfo;
    /**
     * Position of mViewPoint in the list; preview playback starts one index earlier, at the
     * predecessor.
     */
    private int mCurrentIndex;

    /**
     * Panel views kept weakly for updateViewForOrientation, which resizes the content, toggles the
     * thumbnails and positions the play button from these heights.
     */
    private WeakReference<View> mWeakPropertyContent;
    private WeakReference<View> mWeakThumbnailLayout;
    private WeakReference<View> mWeakPropertyToolbar;

    /**
     * Built in onCreateView and returned by getOnGestureListener; only a single tap acts, by
     * stopping playback.
     */
    GestureDetector.OnGestureListener mOnGestureListener;

    /**
     * Stays null until onCreateView finds the slider; both slider methods return early while it or
     * its view is missing.
     */
    private WeakReference<SeekBar> mAnimationSpeedSliderRef;

    // group of delay times
    // max delay time is 1.5
    // margin 1.0s
    private static final double ANIMATION_PLAY_MARGIN_TIME = 1.0;
    /**
     * Parallel to delayTimeButtonTable and delayTimeStringTable by index: pressing button i sets
     * delayTimeTable[i] as the stop time.
     */
    private static final double[] delayTimeTable = {
            0.0, 0.3, 0.5, 0.8, 1.0, 1.5
    };
    /**
     * Button ids for the six stop times, in the same order as delayTimeTable.
     */
    private static final int[] delayTimeButtonTable = {
            R.id.btn_delay0,
            R.id.btn_delay1,
            R.id.btn_delay2,
            R.id.btn_delay3,
            R.id.btn_delay4,
            R.id.btn_delay5,
    };
    /**
     * Labels for the stop-time buttons; an "s" is appended when shown, so "0.3" becomes "0.3s".
     */
    private static final String[] delayTimeStringTable = {
            "0",
            "0.3",
            "0.5",
            "0.8",
            "1",
            "1.5",
    };

    // group of easing button and group of easing types
    // for button color changing
    private static final int[] easingButtonTable = {
            R.id.btn_easing1,
            R.id.btn_easing2,
            R.id.btn_easing3,
            R.id.btn_easing4,
            R.id.btn_easing5,
            R.id.btn_easing6,
    };

    /**
     * Drawable i is set on easing button i, so the order must follow easingButtonTable.
     */
    private static final int[] easingImageTable = {
            R.drawable.selector_btn_edit_animation_custom_easing01,
            R.drawable.selector_btn_edit_animation_custom_easing02,
            R.drawable.selector_btn_edit_animation_custom_easing03,
            R.drawable.selector_btn_edit_animation_custom_easing04,
            R.drawable.selector_btn_edit_animation_custom_easing05,
            R.drawable.selector_btn_edit_animation_custom_easing06,
    };
    /**
     * Pressing easing button i assigns easingTypeTable[i] to the predecessor; updateEasingButton
     * uses the same index to select a button.
     */
    private static final TimingFunction[] easingTypeTable = {
            TimingFunction.LINEAR,
            TimingFunction.QUART_IN,
            TimingFunction.QUART_OUT,
            TimingFunction.QUAD_IN_OUT,
            TimingFunction.EXPO_IN_OUT,
            TimingFunction.BACK_IN_OUT,
    };

    static {
        sSingleton = new AnimationEditPropertyState();
    }

    /**
     * Called before onCreateView; everything the panel shows and edits is taken from the objects
     * stored here.
     */
    public void setViewPoint(AnimationInfo info, ViewPoint point) {
        LOG.i("setViewPoint()");
        mAnimationInfo = info;
        mViewPoint = point;
        // The clone is taken before any control changes the point, so cancelling can restore it.
        mBackupViewPoint = mViewPoint.clone();

        // indexing current
        for (int i = 0; i < mAnimationInfo.viewPoints.size(); i++) {
            // Compares references, not values, so it finds this exact object even when another
            // point has equal settings.
            if (mAnimationInfo.viewPoints.get(i) == mViewPoint) {
                mCurrentIndex = i;
                // Reads index i - 1, so this relies on the point not being first in the list; if
                // the point is not found at all, mCurrentIndex, mPrevViewPoint and its backup keep
                // the values from the previous call.
                mPrevViewPoint = mAnimationInfo.viewPoints.get(i - 1);
                mBackupPrevViewPoint = mPrevViewPoint.clone();
                break;
            }
        }
    }

    public static AnimationEditPropertyState getInstance() {
        LOG.i("getInstance()");
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    @Override
    public View onCreateView(final StateContext context, ViewGroup parent) {
        LOG.i("onCreateView()");

        EditMainActivity2 activity = (EditMainActivity2) context.getActivity();
        if (activity == null) {
            return null;
        }

        // Any playback still running is stopped before the panel is rebuilt and a fresh preview
        // starts at the end of this method.
        activity.stopAnimation();

        // off the gesture
        activity.setGestureEnabled(false);

        activity.showAnimationDulationText(true);

        // Stored before any helper runs, since updateDirButton and the others reach the activity
        // through getActivity.
        mWeakActivity = new WeakReference<>(activity);

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            // The parent is emptied, returned to wrap_content height and unshifted, so leftovers
            // from the previous panel do not stay.
            if (parent != null) {
                parent.removeAllViews();
                parent.getLayoutParams().height =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                parent.setTranslationY(0);
            }

            // With a non-null parent, inflate attaches the layout and returns the parent itself,
            // so the findViewById calls below search the whole parent.
            view = inflater.inflate(R.layout.edit_effect_menu_animation_property, parent);
            if (view != null) {
                // Cancel and finish are both routed through onViewClicked, which switches on the
                // view id.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onViewClicked(context, v);
                    }
                };

                // thumbnails
                mWeakPropertyContent = new WeakReference<>(view.findViewById(R.id.property_content));
                mWeakThumbnailLayout = new WeakReference<>(view.findViewById(R.id.thumbnail_layout));
                mWeakPropertyToolbar = new WeakReference<>(view.findViewById(R.id.property_toolbar));

                ImageView imageViewLeft = (ImageView) view.findViewById(R.id.thumbnail_left);
                ImageView imageViewRight = (ImageView) view.findViewById(R.id.thumbnail_right);
                ImageView imageViewCenter = (ImageView) view.findViewById(R.id.thumbnail_center);
                // The centre thumbnail is marked selected; the left one shows the predecessor's
                // image and the right one the edited point's image.
                imageViewCenter.setSelected(true);

                Resources resources = activity.getResources();
                // Corner radius is 1.3 times the dimension resource, applied to both rounded
                // drawables.
                float radius =
                        (float) (resources.getDimension(R.dimen.edit_animation_thumbnail_iamge_corner_radius) * 1.3);

                RoundedBitmapDrawable roundedImageDrawable;
                roundedImageDrawable =
                        RoundedBitmapDrawableFactory.create(resources, mPrevViewPoint.image);
                roundedImageDrawable.setCornerRadius(radius);
                imageViewLeft.setImageDrawable(roundedImageDrawable);
                roundedImageDrawable =
                        RoundedBitmapDrawableFactory.create(resources, mViewPoint.image);
                roundedImageDrawable.setCornerRadius(radius);
                imageViewRight.setImageDrawable(roundedImageDrawable);

                // toolbar
                View cancelButton = (View) view.findViewById(R.id.cancel_btn);
                // Cancel and finish buttons are optional in the layout, so each is wired only when
                // found.
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(onClickListener);
                }
                View okButton = (View) view.findViewById(R.id.finish_btn);
                if (okButton != null) {
                    okButton.setOnClickListener(onClickListener);
                }

                // position
                Button btnDirShort = (Button) view.findViewById(R.id.btn_dir_short);
                Button btnDirLong = (Button) view.findViewById(R.id.btn_dir_long);
                // page scroll direction
                View.OnClickListener onDirButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen direction goes to the predecessor, then the duration text,
                        // button selection and preview are refreshed in that order.
                        if (v.getId() == R.id.btn_dir_short) {
                            FAUtil.sendEvent("ani_cus_shortest");
                            mPrevViewPoint.direction = ViewPoint.AnimationDirection.kDirectionShort;
                        } else {
                            FAUtil.sendEvent("ani_cus_long_way");
                            mPrevViewPoint.direction = ViewPoint.AnimationDirection.kDirectionLong;
                        }
                        updateAnimationTime();
                        updateDirButton();
                        onClickPlayButton();
                    }
                };
                btnDirShort.setOnClickListener(onDirButtonClickListener);
                btnDirLong.setOnClickListener(onDirButtonClickListener);
                btnDirShort.setAllCaps(false);
                btnDirLong.setAllCaps(false);
                // Selects the button that matches the stored direction before any click.
                updateDirButton();

                // stop time
                final int delayCount = delayTimeButtonTable.length;
                // Sets the stop time from the table index of the pressed button; an id matching no
                // table entry leaves it unchanged.
                View.OnClickListener onDelayClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        for (int i = 0; i < delayCount; i++) {
                            if (id == delayTimeButtonTable[i]) {
                                mViewPoint.delayTime = delayTimeTable[i];
                            }
                        }
                        // The analytics event name is derived from the new delay value.
                        FAUtil.sendEvent(FAUtil.getStopTimeAction(mViewPoint.delayTime));
                        updateAnimationTime();
                        updateDelayButton();
                        onClickPlayButton();
                    }
                };
                // Each stop-time button gets its label, for example "0.5s", and the shared
                // listener.
                for (int i = 0; i < delayCount; i++) {
                    Button button = (Button) view.findViewById(delayTimeButtonTable[i]);
                    button.setAllCaps(false);
                    button.setText(String.format("%ss", delayTimeStringTable[i]));
                    button.setOnClickListener(onDelayClickListener);
                }
                updateDelayButton();

                // easing
                final int easingCount = easingButtonTable.length;
                // Stores the easing on the predecessor, refreshes the selection and replays the
                // preview.
                View.OnClickListener onEasingClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        for (int i = 0; i < easingCount; i++) {
                            if (id == easingButtonTable[i]) {
                                mPrevViewPoint.easingType = easingTypeTable[i];
                            }
                        }
                        FAUtil.sendEvent(FAUtil.getEasingAction(mPrevViewPoint.easingType));
                        updateEasingButton();
                        onClickPlayButton();
                    }
                };
                for (int i = 0; i < easingCount; i++) {
                    ImageView btn = (ImageView) view.findViewById(easingButtonTable[i]);
                    btn.setOnClickListener(onEasingClickListener);
                    btn.setImageDrawable(resources.getDrawable(easingImageTable[i]));
                }
                // Selects the button matching the predecessor's easing before any click.
                updateEasingButton();

                // slider
                SeekBar seekBar = (SeekBar) view.findViewById(R.id.animation_speed_slider);
                // Slider is optional; without it no reference is kept and duration cannot be
                // changed here.
                if (seekBar != null) {
                    mAnimationSpeedSliderRef = new WeakReference<>(seekBar);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int changeValue,
                                                      boolean fromUser) {
                            // Only user drags change the duration, so setProgress from
                            // setSliderValue does not call back into changeSliderValue.
                            if (fromUser) {
                                changeSliderValue(changeValue);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            LOG.i("onCreateView() onStartTrackingTouch()");
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            LOG.i("onCreateView() onStopTrackingTouch()");
                            // play only if it wasn't playing
                            if (activity.isStopAnimation()) {
                                onClickPlayButton();
                            }
                            FAUtil.sendEvent("ani_cus_speed_slider");
                        }
                    });
                }
                // Positions the slider from the predecessor's stored duration.
                setSliderValue();
            }
            // Sizes the panel for the current orientation right after inflation.
            updateViewForOrientation();
        }

        // hide the toolbar of activity
        if (ToolBarUtil.isShowing(activity)) {
            ToolBarUtil.hideTitleBar(activity);
            TextView animationDurationTextView = (TextView) activity.findViewById(R.id.animation_time_text);
            animationDurationTextView.setTranslationY(activity.getSupportActionBar().getHeight() * -1);
        }

        // Stored so the activity can fetch it through getOnGestureListener; only onSingleTapUp
        // consumes its event.
        mOnGestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                LOG.i("onCreateView() onDown()");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                LOG.i("onCreateView() onShowPress()");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                LOG.i("onCreateView() onSingleTapUp()");
                // stop playing
                stopPlayAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                LOG.i("onCreateView() onScroll()");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                LOG.i("onCreateView() onLongPress()");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                LOG.i("onCreateView() onFling()");
                return false;
            }
        };

        // Starts a preview of the transition as soon as the panel appears.
        onClickPlayButton();
        return view;
    }

    @Override
    public void onExit(StateContext context) {
        LOG.i("onExit()");
    }

    /**
     * Stops only while playing, so a second tap does nothing.
     */
    private void stopPlayAnimation() {
        LOG.i("stopPlayAnimation()");
        EditMainActivity2 activity = getActivity();
        if (!activity.isStopAnimation()) {
            activity.stopAnimation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext context, Menu menu) {
        LOG.i("onCreateOptionsMenu()");
        // Clears every menu item while this state is shown.
        menu.clear();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext context, Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }

    /**
     * Back acts like the cancel button: the edits are undone before returning to the main
     * animation state.
     */
    @Override
    public boolean onBackClicked(StateContext context, MenuItem item) {
        LOG.i("onBackClicked()");
        cancelEdit();
        context.setState(AnimationEditMainState.getInstance());
        return true;
    }

    @Override
    public boolean onMenuItemClicked(StateContext context, MenuItem item) {
        LOG.i("onMenuItemClicked()");
        return false;
    }

    /**
     * Only cancel and finish are handled; any other id falls through without effect.
     */
    @Override
    public void onViewClicked(StateContext context, View v) {
        LOG.i("onViewClicked()");
        EditMainActivity2 activity = (EditMainActivity2) context.getActivity();
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancelEdit();
                context.setState(AnimationEditMainState.getInstance());
                break;
            case R.id.finish_btn:
                finishEdit();
                context.setState(AnimationEditMainState.getInstance());
                break;
            default:
                break;
        }
    }

    /**
     * Runs both after inflation and on each height change, so it must stay cheap and safe to
     * repeat.
     */
    void updateViewForOrientation() {
        // get activity
        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            // Uses the weak references set in onCreateView; only the activity is checked for null
            // here.
            View view = mWeakPropertyContent.get();
            View playView = activity.findViewById(R.id.sphere_main_play);
            int orientation = activity.getResources().getConfiguration().orientation;
            // Landscape gives the content a fixed height and hides the thumbnails. Portrait wraps
            // the content and shows them. Other orientation values change neither. The height is
            // only set when it differs, as this runs on every layout pass.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // set height fixed
                int heightHalf = (int) view.getContext().getResources().getDimension(
                        R.dimen.edit_animation_property_content_landscape_height);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params.height != heightHalf) {
                    params.height = heightHalf;
                    view.setLayoutParams(params);
                }

                // hide thumbnails
                mWeakThumbnailLayout.get().setVisibility(View.GONE);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // set height wrap content
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(params);
                }

                // show thumbnails
                mWeakThumbnailLayout.get().setVisibility(View.VISIBLE);
            }
            // refresh play button position
            Display display = activity.getWindowManager().getDefaultDisplay();
            // Example with integer division: screen height 1920, toolbar 150, content 600 and play
            // button 200 give (1920 - 750) / 2 - 100 = 485.
            Point size = new Point();
            display.getSize(size);
            // center of the free space above the property views, minus half the play button height
            playView.setY((size.y - (mWeakPropertyToolbar.get().getHeight() + view.getHeight())) / 2
                    - playView.getHeight() / 2);
        }
    }

    /**
     * Height changes rerun the orientation layout, so the play button follows the panel's new
     * height.
     */
    @Override
    public void onHeightChanged(StateContext context, int base, int current) {
        updateViewForOrientation();
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext context) {
        LOG.i("getOnGestureListener()");
        // return onGesture listener
        return mOnGestureListener;
    }

    /**
     * Undoes edits by copying the backups into the same objects, so the list in AnimationInfo sees
     * the restored values without replacing entries.
     */
    private void cancelEdit() {
        LOG.i("cancelEdit()");
        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            mViewPoint.copy(mBackupViewPoint);
            mPrevViewPoint.copy(mBackupPrevViewPoint);
            // Undoes the upward shift of the duration text made in onCreateView and resets the
            // play button's translation.
            activity.findViewById(R.id.animation_time_text).setTranslationY(0);
            activity.findViewById(R.id.sphere_main_play).setTranslationY(0);
        }
    }

    /**
     * Edits were already written to the live objects, so finishing only resets the translations
     * and marks the editor as edited; the edited flag is set even when the activity is gone.
     */
    private void finishEdit() {
        LOG.i("finishEdit()");
        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            activity.findViewById(R.id.animation_time_text).setTranslationY(0);
            activity.findViewById(R.id.sphere_main_play).setTranslationY(0);
        }
        Editor.getEditor().setEdited(true);
    }

    /**
     * Returns null once the activity has been collected; callers without a null check rely on it
     * still existing.
     */
    private EditMainActivity2 getActivity() {
        return mWeakActivity.get();
    }

    /**
     * The long button is selected only when the predecessor's direction equals kDirectionLong; any
     * other value, null included, selects the short button.
     */
    private void updateDirButton() {
        LOG.i("updateDirButton()");
        if (mViewPoint == null) {
            return;
        }
        EditMainActivity2 activity = getActivity();
        Button btnShort = (Button) activity.findViewById(R.id.btn_dir_short);
        Button btnLong = (Button) activity.findViewById(R.id.btn_dir_long);
        if (btnShort == null || btnLong == null) {
            return;
        }
        if (ViewPoint.AnimationDirection.kDirectionLong.equals(mPrevViewPoint.direction)) {
            btnLong.setSelected(true);
            btnShort.setSelected(false);
        } else {
            btnLong.setSelected(false);
            btnShort.setSelected(true);
        }
    }

    /**
     * Compares truncated tenths rather than exact doubles: 0.3 * 10 is 3.0000000000000004 and
     * truncates to 3, matching its button; a delay such as 0.25 truncates to 2 and selects no
     * button.
     */
    private void updateDelayButton() {
        LOG.i("updateDelayButton()");
        if (mViewPoint == null) {
            return;
        }
        EditMainActivity2 activity = getActivity();
        final int delayTimeCount = delayTimeButtonTable.length;

        for (int i = 0; i < delayTimeCount; i++) {
            Button aaa = (Button) activity.findViewById(delayTimeButtonTable[i]);
            if ((int) (mViewPoint.delayTime * 10.0) == (int) (delayTimeTable[i] * 10.0)) {
                aaa.setSelected(true);
            } else {
                aaa.setSelected(false);
            }
        }
    }

    /**
     * Selects the one button whose easing equals the predecessor's; an easing not in the table
     * leaves all buttons unselected.
     */
    private void updateEasingButton() {
        LOG.i("updateEasingButton()");
        if (mViewPoint == null) {
            return;
        }
        EditMainActivity2 activity = getActivity();
        final int easingButtonCount = easingButtonTable.length;
        for (int i = 0; i < easingButtonCount; i++) {
            ImageView btn = (ImageView) activity.findViewById(easingButtonTable[i]);
            TimingFunction type = easingTypeTable[i];
            if (type.equals(mPrevViewPoint.easingType)) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
    }

    /**
     * With max 100, progress 25 falls in the lower half and maps linearly to 0.1 + 25 / 50 * 0.9 =
     * 0.55 s, while progress 75 maps to 1.0 + 25 / 50 * 2.9 = 2.45 s.
     */
    private void changeSliderValue(int changeValue) {
        if (mAnimationSpeedSliderRef == null || mAnimationSpeedSliderRef.get() == null) {
            return;
        }
        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }
        double duration;
        // get max value of slider
        int max = mAnimationSpeedSliderRef.get().getMax();
        // determine whether the master is
        // DURATION_MIN ~ DURATION_DEFAULT or DURATION_DEFAULT ~ DURATION_MAX
        if (changeValue < max / 2) {
            // DURATION_MIN ~ DURATION_DEFAULT
            duration = MathUtil.linearInterpolation(0, max / 2, DURATION_MIN, DURATION_DEFAULT, changeValue);
            // Clamps so rounding at the ends never leaves the allowed range.
            if (duration < DURATION_MIN) {
                duration = DURATION_MIN;
            }
        } else {
            // DURATION_DEFAULT ~ DURATION_MAX
            duration = MathUtil.linearInterpolation(max / 2, max, DURATION_DEFAULT, DURATION_MAX, changeValue);
            if (duration > DURATION_MAX) {
                duration = DURATION_MAX;
            }
        }
        // Duration belongs to the predecessor, as it times the transition into the edited point.
        mPrevViewPoint.duration = duration;

        LOG.d(String.format("changeSliderValue: %d %f", changeValue, duration));

        updateAnimationTime();

        ViewPointPlayer player = activity.getViewPointPlayer();
        if (player != null) {
            // Gives the running player the new duration, so a playing preview picks up the change
            // without a restart.
            player.updateDuration(mPrevViewPoint, mViewPoint);
        }
    }

    /**
     * Inverse of changeSliderValue: with max 100, 0.55 s gives progress 25 and 2.45 s gives 75;
     * durations outside the range clamp to 0 or max.
     */
    private void setSliderValue() {
        LOG.i("setSliderValue()");
        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mAnimationSpeedSliderRef == null || mAnimationSpeedSliderRef.get() == null) {
            return;
        }
        double duration = mPrevViewPoint.duration;
        SeekBar seekBar = mAnimationSpeedSliderRef.get();
        int value;
        int max = seekBar.getMax();
        // determine whether the master is
        // DURATION_MIN ~ DURATION_DEFAULT or DURATION_DEFAULT ~ DURATION_MAX
        if (duration < DURATION_DEFAULT) {
            // DURATION_MIN ~ DURATION_DEFAULT
            value = (int) MathUtil.linearInterpolation(DURATION_MIN, DURATION_DEFAULT, 0, max / 2, duration);
            if (value < 0) {
                value = 0;
            }
        } else {
            // DURATION_DEFAULT ~ DURATION_MAX
            value = (int) MathUtil.linearInterpolation(DURATION_DEFAULT, DURATION_MAX, max / 2, max, duration);
            if (value > max) {
                value = max;
            }
        }
        seekBar.setProgress(value);

        LOG.d(String.format("setSliderValue: %d %f", value, duration));
    }

    /**
     * Refreshes the activity's duration text after any change that affects the total time.
     */
    private void updateAnimationTime() {
        // refresh the animation duration text
        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.updateAnimationDulationText();
    }

    /**
     * The end time is the player's transition time plus both delay times plus a 1.0 s margin; for
     * example, 1.2 + 0.5 + 0.3 + 1.0 = 3.0 s, played from the predecessor's index.
     */
    @Override
    public boolean onClickPlayButton() {
        LOG.i("onClickPlayButton()");

        EditMainActivity2 activity = getActivity();

        ViewPointPlayer player = activity.getViewPointPlayer();
        double duration = player.parseTransitionVelocity(mPrevViewPoint, mViewPoint);
        duration += mViewPoint.delayTime + mPrevViewPoint.delayTime;

        activity.playAnimationWithEndTime(mAnimationInfo, duration + ANIMATION_PLAY_MARGIN_TIME, mCurrentIndex - 1);

        return true;
    }

    /**
     * The play button is hidden as soon as the player reports that a viewpoint is ready.
     */
    @Override
    public void prepareCallback(ViewPoint viewPoint) {
        LOG.i("prepareCallback()");
        onStartAnimation();
    }

    /**
     * Invalidation and completion end a preview the same way, through onStopAnimation.
     */
    @Override
    public void onInvalidation() {
        LOG.i("onInvalidation()");
        onStopAnimation();
    }

    @Override
    public void completionCallback() {
        LOG.i("completionCallback()");
        onStopAnimation();
    }

    private void onStartAnimation() {
        LOG.i("onStartAnimation()");
        EditMainActivity2 activity = getActivity();
        activity.showAnimationPlayButton(false);
    }

    /**
     * Posts to the UI thread so the button and view position change there whichever thread
     * delivered the callback; the view returns to the predecessor's position.
     */
    private void onStopAnimation() {
        LOG.i("onStopAnimation()");
        final EditMainActivity2 activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showAnimationPlayButton(true);
                activity.setViewPoosition(mPrevViewPoint);
            }
        });
    }
}
