/*
 * Runs the image-correction screen of the video editor as one shared singleton state. onCreateView
 * inflates the correction menu into the container and sizes its scrolling slider area for the
 * current orientation. It then wires seven sliders whose icon, label, view id, correction type and
 * default/min/max row come from parallel arrays read at the same index. Moving a slider writes the
 * value into the Editor's image correction items and asks the activity to reapply them, and
 * releasing it marks the edit as done and sends an event. The back button, the write button and
 * the main menu move the activity to other states, and onExit keeps the scroll offset that the
 * next onCreateView restores.
 */
package com.pelvilia.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import com.calnotor.utils.FAUtil;
import com.calnotor.view.ImageCorrectionSliderView;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.Bgm;
import com.pelvilia.view.VideoMainMenuView;

import java.lang.ref.WeakReference;

/**
 * 画像補正の編集状態.
 */
public class ImageCorrectionEditState implements EditState, EditState.ViewOrientation,
            MainMenuView.OnMainMenuClickListener {

    /** ログ出力用 */
    private static final Logger LOG = new Logger(ImageCorrectionEditState.class.getSimpleName());
    /** シングルトン */
    private static final ImageCorrectionEditState sSingleton = new ImageCorrectionEditState();
    /** レイアウトの高さ倍率(縦表示の場合) */
    private static final float VIEW_HEIGHT_SCALE_PORTRAIT = 3.4f;
    /** レイアウトの高さ倍率(横表示の場合) */
    private static final float VIEW_HEIGHT_SCALE_LANDSCAPE= 2.0f;

    /** 編集メニュのアイコン */
    private static int[]    sEditMenuIconArrayId = {
                                    R.drawable.selector_btn_image_correction_exposure,
                                    R.drawable.selector_btn_image_correction_contrast,
                                    R.drawable.selector_btn_image_correction_color,
                                    R.drawable.selector_btn_image_correction_highlight,
                                    R.drawable.selector_btn_image_correction_shadow,
                                    R.drawable.selector_btn_image_correction_brightness,
                                    R.drawable.selector_btn_image_correction_chroma};
    /** 編集メニュのラベル */
    private static int[]    sEditMenuItemLabelId = {
                                    R.string.image_exposure,
                                    R.string.image_contrast,
                                    R.string.image_color_temperature,
                                    R.string.image_highlight,
                                    R.string.image_shadow,
                                    R.string.image_articulation,
                                    R.string.image_saturation};
    /** 編集メニュのID */
    private static int[]    sEditMenuId = {
                                    R.id.edit_effect_main_menu_exposure,
                                    R.id.edit_effect_main_menu_contrast,
                                    R.id.edit_effect_main_menu_color,
                                    R.id.edit_effect_main_menu_highlight,
                                    R.id.edit_effect_main_menu_shadow,
                                    R.id.edit_effect_main_menu_brightness,
                                    R.id.edit_effect_main_menu_chroma};
    /** 補正種別 */
    private static ImageCorrectionItems.ImageCorrectionItemType[]
                            sImageCorrectionItemTypeArray = {
                                    ImageCorrectionItems.ImageCorrectionItemType.EXPOSURE,
                                    ImageCorrectionItems.ImageCorrectionItemType.CONTRAST,
                                    ImageCorrectionItems.ImageCorrectionItemType.WHITE_BALANCE,
                                    ImageCorrectionItems.ImageCorrectionItemType.HIGHLIGHT,
                                    ImageCorrectionItems.ImageCorrectionItemType.SHADOW,
                                    ImageCorrectionItems.ImageCorrectionItemType.BRIGHTNESS,
                                    ImageCorrectionItems.ImageCorrectionItemType.SATURATION};

    /** 補正値(0:デフォルト, 1:最小値, 2:最大値) */
    private static float[][] sImageCorrectionDefaultArray = {
            {0.0f, -1.2f, 1.2f}, // 露出:0デフォルト, -1.2最小, 1.2最大
            {1.0f, 0.7f, 2.0f}, // コントラスト:1デフォルト, 0.7最小, 2.0最大
            {5000.0f, 3800.0f, 12000.0f}, // 色温度:5000デフォルト, 3800最小, 12000最大
            {1.0f, 0.0f, 1.0f}, // ハイライト:1デフォルト, 0最小, 1最大
            {0.0f, 0.0f, 1.0f}, // シャドウ:0デフォルト, 0最小, 1最大
            {0.0f, -0.3f, 0.3f}, // 明暗:0デフォルト, -0.3最小, 0.3最大
            {1.0f, 0.3f, 1.7f}}; // 彩度:1デフォルト, 0.3最小, 1.7最大

    /** 現在スクロールしているスクロール量. */
    private int mScrollY;

    /** 内部参照 StateContext */
    WeakReference<StateContext> weakStateContext;

    /** ルート View への参照 */
    private WeakReference<View> mWeakRootView;

    /**
     * コンストラクタ.
     */
    private ImageCorrectionEditState() {
    }

    /**
     *EditState のシングルトンインスタンスを取得します。
     * @return EditState インスタンス
     */
    public static ImageCorrectionEditState getInstance() {
        // The single instance is built when the class loads, so fields such as mScrollY and the
        // weak references outlive one visit to this state and carry over to the next.
        return sSingleton;
    }

    /**
     * 初回初期化.
     */
    @Override
    public void init() {
        // Resetting the saved offset makes the scroll posted at the end of the next onCreateView
        // start the slider list at the top.
        mScrollY = 0;
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final StateContext stateContext,
            final ViewGroup container) {
        // Kept weakly so onMainMenuChanged can reach the context later without keeping it alive;
        // if it has been collected, that method returns without acting.
        this.weakStateContext =
                new WeakReference<StateContext>(stateContext);

        // Activity 取得
        VideoEditMainActivity activity =
                (VideoEditMainActivity) stateContext.getActivity();

        // View 生成
        View view = null;
        // With no activity, nothing is inflated or wired and the method returns null.
        if (activity != null) {
            LayoutInflater inflater =
                    (LayoutInflater) activity.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                if (container != null) {
                    // The previous state's views are removed first so only this menu stays in the
                    // shared container, and WRAP_CONTENT lets the container take the menu's
                    // height.
                    container.removeAllViews();
                    container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

            // レイアウト生成
                view = inflater.inflate(R.layout.edit_effect_menu_video_correction,
                        container);

                // 最終的なルートビューを保持
                if (view != null) {
                    // inflate(int, ViewGroup) with a non-null root attaches the layout and returns
                    // the root, so when a container is passed this holds the container itself
                    // rather than the menu layout.
                    mWeakRootView = new WeakReference<View>(view);

                    // ビューがクリックされた
                    final View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            onViewClicked(stateContext, v);
                        }
                    };

                    // The menu row is given the activity's menu width and a wrapped height before
                    // the orientation-specific sizing below.
                    LinearLayout linearLayout = (LinearLayout) activity.findViewById(
                            R.id.menu_layout);
                    if (linearLayout != null) {
                        linearLayout.setLayoutParams(
                                new LinearLayout.LayoutParams(activity.getMenuWidth(),
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    int orientation = activity.getResources().getConfiguration().orientation;
                    // The activity is passed as the StateContext, so changeCorner reads it back
                    // through getActivity to set the corner backgrounds and the scroll area
                    // height.
                    changeCorner(activity, orientation);

                    activity.firstChangeSeekMenuLayout();

                }
                // 画像補正の各項目のスライダ初期化と補正値の設定
                for (int iNo = 0; iNo < sImageCorrectionItemTypeArray.length; iNo++) {
                    // A final copy of the index is needed because the anonymous slider listener
                    // captures it to pick the correction type on each change.
                    final int finalI = iNo;
                    // All four arrays are read at the same index as the type array, so they must
                    // keep the same length and order; a shorter array throws
                    // ArrayIndexOutOfBoundsException and a reordered one binds a slider to the
                    // wrong correction.
                    ImageCorrectionSliderView imageCorrectionSliderView =
                            (ImageCorrectionSliderView) view.findViewById(
                                    sEditMenuId[iNo]);
                    int resId = sEditMenuIconArrayId [iNo];
                    int labelId = sEditMenuItemLabelId[iNo];
                    // Each row is default, minimum, maximum; for index 2 (color temperature) this
                    // gives default 5000, min 3800 and max 12000.
                    float defaultValue = ImageCorrectionEditState.sImageCorrectionDefaultArray[iNo][0];
                    float minValue = ImageCorrectionEditState.sImageCorrectionDefaultArray[iNo][1];
                    float maxValue = ImageCorrectionEditState.sImageCorrectionDefaultArray[iNo][2];
                    // The slider starts at the value already held by the Editor, so edits made
                    // before leaving and re-entering this state are shown again.
                    float value = Editor.getEditor().getImageCorrectionItems().getValue(
                            sImageCorrectionItemTypeArray[iNo]);
                    // Setup takes the maximum before the minimum, then the default and the current
                    // value; swapping the first two would invert the range.
                    imageCorrectionSliderView.Setup(resId, labelId, maxValue, minValue, defaultValue,
                            value, new ImageCorrectionSliderView.SliderChangeListener() {
                                @Override
                                public void onProgressChanged(final float value) {
                                    // The activity is looked up again on each change instead of
                                    // capturing the outer one, so a callback arriving after the
                                    // activity is gone finds null.
                                    VideoEditMainActivity activity = (VideoEditMainActivity)
                                            stateContext.getActivity();
                                    // The value is stored before applyImageCorrectionItems is
                                    // called so the reapply sees the new value; it is stored even
                                    // when no activity is present.
                                    Editor.getEditor().getImageCorrectionItems().setValue(
                                            sImageCorrectionItemTypeArray[finalI], value);
                                    if (activity != null) {
                                        activity.applyImageCorrectionItems();
                                    }
                                }

                                @Override
                                public void onStopTrackingTouch() {
                                    // 編集済みとして記録
                                    Editor.getEditor().setEdited(true);
                                    // The event name is chosen from the slider's correction type,
                                    // so each of the seven sliders reports its own action.
                                    String action = FAUtil.getVideoCorrectionAction(
                                            sImageCorrectionItemTypeArray[finalI]);
                                    FAUtil.sendEvent(action);
                                }
                            });
                }
            }
            // ツールバーの表示制御
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
            // The edit toolbar is hidden while this state is shown.
            toolbar.setVisibility(View.GONE);
            // 戻るボタン
            FrameLayout fl = (FrameLayout) activity.findViewById(R.id.back_btn);
            // Both buttons are optional in the layout; the null checks leave an absent button
            // unwired instead of throwing.
            if (fl != null) {
                fl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        onBackButton(stateContext);
                    }
                });
            }
            fl = (FrameLayout) activity.findViewById(R.id.write_btn);
            if (fl != null) {
                fl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        onWriteButton(stateContext);
                    }
                });
            }
            final ScrollView scrollView = (ScrollView) activity.findViewById(R.id.id_horizon);
            // Posted to the view's message queue so the scroll offset saved by onExit is applied
            // on a later pass of the UI thread, after the newly inflated content has been
            // measured.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.setScrollY(mScrollY);
                }
            });
            // The main menu lives in the inflated view; this state becomes its listener and marks
            // the image-correction entry as selected so the menu matches the current state.
            VideoMainMenuView mainMenu =
                    (VideoMainMenuView) view.findViewById(R.id.edit_main_menu);
            mainMenu.setOnMainMenuClickListener(this);
            mainMenu.setSelectedMenuItem(MainMenuView.MenuItem.IMAGE_CORRECT);
        }
        // Returns the container when one was passed, or the inflated layout otherwise, or null
        // when there was no activity.
        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void onExit(StateContext stateContext) {
        // Only the scroll offset is saved; because the instance is a singleton, the value is still
        // there when onCreateView next restores it.
        VideoEditMainActivity activity =
                (VideoEditMainActivity) stateContext.getActivity();

        if (activity != null) {

            // スクロール位置を保存
            ScrollView scrollView = (ScrollView) activity.findViewById(
                    R.id.id_horizon);
            mScrollY = scrollView.getScrollY();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onBackClicked(final StateContext stateContext, final MenuItem item) {
        // With unsaved edits a confirmation dialog is shown: OK clears the edits and returns to
        // the preview state, and Cancel, having a null listener, only dismisses the dialog.
        final VideoEditMainActivity activity =
                (VideoEditMainActivity) stateContext.getActivity();
        // 編集の有無
        boolean isEdited = Editor.getEditor().isEdited();

        if (isEdited) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(
                    R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(
                    LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(
                    LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBackScreen(stateContext, true);
                        }
                    }
            );
            builder.setNegativeButton(activity.getString(
                    LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_cancel_button)), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Without edits the state returns to the preview without clearing anything.
            goBackScreen(stateContext, false);
        }

        // Returns true in every case, so the back press counts as handled whether or not the
        // dialog was shown.
        return true;
    }

    /**
     * 戻るボタンが押された際の処理
     * @param stateContext ステートコンテキスト
     */
    private void onBackButton(final StateContext stateContext) {
        // Same confirmation flow as onBackClicked, with one difference: in the branch without
        // edits it also calls revertAngle on the activity before leaving.
        final VideoEditMainActivity activity =
                (VideoEditMainActivity) stateContext.getActivity();
        // 編集の有無
        boolean isEdited = Editor.getEditor().isEdited();

        if (isEdited) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(
                    R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(
                    LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(
                    LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBackScreen(stateContext, true);
                        }
                    }
            );
            builder.setNegativeButton(activity.getString(
                    LocalizationUtil.getLocalizedResource(
                            R.string.common_dialog_cancel_button)), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // revertAngle runs before the state switch, so it acts while this screen is still the
            // current state.
            activity.revertAngle();
            goBackScreen(stateContext, false);
        }
    }

    /**
     * Writeボタンが押された際の処理
     * @param stateContext ステートコンテキスト
     */
    private void onWriteButton(final StateContext stateContext) {
        // Leaves for the preview state while keeping every correction value, unlike goBackScreen
        // with clearing requested.
        FAUtil.sendEvent("pic_confirm");

        final VideoEditMainActivity activity =
                (VideoEditMainActivity) stateContext.getActivity();
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        // The view ratio is saved before setState so it is recorded before the preview state takes
        // over.
        activity.saveViewRatio();

        // 画面遷移
        activity.setState(PreviewEditState.getInstance());
    }

    /**
     * 画面遷移処理
     *
     * @param stateContext ステートコンテキスト
     * @param isClearEditData 編集状態をクリアするか
     */
    private void goBackScreen(final StateContext stateContext, final boolean isClearEditData) {
        // The edit state is cleared before the header views change and the state switches, so the
        // preview state starts from the cleared edits.
        final VideoEditMainActivity activity =
                (VideoEditMainActivity) stateContext.getActivity();
        if (isClearEditData) {
            activity.clearEditState();
        }
        activity.visibleHeaderView(false);
        activity.visiblePreviewHeaderView(true);

        // 画面遷移
        activity.setState(PreviewEditState.getInstance());
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final StateContext stateContext,
            final Menu menu) {
        // Reports the menu as handled without adding any item.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(final StateContext stateContext,
            final Menu menu) {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        // Only the home item is handled, by running the same back flow as the hardware back key;
        // the method returns false for every item, including home.
        if (item.getItemId() == android.R.id.home) {
            // 戻る
            onBackClicked(stateContext, item);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        VideoEditMainActivity activity = (VideoEditMainActivity)
                stateContext.getActivity();
        Editable editable = stateContext.getEditable();

        int id = view.getId();
        switch (id) {
        default:
            break;
        }
    }

    /**
     * In landscape the scroll area and main menu get rounded corner backgrounds and a scale of
     * 2.0, and in portrait the zero-corner variants and a scale of 3.4; any other orientation
     * leaves the backgrounds as they are and keeps the scale at 1.0.
     */
    @Override
    public void changeCorner(StateContext context, int orientation) {
        VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
        LOG.i(String.format("changeCorner(VideoEditMainActivity activity, int "
                + "orientation: %s)", orientation));
        VideoMainMenuView mainMenu = (VideoMainMenuView) activity.findViewById(
                R.id.edit_main_menu);
        ScrollView scrollView = (ScrollView) activity.findViewById(R.id.id_horizon);

        // スクロールバー高さ設定
        float orientationScale = 1.0f;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollView.setBackground(activity.getResources()
                    .getDrawable(R.drawable.edit_menu_top_corner));
            mainMenu.setBackground(activity.getResources()
                    .getDrawable(R.drawable.edit_menu_bottom_corner));
            orientationScale = VIEW_HEIGHT_SCALE_LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            scrollView.setBackground(activity.getResources()
                    .getDrawable(R.drawable.edit_menu_top_corner_zero));
            mainMenu.setBackground(activity.getResources()
                    .getDrawable(R.drawable.edit_menu_bottom_corner_zero));
            orientationScale = VIEW_HEIGHT_SCALE_PORTRAIT;
        }
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        float labelButtonHeight = activity.getResources().getDimension(
                R.dimen.edit_menu_label_button_height);
        // The scroll area height is the label button height times the scale, truncated to int;
        // with a 40 px button height this gives 136 px in portrait and 80 px in landscape.
        params.height = (int) (labelButtonHeight * orientationScale);
        scrollView.setLayoutParams(params);
    }

    @Override
    public void onHeightChanged(StateContext context, int upper, int lower) {
    }

    @Override
    public float getViewHeight(final StateContext stateContext, int orientation) {
        // Gives the same height as changeCorner's scroll area plus the main menu, without
        // truncation; with a 60 px menu and a 40 px button height, portrait gives 60 + 136 = 196.
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        Resources resources = activity.getResources();
        float mainMenuHeight = resources.getDimension(R.dimen.edit_menu_main_height);
        float labelButtonHeight = resources.getDimension(
                R.dimen.edit_menu_label_button_height);
        float orientationScale = 1.0f;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationScale = VIEW_HEIGHT_SCALE_LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationScale = VIEW_HEIGHT_SCALE_PORTRAIT;
        }
        return mainMenuHeight +  labelButtonHeight * orientationScale;
    }

    @Override
    public void onMainMenuChanged(MainMenuView.MenuItem menuItem) {
        // The context is read from the weak reference set in onCreateView; if it is gone, the menu
        // change is ignored.
        final StateContext stateContext = weakStateContext.get();
        if (stateContext == null) {
            return;
        }

        VideoEditMainActivity activity = (VideoEditMainActivity)
                stateContext.getActivity();
        Editable editable = stateContext.getEditable();
        // Each branch sends its own event and then switches state; a null item or an unlisted one
        // does nothing.
        if (menuItem != null) {
            switch (menuItem) {
                case PROJECTION:
                    FAUtil.sendEvent("pic_projection");
                    activity.setState(ProjectionEditState.getInstance());
                    break;
                case FILTER:
                    FAUtil.sendEvent("video_filter");
                    activity.setState(FilterEditState.getInstance());
                    break;
                case VIDEO_TRIM:
                    FAUtil.sendEvent("video_trim");
                    activity.setState(TrimEditState.getInstance());
                    break;
                case BGM:
                    FAUtil.sendEvent("video_bgm");
                    // BGM opens the main BGM state unless both a BGM type and a BGM are already
                    // set on the editable, in which case it opens the BGM edit state instead.
                    EditState nextState = BgmMainState.getInstance();
                    BgmType bgmType = editable.getBgmType();
                    Bgm bgm = editable.getBgm();
                    if (bgmType != null && bgm != null) {
                        nextState = BgmEditState.getInstance();
                    }
                    // This is the only branch that switches through the state context with a delay
                    // of 100; the others call setState on the activity directly.
                    stateContext.setStateDelay(nextState, 100);
                    break;
                case WIPE:
                    FAUtil.sendEvent("video_wipe");
                    activity.setState(WipeEditState.getInstance());
                    break;
                case IMAGE_CORRECT:
                    FAUtil.sendEvent("video_correction");
                    // Selecting image correction sets this same singleton as the state again.
                    activity.setState(getInstance());
                    break;
                case CROP_SIZE:
                    FAUtil.sendEvent("video_cropsize");
                    activity.setState(TypeCropEditState.getInstance());
                    break;
                case VIDEO_TELOP:
                    FAUtil.sendEvent("video_telop");
                    activity.setState(VideoTelopEditState.getInstance());
                    break;
                default:
                    break;
            }
        }
    }
}
