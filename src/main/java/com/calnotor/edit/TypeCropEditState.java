/*
 * Runs the crop step of the image editor as one shared state object. onCreateView builds the crop
 * menu, wires the back, write and menu buttons and records the Editor's current trimming; in
 * animation mode it also stops playback and jumps to a viewpoint near the end. While the state is
 * active, crop-size picks and taps go to the TrimmingFrameView overlay. onExit copies that
 * overlay's type, orientations and rect back into both the activity and the Editor. Because the
 * instance is shared, mScrollX and the gesture listener carry over between visits: onExit saves
 * the scroll and drops the listener, and the next onCreateView rebuilds the listener and restores
 * the scroll.
 */
package com.calnotor.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.galvitro.convertlibrary.tween.TweenOperation;
import com.calnotor.animation.ViewPoint;
import com.calnotor.edit.helper.EditImageMainMenuHelper;
import com.calnotor.model.Trimming;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.TrimmingFrameView;
import com.pelvilia.view.CropSizeMenuView;

import java.lang.ref.WeakReference;
import java.util.List;

public class TypeCropEditState implements EditState {
    private final static String TAG = "TypeCropEditState";

    /**
     * One instance is built eagerly and reused for every entry into crop editing, so its fields
     * keep their values between visits.
     */
    private static TypeCropEditState sSingleton = new TypeCropEditState();
    private SeamlessProgressDialog mProgressDialog;
    /**
     * Record taken in onCreateView of the Editor's trimming when this state opens; the rect is
     * copied, so later changes to the editor's rect do not alter it.
     */
    private Rect mInitialTrimmingRect;
    private Trimming.TrimmingType mInitialTrimmingType;
    private int mInitialTrimmingOriginalOrientation;
    private int mInitialTrimmingOrientation;
    /**
     * Offsets counted back from the end of the viewpoint list in showAnimationLastFrame; an
     * animationId equal to ANIMATION_4 selects the second offset.
     */
    private final int EDIT_POSITION = 2;
    private final int EDIT_POSITION_ANIMATION_4 = 3;
    private final int ANIMATION_4 = 4;
    /**
     * Held weakly so this long-lived singleton does not keep the menu container from being
     * collected.
     */
    WeakReference<View> mWeakRootView;
    /**
     * Horizontal scroll of the crop size menu, saved in onExit and reapplied by onCreateView only
     * when greater than zero; init sets it back to zero.
     */
    int mScrollX;

    /**
     * Private so that getInstance is the only way to reach the state.
     */
    private TypeCropEditState() {
    }

    public static TypeCropEditState getInstance() {
        return sSingleton;
    }

    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem menuItem) {
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (Editor.getEditor().isEdited()) {
            // 編集している場合は、確認ダイアログを出す
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            ad.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            ad.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBackScreen(stateContext, true);
                    return;
                }
            });
            ad.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            ad.create().show();
        } else {
            goBackScreen(stateContext, false);
        }
        return true;
    }

    /**
     * 戻るボタン押下時の処理
     *
     * @param stateContext
     */
    private void onBackButton(final StateContext stateContext) {
        // Same confirmation flow as onBackClicked, but on the no-edit path the activity's angle is
        // reverted before going back, while the OK path calls clearEditState instead.
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (Editor.getEditor().isEdited()) {
            // 確認ダイアログを出す
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            ad.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            ad.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBackScreen(stateContext, true);
                    return;
                }
            });
            ad.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            ad.create().show();
        } else {
            activity.revertAngle();
            goBackScreen(stateContext, false);
        }
    }

    /**
     * 書き込みボタン押下時の処理
     *
     * @param stateContext
     * @param view
     */
    private void onWriteButton(final StateContext stateContext, View view) {
        // The event is logged first. The header is then swapped to the preview header and the view
        // ratio saved before setState, so PreviewEditState starts with both already in place.
        FAUtil.sendEvent("pic_confirm");

        // ヘッダーのボタンをクリックした時の処理
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.saveViewRatio();

        activity.setState(PreviewEditState.getInstance());
    }

    /**
     * Init
     */
    public void init() {
        // Forgets the saved scroll, so the next onCreateView leaves the crop menu at its start.
        mScrollX = 0;
    }

    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    /**
     * Only the home item is handled here; any other item returns false so it can be processed
     * elsewhere.
     */
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                return onBackClicked(stateContext, menuItem);
            default:
                break;
        }
        return false;
    }

    public View onCreateView(final StateContext stateContext, ViewGroup rootView) {
        // 共有はディフォルトに戻す
        stateContext.setShareType(ShareType.NORMAL);

        // 初期化
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // Without an activity there is nothing to inflate into, so the method returns null before
        // touching any state.
        if (activity == null) {
            return null;
        }
        View view = null;
        activity.setDetectionLongTapResetFilterEnable(true);

        final LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // すでにロード済のレイアウトをクリアする
        if (inflator != null) {
            // Anything already inside the container is removed before the crop menu is added. The
            // weak reference lets this shared instance point at the container without holding it.
            if (rootView != null) {
                rootView.removeAllViews();
                // レイアウトの高さを内容に合わせる
                ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mWeakRootView = new WeakReference<>(rootView);
            }

            // Inflating with a non-null root attaches the layout and returns the root itself, so
            // in that case view is the container and later lookups through view search the whole
            // menu.
            view = inflator.inflate(R.layout.edit_effect_menu_image_crop, rootView);
            if (view != null) {
                // リスナーを登録する
                EditImageMainMenuHelper.setOnClickListener(view, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onViewClicked(stateContext, v);
                    }
                });

                // テキスト入力ボタン非表示
                activity.visibleStampTextButton(false);
                // ファイル取得ボタン非表示
                activity.visibleSelectImageButton(false);

                LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
                if (menuLayout != null) {
                    menuLayout.setLayoutParams(new LinearLayout.LayoutParams(activity.getMenuWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                // Applies the menu backgrounds that match the current orientation; see
                // changeCorner.
                changeCorner(activity, activity.getResources().getConfiguration().orientation);
            }
        }

        // The overlay is looked up on the activity, outside the inflated menu. Its frame-change
        // flag and touch input are turned on for the crop session, and it is enabled and shown
        // only when the current type is not ORIGINAL.
        final TrimmingFrameView TrimmingFrameView = (TrimmingFrameView) activity.findViewById(R.id.sphere_main_trim);
        TrimmingFrameView.setTrimmingFrameChange(true);

        if (!Trimming.TrimmingType.ORIGINAL.equals(TrimmingFrameView.getTrimmingType())) {
            TrimmingFrameView.setTrimmingEnabled(true);
            TrimmingFrameView.setVisibility(View.VISIBLE);
            TrimmingFrameView.invalidate();
        }
        TrimmingFrameView.setTouchEventEnabled(true);

        // ToolBar
        final Toolbar toolBar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
        // The toolbar is hidden, and navigation goes through the back and write buttons, each
        // wired only if it exists in the layout.
        toolBar.setVisibility(View.GONE);
        // 戻るボタン
        FrameLayout backButton = (FrameLayout) activity.findViewById(R.id.back_btn);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButton(stateContext);
                }
            });
        }
        // 書込みボタン
        FrameLayout writeButton = (FrameLayout) activity.findViewById(R.id.write_btn);
        if (writeButton != null) {
            writeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWriteButton(stateContext, v);
                }
            });
        }

        final Editor editor = Editor.getEditor();

        // Records the trimming the editor holds on entry; a null rect stays null.
        mInitialTrimmingType = editor.getTrimmingType();
        mInitialTrimmingOriginalOrientation = editor.getTrimmingOriginalOrientation();
        mInitialTrimmingOrientation = editor.getTrimmingOrientation();
        Rect r = editor.getTrimmingRect();
        mInitialTrimmingRect = r != null ? new Rect(r) : null;

        // When the editor already has a trimming rect, its type, orientations and rect are pushed
        // into the activity as well.
        if (r != null) {
            activity.setTrimming(editor.getTrimmingType(),
                    editor.getTrimmingOriginalOrientation(),
                    editor.getTrimmingOrientation(),
                    editor.getTrimmingRect());
        }

        // Highlights the CROP item in the main menu, then lets the activity take any screen
        // orientation while cropping.
        EditImageMainMenuHelper.setSelected(rootView, EditImageMainMenuHelper.EditImageMainMenuItem.CROP, true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // The listener is rebuilt on each onCreateView and handed out by getOnGestureListener
        // until onExit clears it. Only single taps matter: a tap inside the current trimming rect
        // toggles the center handle and consumes the event. A tap outside it, with no rect, with
        // no overlay or with type ORIGINAL returns false. All other gestures return false or do
        // nothing.
        mGestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                TrimmingFrameView trimmingFrame = (TrimmingFrameView) activity.findViewById(R.id.sphere_main_trim);
                if (trimmingFrame == null || trimmingFrame.getTrimmingType() == Trimming.TrimmingType.ORIGINAL) {
                    return false;
                }

                final Rect rect = trimmingFrame.getTrimmingRect();
                if (rect == null) {
                    return false;
                }

                // Touch coordinates are truncated to int before the rect test; for example, a tap
                // at (120.7, 40.2) is checked as (120, 40).
                if (rect.contains((int) e.getX(), (int) e.getY())) {
                    // 中央ハンドルの表示を切り替える
                    trimmingFrame.toggleCenterHandleEnabled();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }
        };

        // In animation mode the thumbnail is faded out and set fully transparent. Playback is then
        // stopped if it is still running, the play button is hidden, and the view jumps to a
        // viewpoint near the end unless the animation info equals the custom one.
        if (activity.isEditAnimation()) {
            // 編集モード
            OpenGLRenderer renderer = activity.getOpenGLRenderer();
            if (renderer != null) {
                renderer.fadeThumbImage(false);
                renderer.setThumbAlpha(0.0f);
            }
            if (!activity.isStopAnimation()) {
                // stopAnimation reports back through a callback, so the follow-up work is posted
                // to the activity's handler and runs after the stop. The already-stopped branch
                // below does the same steps directly.
                activity.getViewPointPlayer().stopAnimation(new TweenOperation.OnInvalidationListener() {
                    @Override
                    public void onInvalidation() {
                        activity.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                activity.showAnimationPlayButton(false);

                                AnimationInfo animationInfo = activity.getAnimationInfo();
                                AnimationInfo customAnimationInfo = activity.getCustomAnimationInfo();
                                if (animationInfo.equals(customAnimationInfo)) {
                                    return;
                                }

                                showAnimationLastFrame(activity, animationInfo);
                            }
                        });
                    }
                });
            } else {
                activity.showAnimationPlayButton(false);

                AnimationInfo animationInfo = activity.getAnimationInfo();
                AnimationInfo customAnimationInfo = activity.getCustomAnimationInfo();
                if (!animationInfo.equals(customAnimationInfo)) {
                    showAnimationLastFrame(activity, animationInfo);
                }
            }
        }

        final CropSizeMenuView.PhotoCropSizeMenuView cropSizeMenuView = (CropSizeMenuView.PhotoCropSizeMenuView) view.findViewById(R.id.edit_image_sub_menu);
        if (cropSizeMenuView != null) {
            // Each crop size pick logs an event, sets the overlay type, then hides and disables
            // the overlay for ORIGINAL or shows and enables it otherwise. Only non-ORIGINAL picks
            // mark the editor as edited, so choosing ORIGINAL alone does not lead to the back
            // confirmation.
            cropSizeMenuView.onCropSizeClickListener = new CropSizeMenuView.OnCropSizeClickListener() {
                @Override
                public void onCropSizeChanged(Trimming.TrimmingType cropType) {
                    final TrimmingFrameView trimmingFrame = (TrimmingFrameView) activity.findViewById(R.id.sphere_main_trim);

                    FAUtil.sendEvent(FAUtil.getTrimmingAction(cropType));
                    trimmingFrame.setTrimmingType(cropType);

                    boolean isTimmingOriginal = Trimming.TrimmingType.ORIGINAL.equals(trimmingFrame.getTrimmingType());
                    trimmingFrame.setTrimmingEnabled(!isTimmingOriginal);
                    trimmingFrame.setVisibility(isTimmingOriginal ? View.GONE : View.VISIBLE);
                    if (!isTimmingOriginal) {
                        Editor.getEditor().setEdited(true);
                    }
                }
            };
            // The menu starts on the type recorded at entry. The saved scroll is applied through
            // post, so it runs later on the UI queue after this inflation completes; a zero value
            // leaves the default position.
            cropSizeMenuView.setSelectedMenuItem(mInitialTrimmingType);
            if (mScrollX > 0) {
                cropSizeMenuView.post(new Runnable() {
                    @Override
                    public void run() {
                        cropSizeMenuView.setScrollPos(mScrollX);
                    }
                });
            }
        }

        return view;
    }

    /**
     * Picks a viewpoint counted from the end of the list and moves the view there with rotation
     * limits turned off. For example, 10 viewpoints give index 8, or index 7 when animationId is
     * 4; a single viewpoint gives -1, which is clamped to 0.
     */
    void showAnimationLastFrame(EditMainActivity2 activity, AnimationInfo animationInfo) {
        List<ViewPoint> viewpoints = animationInfo.getViewPoints();
        int count = viewpoints.size();
        int pos = count - EDIT_POSITION;
        if (animationInfo.animationId == ANIMATION_4) {
            pos = count - EDIT_POSITION_ANIMATION_4;
        }
        if (pos < 0) {
            pos = 0;
        }
        Log.d(TAG, String.format("edit animation id:%d pos:%d, count:%d",
                animationInfo.animationId,
                pos, count));
        activity.setLimitViewRotation(false);
        activity.setViewPoosition(viewpoints.get(pos));
    }

    public void onExit(StateContext stateContext) {
        // Saves the crop menu's scroll for the next visit. The overlay stays shown only for a
        // non-ORIGINAL type but stops taking touches. Its type, orientations and rect are written
        // to both the activity and the Editor, so the next onCreateView reads back the same crop.
        // The gesture listener is dropped even when the activity is null.
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (null != activity) {
            // 現在のスクロール位置を取得
            mScrollX = ((CropSizeMenuView.PhotoCropSizeMenuView) activity.findViewById(R.id.edit_image_sub_menu)).getScrollPos();

            TrimmingFrameView trimmingFrame = (TrimmingFrameView) activity.findViewById(R.id.sphere_main_trim);
            final boolean isOriginal = Trimming.TrimmingType.ORIGINAL.equals(trimmingFrame.getTrimmingType());
            trimmingFrame.setTrimmingEnabled(!isOriginal);
            trimmingFrame.setVisibility(isOriginal ? View.GONE : View.VISIBLE);
            trimmingFrame.setTouchEventEnabled(false);
            trimmingFrame.invalidate();

            Trimming.TrimmingType trimmingType = trimmingFrame.getTrimmingType();
            int orientation = trimmingFrame.getTrimmingOrientation();
            int originalOrientation = trimmingFrame.getTrimmingOriginalOrientation();
            Rect trimmingRect = trimmingFrame.getTrimmingRect();
            activity.setTrimming(trimmingType, originalOrientation, orientation, trimmingRect);
            Editor.getEditor().setTrimming(trimmingType, originalOrientation, orientation, trimmingRect);

            if (activity.isEditAnimation()) {
                activity.showAnimationPlayButton(true);
            }
        }

        mGestureListener = null;
    }

    private void goBackScreen(StateContext stateContext, boolean isClearEdit) {
        // isClearEdit is true only from the two confirmation dialogs, where edits are discarded
        // with clearEditState before returning to the top screen.
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (isClearEdit) {
            activity.clearEditState();
        }
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.gotoTop();
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {
    }

    /**
     * Set in onCreateView and cleared in onExit, so getOnGestureListener returns null before the
     * first onCreateView and after each exit.
     */
    GestureDetector.OnGestureListener mGestureListener;

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext) {
        return mGestureListener;
    }

    @Override
    public void onViewClicked(StateContext stateContext, View v) {
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        final TrimmingFrameView trimmingFrame = (TrimmingFrameView) stateContext.getActivity().findViewById(R.id.sphere_main_trim);
        if (trimmingFrame != null) {
            final EditImageMainMenuHelper.EditImageMainMenuItem menuItem = EditImageMainMenuHelper.getEnumById(v.getId());
            if (menuItem != null) {
                switch (menuItem) {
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
                        activity.setState(ImageCorrectionEditState.getInstance());
                        break;
                    case CROP:
                        FAUtil.sendEvent("pic_crop");
                        break;
                }
            }
        }
    }

    /**
     * Swaps the backgrounds of the crop size menu and the main menu by orientation: landscape uses
     * the corner drawables and portrait the zero-corner ones. Any other orientation value leaves
     * both unchanged.
     */
    public void changeCorner(EditMainActivity2 activity, int orientation) {
        LinearLayout main_menu_layout = (LinearLayout) activity.findViewById(R.id.edit_image_main_menu);
        CropSizeMenuView.PhotoCropSizeMenuView cropSizeMenuView = (CropSizeMenuView.PhotoCropSizeMenuView) activity.findViewById(R.id.edit_image_sub_menu);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cropSizeMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            main_menu_layout.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            cropSizeMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            main_menu_layout.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }
}
