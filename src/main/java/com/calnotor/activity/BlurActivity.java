/*
 * Lets the user paint or erase blur on an opened image shown in the inherited SVImageView, with an
 * SVBlur bound to that view doing the drawing. Touches that begin on the trackball region light
 * the trackball frame and go to the superclass touch handler. Other moves add or erase blur at the
 * finger position, while pinches go to the inherited scale detector. Adding blur, flinging,
 * scrolling and scaling all show the current blur area and reschedule one shared 500 ms runnable
 * that hides it again while brush mode is on. Finish saves the bitmap when storage write
 * permission is granted, and back or home asks for confirmation first.
 */
package com.calnotor.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;

import api.ricoh.sv_image_editor.SVBlur;
import api.ricoh.sv_viewer.SVImageView;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.fragment.EditSegment;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.ScreenUtil;

/**
 * プレビュー画像の編集画面<br/>
 * 画像に対し、ブラーを行う<br/>
 */
public class BlurActivity extends ImageViewerBaseActivity implements EditSegment.BrushModeProvider {
    /**
     * Logger
     */
    private static final Logger LOG = new Logger(BlurActivity.class.getSimpleName());

    /**
     * ブラーのモード
     * <ul>
     * <li>True：ブラーモード</li>
     * <li>False：消しゴムモード</li>
     * </ul>
     */
    protected boolean brushMode = true;

    /**
     * ブラー
     */
    protected SVBlur mBlur;

    /**
     * トラックボールの外枠のレイアウト
     */
    protected FrameLayout trackballLayout;

    /**
     * トラックボールの外枠
     */
    protected ImageView trackballEdge;

    /**
     * ハンドラ
     */
    private android.os.Handler mHandler;

    /**
     * 追加/消去によって現在選択されている領域を表示している状態を、元に戻すためのランナブル<br/>
     * null以外のときはhandlerにポストされて時間の経過を待っている<br/>
     * 動作中に行われるすべての領域個別の操作について<br/>
     * 一定時間の間に動作の繰り返しがある限り状態を継続し<br/>
     * 動作の繰り返しがなくなったらきえる。<br/>
     *
     * @see #reserveHideCurrentArea() #reserveHideCurrentAreaでは#onTouchScaleなどの領域個別の操作ごとにnullセットされる
     * @see #mHandler ハンドラ
     */
    private Runnable mHideCurrentArea = null;

    /**
     * トラックボールを押下中か
     */
    boolean mIsTrackBallDown = false;

    //region ライフサイクル

    /**
     * アクティビティ生成
     *
     * @param savedInstanceState bundleパラメータ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.d("onCreate");
        //画面設定
        setContentView(R.layout.activity_blur);

        // Thread handler
        mHandler = new Handler();

        // トラックボール
        trackballEdge = (ImageView) findViewById(R.id.trackballView);
        trackballLayout = (FrameLayout) findViewById(R.id.trackballLayout);

        //ツールバー
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
        setSupportActionBar(toolbar);

        //アクションバー
        actionBar = this.getSupportActionBar();
        // getSupportActionBar can return null when no bar is attached, so the title and up-button
        // setup is skipped in that case instead of failing.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(LocalizationUtil.getLocalizedResource(R.string.optionmenu_edit));
            actionBar.setElevation(1);
        }

        // Finish button click event
        final BlurActivity activity = this;
        TextView finish = (TextView) findViewById(R.id.finish_blur);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i("tap Finish");
                FAUtil.sendEvent("pic_blursave");
                int result;
                // API 23 and later use the activity's own permission check, and older versions use
                // PermissionChecker; both results are compared against PERMISSION_GRANTED, so a
                // denied result only shows a toast and nothing is saved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    result = BlurActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    result = PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (result != PermissionChecker.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.check_permissions, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // The completion callback is empty, so after saving this activity neither
                    // finishes nor sets a result here.
                    saveBitmap(new saveImageListener() {
                        @Override
                        public void onPostExecute(boolean result) {
                        }
                    });
                }
            }
        });

        // This looks up the same view as the finish button above and only replaces its text with
        // the localized label.
        TextView finish_tv = (TextView) findViewById(R.id.finish_blur);
        finish_tv.setText(LocalizationUtil.getLocalizedResource(R.string.str_138_finish));

        // Trackball layout
        trackballLayout = (FrameLayout) findViewById(R.id.trackballLayout);
        // glView and mBlur are created only when not already set, and mBlur must be built after
        // glView because SVBlur takes the view in its constructor.
        if (glView == null) {
            glView = (SVImageView) findViewById(R.id.glBlurSurfaceView);
            //Edge to edge
            glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, false));
        }
        if (mBlur == null) {
            mBlur = new SVBlur(glView);
        }

        // The listener is never removed, so every layout pass sends the trackball rectangle to
        // mBlur again. The Rect takes the window position as left and top and the width and height
        // as right and bottom: a 200x200 layout at (40, 900) gives Rect(40, 900, 200, 200).
        trackballLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LOG.d("onGlobalLayout");
                        int coordinate[] = new int[2];
                        trackballLayout.getLocationInWindow(coordinate);
                        //Trackball blur region
                        int tw = trackballLayout.getWidth();
                        int th = trackballLayout.getHeight();
                        Rect r = new Rect(coordinate[0], coordinate[1], tw, th);
                        mBlur.setupTrackBall(r);
                    }
                });
        // レイアウト変更時も全画面表示を維持する
        glView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                LOG.d("onLayoutChange");
                // Each layout change reapplies the fullscreen layout parameters, so the view stays
                // edge to edge after any relayout.
                glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(activity, false));
            }
        });

        // The view is initialised after both listeners are attached and before the image file is
        // opened.
        glView.initView();

        // 画像ファイルを開く
        openImageFile();
    }

    /**
     * 戻る操作<br/>
     * ActionBar has a return button.
     *
     * @param item 選択されたアイテム
     * @return 処理結果（true：処理済のアイテムとして扱う<br/>
     * false：ここでは処理を施さず、別の処理を試す）
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the confirmation dialog but still falls through to the superclass, whose
        // return value is returned.
        if (item.getItemId() == android.R.id.home) {
            LOG.i("onOptionsItemSelected: " + item);
            cancelConfirm();
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region イベントハンドラ

    /**
     * タッチイベントハンドラ<br/>
     * ブラーに対し追加もしくは消去の操作を行う<br/>
     *
     * @param event タッチのアクションイベント（タッチ位置の情報を含む）
     * @return 処理結果（総じてfalse。特定の意図はない。）
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // result is true only when mBlur exists and reports the point as inside the trackball;
        // with no blur object every touch counts as outside.
        boolean result = (mBlur != null) && mBlur.isTouchTrackball((int) x, (int) y);
        boolean justUpForFA = false;
        // getAction() keeps pointer-index bits, so secondary-finger down and up events match none
        // of these cases. A down on the trackball sets a flag that lasts until up or cancel, and
        // releasing outside the trackball sends an add or erase analytics event according to the
        // current mode.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (result) {
                    mIsTrackBallDown = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                justUpForFA = true;
                if (!result) {
                    if (brushMode) {
                        FAUtil.sendEvent("pic_blur_add");
                    } else {
                        FAUtil.sendEvent("pic_blur_erase");
                    }
                }
                break;
        }
        // While the trackball is held, the event goes to the superclass handler and no blur is
        // drawn. Otherwise the scale detector sees the event first, and blur is added or erased
        // only on MOVE events while no pinch is in progress.
        if (mIsTrackBallDown) {
            //Trackball blur
            trackballEdge.setBackgroundResource(R.drawable.trackball_edge_active);
            super.onTouchEvent(event);
        } else {
            //Blur
            scaleGesDetector.onTouchEvent(event);
            if (!scaleGesDetector.isInProgress()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (brushMode) {
                            addBlur((int) x, (int) y);
                        } else {
                            mBlur.eraseBlur((int) x, (int) y);
                        }
                        break;
                    default:
                }
            }
        }
        // The flag is cleared only after the event was routed, so the final UP of a trackball
        // gesture still reaches the superclass handler before the frame returns to its idle
        // drawable.
        if (justUpForFA) {
            mIsTrackBallDown = false;
            trackballEdge.setBackgroundResource(R.drawable.trackball_edge);
        }
        // Returns false for every event, whatever path was taken.
        return false;
    }

    /**
     * ブラーの追加を指示する
     *
     * @param x x座標
     * @param y y座標
     */
    private void addBlur(int x, int y) {
        // The area is shown before drawing, and the hide timer is restarted after it, so a
        // continuous stroke keeps the area visible.
        mBlur.showCurrentBlurArea(true);
        mBlur.drawBlur(x, y);
        reserveHideCurrentArea();
    }
    //endregion

    //region BrushModeProvider, Brushモード
    /**
     * Brushモードの取得<br/>
     * interface EditSegment.BrushModeProviderで求められる機能<br/>
     *
     * @return ブラシ（描画）モードの状態（true：描画モード・False：消去モード）<br/>
     * なお、このアクティビティ内では@see #brushModeのモードをそのまま利用する。
     */
    @Override
    public boolean getMode() {
        return brushMode;
    }

    /**
     * Brushモードの設定<br/>
     * interface EditSegment.BrushModeProviderで求められる機能<br/>
     * なお、このアクティビティ内では@see #brushModeのモードをそのまま利用する。
     *
     * @param mode ブラシのモード
     *             <ul>
     *             <li>True：描画</li>
     *             <li>False：消去</li>
     *             </ul>
     */
    @Override
    public void setMode(boolean mode) {
        brushMode = mode;
        // Erase mode keeps the current blur area shown, and brush mode hides it; the delayed hide
        // also checks brushMode, so the area stays visible while erasing.
        mBlur.showCurrentBlurArea(!mode);
    }
    //endregion

    //region Reservehidecurrentarea, アラーム処理

    /**
     * 追加/消去によって現在選択されている領域を、一定時間後に表示を元に戻す<br/>
     *
     * @see #mHideCurrentArea 実体のアラーム
     */
    private void reserveHideCurrentArea() {
        // Only one hide runnable is pending at a time. Each call cancels the previous one and
        // posts a new one, so calls at 0 ms and 300 ms hide the area at 800 ms, not 500 ms.
        if (mHideCurrentArea != null) {
            mHandler.removeCallbacks(mHideCurrentArea);
            mHideCurrentArea = null;
        }
        mHideCurrentArea = new Runnable() {
            @Override
            public void run() {
                // brushMode is read when the runnable runs, not when it was posted, so switching
                // to erase mode in between leaves the area visible.
                if (mBlur != null && brushMode) {
                    mBlur.showCurrentBlurArea(false);
                }
            }
        };
        mHandler.postDelayed(mHideCurrentArea, 500);
    }

    /**
     * フリックイベント<br/>
     * ブラー領域を表示状態にして一定時間後に戻す
     */
    @Override
    protected void onTouchFling() {
        // Unlike addBlur, no blur is drawn here; only the area is shown and the hide timer
        // restarted.
        mBlur.showCurrentBlurArea(true);
        reserveHideCurrentArea();
    }

    /**
     * ドラッグイベント<br/>
     * ブラー領域を表示状態にして一定時間後に戻す
     */
    @Override
    protected void onTouchScroll() {
        // Same show-and-reschedule pattern as fling, so dragging keeps the area visible for 500 ms
        // after the last scroll.
        mBlur.showCurrentBlurArea(true);
        reserveHideCurrentArea();
    }

    /**
     * スケールイベント<br/>
     * ブラー領域を表示状態にして一定時間後に戻す
     */
    @Override
    protected void onTouchScale() {
        // Same show-and-reschedule pattern for pinch scaling.
        mBlur.showCurrentBlurArea(true);
        reserveHideCurrentArea();
    }
    //endregion

    /**
     * 戻る動作のインタセプタ<br/>
     * バーの「戻る」ボタンと操作的に同等
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly; only the dialog's
        // OK button does.
        LOG.i("onBackPressed()");
        cancelConfirm();
    }

    /**
     * 戻る前に確認ダイアログを出す
     */
    private void cancelConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
        builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_finish_message));
        builder.setPositiveButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming returns RESULT_CANCELED with the current image path under FilePath,
                // so the caller gets the path even though the edit is abandoned. The negative
                // button only closes the dialog.
                Intent intent = new Intent();
                intent.putExtra("FilePath", imageFilePath);
                setResult(RESULT_CANCELED, intent);
                BlurActivity.this.finish();
            }
        });
        builder.setNegativeButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // cancel
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
