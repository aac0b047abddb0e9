package com.calnotor.edit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector2;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.galvitro.convertlibrary.tween.TweenOperation;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.calnotor.animation.ViewPoint;
import com.calnotor.animation.ViewPointPlayer;
import com.calnotor.fragment.PhotoViewFragment;
import com.calnotor.model.Projection;
import com.calnotor.utils.AnimationUtil;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.ViewUtil;
import com.pelvilia.view.CheckableImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * アニメーション詳細編集画面State.
 */
public class AnimationEditMainState implements EditState, View.OnTouchListener,
        ViewPointPlayer.ViewPointCompletionCallback, ViewPointPlayer.ViewPointPrepareCallback,
        ViewPointPlayer.ViewPointRelayCallback,
        TweenOperation.OnInvalidationListener {
    private static final Logger LOG =
            new Logger(AnimationEditMainState.class.getSimpleName());

    /**
     * Instance returned by getInstance; because its fields survive between onCreateView calls, the
     * working animation, scroll position and overlay flag are still there when the user comes back
     * from the position or property sub-state.
     */
    private static final AnimationEditMainState sSingleton = new AnimationEditMainState();
    /**
     * Static and never reset in this class: each captured frame adds 2 before storing the value in
     * ViewPoint.index, so the captures made in one process get 2, 4, 6 and so on, across every
     * edit session.
     */
    private static int mCounter = 0;

    private static final double ANIMATION_CUSTOM_DEFAULT_DURATION = 1.0;
    /**
     * Milliseconds for the toolbar slide on entry from AnimationSelectState and for the combined
     * entry and exit slides of the panels and add button.
     */
    private static final int GOTO_PRESET_ANIMATION_TIME = 100;
    /**
     * Pixels of the toolbar or projection panel already on screen when the entry slide starts; the
     * slide begins at minus the view's size plus this margin and ends at 0.
     */
    private static final int GOTO_PRESET_ANIMATION_VIEW_MARGIN = 20;
    /**
     * Milliseconds for hiding and showing the editing UI and the title bar around a swipe of the
     * view direction.
     */
    private static final int SWIPE_SIGHT_MOVE_ANIMATION_TIME = 80;
    /**
     * Milliseconds over which adjustThumbnailListSizeWithAnimation blends the strip and spacer
     * widths to their new values.
     */
    private static final int FADE_ANIMATION_TIME = 500;
    /**
     * Milliseconds the final thumbnail stays highlighted after completionCallback before the
     * highlight is cleared.
     */
    private static final int PLAY_ANIMATION_FRAME_TIME = 700;

    /**
     * Slide durations in milliseconds for the projection panel and the thumbnail edit panel.
     */
    static final long PROJECTIONLAYOUT_ANIMATION_TIME = 100;
    static final long THUMBNAILEDITLAYOUT_ANIMATION_TIME = 100;

    /**
     * Minimum milliseconds the editing UI stays hidden after the latest swipe start;
     * endSwipeSightMoved re-posts itself until this much time has passed.
     */
    private final int HIDE_EDIT_UI_MIN_TIME = 1000;

    /**
     * The activity and views are held weakly while the static instance outlives them, so each
     * get() may return null once they have been collected.
     */
    private WeakReference<EditMainActivity2> mWeakActivity;
    private WeakReference<ViewGroup> mWeakEditRootView;
    private WeakReference<View> mWeakProjectionLayout;
    private WeakReference<View> mWeakThumbnailListLayout;
    private WeakReference<View> mWeakViewLineButton;
    private WeakReference<View> mWeakPlayButton;
    private WeakReference<? extends Checkable> mEditMenuButtonArray[];

    private WeakReference<View> mWeakAddView;
    private WeakReference<View> mWeakEditUiLayout;
    private WeakReference<HorizontalScrollView> mWeakScrollView;
    private WeakReference<TextView> mWeakInfoFirstText;
    private WeakReference<TextView> mWeakInfoSecondText;
    private WeakReference<View> mWeakThumbnailEditLayout;
    private WeakReference<View> mWeakThumbnailLayout;

    private WeakReference<RecyclerView> mWeakThumbnailList;
    /**
     * Adapter over the working animation; onExit sets it to null, and the posted callbacks test
     * for that null to detect that the screen was left before they ran.
     */
    ThumbnailAdapter mThumbnailAdapter;
    /**
     * Strip scroll offset saved by closeEditPanel and restored by the second post in onCreateView,
     * so the strip reopens where it was after a sub-state; it is set back to 0 when there are no
     * points.
     */
    private int mScrollPosition = 0;

    private WeakReference<Toolbar> mWeakToolbar;
    private WeakReference<TextView> mWeakNextText;

    /**
     * Root width seen by the previous onOrientation call; the strip is only resized when the width
     * differs from it.
     */
    int mPrevRootWidth = 0;

    /**
     * Indexed in step with sEditMenuArrayId: entry i of both arrays belongs to the same projection
     * choice, which the loop in onCreateView relies on.
     */
    private static int[] sEditMenuButtonArrayId = {
            R.id.mirror_btn, R.id.little_btn, R.id.rect_btn,
    };

    private static int[] sEditMenuArrayId = {
            R.id.mirror_layout, R.id.little_layout, R.id.rect_layout,
    };
    private static int NUM_OF_MENU_ITEMS = sEditMenuArrayId.length;

    /**
     * Whether the activity shows the view-point overlay; toggled by view_line_button, restored
     * after captures and playback, and set back to true when leaving for AnimationSelectState.
     */
    private boolean mIsVisibleViewLine = true;

    /**
     * Running title bar slide, kept so the next hide or show can cancel it before starting its
     * own.
     */
    private ObjectAnimator mTitleBarAnimator;
    /**
     * Running slide of the thumbnail edit panel, cancelled before a new slide of that panel
     * starts.
     */
    ObjectAnimator mThumbnailEditLayoutAnimator;

    /**
     * Static id source for ThumbnailItem, stepped by 2, so items get even ids and getItemId can
     * give transition rows the odd value id - 1.
     */
    static long mItemCounter = 0;

    /**
     * Queued retry of endSwipeSightMoved, kept so a new swipe start or a later end can remove it.
     */
    private Runnable mStopSwipeRendererCallback;
    /**
     * currentTimeMillis of the latest swipe start; 0 means the editing UI is showing and the next
     * swipe start must hide it.
     */
    private long mStartSwipeSightMoveTime = 0;

    /**
     * Countdown driving a smooth strip scroll; the next scrollThumbnailCenter call cancels it
     * before computing a new target.
     */
    CountDownTimer mScrollTimer;

    /**
     * Row position of the transition row whose property screen was last opened, or -1;
     * onBindViewHolder re-highlights that row and the play button starts playback from the point
     * before it.
     */
    private int mThumbnailAdapterSelectIndex = -1;

    /**
     * Built in onCreateView and handed out by getOnGestureListener; only a single tap acts,
     * stopping a running playback.
     */
    GestureDetector.OnGestureListener mOnGestureListener;

    /**
     * Created with the looper of the thread running onCreateView; work posted to it runs after the
     * current message completes.
     */
    Handler mHandler;
    /**
     * Set when a point is added or deleted; while set, backing out asks for confirmation before
     * the edits are thrown away.
     */
    private boolean mIsEdit;
    /**
     * Working copy edited on this screen and shared with mThumbnailAdapter; null means the next
     * onCreateView must load the animation from the activity again.
     */
    AnimationInfo mCurrentAnimationInfo;
    /**
     * Custom animation the working copy was cloned from; this class does not modify it, so cancel
     * can give it back to the activity. Null when the activity had none.
     */
    AnimationInfo mBackupAnimationInfo;
    /**
     * Animation the activity held before this screen replaced it; cancel restores it when there is
     * no backup.
     */
    AnimationInfo mBeforeAnimationInfo;

    /**
     * Running slide of the projection panel, cancelled before a new slide of that panel starts.
     */
    ObjectAnimator mProjectionLayoutAnimator;

    /**
     * Click action deferred while playback runs; onInvalidation or completionCallback runs it once
     * and clears it, and prepareCallback drops it when a new playback starts.
     */
    Runnable mRunAfterOnInvalidation;

    /**
     * Index of the view point the segment now playing starts from; row mPlayCurrentIndex*2 is its
     * thumbnail and row mPlayCurrentIndex*2+1 the transition to the next point.
     */
    int mPlayCurrentIndex;

    /**
     * Posted halfway through each segment to move the highlight from the start thumbnail onto the
     * transition row; prepareCallback and relayCallback queue it, and relayCallback,
     * completionCallback and onInvalidation remove any pending copy.
     */
    private Runnable mPlayThumbnailCallback = new Runnable() {
        @Override
        public void run() {
            LOG.i("run()");
            if (mThumbnailAdapter == null) {
                // 表示中に画面を抜けるとnullになる.
                return;
            }
            // Example: mPlayCurrentIndex 1 selects row 3, which maps to item 2's transition row,
            // the move from point 1 to point 2.
            mThumbnailAdapter.setSelect(mPlayCurrentIndex * 2 + 1);
            mThumbnailAdapter.notifyDataSetChanged();
            scrollThumbnailCenter(mPlayCurrentIndex * 2 + 1, true);
        }
    };

    /**
     * コンストラクタ（Singleton）
     */
    public AnimationEditMainState() {
    }

    /**
     * シングルトンインスタンス取得.
     *
     * @return インスタンス
     */
    public static AnimationEditMainState getInstance() {
        return sSingleton;
    }

    /**
     * Clears the working animations, dirty flag and remembered row so the next onCreateView
     * reloads from the activity; the overlay flag, saved scroll position and view references are
     * left untouched.
     */
    @Override
    public void init() {
        LOG.i("init()");
        mIsEdit = false;
        mCurrentAnimationInfo = null;
        mBackupAnimationInfo = null;
        mBeforeAnimationInfo = null;
        mThumbnailAdapterSelectIndex = -1;
    }

    /**
     * Builds and wires the panel, then returns null because the inflated layout is added to
     * edit_main_container here rather than to the given parent. Work that needs measured widths is
     * posted to mHandler, and the toolbar, projection, first view point and overlay are set up
     * afterwards from the working animation.
     */
    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup parent) {
        LOG.i("onCreateView()");

        mHandler = new Handler();

        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        // With no activity nothing is built and null is still returned.
        if (activity != null) {
            mEditMenuButtonArray = new WeakReference[NUM_OF_MENU_ITEMS];
            // Stops any fling or playback still running from the previous state before the panel
            // is built.
            activity.stopFling();
            activity.stopAnimation();
            activity.showAnimationPlayButton(false);
            activity.showAnimationDulationText(true);
            activity.setGestureEnabled(true);
            activity.setLimitViewRotation(true);

            // Swipes of the view direction hide the editing UI at their start and bring it back at
            // their end; closeEditPanel removes this listener.
            activity.setOnSwipeSightMoveListener(new PhotoViewFragment.OnSwipeSightMoveListener() {
                @Override
                public void onStartSwipeSightMove() {
                    LOG.i("onCreateView() onStartSwipeSightMove()");
                    startSwipeSightMoved();
                }

                @Override
                public void onEndSwipeSightMove() {
                    LOG.i("onCreateView() onEndSwipeSightMove()");
                    endSwipeSightMoved();
                }
            });

            // ActivityをwaekReference化する.
            mWeakActivity = new WeakReference<>(activity);

            // メニューの生成
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(
                    android.content.Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                // The given parent is emptied and set to wrap its content, even though the panel
                // itself is attached to edit_main_container below.
                if (parent != null) {
                    parent.removeAllViews();
                    parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                View inflateView = layoutInflater.inflate(
                        R.layout.edit_effect_menu_animation_edit_main, null);
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onViewClicked(stateContext, view);
                    }
                };

                if (inflateView != null) {
                    // Stored as the panel root; getEditRootView returns null after closeEditPanel
                    // drops it, which turns the sizing and scrolling helpers into no-ops.
                    mWeakEditRootView = new WeakReference<>((ViewGroup) inflateView);
                }

                ViewGroup container =
                        (ViewGroup) activity.findViewById(R.id.edit_main_container);
                container.addView(inflateView);

                // Only on first entry: coming back from the position or property sub-state finds
                // the working copy still set, because only init, editCancel and the finish branch
                // clear it.
                if (mCurrentAnimationInfo == null) {
                    // カスタムアニメーションをEditView＆ThumbnailViewへ展開する.
                    mBackupAnimationInfo = activity.getCustomAnimationInfo();
                    // Edits go to the clone, so the untouched original remains available to
                    // editCancel.
                    if (mBackupAnimationInfo != null) {
                        mCurrentAnimationInfo = mBackupAnimationInfo.clone();
                    } else {
                        // No custom animation yet: start from a new manual AnimationInfo and keep
                        // no backup.
                        mCurrentAnimationInfo =
                                new AnimationInfo(100,
                                        AnimationInfo.AnimationType.kAnimationTypeManual);
                        mBackupAnimationInfo = null;
                    }
                    // Remember what the activity held, then make it play the working copy.
                    mBeforeAnimationInfo = activity.getAnimationInfo();
                    activity.setAnimationInfo(mCurrentAnimationInfo);
                }

                View editUiLayout = activity.findViewById(R.id.edit_ui_layout);
                mWeakEditUiLayout = new WeakReference<>(editUiLayout);

                View thumbnailLayout = activity.findViewById(R.id.thumbnail_layout);
                mWeakThumbnailLayout = new WeakReference<>(thumbnailLayout);

                View thumbnailListLayout = activity.findViewById(R.id.thumbnail_list_layout);
                mWeakThumbnailListLayout = new WeakReference<>(thumbnailListLayout);

                View playButton = activity.findViewById(R.id.edit_animation_play_button);
                mWeakPlayButton = new WeakReference<>(playButton);
                // Play and view-line clicks are routed through onViewClicked like the panel's own
                // buttons.
                playButton.setOnClickListener(onClickListener);

                View viewLineButton = activity.findViewById(R.id.view_line_button);
                mWeakViewLineButton = new WeakReference<>(viewLineButton);
                viewLineButton.setOnClickListener(onClickListener);
                viewLineButton.setSelected(mIsVisibleViewLine);

                TextView infoFirstText =
                        (TextView) activity.findViewById(R.id.animation_edit_info_first_text);
                mWeakInfoFirstText = new WeakReference<>(infoFirstText);

                TextView infoSecondText =
                        (TextView) activity.findViewById(R.id.animation_edit_info_second_text);
                mWeakInfoSecondText = new WeakReference<>(infoSecondText);

                View thumbnailEditLayout = activity.findViewById(R.id.thumbnail_edit_layout);
                mWeakThumbnailEditLayout = new WeakReference<>(thumbnailEditLayout);

                // Edit and trash act on whichever item is in SELECTED_EDIT state;
                // mThumbnailAdapter is read at click time, not captured here.
                activity.findViewById(R.id.editView).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FAUtil.sendEvent("ani_cus_point_modify");
                                mThumbnailAdapter.editButtonClicked();
                            }
                        });

                activity.findViewById(R.id.trashboxView).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LOG.d("trashboxView onClick()");
                                FAUtil.sendEvent("ani_cus_point_delete");
                                mThumbnailAdapter.deleteButtonClicked();
                            }
                        });

                View addView = activity.findViewById(R.id.animation_add);
                mWeakAddView = new WeakReference<>(addView);
                // The add button hides both hint texts and captures the current view as a new
                // point.
                addView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FAUtil.sendEvent("ani_cus_point_add");
                        hideInformation();
                        addCurrentFrame();
                    }
                });

                mWeakProjectionLayout =
                        new WeakReference<>(activity.findViewById(R.id.projection_layout));
                RecyclerView thumbnailList =
                        (RecyclerView) inflateView.findViewById(R.id.thumbnailList);
                mWeakThumbnailList = new WeakReference<>(thumbnailList);
                // The adapter keeps the same AnimationInfo object, so its add and remove calls
                // change mCurrentAnimationInfo.viewPoints directly.
                mThumbnailAdapter = new ThumbnailAdapter(mCurrentAnimationInfo);
                thumbnailList.setAdapter(mThumbnailAdapter);
                // Counts removal animations in flight; deleting a point removes two rows, and the
                // strip is resized with animation once, after the last of them finishes.
                RecyclerView.ItemAnimator animator = new DefaultItemAnimator() {
                    private int mRemoveStartingCount = 0;

                    @Override
                    public void onRemoveStarting(RecyclerView.ViewHolder item) {
                        super.onRemoveStarting(item);
                        LOG.i("ThumbnailItemAnimator() onRemoveStarting()");
                        mRemoveStartingCount++;
                    }

                    @Override
                    public void onRemoveFinished(RecyclerView.ViewHolder item) {
                        super.onRemoveFinished(item);
                        LOG.i("ThumbnailItemAnimator() onRemoveFinished()");
                        mRemoveStartingCount--;
                        // Clamped at 0 in case finishes outnumber starts.
                        if (mRemoveStartingCount <= 0) {
                            mRemoveStartingCount = 0;
                            adjustThumbnailListSizeWithAnimation();
                        }
                    }
                };
                thumbnailList.setItemAnimator(animator);
                makeThumbnailList();

                final HorizontalScrollView thumbnailScrollView =
                        (HorizontalScrollView) activity.findViewById(R.id.thumbnail_scroll);
                mWeakScrollView = new WeakReference<>(thumbnailScrollView);

                // Deferred to a later message, after onCreateView has returned;
                // adjustThumbnailListSize reads getWidth values, which stay 0 until the views have
                // been laid out.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustThumbnailListSize();
                        // An empty strip has nothing to scroll, so the saved offset is dropped.
                        if (mCurrentAnimationInfo.viewPoints.size() == 0) {
                            mScrollPosition = 0;
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted once more so the scroll restore and initView run after
                                // the widths just set on the strip and spacers had a chance to be
                                // applied.
                                thumbnailScrollView.setScrollX(mScrollPosition);
                                initView();
                            }
                        });
                    }
                });

                // Pairs each projection button with its tappable layout by shared index; only the
                // layouts receive click listeners.
                for (int i = 0; i < NUM_OF_MENU_ITEMS; ++i) {
                    CheckableImageView button = (CheckableImageView)
                            inflateView.findViewById(sEditMenuButtonArrayId[i]);
                    if (button != null) {
                        mEditMenuButtonArray[i] = new WeakReference<>(button);
                    }
                    View layout = inflateView.findViewById(sEditMenuArrayId[i]);
                    if (layout != null) {
                        layout.setOnClickListener(onClickListener);
                    }
                }
                // Highlights the tab that matches the working animation's projection.
                checkCurrentTextColor();
            }

            // Toolbarの生成した画面にあわせた更新
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onViewClicked(stateContext, view);
                }
            };

            final Toolbar lightToolbar =
                    (Toolbar) activity.findViewById(R.id.edit_tool_bar_light);
            final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);

                ToolBarUtil.initTitleBar(activity);
                mWeakToolbar = new WeakReference<>(toolbar);

                // Arriving from AnimationSelectState: the toolbar starts almost off the top, only
                // GOTO_PRESET_ANIMATION_VIEW_MARGIN of it showing, and slides down to 0; other
                // entries simply show it.
                if (AnimationSelectState.getInstance().equals(activity.getBeforeState())) {
                    toolbar.setTranslationY((toolbar.getHeight() * -1) + GOTO_PRESET_ANIMATION_VIEW_MARGIN);
                    toolbar.setVisibility(View.VISIBLE);

                    // The animator reads getHeight again when the posted message runs, rather than
                    // reusing the value read above.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar,
                                    "translationY",
                                    (toolbar.getHeight() * -1) + GOTO_PRESET_ANIMATION_VIEW_MARGIN, 0);
                            animator.setDuration(GOTO_PRESET_ANIMATION_TIME);
                            animator.start();
                        }
                    });
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }

            }
            lightToolbar.setVisibility(View.INVISIBLE);

            TextView title = (TextView) activity.findViewById(R.id.edit_tool_bar_title);
            if (title != null) {
                title.setVisibility(View.VISIBLE);
                title.setText("");
                title.setTextColor(activity.getResources().getColor(R.color.edit_detail_bar_text));
            }

            TextView tmpTextView = (TextView) activity.findViewById(R.id.detail_cancel_text);
            if (tmpTextView != null) {
                tmpTextView.setVisibility(View.VISIBLE);
                tmpTextView.setText(LocalizationUtil.getLocalizedResource(
                        R.string.common_dialog_cancel_button));
                tmpTextView.setTextColor(activity.getResources().getColor(
                        R.color.edit_detail_bar_text));
                tmpTextView.setOnClickListener(onClickListener);
            }

            // The weak reference lets updateAnimationTime enable Next only when there are at least
            // two points.
            tmpTextView = (TextView) activity.findViewById(R.id.detail_next_text);
            if (tmpTextView != null) {
                tmpTextView.setVisibility(View.VISIBLE);
                tmpTextView.setText(LocalizationUtil.getLocalizedResource(R.string.share_finish));
                tmpTextView.setTextColor(activity.getResources().getColor(R.color.navi_next));
                tmpTextView.setOnClickListener(onClickListener);
                mWeakNextText = new WeakReference<>(tmpTextView);
            }

            // タッチイベントリスナーの作成
            mOnGestureListener = new GestureDetector.OnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    LOG.i("onDown()");
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    LOG.i("onShowPress()");
                }

                // A tap stops a running playback, and is reported as handled either way.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    LOG.i("onSingleTapUp()");
                    if (!isStoppedAnimation()) {
                        getActivity().stopAnimation();
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                        float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    LOG.i("onLongPress()");
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                        float velocityX, float velocityY) {
                    LOG.i("onFling()");
                    return false;
                }
            };

            // Both the editor and the activity get the working animation's projection together
            // with the activity's current sphere background.
            Editor.getEditor().setProjection(mCurrentAnimationInfo.projectionType,
                    activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());
            activity.setProjection(mCurrentAnimationInfo.projectionType,
                    activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());

            // Shows the first point so the view matches the start of the animation.
            if (mCurrentAnimationInfo.viewPoints.size() > 0) {
                activity.setViewPoosition(mCurrentAnimationInfo.viewPoints.get(0));
            }

            //  Duration部分の初期化
            updateAnimationTime();

            // Hands the working points to the activity's overlay and applies the saved overlay
            // visibility; the stamp and image buttons stay hidden while this screen is up.
            activity.setDrawAnimationViewPoints(mCurrentAnimationInfo);
            activity.setVisibleAnimationViewPoints(mIsVisibleViewLine);
            activity.visibleStampTextButton(false);
            activity.visibleSelectImageButton(false);
        }
        return null;
    }

    /**
     * Only the adapter is dropped; views, the working animation and the saved scroll position are
     * kept for the next onCreateView.
     */
    @Override
    public void onExit(StateContext stateContext) {
        LOG.i("onExit()");
        mThumbnailAdapter = null;
    }

    /**
     * アニメーションの画面を初期化する.
     */
    private void initView() {
        // Arranges the panel for the point count: with none the projection panel and first hint
        // show and the add button stays low; with one or more the strip shows and the add button
        // is raised by the strip height, and with exactly one the second hint also shows. On entry
        // from AnimationSelectState the add button, projection panel and strip slide in together.
        LOG.i("initView()");

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean isPreviousAnimation = AnimationSelectState.getInstance().equals(
                activity.getBeforeState());

        TextView infoFirstText = mWeakInfoFirstText.get();
        TextView infoSecondText = mWeakInfoSecondText.get();

        View projectionLayout = mWeakProjectionLayout.get();
        View thumbnailListLayout = mWeakThumbnailListLayout.get();

        java.util.ArrayList<Animator> animatorList = new java.util.ArrayList<>();
        final AnimatorSet animatorSet = new AnimatorSet();

        final View addView = mWeakAddView.get();
        addView.setVisibility(View.VISIBLE);

        if (isPreviousAnimation) {
            // On entry from AnimationSelectState the add button comes in from the right, starting
            // one of its own widths away from its place.
            animatorList.add(ObjectAnimator.ofFloat(addView, "translationX",
                    addView.getWidth(), 0));
            addView.requestLayout();
        }

        int pointCount = mCurrentAnimationInfo.viewPoints.size();
        if (pointCount == 0) {
            if (infoFirstText != null) {
                infoFirstText.setVisibility(View.VISIBLE);
            }
            if (projectionLayout != null) {
                projectionLayout.setVisibility(View.VISIBLE);
                thumbnailListLayout.setVisibility(View.INVISIBLE);

                if (isPreviousAnimation) {
                    animatorList.add(ObjectAnimator.ofFloat(projectionLayout, "translationX",
                            (projectionLayout.getWidth() * -1) + GOTO_PRESET_ANIMATION_VIEW_MARGIN, 0));
                }
            }
            // isAnimation false gives a 0 ms animator, so the add button jumps to its lower
            // position at once.
            downAddViewPosition(false);
        } else if (pointCount == 1) {
            if (infoSecondText != null) {
                infoSecondText.setVisibility(View.VISIBLE);
            }
            if (projectionLayout != null) {
                projectionLayout.setVisibility(View.INVISIBLE);
                thumbnailListLayout.setVisibility(View.VISIBLE);
            }
            upAddViewPosition(false);
        } else {
            if (projectionLayout != null) {
                projectionLayout.setVisibility(View.INVISIBLE);
                thumbnailListLayout.setVisibility(View.VISIBLE);
            }
            upAddViewPosition(false);
        }

        // The strip rises from one of its own heights below; each frame requests layout so the
        // views around it follow.
        if (isPreviousAnimation
                && thumbnailListLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(thumbnailListLayout, "translationY",
                    thumbnailListLayout.getHeight(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumbnailListLayout.requestLayout();
                }
            });
            animatorList.add(animator);
        }

        // All entry slides run together for GOTO_PRESET_ANIMATION_TIME; layout is requested at the
        // start and end so the panel settles on the final positions.
        if (isPreviousAnimation && animatorList.size() > 0) {
            animatorSet.playTogether(animatorList);
            animatorSet.setDuration(GOTO_PRESET_ANIMATION_TIME);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    View rootView = getEditRootView();
                    if (rootView != null) {
                        rootView.requestLayout();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    View rootView = getEditRootView();
                    if (rootView != null) {
                        rootView.requestLayout();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.start();
        }

        View rootView = getEditRootView();
        if (rootView != null) {
            rootView.requestLayout();
        }
    }

    /**
     * 追加アイコンの位置を上にずらす.
     *
     * @param isAnimation アニメーションするかどうか
     */
    private void upAddViewPosition(boolean isAnimation) {
        // Moves the add button up by the strip's current height, always starting from 0 rather
        // than its present offset; with isAnimation false the 0 ms animator sets the end value at
        // once. Example: a strip 150 px high ends at translationY -150.
        LOG.i(String.format("upAddViewPosition(isAnimation:%s)", isAnimation));

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        RecyclerView thumbnailList = mWeakThumbnailList.get();

        View addView = mWeakAddView.get();
        ObjectAnimator animator = ObjectAnimator.ofFloat(addView,
                "translationY", 0, thumbnailList.getHeight() * -1);
        animator.setDuration(isAnimation ? 300 : 0);
        animator.start();
    }

    /**
     * 追加アイコンの位置を下にさげる.
     *
     * @param isAnimation アニメーションするかどうか
     */
    private void downAddViewPosition(boolean isAnimation) {
        // Reverse of upAddViewPosition: from minus the strip height back to 0, over 300 ms or at
        // once.
        LOG.i(String.format("downAddViewPosition(isAnimation:%s)", isAnimation));

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        RecyclerView thumbnailList = mWeakThumbnailList.get();

        View addView = mWeakAddView.get();
        ObjectAnimator animator = ObjectAnimator.ofFloat(addView,
                "translationY", thumbnailList.getHeight() * -1, 0);
        animator.setDuration(isAnimation ? 300 : 0);
        animator.start();
    }

    /**
     * サムネイルリストのサイズ調整を行う.
     */
    void adjustThumbnailListSize() {
        // Sets the left spacer, strip and right spacer widths so the strip is centred in the panel
        // root with the play button's width taken into account. Returns without change once the
        // panel is closed or the strip is gone.
        LOG.i("adjustThumbnailListSize()");

        View editRootView = getEditRootView();
        if (editRootView == null) {
            return;
        }

        RecyclerView thumbnailList = mWeakThumbnailList.get();
        if (thumbnailList == null) {
            return;
        }

        HorizontalScrollView thumbnailScrollView = mWeakScrollView.get();
        // getWidth values are 0 before layout, which is why every caller in this class posts this
        // method instead of calling it directly.
        int buttonWidth = mWeakPlayButton.get().getWidth();

        int rootWidth = editRootView.getWidth();
        int defaultItemWidth = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_item_width);
        int moveItemWidth = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_move_item_width);
        int adjustEdgeMarginRight = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_list_margin_right);
        // Row count, not point count: n points give 2n-1 rows.
        int count = mThumbnailAdapter.getItemCount();
        // An empty strip is also scrolled back to its start.
        if (count == 0) {
            thumbnailScrollView.setScrollX(0);
        }

        // count/2 transition rows plus count/2+1 thumbnails. Example: 3 points give 5 rows, so
        // with thumbnails 120 and transitions 60 wide the strip is 2*60+3*120 = 480; an empty
        // strip still reserves one thumbnail width.
        int listWidth = (moveItemWidth * (count / 2)) + (defaultItemWidth * ((count / 2) + 1));
        // Example continued with root 1080, play button 100 and right margin 20: 540-240-100 = 200
        // for the left spacer, then 200+100-20 = 280 plus the margin gives 300 for the right, and
        // 200+100+480+300 = 1080. Each side falls back on its own: the left goes to 0 once half
        // the spare width is below the button width, the right to the bare margin once it is below
        // the margin.
        int adjustOffset = (rootWidth / 2) - (listWidth / 2);

        adjustOffset -= buttonWidth;
        int leftAdjustOffset = adjustOffset < 0 ? 0 : adjustOffset;

        adjustOffset += (buttonWidth - adjustEdgeMarginRight);
        int rightAdjustOffset =
                adjustOffset < 0 ? adjustEdgeMarginRight : adjustOffset + adjustEdgeMarginRight;

        setThumbnailListSize(leftAdjustOffset, listWidth, rightAdjustOffset);
    }

    /**
     * サムネイルリストのサイズ調整を行う（アニメーションあり）
     */
    void adjustThumbnailListSizeWithAnimation() {
        // Computes the same target widths as adjustThumbnailListSize but blends linearly to them
        // from the widths currently set, over FADE_ANIMATION_TIME; used after row removals finish.
        LOG.i("adjustThumbnailListSizeWithAnimation()");

        View editRootView = getEditRootView();
        if (editRootView == null) {
            return;
        }

        RecyclerView thumbnailList = mWeakThumbnailList.get();
        if (thumbnailList == null) {
            return;
        }

        View leftView = editRootView.findViewById(R.id.thumbnailListSpaceLeft);
        View rightView = editRootView.findViewById(R.id.thumbnailListSpaceRight);

        int rootWidth = editRootView.getWidth();
        int defaultItemWidth = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_item_width);
        int moveItemWidth = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_move_item_width);
        int adjustEdgeMarginRight = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_list_margin_right);
        int buttonWidth = mWeakPlayButton.get().getWidth();
        int count = mThumbnailAdapter.getItemCount();
        if (count == 0) {
            HorizontalScrollView thumbnailScrollView = mWeakScrollView.get();
            thumbnailScrollView.setScrollX(0);
        }

        // Same formula as in adjustThumbnailListSize with the terms swapped.
        int listWidth = defaultItemWidth * ((count / 2) + 1) + moveItemWidth * (count / 2);
        int adjustOffset = (rootWidth / 2) - (listWidth / 2);

        adjustOffset -= buttonWidth;
        int leftAdjustOffset = adjustOffset < 0 ? 0 : adjustOffset;

        adjustOffset += (buttonWidth - adjustEdgeMarginRight);
        int rightAdjustOffset =
                adjustOffset < 0 ? adjustEdgeMarginRight : adjustOffset + adjustEdgeMarginRight;

        // Start values are the layout widths currently set on the three views, so the blend starts
        // from wherever they are now.
        int baseListWidth = thumbnailList.getLayoutParams().width;
        int baseLeftWidth = leftView.getLayoutParams().width;
        int baseRightWidth = rightView.getLayoutParams().width;

        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(FADE_ANIMATION_TIME);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LOG.i("adjustThumbnailListSizeWithAnimation() onAnimationStart()");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.i("adjustThumbnailListSizeWithAnimation() onAnimationEnd()");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LOG.i("adjustThumbnailListSizeWithAnimation() onAnimationCancel()");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LOG.i("adjustThumbnailListSizeWithAnimation() onAnimationRepeat()");
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Example: at value 0.5 a strip going from 600 to 480 is set 540 wide, and the
                // spacers move halfway in the same way.
                float value = (float) animation.getAnimatedValue();
                int updateListWidth =
                        (int) ((float) baseListWidth + (float) (listWidth - baseListWidth) * value);
                int updateLeftViewWidth = (int) ((float) baseLeftWidth
                        + (float) (leftAdjustOffset - baseLeftWidth) * value);
                int updateRightViewWidth = (int) ((float) baseRightWidth
                        + (float) (rightAdjustOffset - baseRightWidth) * value);
                setThumbnailListSize(updateLeftViewWidth, updateListWidth, updateRightViewWidth);
            }
        });
        animator.start();
    }

    /**
     * サムネイルリストのサイズ調整を行う.
     *
     * @param leftViewWidth  左Viewの幅
     * @param listWidth      リストの幅
     * @param rightViewWidth 右Viewの幅
     */
    void setThumbnailListSize(int leftViewWidth, int listWidth, int rightViewWidth) {
        // Writes the three widths straight into the layout params and asks the strip's parent for
        // a new layout, which is what makes the change visible; it does nothing once the panel has
        // been closed.
        LOG.i(String.format("setThumbnailListSize(leftWidth:%d, centerWidth:%d, rightWidth:%d)",
                leftViewWidth, listWidth, rightViewWidth));

        View editRootView = getEditRootView();
        if (editRootView == null) {
            return;
        }

        RecyclerView thumbnailList = mWeakThumbnailList.get();
        if (thumbnailList == null) {
            return;
        }

        View leftView = editRootView.findViewById(R.id.thumbnailListSpaceLeft);
        View rightView = editRootView.findViewById(R.id.thumbnailListSpaceRight);

        rightView.getLayoutParams().width = rightViewWidth;

        thumbnailList.getLayoutParams().width = listWidth;

        leftView.getLayoutParams().width = leftViewWidth;

        thumbnailList.getParent().requestLayout();
    }

    /**
     * 現在のアニメーションをサムネイルに追加.
     */
    void addCurrentFrame() {
        // Captures the sphere as a bitmap, then in the capture callback builds a new view point
        // from the current rotation and view angle, appends it, and on a later message resizes the
        // strip, updates Next and Play and scrolls to the new last thumbnail. The overlay is off
        // during the capture and restored to the user's choice in the callback; the progress
        // dialog stays up until the posted step. Needs a live activity, which is used unchecked.
        LOG.i("addCurrentFrame()");

        final EditMainActivity2 activity = getActivity();
        activity.setVisibleAnimationViewPoints(false);
        activity.stopFling();
        activity.showProgressDialog();
        activity.captureSpherebitmap(new OpenGLRenderer.OnCaptureBitmapListener() {
            @Override
            public void onCaptureBitmap(Bitmap bitmap) {
                LOG.d("onCaptureBitmap()");

                activity.setVisibleAnimationViewPoints(mIsVisibleViewLine);

                int size = (int) activity.getResources().getDimension(
                        R.dimen.edit_animation_thumbnail_item_width);
                Vector2 viewRotation = activity.getViewRotation();
                viewRotation.x = MathUtil.normalize0To2Pi(viewRotation.x);
                viewRotation.y = MathUtil.normalize0To2Pi(viewRotation.y + Math.PI / 2.0)
                        - Math.PI / 2.0;
                viewRotation.y *= -1;
                double angle = AnimationUtil.getAngleOfViewAtViewToAnimation(
                        activity.getViewPositionAngle(), mCurrentAnimationInfo.projectionType);
                // Centre-crops and scales the capture to a square as wide as a thumbnail row.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                ViewPoint viewPointItem = new ViewPoint(0.0, 0.0, viewRotation,
                        angle, 1.0, TimingFunction.LINEAR,
                        ViewPoint.AnimationDirection.kDirectionShort, bitmap);

                mCounter = mCounter + 2;
                viewPointItem.index = mCounter;

                // Appends to both the adapter list and the working animation, then clears every
                // selection including the remembered transition row.
                mThumbnailAdapter.addViewPoint(viewPointItem);
                mThumbnailAdapterSelectIndex = -1;
                mThumbnailAdapter.setSelect(-1);
                activity.setDrawAnimationViewPoints(mCurrentAnimationInfo);
                activity.setVisibleAnimationViewPoints(mIsVisibleViewLine);

                // Marks the session as edited so backing out asks first.
                mIsEdit = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustThumbnailListSize();
                        mThumbnailAdapter.notifyDataSetChanged();
                        activity.hideProgressDialog();
                        updateAnimationTime();
                        // Exactly one point means the first one was just added: the add button
                        // rises, the projection panel slides away, and the strip and the second
                        // hint appear.
                        if (mCurrentAnimationInfo.viewPoints.size() == 1) {
                            upAddViewPosition(true);
                            visibleProjectionLayout(false);
                            ViewUtil.visibleViewWithAnimation(
                                    mWeakThumbnailListLayout.get());
                            visibleInformation(mWeakInfoSecondText);
                        }

                        // The last row, count-1, is always a thumbnail because 2n-1 is odd; the
                        // scroll is posted again so it runs after the rest of this message.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollThumbnailCenter(
                                        mThumbnailAdapter.getItemCount() - 1, true);
                            }
                        });
                        // A new point ends any edit selection, so the edit panel slides away if it
                        // is showing.
                        visibleThumbnailEditLayout(false);
                    }
                });
            }
        });
    }

    /**
     * サムネイルを編集するパネルを表示する.
     *
     * @param isVisible 表示するかどうか
     */
    void visibleThumbnailEditLayout(final boolean isVisible) {
        // Slides the edit panel in from the left by its own width or out the same way. A running
        // slide is cancelled first, and Animator.cancel also delivers onAnimationEnd, so a
        // cancelled hide still sets INVISIBLE before the new show sets VISIBLE in its start
        // callback.
        if (mWeakThumbnailEditLayout == null || mWeakThumbnailEditLayout.get() == null) {
            LOG.i(String.format("visibleThumbnailEditLayout(isVisible:%b)", isVisible));
            return;
        }

        if (mThumbnailEditLayoutAnimator != null) {
            mThumbnailEditLayoutAnimator.cancel();
            mThumbnailEditLayoutAnimator = null;
        }

        View thumbnailEditLayout = mWeakThumbnailEditLayout.get();
        if (isVisible) {
            mThumbnailEditLayoutAnimator = ObjectAnimator.ofFloat(thumbnailEditLayout,
                    "translationX", thumbnailEditLayout.getWidth() * -1, 0);
        } else {
            // Hiding an already invisible panel stops here; the old animator has been dropped by
            // then.
            if (thumbnailEditLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            mThumbnailEditLayoutAnimator = ObjectAnimator.ofFloat(thumbnailEditLayout,
                    "translationX", 0, thumbnailEditLayout.getWidth() * -1);
        }
        mThumbnailEditLayoutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LOG.i("onAnimationStart()");

                View thumbnailEditLayout = mWeakThumbnailEditLayout.get();
                if (thumbnailEditLayout != null) {
                    thumbnailEditLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.i("onAnimationEnd()");
                if (!isVisible) {
                    View thumbnailEditLayout = mWeakThumbnailEditLayout.get();
                    if (thumbnailEditLayout != null) {
                        thumbnailEditLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LOG.i("onAnimationCancel()");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LOG.i("onAnimationRepeat()");
            }
        });
        mThumbnailEditLayoutAnimator.setDuration(THUMBNAILEDITLAYOUT_ANIMATION_TIME);
        mThumbnailEditLayoutAnimator.start();
    }

    /**
     * プロジェクションパネルを表示する.
     *
     * @param isVisible 表示するかどうか
     */
    void visibleProjectionLayout(final boolean isVisible) {
        // Same slide and cancel rules as visibleThumbnailEditLayout, applied to the projection
        // panel over PROJECTIONLAYOUT_ANIMATION_TIME.
        LOG.i(String.format("visibleProjectionLayout(isVisible:%b)", isVisible));
        if (mWeakProjectionLayout == null || mWeakProjectionLayout.get() == null) {
            return;
        }

        if (mProjectionLayoutAnimator != null) {
            mProjectionLayoutAnimator.cancel();
            mProjectionLayoutAnimator = null;
        }

        View projectionLayout = mWeakProjectionLayout.get();
        if (isVisible) {
            mProjectionLayoutAnimator = ObjectAnimator.ofFloat(projectionLayout,
                    "translationX", projectionLayout.getWidth() * -1, 0);
        } else {
            if (projectionLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            mProjectionLayoutAnimator = ObjectAnimator.ofFloat(projectionLayout,
                    "translationX", 0, projectionLayout.getWidth() * -1);
        }
        mProjectionLayoutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LOG.i("visibleProjectionLayout() onAnimationStart()");
                View projectionLayout = mWeakProjectionLayout.get();
                if (projectionLayout != null) {
                    projectionLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.i("visibleProjectionLayout() onAnimationEnd()");
                if (!isVisible) {
                    View projectionLayout = mWeakProjectionLayout.get();
                    if (projectionLayout != null) {
                        projectionLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LOG.i("visibleProjectionLayout() onAnimationCancel()");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LOG.i("visibleProjectionLayout() onAnimationRepeat()");
            }
        });
        mProjectionLayoutAnimator.setDuration(PROJECTIONLAYOUT_ANIMATION_TIME);
        mProjectionLayoutAnimator.start();
    }

    /**
     * アニメーションの位置を編集する.
     *
     * @param viewPoint 対象となるアニメーション
     */
    private void editViewPointPosition(ViewPoint viewPoint) {
        // Hands the point to the position sub-state with this state as the one to return to, and
        // closes the panel before switching so the next onCreateView builds a fresh one; the
        // working animation is kept for the return.
        LOG.i("editViewPointPosition()");

        AnimationEditPositionState state = AnimationEditPositionState.getInstance();
        state.setViewPoint(viewPoint);
        state.setReturnState(this);

        closeEditPanel();
        getActivity().setState(state);
    }

    /**
     * アニメーションの時間を更新.
     */
    private void updateAnimationTime() {
        // Refreshes the duration text and enables Next and Play only with at least two points,
        // since the play branch in onViewClicked needs a point after the starting one.
        LOG.i("updateAnimationTime()");

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        ViewPointPlayer viewPointPlayer = activity.getViewPointPlayer();
        if (viewPointPlayer == null) {
            AnimationInfo animationInfo = mCurrentAnimationInfo;
            activity.setAnimationInfo(animationInfo);
        }

        activity.updateAnimationDulationText();
        TextView nextButton = mWeakNextText.get();
        if (mCurrentAnimationInfo.viewPoints.size() <= 1) {
            nextButton.setEnabled(false);
            nextButton.setTextColor(activity.getResources().getColor(R.color.edit_disable_text));

            View playButton = mWeakPlayButton.get();
            playButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            nextButton.setTextColor(activity.getResources().getColor(R.color.navi_next));

            View playButton = mWeakPlayButton.get();
            playButton.setEnabled(true);
            // The unselected play button is the stopped look; prepareCallback selects it when
            // playback starts.
            playButton.setSelected(false);
        }
    }

    /**
     * 編集パネルの終了処理.
     */
    private void closeEditPanel() {
        // Saves the strip scroll, detaches and forgets the panel, re-enables Next, and returns the
        // activity's play button, swipe listener and overlay to their normal state. Every switch
        // to another state in this class calls it first; after it, getEditRootView is null and the
        // sizing and scrolling helpers do nothing.
        LOG.i("closeEditPanel()");

        View editRootView = getEditRootView();
        if (editRootView == null) {
            return;
        }
        if (editRootView != null) {
            HorizontalScrollView thumbnailScrollView =
                    (HorizontalScrollView) editRootView.findViewById(R.id.thumbnail_scroll);

            // Read back in onCreateView to reopen the strip at the same offset.
            mScrollPosition = thumbnailScrollView.getScrollX();
            ViewGroup parentView = (ViewGroup) editRootView.getParent();
            if (parentView != null) {
                parentView.removeView(editRootView);
            }
        }
        mWeakEditRootView = null;

        TextView nextButton = mWeakNextText.get();
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }

        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            activity.showAnimationDulationText(false);
            activity.setOnSwipeSightMoveListener(null);
            activity.showAnimationPlayButton(true);
            activity.setDrawAnimationViewPoints(null);
            activity.setVisibleAnimationViewPoints(false);
        }
    }

    /**
     * This state has no options menu; both menu hooks only log and return false.
     */
    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onCreateOptionsMenu()");
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return false;
    }

    /**
     * Reached from the back action and, with a null item, from the cancel text. Edits made in this
     * session need confirmation; the negative button only closes the dialog. Always reports the
     * event as handled.
     */
    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        LOG.i("onBackClicked()");
        if (mIsEdit) {
            final EditMainActivity2 activity = getActivity();
            (new AlertDialog.Builder(activity))
                    .setMessage(LocalizationUtil.getLocalizedResource(
                            R.string.timelapse_dialog_finish_message))
                    .setPositiveButton(LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_positive_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editCancel();
                                }
                            })
                    .setNegativeButton(LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_negative_button), null)
                    .create()
                    .show();
        } else {
            editCancel();
        }

        return true;
    }

    /**
     * Gives the activity the backup if there was a custom animation, else the animation it had
     * before, re-applies that projection and moves the view to its first point, then slides back
     * to AnimationSelectState and clears the session fields. The restored animation must hold at
     * least one point, since its first one is read unchecked.
     */
    private void editCancel() {
        LOG.i("editCancel()");
        EditMainActivity2 activity = getActivity();
        if (activity != null) {
            AnimationInfo enableAnimationInfo;
            if (mBackupAnimationInfo != null) {
                activity.setAnimationInfo(mBackupAnimationInfo);
                enableAnimationInfo = mBackupAnimationInfo;
            } else {
                activity.setAnimationInfo(mBeforeAnimationInfo);
                enableAnimationInfo = mBeforeAnimationInfo;
            }

            Editor.getEditor().setProjection(enableAnimationInfo.projectionType,
                    activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());
            activity.setProjection(enableAnimationInfo.projectionType,
                    activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());
            activity.setViewPoosition(enableAnimationInfo.viewPoints.get(0));
        }

        gotoAnimationSelectState();

        // Clearing the working copy makes the next onCreateView load the animation afresh.
        mThumbnailAdapterSelectIndex = -1;
        mIsEdit = false;
        mCurrentAnimationInfo = null;
        mBackupAnimationInfo = null;
        mBeforeAnimationInfo = null;
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        LOG.i("onMenuItemClicked()");
        return false;
    }

    /**
     * Routes the toolbar, play, view-line and projection-tab clicks, all gated by
     * CheckClickable.isClickable. Cancel and finish return straight away; every other case ends by
     * refreshing the projection tab highlight.
     */
    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        LOG.i("onViewClicked()");

        if (!CheckClickable.isClickable()) {
            return;
        }

        int id = view.getId();

        EditMainActivity2 activity = getActivity();
        switch (id) {
            case R.id.detail_cancel_text:
                onBackClicked(stateContext, null);
                return;
            // Finish: the working copy becomes the activity's custom animation and the session is
            // cleared before sliding back; unlike cancel, no confirmation is asked.
            case R.id.detail_next_text:
                ViewPointPlayer viewPointPlayer = activity.getViewPointPlayer();
                if (viewPointPlayer != null) {
                    viewPointPlayer.getAnimationDuration();
                }

                activity.setCustomAnimationInfo(mCurrentAnimationInfo);
                mThumbnailAdapterSelectIndex = -1;
                mIsEdit = false;
                mCurrentAnimationInfo = null;
                mBackupAnimationInfo = null;
                mBeforeAnimationInfo = null;
                gotoAnimationSelectState();
                return;
            // Play toggles: when stopped it starts from the remembered transition row or the
            // selected row, otherwise it stops playback.
            case R.id.edit_animation_play_button:
                if (activity.isStopAnimation()) {
                    // The edit panel is hidden at once, without its slide.
                    mWeakThumbnailEditLayout.get().setVisibility(View.INVISIBLE);
                    int select = mThumbnailAdapter.getSelectedPosition();
                    int playIndex;
                    // Rows map to points by halving: row 4 (thumbnail of point 2) and row 5
                    // (transition from 2 to 3) both give 2, and no selection (-1) gives 0 through
                    // truncating division.
                    if (mThumbnailAdapterSelectIndex >= 0) {
                        playIndex = mThumbnailAdapterSelectIndex / 2;
                    } else {
                        playIndex = select / 2;
                    }
                    playIndex = playIndex < 0 ? 0 : playIndex;

                    // The remembered transition row is used for this one playback and then
                    // forgotten.
                    mThumbnailAdapterSelectIndex = -1;
                    LOG.i(String.format("animation_play_button select:%d position:%d " +
                            "viewPointIndex:%d", mThumbnailAdapterSelectIndex, select,
                            playIndex));

                    // Playback needs a point after the start one; with the last thumbnail selected
                    // the selection is cleared instead. Example: 3 points and row 4 give playIndex
                    // 2, and 3 > 3 fails.
                    if (mCurrentAnimationInfo.viewPoints.size() > (playIndex + 1)) {
                        activity.playAnimationWithEndTime(
                                activity.getAnimationInfo(), 0.0, playIndex);
                    } else {
                        mThumbnailAdapter.setSelect(-1);
                        mThumbnailAdapter.notifyDataSetChanged();
                    }
                } else {
                    activity.stopAnimation();
                }
                break;
            case R.id.view_line_button:
                FAUtil.sendEvent("ani_cus_switch_line");
                mIsVisibleViewLine = !mIsVisibleViewLine;
                mWeakViewLineButton.get().setSelected(mIsVisibleViewLine);
                activity.setVisibleAnimationViewPoints(mIsVisibleViewLine);
                break;
            // Rectilinear and little planet use no background and colour 0, while the mirror ball
            // keeps the activity's sphere background.
            case R.id.rect_layout:
                FAUtil.sendEvent("ani_cus_straight");
                mCurrentAnimationInfo.projectionType = Projection.ProjectionType.RECTILINEAR;
                Editor.getEditor().setProjection(
                        mCurrentAnimationInfo.projectionType, Projection.BackgroundType.NONE, 0);
                activity.setProjection(
                        mCurrentAnimationInfo.projectionType, Projection.BackgroundType.NONE, 0);
                break;
            case R.id.little_layout:
                FAUtil.sendEvent("ani_cus_littleplanet");
                mCurrentAnimationInfo.projectionType = Projection.ProjectionType.LITTLE_PLANET;
                Editor.getEditor().setProjection(
                        mCurrentAnimationInfo.projectionType, Projection.BackgroundType.NONE, 0);
                activity.setProjection(
                        mCurrentAnimationInfo.projectionType, Projection.BackgroundType.NONE, 0);
                break;
            case R.id.mirror_layout:
                FAUtil.sendEvent("ani_cus_mirrorball");
                mCurrentAnimationInfo.projectionType = Projection.ProjectionType.MIRROR_BALL;
                Editor.getEditor().setProjection(
                        mCurrentAnimationInfo.projectionType, activity.getSphereBackgroundType(),
                        activity.getSphereBackgroundColor());
                activity.setProjection(
                        mCurrentAnimationInfo.projectionType, activity.getSphereBackgroundType(),
                        activity.getSphereBackgroundColor());
                break;
            default:
                break;
        }
        // Runs after every case that does not return, so the tab highlight follows the working
        // projection.
        checkCurrentTextColor();
    }

    /**
     * AnimationSelectStateに移動する.
     */
    void gotoAnimationSelectState() {
        // Slides the screen out over GOTO_PRESET_ANIMATION_TIME: the toolbar fades, the edit and
        // projection panels move left by their widths, the add button right by its width, and the
        // thumbnail area down by the panel root's height minus its own y. Only when the animation
        // ends are the toolbar texts hidden, the panel closed and the state switched, so the panel
        // is still attached while it moves. Needs a live activity and an attached panel, both used
        // unchecked.
        LOG.i("gotoAnimationSelectState()");

        final EditMainActivity2 activity = getActivity();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);

        // Reset here so the next session starts with the overlay shown.
        mIsVisibleViewLine = true;

        java.util.ArrayList<Animator> animatorList = new java.util.ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();

        animatorList.add(ObjectAnimator.ofFloat(toolbar, "alpha", 1, 0));

        int offset = getEditRootView().getHeight();

        View thumbnailEditLayout = mWeakThumbnailEditLayout.get();
        animatorList.add(ObjectAnimator.ofFloat(thumbnailEditLayout, "translationX",
                0, thumbnailEditLayout.getWidth() * -1));

        View thumbnailLayout = mWeakThumbnailLayout.get();
        animatorList.add(ObjectAnimator.ofFloat(thumbnailLayout, "translationY",
                0, offset - thumbnailLayout.getY()));

        View projectionLayout = mWeakProjectionLayout.get();
        animatorList.add(ObjectAnimator.ofFloat(projectionLayout, "translationX",
                0, projectionLayout.getWidth() * -1));

        View addView = mWeakAddView.get();
        animatorList.add(ObjectAnimator.ofFloat(addView, "translationX",
                0, addView.getWidth()));

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LOG.i("onAnimationStart()");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.i("gotoCustomAnimation() onAnimationEnd()");
                {
                    TextView tmpTextView =
                            (TextView) activity.findViewById(R.id.detail_cancel_text);
                    if (tmpTextView != null) {
                        tmpTextView.setVisibility(View.INVISIBLE);
                    }
                    tmpTextView = (TextView) activity.findViewById(R.id.detail_next_text);
                    if (tmpTextView != null) {
                        tmpTextView.setVisibility(View.INVISIBLE);
                    }

                    activity.setIsCustomAnimationEditing(false);
                    toolbar.setVisibility(View.INVISIBLE);
                    // Alpha is put back after hiding, since the fade left it at 0 and the next
                    // show would otherwise be transparent.
                    toolbar.setAlpha(1);
                    closeEditPanel();
                    activity.visibleHeaderView(true);
                    activity.setState(AnimationSelectState.getInstance());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LOG.i("gotoCustomAnimation() onAnimationCancel()");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LOG.i("onAnimationRepeat()");
            }
        });

        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(GOTO_PRESET_ANIMATION_TIME);
        animatorSet.start();
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {
        LOG.i("onHeightChanged()");
    }

    /**
     * Returns the listener built in onCreateView; null before the first build.
     */
    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(final StateContext state) {
        return mOnGestureListener;
    }

    /**
     * Activityの取得.
     *
     * @return EditMainActivity2
     */
    private EditMainActivity2 getActivity() {
        // Must not run before the first onCreateView, since mWeakActivity is still null then;
        // after the activity is collected it returns null.
        LOG.i("getActivity()");
        return mWeakActivity.get();
    }

    /**
     * サムネイルリストの生成.
     */
    private void makeThumbnailList() {
        // Gives the strip a horizontal layout manager; the adapter was attached just before.
        LOG.i("makeThumbnailList()");

        RecyclerView thumbnailList = mWeakThumbnailList.get();
        if (thumbnailList == null) {
            return;
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(layoutManager);
    }

    /**
     * Resets all three projection tabs to the normal text colour and unselected buttons, then
     * selects the button and colours the label of the tab matching the working projection.
     */
    private void checkCurrentTextColor() {
        LOG.i("checkCurrentTextColor()");

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        TextView text = (TextView) activity.findViewById(R.id.tab_current_mirror);
        text.setTextColor(
                activity.getResources().getColor(R.color.edit_projection_menu_button_text));
        activity.findViewById(R.id.mirror_btn).setSelected(false);
        text = (TextView) activity.findViewById(R.id.tab_current_little);
        text.setTextColor(
                activity.getResources().getColor(R.color.edit_projection_menu_button_text));
        activity.findViewById(R.id.little_btn).setSelected(false);
        text = (TextView) activity.findViewById(R.id.tab_current_rect);
        text.setTextColor(
                activity.getResources().getColor(R.color.edit_projection_menu_button_text));
        activity.findViewById(R.id.rect_btn).setSelected(false);

        Projection.ProjectionType projectionType = mCurrentAnimationInfo.projectionType;

        if (Projection.ProjectionType.MIRROR_BALL.equals(projectionType)) {
            text = (TextView) activity.findViewById(R.id.tab_current_mirror);
            activity.findViewById(R.id.mirror_btn).setSelected(true);
        } else if (Projection.ProjectionType.LITTLE_PLANET.equals(projectionType)) {
            text = (TextView) activity.findViewById(R.id.tab_current_little);
            activity.findViewById(R.id.little_btn).setSelected(true);
        } else if (Projection.ProjectionType.RECTILINEAR.equals(projectionType)) {
            text = (TextView) activity.findViewById(R.id.tab_current_rect);
            activity.findViewById(R.id.rect_btn).setSelected(true);
        }
        text.setTextColor(activity.getResources().getColor(R.color.navi_next));
    }

    /**
     * 説明文を隠す.
     */
    private void hideInformation() {
        // Hides both hint texts only when all four references are live; otherwise neither is
        // touched.
        if (mWeakInfoFirstText == null || mWeakInfoFirstText.get() == null
                || mWeakInfoSecondText == null || mWeakInfoSecondText.get() == null) {
            return;
        }
        ViewUtil.hideViewWithAnimation(mWeakInfoFirstText.get());
        ViewUtil.hideViewWithAnimation(mWeakInfoSecondText.get());
    }

    /**
     * 説明文を表示する.
     */
    private void visibleInformation(WeakReference<TextView> text) {
        // Shows the given hint at once, without the fade used when hiding.
        LOG.i("visibleInformation()");

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        if (text == null || text.get() == null) {
            return;
        }

        text.get().setVisibility(View.VISIBLE);
    }

    /**
     * Any touch hides the hints; returning false leaves the event to the other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent e) {
        hideInformation();
        return false;
    }

    // ViewPointCompletionCallback

    @Override
    public void completionCallback() {
        // Completion callback of ViewPointPlayer: drops the pending mid-segment highlight, then on
        // the activity's handler re-enables gestures, highlights and centres the final thumbnail,
        // restores the editing UI, title bar and overlay, and either runs the click parked during
        // playback or clears the highlight after PLAY_ANIMATION_FRAME_TIME.
        LOG.i("completionCallback()");

        final EditMainActivity2 activity = getActivity();
        if (activity != null) {
            // Removed before posting, so a queued half-segment move cannot re-select a transition
            // row after the final thumbnail is highlighted.
            mWeakThumbnailList.get().removeCallbacks(mPlayThumbnailCallback);

            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    LOG.i("completionCallback() run()");

                    activity.setGestureEnabled(true);
                    activity.setLimitViewRotation(true);

                    if (mThumbnailAdapter == null) {
                        // 表示中に画面を抜けるとnullになる.
                        return;
                    }

                    // The final row is the last point's thumbnail, because 2n-1 rows end on an
                    // even row.
                    int backPosition = mThumbnailAdapter.getItemCount() - 1;
                    mThumbnailAdapter.setSelect(backPosition);
                    mThumbnailAdapter.notifyDataSetChanged();
                    scrollThumbnailCenter(backPosition, true);

                    // 停止後に実行する処理がなければ、少し待って選択を解除する.
                    if (mRunAfterOnInvalidation == null) {
                        // After PLAY_ANIMATION_FRAME_TIME ms the highlight is cleared, unless the
                        // selected item was put into edit state in the meantime.
                        mWeakThumbnailList.get().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mThumbnailAdapter == null) {
                                    return;
                                }
                                int selectPosition =
                                        mThumbnailAdapter.getSelectedPosition();
                                ThumbnailItem.SelectedState state = mThumbnailAdapter
                                        .getSelectedState(selectPosition);
                                if (!ThumbnailItem.SelectedState.SELECTED_EDIT.equals(state)) {
                                    mThumbnailAdapter.setSelect(-1);
                                    mThumbnailAdapter.notifyDataSetChanged();
                                    visibleThumbnailEditLayout(false);
                                }
                            }
                        }, PLAY_ANIMATION_FRAME_TIME);
                    } else {
                        // The parked click runs here on the activity's handler and is cleared so
                        // it runs only once.
                        mRunAfterOnInvalidation.run();
                        mRunAfterOnInvalidation = null;
                    }

                    ViewUtil.visibleViewWithAnimation(mWeakEditUiLayout.get());
                    ViewUtil.visibleViewWithAnimation(mWeakAddView.get());
                    ViewUtil.visibleViewWithAnimation(mWeakViewLineButton.get());
                    ViewUtil.visibleViewWithAnimation(
                            activity.findViewById(R.id.animation_time_text));
                    showTitleBarWithAnimation();

                    activity.setVisibleAnimationViewPoints(mIsVisibleViewLine);
                    mWeakPlayButton.get().setSelected(false);
                }
            });
        }
    }

    /**
     * Tween invalidation: clears the playback highlight on the strip's next message, restores the
     * editing UI, title bar and overlay, and posts any parked click to mHandler.
     */
    @Override
    public void onInvalidation() {
        LOG.i("completionCallback() onInvalidation()");

        final EditMainActivity2 activity = getActivity();
        if (activity != null) {
            mWeakThumbnailList.get().removeCallbacks(mPlayThumbnailCallback);
            mWeakThumbnailList.get().post(new Runnable() {
                @Override
                public void run() {
                    if (mThumbnailAdapter == null) {
                        // 表示中に画面を抜けるとnullになる.
                        return;
                    }
                    mThumbnailAdapter.setSelect(-1);
                    mThumbnailAdapter.notifyDataSetChanged();
                    visibleThumbnailEditLayout(false);
                }
            });
        }

        activity.setGestureEnabled(true);
        activity.setLimitViewRotation(true);

        ViewUtil.visibleViewWithAnimation(mWeakEditUiLayout.get());
        ViewUtil.visibleViewWithAnimation(mWeakAddView.get());
        ViewUtil.visibleViewWithAnimation(mWeakViewLineButton.get());
        ViewUtil.visibleViewWithAnimation(activity.findViewById(R.id.animation_time_text));
        showTitleBarWithAnimation();

        // The overlay is given the working points again before it is shown.
        activity.setDrawAnimationViewPoints(mCurrentAnimationInfo);
        activity.setVisibleAnimationViewPoints(mIsVisibleViewLine);
        mWeakPlayButton.get().setSelected(false);

        // 明示的に停止した場合、発動をさせたい.
        if (mRunAfterOnInvalidation != null) {
            mHandler.post(mRunAfterOnInvalidation);
            mRunAfterOnInvalidation = null;
        }
    }

    /**
     * Asks the player for the transition value between point index and the next; callers multiply
     * it by 1000 for milliseconds, treating it as seconds. index must be below the last point, and
     * without a player the result is 0, which makes the highlight move at once.
     */
    private double getAnimationFrameDuration(ViewPointPlayer player, int index) {
        LOG.i(String.format("getAnimationFrameDuration(viewPointPlayer, index:%d)", index));

        double animationSpeed;
        if (player != null) {
            animationSpeed = player.parseTransitionVelocity(mCurrentAnimationInfo.viewPoints.get(
                    index), mCurrentAnimationInfo.viewPoints.get(index + 1));
        } else {
            animationSpeed = 0.0;
        }

        return animationSpeed;
    }

    // ViewPointPrepareCallback

    @Override
    public void prepareCallback(ViewPoint viewPoint) {
        // Prepare callback with the point playback starts from: drops any parked click, selects
        // that point's thumbnail, schedules the move to the following transition row half a
        // segment later, jumps the strip to the thumbnail, and hides the editing UI and overlay
        // while marking Play as playing.
        LOG.i("prepareCallback()");

        // 保留中の処理を破棄する
        mRunAfterOnInvalidation = null;

        mPlayCurrentIndex = mCurrentAnimationInfo.getViewPointIndex(viewPoint);

        EditMainActivity2 activity = getActivity();

        mThumbnailAdapter.setSelect(mPlayCurrentIndex * 2);
        mThumbnailAdapter.notifyDataSetChanged();

        ViewPointPlayer viewPointPlayer = activity.getViewPointPlayer();
        double animationSpeed = getAnimationFrameDuration(viewPointPlayer, mPlayCurrentIndex);

        // Example: a transition value of 1.6 gives (1.6 / 2.0) * 1000 = 800 ms before the
        // highlight moves.
        mWeakThumbnailList.get().postDelayed(mPlayThumbnailCallback,
                (int) ((animationSpeed / 2.0) * 1000));

        // The strip jumps without smoothing to the row of the point playback starts from.
        scrollThumbnailCenter(mPlayCurrentIndex * 2, false);

        // The same views and title bar come back in completionCallback and onInvalidation.
        ViewUtil.hideViewWithAnimation(mWeakEditUiLayout.get());
        ViewUtil.hideViewWithAnimation(mWeakAddView.get());
        ViewUtil.hideViewWithAnimation(mWeakViewLineButton.get());
        ViewUtil.hideViewWithAnimation(activity.findViewById(R.id.animation_time_text));
        hideTitleBarWithAnimation();

        activity.setVisibleAnimationViewPoints(false);
        mWeakPlayButton.get().setSelected(true);
    }

    // ViewPointRelayCallback

    @Override
    public void relayCallback(ViewPointPlayer viewPointPlayer) {
        // Relay callback between segments: takes the player's current point index minus one as the
        // new segment start, highlights that thumbnail with a smooth scroll, and schedules the
        // move to the transition row after the point's delay time plus half its transition.
        // Example: transition 1.5 and delayTime 0.5 give (0.75 + 0.5) * 1000 = 1250 ms;
        // prepareCallback adds no delay time.
        LOG.i("relayCallback()");

        if (viewPointPlayer == null) {
            LOG.i("relayCallback() player is null.");
            return;
        }

        final RecyclerView thumbnailList = mWeakThumbnailList.get();
        if (thumbnailList == null) {
            LOG.i("relayCallback() thumbnailList is null.");
            return;
        }
        // The previous segment's pending move is removed first, so only one is queued at a time.
        thumbnailList.removeCallbacks(mPlayThumbnailCallback);

        mPlayCurrentIndex = viewPointPlayer.getCurrentPointIndex() - 1;

        mThumbnailAdapter.setSelect(mPlayCurrentIndex * 2);
        mThumbnailAdapter.notifyDataSetChanged();

        ViewPointPlayer player = getActivity().getViewPointPlayer();
        double animationSpeed = getAnimationFrameDuration(player, mPlayCurrentIndex);

        ViewPoint viewPoint = mCurrentAnimationInfo.viewPoints.get(mPlayCurrentIndex);
        thumbnailList.postDelayed(mPlayThumbnailCallback,
                (int) (((animationSpeed / 2.0) + viewPoint.delayTime) * 1000));

        scrollThumbnailCenter(mPlayCurrentIndex * 2, true);

        LOG.d("relayCallback :" + mPlayCurrentIndex);
    }

    /**
     * 画面が回転した場合.
     */
    public void onOrientation(int orientation) {
        LOG.i("onOrientation()");
        // ActivityよりもViewの更新が途中の場合があるので、その場合部分は呼ぶだけ保留にする
        View editRootView = getEditRootView();
        // Re-sizes the strip on a later message, only when the panel root's width differs from the
        // last one seen; the first call compares against 0.
        if (editRootView == null) {
            return;
        }

        int rootWidth = editRootView.getWidth();
        if (mPrevRootWidth == rootWidth) {
            return;
        }

        mPrevRootWidth = rootWidth;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                adjustThumbnailListSize();
            }
        });
    }

    /**
     * サムネイルリストの中心にスクロールする.
     */
    private void scrollThumbnailCenter(final int pos, boolean smooth) {
        // Scrolls the strip so the centre of row pos lands half a root width minus the play button
        // width from the left edge, smoothly over 300 ms in 30 ms ticks or at once. It cancels any
        // scroll in progress and does nothing once the panel is closed or while the left spacer
        // has width, which is the case where adjustThumbnailListSize centred the whole strip.
        LOG.i(String.format("scrollThumbnailCenter() pos:%d count:%d",
                pos, mThumbnailAdapter.getItemCount()));

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mScrollTimer != null) {
            mScrollTimer.cancel();
            mScrollTimer = null;
        }

        RecyclerView thumbnailList = mWeakThumbnailList.get();
        if (thumbnailList == null) {
            return;
        }

        View editRootView = getEditRootView();
        if (editRootView == null) {
            return;
        }

        int rootWidth = editRootView.getWidth();
        View spaceView = editRootView.findViewById(R.id.thumbnailListSpaceLeft);

        // 現在のサムネイルリストがすでに画面中心にあるので後続処理不要.
        if (spaceView.getWidth() > 0) {
            return;
        }

        int buttonWidth = mWeakPlayButton.get().getWidth();

        int defaultItemWidth = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_item_width);
        int moveItemWidth = (int) thumbnailList.getContext()
                .getResources().getDimension(R.dimen.edit_animation_thumbnail_move_item_width);

        // w is the width of row pos: thumbnails on even rows, transitions on odd rows.
        int w = (pos % 2 == 0) ? defaultItemWidth : moveItemWidth;
        int listWidth = 0;
        // listWidth becomes the x of row pos's centre within the strip. Example with thumbnails
        // 120 and transitions 60: row 4 gives 120*3+60*2-60 = 420, row 3 gives 120*2+60*2-30 =
        // 330.
        if (pos % 2 == 0) {
            listWidth = (defaultItemWidth * ((pos + 1) / 2 + 1)) + (moveItemWidth * ((pos + 1) / 2))
                    - (w / 2);
        } else {
            listWidth = (defaultItemWidth * ((pos + 1) / 2)) + (moveItemWidth * ((pos + 1) / 2))
                    - (w / 2);
        }

        // Example: root 1080 and button 100 give 440, so row 4 (420) clamps to scroll 0 and row 8
        // (120*5+60*4-60 = 780) scrolls to 340.
        int adjustOffset = (rootWidth / 2) - buttonWidth;
        listWidth -= adjustOffset;
        listWidth = listWidth < 0 ? 0 : listWidth;

        final HorizontalScrollView thumbnailScrollView = mWeakScrollView.get();

        // Start and target are captured for the timer; nothing is scheduled when the strip is
        // already there.
        final int currentScrollPos = thumbnailScrollView.getScrollX();
        final int targetScrollPos = listWidth;
        if (targetScrollPos != currentScrollPos) {
            if (smooth) {
                final long stopTime = 300;
                final long tickTime = 30;
                // Linear steps: with 150 ms remaining the scroll is halfway; onFinish sets the
                // exact target because CountDownTimer's last tick does not fall at 0.
                mScrollTimer = new CountDownTimer(stopTime, tickTime) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        LOG.i(String.format("onTick(millisUntilFinished:%d)",
                                millisUntilFinished));
                        thumbnailScrollView.setScrollX((int) ((currentScrollPos)
                                + (targetScrollPos - currentScrollPos)
                                * ((stopTime - millisUntilFinished) / (float) stopTime)));
                    }

                    @Override
                    public void onFinish() {
                        LOG.i("onFinish()");
                        thumbnailScrollView.setScrollX(targetScrollPos);
                        mScrollTimer = null;
                    }
                };
                mScrollTimer.start();
            } else {
                thumbnailScrollView.setScrollX(listWidth);
            }
        }
    }

    /**
     * アニメーションの停止状態を取得.
     *
     * @return true:アニメーション停止
     */
    private boolean isStoppedAnimation() {
        // A missing activity or player counts as stopped, so click handlers then act at once
        // instead of parking their action.
        LOG.i("isStoppedAnimation()");
        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return true;
        }

        ViewPointPlayer viewPointPlayer = activity.getViewPointPlayer();
        if (viewPointPlayer == null) {
            return true;
        }
        return viewPointPlayer.isStoppedAnimation();
    }

    /**
     * 視線移動中のイベント.
     */
    private void startSwipeSightMoved() {
        // Only the first start of a swipe, while mStartSwipeSightMoveTime is 0, hides the editing
        // UI, strip, view-line button and title bar (and, with no points, the projection panel)
        // and clears the selection; later starts only cancel a queued restore and refresh the
        // start time.
        LOG.i("startSwipeSightMoved()");

        EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        hideInformation();

        // A new swipe within the minimum hide time cancels the restore queued by
        // endSwipeSightMoved.
        if (mStopSwipeRendererCallback != null) {
            activity.getHandler().removeCallbacks(mStopSwipeRendererCallback);
            mStopSwipeRendererCallback = null;
        }

        if (mStartSwipeSightMoveTime == 0) {
            ViewUtil.hideViewWithAnimation(mWeakEditUiLayout.get(), SWIPE_SIGHT_MOVE_ANIMATION_TIME);
            ViewUtil.hideViewWithAnimation(
                    activity.findViewById(R.id.animation_time_text),
                    SWIPE_SIGHT_MOVE_ANIMATION_TIME);
            ViewUtil.hideViewWithSlideAnimation(
                    mWeakThumbnailLayout.get(), SWIPE_SIGHT_MOVE_ANIMATION_TIME);
            ViewUtil.hideViewWithAnimation(
                    mWeakViewLineButton.get(), SWIPE_SIGHT_MOVE_ANIMATION_TIME);
            if (mThumbnailAdapter.getItemCount() == 0) {
                visibleProjectionLayout(false);
            }
            hideTitleBarWithAnimation();

            mThumbnailAdapterSelectIndex = -1;
            mThumbnailAdapter.setSelect(-1);
            mThumbnailAdapter.notifyDataSetChanged();
            visibleThumbnailEditLayout(false);
        }
        // Updated on every start, so the minimum hide time counts from the latest swipe.
        mStartSwipeSightMoveTime = System.currentTimeMillis();
    }

    /**
     * 視線移動後のイベント.
     */
    private void endSwipeSightMoved() {
        // Brings the UI back only once HIDE_EDIT_UI_MIN_TIME has passed since the latest swipe
        // start; an earlier end re-posts this method for the remaining time. Example: an end 400
        // ms after the start schedules a retry in 600 ms.
        LOG.i("endSwipeSightMoved()");

        final EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        long passTime = System.currentTimeMillis() - mStartSwipeSightMoveTime;
        if (passTime < HIDE_EDIT_UI_MIN_TIME) {
            LOG.d("  endSwipeSightMoved() delay");
            if (mStopSwipeRendererCallback != null) {
                activity.getHandler().removeCallbacks(mStopSwipeRendererCallback);
                mStopSwipeRendererCallback = null;
            }
            mStopSwipeRendererCallback = new Runnable() {
                @Override
                public void run() {
                    endSwipeSightMoved();
                }
            };
            activity.getHandler().postDelayed(mStopSwipeRendererCallback,
                    HIDE_EDIT_UI_MIN_TIME - passTime);

            return;
        }

        LOG.d("endSwipeSightMoved() start");
        // Reset before the restore so the next swipe start hides the UI again.
        mStartSwipeSightMoveTime = 0;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mThumbnailAdapter == null) {
                    // 表示中に画面を抜けるとnullになる.
                    return;
                }

                ViewUtil.visibleViewWithAnimation(
                        mWeakEditUiLayout.get(), SWIPE_SIGHT_MOVE_ANIMATION_TIME);
                ViewUtil.visibleViewWithAnimation(
                        activity.findViewById(R.id.animation_time_text),
                        SWIPE_SIGHT_MOVE_ANIMATION_TIME);
                ViewUtil.visibleViewWithSlideAnimation(
                        mWeakThumbnailLayout.get(), SWIPE_SIGHT_MOVE_ANIMATION_TIME);
                ViewUtil.visibleViewWithAnimation(
                        mWeakViewLineButton.get(), SWIPE_SIGHT_MOVE_ANIMATION_TIME);
                // The projection panel returns only when there are no points, matching the
                // condition under which it was hidden.
                if (mThumbnailAdapter.getItemCount() == 0) {
                    visibleProjectionLayout(true);
                }
                showTitleBarWithAnimation();
            }
        });
    }

    /**
     * タイトルバーを隠す.
     */
    private void hideTitleBarWithAnimation() {
        // Slides the toolbar up by its height over SWIPE_SIGHT_MOVE_ANIMATION_TIME and hides the
        // title bar through ToolBarUtil when the slide ends; the bar is shown first if hidden so
        // the slide is visible from its start.
        LOG.i("hideTitleBarWithAnimation()");

        // Cancelling also delivers the running slide's onAnimationEnd: a cancelled hide still
        // calls hideTitleBar, a cancelled show just clears the field.
        if (mTitleBarAnimator != null) {
            mTitleBarAnimator.cancel();
            mTitleBarAnimator = null;
        }

        final EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!ToolBarUtil.isShowing(activity)) {
            ToolBarUtil.showTitleBar(activity);
        }

        final Toolbar toolbar = mWeakToolbar.get();
        mTitleBarAnimator = ObjectAnimator.ofFloat(
                toolbar, "translationY", 0, toolbar.getHeight() * -1);
        mTitleBarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LOG.i("hideTitleBarWithAnimation() onAnimationStart()");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.i("hideTitleBarWithAnimation() onAnimationEnd()");
                ToolBarUtil.hideTitleBar(activity);
                mTitleBarAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LOG.i("hideTitleBarWithAnimation() onAnimationCancel()");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LOG.i("hideTitleBarWithAnimation() onAnimationRepeat()");
            }
        });
        mTitleBarAnimator.setDuration(SWIPE_SIGHT_MOVE_ANIMATION_TIME);
        mTitleBarAnimator.start();

        LOG.d("hideTitleBarWithAnimation() start");
    }

    /**
     * タイトルバーをアニメーションさせて表示する.
     */
    private void showTitleBarWithAnimation() {
        // Reverse slide from minus the toolbar height to 0. A hide cancelled just below has
        // already run hideTitleBar through its onAnimationEnd, so the isShowing check then shows
        // the bar again before it slides in.
        LOG.i("showTitleBarWithAnimation()");

        if (mTitleBarAnimator != null) {
            mTitleBarAnimator.cancel();
            mTitleBarAnimator = null;
        }

        final EditMainActivity2 activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!ToolBarUtil.isShowing(activity)) {
            ToolBarUtil.showTitleBar(activity);
        }

        final Toolbar toolbar = mWeakToolbar.get();
        mTitleBarAnimator = ObjectAnimator.ofFloat(
                toolbar, "translationY", toolbar.getHeight() * -1, 0);
        mTitleBarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LOG.i("showTitleBarWithAnimation() onAnimationStart()");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.i("showTitleBarWithAnimation() onAnimationEnd()");
                mTitleBarAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LOG.i("showTitleBarWithAnimation() onAnimationCancel()");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LOG.i("showTitleBarWithAnimation() onAnimationRepeat()");
            }
        });
        mTitleBarAnimator.setDuration(SWIPE_SIGHT_MOVE_ANIMATION_TIME);
        mTitleBarAnimator.start();

        LOG.d("showTitleBarWithAnimation() start");
    }

    /**
     * Null before the first onCreateView and after closeEditPanel; callers treat null as the panel
     * being gone.
     */
    private View getEditRootView() {
        if (mWeakEditRootView == null) {
            return null;
        }
        return mWeakEditRootView.get();
    }

    /**
     * サムネイルリストの表示情報
     */
    static class ThumbnailItem {

        /**
         * 状態.
         */
        enum SelectedState {
            /**
             * SELECTED and SELECTED_EDIT both highlight the thumbnail row, SELECTED_PROPERTY
             * highlights the item's transition row instead, and only SELECTED_EDIT is acted on by
             * the edit and trash buttons.
             */
            NONE,
            SELECTED,
            SELECTED_PROPERTY,
            SELECTED_EDIT,
        }

        /**
         * 内容.
         */
        ViewPoint mViewPoint;

        /**
         * 選択状況
         */
        SelectedState mSelectedState;

        /**
         * ID.
         */
        long mId;

        /**
         * Takes the next even id from the static counter, for example 0, 2 and 4 for the first
         * three items created in the process; the counter is never reset in this class.
         */
        public ThumbnailItem() {
            super();
            LOG.i("ThumbnailItem()");

            // 同一のViewPointがありえるので、独自IDを持たせる.
            mId = mItemCounter;
            mItemCounter = mItemCounter + 2;
        }
    }

    /**
     * サムネイルリストの描画データ
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Every row view holds both a thumbnail frame and a transition frame; setThumbnailItem
         * shows one and hides the other.
         */
        ImageView mThumbnailImage;
        View mFrameView;
        View mMoveFrame;

        ViewPoint mViewPoint;
        ThumbnailItem mThumbnailItem;
        ItemType mItemType;

        /**
         * 表示タイプ.
         */
        enum ItemType {
            THUMBNAIL,
            PROPERTY
        }

        public ViewHolder(View view) {
            super(view);
            LOG.i("ViewHolder()");

            mThumbnailImage = (ImageView) view.findViewById(R.id.thumbnail_image);
            mFrameView = view.findViewById(R.id.thumbnail_frame);
            mMoveFrame = view.findViewById(R.id.thumbnail_move_frame);
        }

        /**
         * Binds an item either as its thumbnail row or as the transition row leading into it, and
         * keeps the item and point for the click handlers.
         */
        public void setThumbnailItem(final ThumbnailItem item, ViewHolder.ItemType itemType) {
            LOG.i(String.format("ViewHolder() setThumbnailItemHolder(itemType:%s)", itemType));
            mThumbnailItem = item;
            mItemType = itemType;

            mViewPoint = mThumbnailItem.mViewPoint;

            if (ItemType.THUMBNAIL.equals(itemType)) {
                // A rounded drawable is built from the point's captured image on each bind, using
                // 1.3 times the corner radius dimension.
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
                        mFrameView.getResources(), mViewPoint.image);
                drawable.setCornerRadius((float) (
                        mFrameView.getResources()
                                .getDimension(R.dimen
                                        .edit_animation_thumbnail_iamge_corner_radius)
                                * 1.3));
                mThumbnailImage.setImageDrawable(drawable);
                mFrameView.setSelected(
                        ThumbnailItem.SelectedState.SELECTED.equals(
                                mThumbnailItem.mSelectedState)
                                || ThumbnailItem.SelectedState.SELECTED_EDIT.equals(
                                mThumbnailItem.mSelectedState));
                mThumbnailImage.setVisibility(View.VISIBLE);
                mFrameView.setVisibility(View.VISIBLE);
                mMoveFrame.setVisibility(View.GONE);
            } else {
                // Clears any image left from an earlier thumbnail bind of this recycled holder.
                mThumbnailImage.setImageBitmap(null);

                mThumbnailImage.setVisibility(View.GONE);
                mFrameView.setVisibility(View.GONE);
                mMoveFrame.setVisibility(View.VISIBLE);
                mMoveFrame.setSelected(
                        ThumbnailItem.SelectedState.SELECTED_PROPERTY.equals(
                                mThumbnailItem.mSelectedState));
            }
        }
    }

    /**
     * サムネイルのAdapter.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Same AnimationInfo instance as mCurrentAnimationInfo; the item list and viewPoints are
         * kept in the same order and length by the constructor, addViewPoint and removeViewPoint.
         */
        AnimationInfo mAnimationInfo;
        List<ThumbnailItem> mThumbnailItemList = new ArrayList<ThumbnailItem>();

        /**
         * コンストラクタ.
         *
         * @param animationInfo アニメーション定義
         */
        public ThumbnailAdapter(AnimationInfo animationInfo) {
            // Wraps each existing point in an unselected item with a fresh id.
            super();
            LOG.i("ThumbnailAdapter()");

            mAnimationInfo = animationInfo;
            for (ViewPoint viewPoint : mAnimationInfo.viewPoints) {
                ThumbnailItem item = new ThumbnailItem();
                item.mViewPoint = viewPoint;
                item.mSelectedState = ThumbnailItem.SelectedState.NONE;
                mThumbnailItemList.add(item);
            }
        }

        /**
         * サムネイルにアニメーションを追加.
         *
         * @param viewPoint 追加するアニメーション定義
         */
        public void addViewPoint(ViewPoint viewPoint) {
            // Appends to both lists; the caller notifies the RecyclerView and resizes the strip.
            LOG.i("ThumbnailAdapter() addViewPoint()");

            ThumbnailItem item = new ThumbnailItem();
            item.mViewPoint = viewPoint;
            item.mSelectedState = ThumbnailItem.SelectedState.NONE;
            mThumbnailItemList.add(item);
            mAnimationInfo.viewPoints.add(viewPoint);
        }

        /**
         * サムネイルにアニメーションを削除.
         *
         * @param index 削除するサムネイルのindex
         */
        public void removeViewPoint(int index) {
            // Removes point index from both lists and announces the rows that vanish: the only row
            // when the list empties, rows 0 and 1 for the first point (its thumbnail and the
            // transition after it), otherwise the transition into the point and its thumbnail.
            // Example: removing point 2 of 3 removes rows 3 and 4.
            LOG.i(String.format("ThumbnailAdapter() removeViewPoint(index:%d)", index));

            mThumbnailItemList.remove(index);
            mAnimationInfo.viewPoints.remove(index);
            if (mThumbnailItemList.size() == 0) {
                notifyItemRemoved(0);
            } else if (index == 0) {
                notifyItemRangeRemoved(0, 2);
            } else {
                notifyItemRangeRemoved((index * 2 - 1), 2);
            }
        }

        /**
         * サムネイルにアニメーションを削除.
         *
         * @param viewPoint 削除するアニメーション
         */
        public void removeViewPoint(ViewPoint viewPoint) {
            LOG.i("ThumbnailAdapter() removeViewPoint()");

            // indexOf compares with equals; a point not in the list gives -1, and List.remove(-1)
            // then throws, so callers must pass a listed point.
            final int index = mAnimationInfo.viewPoints.indexOf(viewPoint);
            removeViewPoint(index);
        }

        /**
         * サムネイルを選択状態に更新.
         *
         * @param position 更新するサムネイルの位置
         */
        public void setSelect(int position) {
            // Selects by row: an even row marks its point SELECTED, an odd row marks the point it
            // leads into SELECTED_PROPERTY, all others become NONE. Example: row 3 marks item 2.
            // For -1, truncating division picks item 0 and the odd remainder gives it
            // SELECTED_PROPERTY; item 0 has no transition row, so nothing is highlighted and
            // getSelectedPosition reports 0*2-1 = -1.
            LOG.i(String.format("ThumbnailAdapter() setSelect(position:%d)", position));

            int selectedPosition = position;
            if (position > 0 && (position % 2) != 0) {
                selectedPosition = (position / 2) + 1;
            } else {
                selectedPosition = (position / 2);
            }

            for (int i = 0; i < mThumbnailItemList.size(); ++i) {
                ThumbnailItem item = mThumbnailItemList.get(i);
                if (i == selectedPosition) {
                    if (position % 2 == 0) {
                        item.mSelectedState = ThumbnailItem.SelectedState.SELECTED;
                    } else {
                        item.mSelectedState = ThumbnailItem.SelectedState.SELECTED_PROPERTY;
                    }
                } else {
                    item.mSelectedState = ThumbnailItem.SelectedState.NONE;
                }
            }
        }

        /**
         * 編集するサムネイルを指定.
         *
         * @param viewPoint 選択するアニメーション定義
         */
        public void setEditSelect(ViewPoint viewPoint) {
            // Compares by reference; null or an unknown point leaves every item NONE, which is how
            // a second tap deselects.
            LOG.i("ThumbnailAdapter() setEditSelect()");

            for (ThumbnailItem item : mThumbnailItemList) {
                if (item.mViewPoint == viewPoint) {
                    item.mSelectedState = ThumbnailItem.SelectedState.SELECTED_EDIT;
                } else {
                    item.mSelectedState = ThumbnailItem.SelectedState.NONE;
                }
            }
        }

        /**
         * 選択されているサムネイルの位置を取得.
         *
         * @return 位置
         */
        public int getSelectedPosition() {
            // Returns the row of the first item not in NONE: thumbnail states give i*2,
            // SELECTED_PROPERTY gives i*2-1; -1 when nothing is selected.
            LOG.i("ThumbnailAdapter() getSelectedPosition()");

            for (int i = 0; i < mThumbnailItemList.size(); ++i) {
                ThumbnailItem item = mThumbnailItemList.get(i);
                if (!ThumbnailItem.SelectedState.NONE.equals(item.mSelectedState)) {
                    if (ThumbnailItem.SelectedState.SELECTED_EDIT.equals(item.mSelectedState)) {
                        return  i * 2;
                    }
                    if (ThumbnailItem.SelectedState.SELECTED.equals(item.mSelectedState)) {
                        return i * 2;
                    }
                    if (ThumbnailItem.SelectedState.SELECTED_PROPERTY.equals(item.mSelectedState)) {
                        return (i * 2) - 1;
                    }
                }
            }

            return -1;
        }

        /**
         * 選択状態を取得
         *
         * @param position 位置
         * @return 選択状態
         */
        public ThumbnailItem.SelectedState getSelectedState(int position) {
            // Maps a row to item position/2: row 4 gives item 2 and row 3 gives item 1. Negative
            // rows give null, and rows past the end throw from List.get.
            LOG.i(String.format("ThumbnailAdapter() getSelectedState(position:%d)", position));

            if (position < 0) {
                return null;
            }
            ThumbnailItem tmpItem = mThumbnailItemList.get(position / 2);
            if (tmpItem == null) {
                return null;
            }
            return tmpItem.mSelectedState;
        }

        /**
         * 編集ボタンが押された場合.
         */
        public void editButtonClicked() {
            // Opens the position editor for the item in edit state, then hides the edit panel;
            // with no item in that state only the panel is hidden.
            LOG.i("ThumbnailAdapter() editButtonClicked()");

            for (ThumbnailItem item : mThumbnailItemList) {
                if (item.mSelectedState.equals(ThumbnailItem.SelectedState.SELECTED_EDIT)) {
                    editViewPointPosition(item.mViewPoint);
                }
            }
            visibleThumbnailEditLayout(false);
        }

        /**
         * 削除ボタンが押された場合.
         */
        public void deleteButtonClicked() {
            // Deletes the first item in edit state and updates the overlay, duration text and
            // buttons; at zero points the add button drops, the projection panel and first hint
            // return and the strip fades out, at one point the second hint shows.
            LOG.i("ThumbnailAdapter() deleteButtonClicked()");

            for (ThumbnailItem item : mThumbnailItemList) {
                if (!item.mSelectedState.equals(ThumbnailItem.SelectedState.SELECTED_EDIT)) {
                    continue;
                }
                // The row notifications from this removal drive the ItemAnimator set in
                // onCreateView, which resizes the strip once the removals finish.
                mThumbnailAdapter.removeViewPoint(item.mViewPoint);
                mIsEdit = true;
                getActivity().setDrawAnimationViewPoints(mCurrentAnimationInfo);
                updateAnimationTime();
                int size = mCurrentAnimationInfo.viewPoints.size();
                if (size == 0) {
                    downAddViewPosition(true);
                    visibleProjectionLayout(true);
                    ViewUtil.hideViewWithAnimation(
                            mWeakThumbnailListLayout.get());
                    visibleInformation(mWeakInfoFirstText);
                } else if (size == 1) {
                    visibleInformation(mWeakInfoSecondText);
                }
                // Leaving the loop right after the removal keeps the for-each iterator from
                // advancing over the changed list, which would throw
                // ConcurrentModificationException.
                break;
            }
            visibleThumbnailEditLayout(false);
        }

        /**
         * All rows inflate the same layout; thumbnail and transition rows differ only in what
         * setThumbnailItem shows.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LOG.i(String.format("ThumbnailAdapter() onCreateViewHolder(viewType:%d)",
                    viewType));

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.animation_thumbnail_list_frame, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Binds a row by parity and installs its click handler; a click during playback is parked
         * in mRunAfterOnInvalidation and playback is stopped, so the action runs once the player
         * reports the stop.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            LOG.i(String.format("ThumbnailAdapter() onBindViewHolder(holder:%s,position:%d)",
                    holder, position));

            final EditMainActivity2 activity = getActivity();
            final int sPosition = position;

            // Row to item: even row 2k is item k's thumbnail, odd row 2k-1 is item k's transition.
            // Example: row 3 gives item 2.
            int pointIndex;
            if (position > 0 && (position % 2) != 0) {
                pointIndex = (position / 2) + 1;
            } else {
                pointIndex = (position / 2);
            }
            final ThumbnailItem thumbnailItem = mThumbnailItemList.get(pointIndex);

            holder.mFrameView.setVisibility(View.VISIBLE);

            if (position % 2 == 0) {
                holder.setThumbnailItem(thumbnailItem, ViewHolder.ItemType.THUMBNAIL);

                // Thumbnail tap: during playback, park the selection and stop; tapping the point
                // already in edit state deselects it and hides the panel; otherwise move the view
                // to the point, mark it for editing and slide the edit panel in if hidden.
                holder.mFrameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LOG.i("ThumbnailAdapter() onBindViewHolder() onClick()");

                        Runnable runnable = new Runnable() {
                            public void run() {
                                LOG.i(String.format("ThumbnailAdapter() onBindViewHolder() " +
                                                "onClick() thumbnail:%d", pointIndex));
                                activity.setViewPoosition(holder.mViewPoint);

                                mThumbnailAdapterSelectIndex = -1;
                                mThumbnailAdapter.setEditSelect(
                                        thumbnailItem.mViewPoint);
                                mThumbnailAdapter.notifyDataSetChanged();
                                if (mWeakThumbnailEditLayout.get().getVisibility() != View.VISIBLE) {
                                    visibleThumbnailEditLayout(true);
                                }
                            }
                        };

                        if (!isStoppedAnimation()) {
                            mRunAfterOnInvalidation = runnable;
                            activity.stopAnimation();
                        } else if (ThumbnailItem.SelectedState.SELECTED_EDIT.equals(
                                thumbnailItem.mSelectedState)) {
                            mThumbnailAdapter.setEditSelect(null);
                            mThumbnailAdapter.notifyDataSetChanged();
                            visibleThumbnailEditLayout(false);
                        } else {
                            runnable.run();
                        }
                    }
                });
            } else {
                // The transition row remembered before opening the property screen is re-marked
                // here, so it shows highlighted after returning.
                if (mThumbnailAdapterSelectIndex == sPosition) {
                    thumbnailItem.mSelectedState = ThumbnailItem.SelectedState.SELECTED_PROPERTY;
                }
                holder.setThumbnailItem(thumbnailItem, ViewHolder.ItemType.PROPERTY);
                // Transition tap remembers the row, gives the animation and the target point to
                // the property sub-state and switches to it, after stopping playback if needed.
                holder.mMoveFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        LOG.i("ThumbnailAdapter() onBindViewHolder() onClick()");

                        Runnable runnable = new Runnable() {
                            public void run() {
                                LOG.d(String.format("ThumbnailAdapter() onBindViewHolder() " +
                                        "onClick() property:%d", sPosition));

                                FAUtil.sendEvent("ani_cus_point_property");
                                mThumbnailAdapterSelectIndex = sPosition;
                                AnimationEditPropertyState state =
                                        AnimationEditPropertyState.getInstance();
                                state.setViewPoint(mAnimationInfo, thumbnailItem.mViewPoint);

                                closeEditPanel();
                                getActivity().setState(state);
                            }
                        };

                        if (!isStoppedAnimation()) {
                            mRunAfterOnInvalidation = runnable;
                            activity.stopAnimation();
                        } else {
                            runnable.run();
                        }
                    }
                });
            }
        }

        /**
         * Thumbnail rows return the item's even id and transition rows id-1, so every row gets a
         * distinct id. Example: an item with id 4 gives 4 for its thumbnail row and 3 for its
         * transition row.
         */
        @Override
        public long getItemId(int position) {
            LOG.i(String.format("ThumbnailAdapter() getItemId(position:%d)", position));

            int pointIndex;
            if (position > 0 && (position % 2) != 0) {
                pointIndex = (position / 2) + 1;
            } else {
                pointIndex = (position / 2);
            }
            final ThumbnailItem thumbnailItem = mThumbnailItemList.get(pointIndex);
            if (position % 2 == 0) {
                return thumbnailItem.mId;
            } else {
                return thumbnailItem.mId - 1;
            }
        }

        /**
         * n points give 2n-1 rows, for example 3 give 5; no points give 0.
         */
        @Override
        public int getItemCount() {
            int count = mAnimationInfo.viewPoints.size();
            if (count > 0) {
                count = count * 2 - 1;
            }
            return count;
        }
    }
}
