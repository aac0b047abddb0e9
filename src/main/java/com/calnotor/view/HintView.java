/*
 * Overlays a hint on a target: a mask centred on a point and a speech balloon above or below it
 * with text and an arrow aimed at the target. Callers pass the target centre, a size, the target
 * button's height and a HintType through setCenterPoint or setCenterPointWithHowtouse. The type
 * then picks the top or bottom balloon, where its container is anchored, where its arrow sits and
 * which string it shows. Placement reads this view's current width and height, which are 0 before
 * layout, so onLayout redoes balloon and arrow placement whenever the size changes. The stored
 * fields hold the last request and are shared by all placement steps.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;

import java.util.Arrays;
import java.util.List;

/**
 * ヒントビュー
 */
public class HintView extends RelativeLayout {
    //----------------------------------------------------------------------------------------------
    // メンバ変数
    //----------------------------------------------------------------------------------------------
    private Point center = new Point(0, 0);
    /**
     * Starting radius in pixels, kept until a setCenterPoint call replaces it; it is passed on to
     * the mask view.
     */
    private int radius = 250;
    /**
     * Every placement switch, the text choice and isTop read this field, so it must be set before
     * they run.
     */
    private HintType type = HintType.EDIT_TAB;
    /**
     * Height in pixels of the target button; most placements offset by half of it so the balloon
     * clears the button.
     */
    private int tapViewHeight = 0;

    /**
     * Balloon picked by the last setCenterPoint; null tells onLayout that there is nothing to
     * reposition.
     */
    BalloonLayout currentBalloon = null;
    /**
     * Size at the last repositioning. Starting at 0 means the first layout with a real size always
     * triggers one.
     */
    int lastWidth = 0;
    int lastHeight = 0;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public HintView(Context context) {
        super(context);
        // Each constructor inflates hint_view into this layout; later lookups by id null-check
        // their results.
        initializeView(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param attrs    属性
     * @param defStyle スタイルID
     */
    public HintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context);
    }

    /**
     * ヒントビューを初期化
     */
    private void initializeView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.hint_view, this);
    }

    /**
     * 中心点を設定
     *
     * @param x               中心点X
     * @param y               中心点Y
     * @param radius          半径
     * @param tapViewHeight   ボタンの高さ
     * @param type            ヒント種別
     */
    public void setCenterPoint(int x, int y, int radius, int tapViewHeight, HintType type) {
        // The public overload keeps both how-to buttons hidden; setCenterPointWithHowtouse shows
        // the one on the chosen side.
        setCenterPoint(x, y, radius, tapViewHeight, type, false);
    }

    /**
     * HowToButtonを表示した状態で中心点を設定
     * @param x ヒントを表示する場所のXの中心
     * @param y ヒントを表示する場所のYの中心
     * @param radius ヒントを表示する場所の四角形の大きさ
     * @param tapViewHeight ヒントを表示する場所のボタンの見た目の大きさ
     * @param type ヒントタイプ
     */
    public void setCenterPointWithHowtouse(int x, int y, int radius, int tapViewHeight, HintType type) {
        setCenterPoint(x, y, radius, tapViewHeight, type, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // setCenterPoint can run before this view is laid out, while getWidth() is still 0 and the
        // arrow offset comes out wrong. Here the balloon and its arrow are placed again once the
        // size is known.
        // lastWidth and lastHeight limit this to one update per size change rather than every
        // layout pass.
        if (currentBalloon != null && (lastWidth != this.getWidth() || lastHeight != this.getHeight())) {
            // レイアウトが終了していないと幅は取得できないので、吹き出しの矢印位置は
            // ここで更新します。
            RelativeLayout balloonContainer = findViewById(isTop() ? R.id.balloon_top_container : R.id.balloon_bottom_container);
            // The container is chosen again through isTop because only the balloon itself is
            // stored.
            if (balloonContainer != null) {
                setBalloonPosition(balloonContainer);
            }
            // The arrow depends on the balloon's measured width, which is real only after layout.
            setArrowPosition(currentBalloon);
            // The size is recorded after repositioning, so a later pass at the same size skips
            // this block.
            lastWidth = this.getWidth();
            lastHeight = this.getHeight();
        }
    }

    /**
     * The fields are stored first because isTop, setBalloonPosition, setArrowPosition and
     * setBalloonText read the fields, not these parameters.
     */
    private void setCenterPoint(int x, int y, int radius, int tapViewHeight, HintType type, boolean showTutorialButton) {
        // 値を保持
        this.center = new Point(x, y);
        this.radius = radius;
        this.type = type;
        this.tapViewHeight = tapViewHeight;

        // HintMaskViewに中心点を設定
        HintMaskView hintMaskView = findViewById(R.id.hint_mask_view);
        if (hintMaskView != null) {
            // The mask receives the same centre, radius and type, so it stays aligned with the
            // balloon's target.
            hintMaskView.setCenterPoint(x, y, this.radius, type);
        }

        // 上下の吹き出しViewを取得
        RelativeLayout balloonTopContainer = findViewById(R.id.balloon_top_container);
        RelativeLayout balloonBottomContainer = findViewById(R.id.balloon_bottom_container);
        TextView howToButtonTop = findViewById(R.id.how_to_use_button_top);
        if (howToButtonTop != null) {
            // Both how-to buttons are hidden first and at most one is shown again, so changing
            // type never leaves the other side's button visible.
            howToButtonTop.setVisibility(View.INVISIBLE);
        }
        TextView howToButtonBottom = findViewById(R.id.how_to_use_button_bottom);
        if(howToButtonBottom != null) {
            howToButtonBottom.setVisibility(View.INVISIBLE);
        }

        BalloonLayout balloonLayout = null;
        RelativeLayout balloonContainer = null;
        TextView balloonTextView = null;

        // Cleared first, so if either container is missing, currentBalloon stays null and onLayout
        // skips repositioning.
        this.currentBalloon = null;

        // isTop()の結果に応じて表示するViewを切り替える
        if (balloonTopContainer != null && balloonBottomContainer != null) {
            // Only one container is visible at a time; the other is made INVISIBLE and still takes
            // part in layout.
            if (isTop()) {

                balloonTopContainer.setVisibility(View.VISIBLE);
                balloonBottomContainer.setVisibility(View.INVISIBLE);
                if (showTutorialButton == true && null != howToButtonTop) {
                    howToButtonTop.setVisibility(View.VISIBLE);
                }
                // 上吹き出しのViewを変数に保持する
                balloonLayout = findViewById(R.id.balloon_layout_top);
                balloonContainer = balloonTopContainer;
                balloonTextView = findViewById(R.id.balloon_text_top);
            } else {

                balloonTopContainer.setVisibility(View.INVISIBLE);
                balloonBottomContainer.setVisibility(View.VISIBLE);
                if (showTutorialButton == true && null != howToButtonBottom) {
                    howToButtonBottom.setVisibility(View.VISIBLE);
                }
                // 下吹き出しのViewを変数に保持する
                balloonLayout = findViewById(R.id.balloon_layout_bottom);
                balloonContainer = balloonBottomContainer;
                balloonTextView = findViewById(R.id.balloon_text_bottom);

            }
        }

        // Stored so onLayout can reposition this balloon once the real size is known.
        this.currentBalloon = balloonLayout;

        // 吹き出しの表示位置を更新
        if (balloonContainer != null) {
            // Placed with the current size; if layout has not happened yet, the values are off
            // until onLayout runs again.
            setBalloonPosition(balloonContainer);
        }

        if (null != this.currentBalloon) {
            // The arrow is placed after the container, for the balloon chosen above.
            setArrowPosition(this.currentBalloon);
        }

        // 吹き出しのテキストを設定
        if (balloonTextView != null) {
            // The text depends only on type, so it is not set again in onLayout.
            setBalloonText(balloonTextView);
        }
    }

    /**
     * 吹き出しの位置を設定
     */
    private void setBalloonPosition(RelativeLayout balloonContainer) {
        // 吹き出し全体の位置を設定
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Bottom margins are measured from this view's bottom edge, so height - center.y puts the
        // balloon's bottom at the target centre and tapViewHeight / 2 lifts it above the button.
        // Example: height 1000, center.y 800, tapViewHeight 100 gives bottomMargin 250, so the
        // bottom is at y 750, the button's top edge.
        int height = this.getHeight();
        // A margin in dp, converted to pixels with getDp before use.
        int margin = 17;

        // Every HintType constant has a case here; a type with no case would keep wrap-content
        // params with no rules and sit at the top left.
        switch (type) {
            case EDIT_TAB:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = getDp(margin);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The balloon's top starts at the target's centre.
                layoutParams.topMargin = this.center.y;
                break;
            case EDIT_ICON:
            case VIEW:
            case LIVE_PHOTO:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = getDp(margin);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The balloon's top sits at the target's bottom edge: centre plus half the button
                // height.
                layoutParams.topMargin = this.center.y + this.tapViewHeight / 2;
                break;
            case VIDEO_SEMIAUTO:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The balloon's right edge ends half a button left of the target centre. Example:
                // width 1080, center.x 900, tapViewHeight 120 gives rightMargin 240, so the right
                // edge is at x 840.
                layoutParams.rightMargin = getWidth() - this.center.x + this.tapViewHeight / 2;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = getDp(margin);
                break;
            case VIDEO_CROP_SIZE:
            case VIDEO_CROP:
            case VIDEO_CROP_RENEW:
            case PHOTO_CROP_SIZE:
            case VIDEO_TELOP:
            case VIDEO_SCREENSHOT:
            case PHOTO_TILT_CORRECTION:
            case VIDEO_TILT_CORRECTION:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = getDp(margin);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - this.center.y + this.tapViewHeight / 2;
                break;
            case VIDEO_SEMIAUTO_OPERATE:
                // Centred in this view, with no arrow (see setArrowPosition).
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
            case WIPE:
            case MOVIE_EDIT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - this.center.y + this.tapViewHeight / 2;
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case LIVE_PHOTO_LANDSCAPE:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // Example at density 2 with center.x 800: 400 - 244 gives rightMargin 156.
                layoutParams.rightMargin = this.center.x / 2 - getDp(122);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The top sits two button heights above the target centre.
                layoutParams.topMargin = this.center.y - this.tapViewHeight * 2;
                break;
            case HORIZONTAL:
            case ANIMATION_AUTO:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.leftMargin = getDp(margin);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - this.center.y + this.tapViewHeight / 2;
                break;
            case HORIZONTAL_LANDSCAPE:
            case ANIMATION_AUTO_LANDSCAPE:
                // Centred horizontally; setArrowPosition offsets the arrow by the target's
                // distance from the middle.
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - this.center.y + this.tapViewHeight / 2;
                break;
            case MORPHING:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = getDp(margin);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - this.center.y + this.tapViewHeight / 2;
                break;
            case VIDEO_JOIN:
            case VIDEO_JOIN_VIEWPOINT:
            case VIDEO_JOIN_THEME:
            case VIDEO_JOIN_FULLSCREEN:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = getDp(margin);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - this.center.y + this.tapViewHeight / 2;
                break;
            case VIDEO_JOIN_SAVE:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = getDp(margin);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The top sits a full button height below the target centre; the arrow is turned
                // upward in setArrowPosition.
                layoutParams.topMargin = this.center.y + this.tapViewHeight;
                break;
            case VIDEO_JOIN_TRANSITION:
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = height - this.center.y + this.tapViewHeight / 2;
                break;
        }

        // New params are built on each call, so rules from a previous type never carry over.
        balloonContainer.setLayoutParams(layoutParams);
    }

    /**
     * 矢印の位置を設定
     */
    private void setArrowPosition(BalloonLayout balloonLayout) {

        // Both widths are read live and are 0 before layout, which is why onLayout repeats this.
        int width = this.getWidth();
        int balloonWidth = balloonLayout.getWidth();
        int margin = 17;
        float arrowWidth = balloonLayout.getArrowWidth();

        float marginPx = getDp(margin);
        // xOffset is the balloon's left edge when it is right-aligned with the 17dp margin, so
        // center.x - xOffset is the target's x inside the balloon. Example: width 1080, balloon
        // 600, 34 px margin gives xOffset 446; with center.x 900 and a 40 px arrow the position is
        // 434.
        float xOffset = width - balloonWidth - marginPx;

        switch (type) {
            case VIDEO_JOIN_SAVE:
                // Only this case and VIDEO_SEMIAUTO set a direction; all other cases keep whatever
                // direction the balloon already holds.
                balloonLayout.setArrowDirection(ArrowDirection.TOP);
                balloonLayout.setArrowPosition(this.center.x - xOffset - arrowWidth / 2.0f);
                break;
            case VIDEO_JOIN_TRANSITION:
                // Centres the arrow; balloonWidth / 2 is integer division, so an odd width rounds
                // down.
                balloonLayout.setArrowPosition(balloonWidth / 2 - arrowWidth / 2.0f);
                break;
            case EDIT_TAB:
            case EDIT_ICON:
            case VIEW:
            case VIDEO_CROP_SIZE:
            case VIDEO_CROP:
            case VIDEO_CROP_RENEW:
            case PHOTO_CROP_SIZE:
            case VIDEO_TELOP:
            case VIDEO_SCREENSHOT:
            case PHOTO_TILT_CORRECTION:
            case VIDEO_TILT_CORRECTION:
                balloonLayout.setArrowPosition(this.center.x - xOffset - arrowWidth / 2.0f);
                break;
            case LIVE_PHOTO:
                balloonLayout.setArrowPosition(this.center.x - xOffset - arrowWidth / 2.0f);
                break;
            case VIDEO_SEMIAUTO:
                balloonLayout.setArrowDirection(ArrowDirection.RIGHT);
                // Passes a third of the balloon's height, integer-divided, as the position for the
                // right-pointing arrow.
                balloonLayout.setArrowPosition(balloonLayout.getHeight() / 3);
                break;
            case VIDEO_SEMIAUTO_OPERATE:
            case LIVE_PHOTO_LANDSCAPE:
                // These balloons are centred or placed freely, so the arrow height is set to 0
                // instead of positioning it.
                balloonLayout.setArrowHeight(0.0f);
                break;
            case WIPE:
            case MOVIE_EDIT:
                balloonLayout.setArrowPosition(balloonWidth / 2 - arrowWidth / 2.0f);
                break;
            case HORIZONTAL:
            case ANIMATION_AUTO:
                // This balloon is left-aligned at marginPx, so the target's x minus that margin
                // gives its offset inside the balloon.
                balloonLayout.setArrowPosition(this.center.x - marginPx - arrowWidth / 2.0f);
                break;
            case HORIZONTAL_LANDSCAPE:
            case ANIMATION_AUTO_LANDSCAPE:
                // The balloon is centred horizontally, so the target sits width / 2 - center.x
                // left of the balloon's middle. Example: width 1080, balloon 600, center.x 400,
                // arrow 40 gives 300 - 140 - 20 = 140.
                balloonLayout.setArrowPosition(balloonWidth / 2 - (width / 2 - this.center.x) - arrowWidth / 2.0f);
                break;
            case MORPHING:
                // Passes the balloon's middle as is, without subtracting half the arrow width as
                // the other centred cases do.
                balloonLayout.setArrowPosition(balloonWidth / 2);
                break;
            case VIDEO_JOIN:
            case VIDEO_JOIN_VIEWPOINT:
            case VIDEO_JOIN_THEME:
            case VIDEO_JOIN_FULLSCREEN:
            // Every constant is listed above, so default is reached only by a type added later,
            // which gets the right-aligned formula.
            default:
                balloonLayout.setArrowPosition(this.center.x - xOffset - arrowWidth / 2.0f);
                break;
        }

    }

    /**
     * 吹き出しのテキストを設定
     */
    private void setBalloonText(TextView textView) {
        // Each string id goes through LocalizationUtil.getLocalizedResource before getString
        // resolves it.
        switch (type) {
            case EDIT_TAB:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_hint_label)));
                break;
            case EDIT_ICON:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.save_data_hint)));
                break;
            case VIEW:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_sort_hint_label)));
                break;
            case LIVE_PHOTO:
            case LIVE_PHOTO_LANDSCAPE:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_livephoto_hint)));
                break;
            case VIDEO_SEMIAUTO:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_video_semiauto_hint)));
                break;
            case WIPE:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_wipe_hint)));
                break;
            case MOVIE_EDIT:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_preview_wipe_hint)));
                break;
            case HORIZONTAL:
            case HORIZONTAL_LANDSCAPE:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_horizontal_hint)));
                break;
            case ANIMATION_AUTO:
            case ANIMATION_AUTO_LANDSCAPE:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_animation_auto_hint)));
                break;
            case MORPHING:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.morphing_hint)));
                break;
            case VIDEO_JOIN:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_join_hint)));
                break;
            case VIDEO_JOIN_VIEWPOINT:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_join_hint_viewpoint)));
                break;
            case VIDEO_JOIN_THEME:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_join_hint_theme)));
                break;
            case VIDEO_JOIN_FULLSCREEN:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_join_hint_fullscreen)));
                break;
            case VIDEO_JOIN_SAVE:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_join_hint_save)));
                break;
            case VIDEO_JOIN_TRANSITION:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_join_hint_transition)));
                break;
            case VIDEO_CROP:
            case VIDEO_SEMIAUTO_OPERATE:
                // These two types show an empty balloon.
                textView.setText("");
                break;
            case VIDEO_CROP_RENEW:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_video_crop_renew_hint)));
                break;
            case VIDEO_CROP_SIZE:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_crop_size_hint)));
                break;
            case PHOTO_CROP_SIZE:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.photo_crop_size_hint)));
                break;
            case VIDEO_TELOP:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.video_telop_hint)));
                break;
            case VIDEO_SCREENSHOT:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_video_screenshot_hint)));
                break;
            case PHOTO_TILT_CORRECTION:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_photo_tilt_correction_hint)));
                break;
            case VIDEO_TILT_CORRECTION:
                textView.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_video_tilt_correction_hint)));
                break;
            // Every constant is matched above; a type added later would show empty text.
            default:
                textView.setText("");
                break;
        }
    }

    /**
     * 上に表示するヒントビューか
     */
    private boolean isTop() {
        // Six types use the top container and all others use the bottom one; the list is rebuilt
        // on each call.
        List<HintType> topTypeList = Arrays.asList(HintType.EDIT_TAB, HintType.EDIT_ICON, HintType.VIEW, HintType.LIVE_PHOTO, HintType.LIVE_PHOTO_LANDSCAPE,HintType.VIDEO_JOIN_SAVE);

        return topTypeList.contains(type);
    }

    /**
     * dp値をOSの解像度にあった大きさにする。
     *
     * @param dp dp大きさ
     * @return OSの解像度に応じた大きさ
     */
    private int getDp(int dp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels and rounds to the nearest pixel: 17 dp at density 2.625 is 44.625,
        // plus 0.5 truncates to 45.
        return (int)((float) dp * dm.density + 0.5f);
    }

    /**
     * ヒントタイプを取得
     *
     * @return ヒントタイプ
     */
    public HintType getType() {
        return type;
    }

    //----------------------------------------------------------------------------------------------
    // インナークラス定義
    //----------------------------------------------------------------------------------------------
    /**
     * ヒントタイプ
     */
    public enum HintType {
        /** 編集タブ */
        EDIT_TAB,
        /** 編集ビュー */
        MOVIE_EDIT,
        /** ビデオクロップ */
        VIDEO_CROP,
        /** ビデオクロップ切り出し */
        VIDEO_CROP_RENEW,
        /** ビデオ簡易 */
        VIDEO_SEMIAUTO,
        /**
         * Placed at the centre of this view with no arrow and no text.
         */
        VIDEO_SEMIAUTO_OPERATE,
        /** ビュー */
        VIEW,
        /** ファイルアイコン */
        EDIT_ICON,
        WIPE,
        LIVE_PHOTO,
        /**
         * Shares LIVE_PHOTO's text and top container, but uses its own placement and no arrow.
         */
        LIVE_PHOTO_LANDSCAPE,

        /**
         * Uses a left-aligned bottom balloon; HORIZONTAL_LANDSCAPE keeps the same text but centres
         * the balloon horizontally.
         */
        HORIZONTAL,
        // 縦から横の時表示
        HORIZONTAL_LANDSCAPE,


        /**
         * Placed like HORIZONTAL; the landscape variant is centred horizontally with the same
         * text.
         */
        ANIMATION_AUTO,
        ANIMATION_AUTO_LANDSCAPE,


        /**
         * Right-aligned above the target, with the arrow at the balloon's horizontal middle.
         */
        MORPHING,

        // ビデオクロップ切り取りサイズ変更
        VIDEO_CROP_SIZE,
        // 写真クロップ切り取りサイズ変更
        PHOTO_CROP_SIZE,
        // ビデオテロップ
        VIDEO_TELOP,

        // 結合
        VIDEO_JOIN,
        // 結合 : 初期視線方向
        VIDEO_JOIN_VIEWPOINT,
        // 結合 : テーマ
        VIDEO_JOIN_THEME,
        // 結合 : 全天球/平面
        VIDEO_JOIN_FULLSCREEN,
        // 結合 : 保存ボタン
        VIDEO_JOIN_SAVE,
        // 結合 : 切り替え
        VIDEO_JOIN_TRANSITION,

        /** ビデオスクリーンショット*/
        VIDEO_SCREENSHOT,
        /** 写真の傾き補正 */
        PHOTO_TILT_CORRECTION,
        /** 動画の傾き補正 */
        VIDEO_TILT_CORRECTION,
    }
}
