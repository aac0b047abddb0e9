/*
 * Plays a hint video with a description text and play, skip and start buttons, switching the video
 * between its framed layout and full screen. After construction, setup must run to set the text
 * and hand the source to the player. The prepared callback shows the play button and rewinds.
 * Tapping play rewinds with a flag set, so playback starts only once that seek completes, and the
 * video goes full screen. In full screen, tapping the video shows a skip button that fades after a
 * delay. Skipping or reaching the end restores the framed layout, and the start button releases
 * the player, hides the view and tells the listener.
 */
package com.calnotor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * ヒントチュートリアル
 */
public class HintTutorialView extends ConstraintLayout {
    //----------------------------------------------------------------------------------------------
    // 定数・静的メンバ変数
    //----------------------------------------------------------------------------------------------
    /** ロガー */
    private static final Logger LOG = new Logger(HintTutorialView.class.getSimpleName());
    /**
     * Delay in milliseconds that showSkipButton waits before fading the skip button out; each new
     * tap restarts it.
     */
    private static final int SKIP_BUTTON_HIDE_DURATION = 1500;                      // スキップボタンの隠れる時間(ms)
    /**
     * Fade length used when the timer hides the skip button; stopping playback hides it with a
     * length of 0 instead.
     */
    private static final int SKIP_BUTTON_HIDE_ANIMATION_DURATION = 150;            // スキップボタンの隠れるアニメーションの長さ(ms)
    public static String VIDEO_FILE_JA = "sample_sift_j.mp4";
    public static String VIDEO_FILE_EN = "sample_sift_en.mp4";
    //----------------------------------------------------------------------------------------------
    // メンバ変数
    //----------------------------------------------------------------------------------------------
    private Listener listener;                              /** リスナー */
    /**
     * Copy of the video view's params taken right after inflation; videoFullScreen derives and
     * restores layouts from it, so it must not be changed in place.
     */
    private ConstraintLayout.LayoutParams videoLayoutParams;                // 動画サイズ変更用
    /**
     * Set by playVideo and cleared by onSeekComplete, so play is issued once per rewind that
     * playVideo asked for.
     */
    private boolean seekedPlay = false;                     /** シークが完了したのち再生を開始する場合はtrue */
    /**
     * Written only by videoFullScreen; the video's click handler ignores taps while this is false.
     */
    private boolean isFullScreen = false;                   /** 動画がフルスクリーン状態の場合はtrue */
    /**
     * Pending hide runnable posted on this view; kept so a new tap or an explicit hide can cancel
     * it before it runs.
     */
    private Runnable hideSkipButtonTask = null;             /** スキップボタンを隠す遅延タスク */

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public HintTutorialView(Context context) {
        super(context);
        // Both constructors inflate the layout and wire the button handlers through
        // initializeView.
        initializeView(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public HintTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    /**
     * サンプルのuriを取得.
     *
     * @param context   コンテキスト
     * @return          サンプルのuri
     */
    public static Uri getSampleUrl(Context context) {
        // Picks index 0 for a Japanese default language and 1 for any other, then reads that entry
        // from the OBB video list or from the hint_sample_id_array resource. For example, with
        // default language "en", idx is 1 and the second entry is used.
        Uri uri;
        // OBBダウンロードを有効にするか
        boolean enableObb = context.getResources().getBoolean(R.bool.enable_obb);
        Locale currentLocale = Locale.getDefault();
        int idx = 1;
        // Only the language is compared, so both ja and ja_JP select index 0.
        if(Locale.JAPANESE.getLanguage().equals(currentLocale.getLanguage())) {
            // 日本語
            idx = 0;
        }
        if (enableObb) {
            // The list needs at least idx + 1 entries, or get throws IndexOutOfBoundsException.
            List<File> hintVideoFileList = CalnoTorApplication.getInstance().getObbInstaller().getmHintVideoFileList();
            uri = Uri.fromFile(hintVideoFileList.get(idx));
        } else {
            // ローカルにある場合はこちらを使用する

            // ヒントサンプル動画uri取得
            TypedArray sampleUrlArray = context.getResources().obtainTypedArray(R.array.hint_sample_id_array);
            // Builds an android.resource URI from the package name and resource id; if the array
            // has no resource at idx, getResourceId returns the default 0.
            uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sampleUrlArray.getResourceId(idx, 0));
            // The id has already been read, so the TypedArray can be recycled here.
            sampleUrlArray.recycle();
        }

        return uri;
    }

    /**
     * ビューの初期化
     *
     * @param context コンテキスト
     */
    private void initializeView(Context context) {
        // UI要素初期化
        LayoutInflater.from(context).inflate(R.layout.view_hint_tutorial, this);

        // Viewを取得
        final FitVideoView videoCtrl = findViewById(R.id.videoCtrl);

        // 動画サイズ変更のために、現在のサイズを保持
        ConstraintLayout.LayoutParams videoLayoutParams = (ConstraintLayout.LayoutParams)videoCtrl.getLayoutParams();
        // ここで ConstraintLayout.LayoutParams　を保持しているのは
        // LayoutParamsを変更する必要があるときに、元々のサイズの情報が必要なので、ここで保持します。
        this.videoLayoutParams = new ConstraintLayout.LayoutParams(videoLayoutParams);

        // Starting state: only the description shows. Play appears after preparation, skip appears
        // on a full-screen tap, and start appears once playback has stopped.
        final View playBtn = findViewById(R.id.play_btn);
        playBtn.setVisibility(INVISIBLE);

        final View descriptionTxt = findViewById(R.id.text_description);
        descriptionTxt.setVisibility(VISIBLE);

        final View skipBtn = findViewById(R.id.skip_btn);
        skipBtn.setVisibility(INVISIBLE);

        final View startBtn = findViewById(R.id.start_btn);
        startBtn.setVisibility(INVISIBLE);

        // イベント設定
        playBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                playVideo();
            }
        });
        skipBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Skip pauses the player instead of releasing it, then returns the UI to the
                // stopped state, leaving full screen and hiding the skip button at once.
                videoCtrl.pause();
                updateUiForVideoPlay(false);
            }
        });
        startBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Releases the player, hides this button and the whole view, then notifies the
                // listener if one has been set.
                videoCtrl.release();
                view.setVisibility(GONE);
                setVisibility(GONE);
                if (listener != null) {
                    listener.onHintTutorialViewClose();
                }
            }
        });
        videoCtrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps matter only during full-screen playback; each one shows the skip button
                // again and restarts its hide timer.
                if (isFullScreen == false) {
                    return;
                }
                showSkipButton();
            }
        });
    }

    /**
     * リスナーを設定
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * セットアップ
     *
     * @param sourceUri 動画ソース
     * @param textId    表示する文字列のリソースID
     */
    public void setup(Uri sourceUri, int textId) {
        // 表示する文字列を設定
        TextView tvDescription = findViewById(R.id.text_description);
        // textId is a string resource id; setText(int) resolves it.
        tvDescription.setText(textId);

        // sourceUriを設定
        final FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        // Each call to setup installs a new listener on the same video view.
        videoCtrl.setListener(new FitVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                HintTutorialView.this.onPrepare();
            }

            @Override
            public void onVideoEnd() {
                // Reaching the end restores the stopped layout, just as the skip button does.
                HintTutorialView.this.updateUiForVideoPlay(false);
            }

            @Override
            public void onSeekComplete() {
                LOG.d("onSeekComplete");
                // Only a seek started by playVideo triggers play; the rewind in onPrepare leaves
                // the flag false, so preparation does not start playback.
                if (seekedPlay) {
                    seekedPlay = false;
                    videoCtrl.play();
                }
            }
        });
        videoCtrl.setDataSource(getContext(), sourceUri);
    }

    public void release() {
        // Returns without action when the layout has no video view.
        FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        if (videoCtrl == null) {
            return;
        }
        videoCtrl.release();
    }

    /**
     * 動画再生準備完了
     */
    private void onPrepare() {
        LOG.i("onPrepare()");
        // Viewを取得
        final FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        // All lookups here return early if the video view is missing.
        if (videoCtrl == null) {
            return;
        }
        final View playBtn = findViewById(R.id.play_btn);
        final View startBtn = findViewById(R.id.start_btn);

        // 再生ボタンを表示し、スタートボタンを隠す
        playBtn.setVisibility(VISIBLE);
        // Start stays hidden until playback has stopped at least once, through skip or end.
        startBtn.setVisibility(INVISIBLE);
        // フレーム位置を最初に戻す
        videoCtrl.seekTo(0);
    }

    /**
     * 動画表示をフルスクリーン/縮小 する
     *
     * @param fullScreen true ... フルスクリーン, false ... 縮小
     */
    private void videoFullScreen(boolean fullScreen) {
        LOG.i("videoFullScreen() " + fullScreen);
        // The flag is set before the null check, so it records the request even if the video view
        // is missing.
        isFullScreen = fullScreen;
        final FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        if (videoCtrl == null) {
            return;
        }

        if (fullScreen == true) {
            // 上下左右を親に合わせる
            // 最初に取得したパラメーターを元に変更するので、もとのパラメータを壊さないためにコピーします。
            ConstraintLayout.LayoutParams newVideoLayoutParams = new ConstraintLayout.LayoutParams(videoLayoutParams);
            // Pins all four sides to the parent. topToBottom is set to -1, the unset value, so the
            // inherited constraint does not compete with topToTop.
            newVideoLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            newVideoLayoutParams.topToBottom = -1;
            newVideoLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            newVideoLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            newVideoLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            // 動画のサイズに比率を合わせる設定をオフ
            newVideoLayoutParams.dimensionRatio = null;
            // Zero margins, so the video reaches every edge of this view.
            newVideoLayoutParams.setMargins(0, 0, 0, 0);

            videoCtrl.setLayoutParams(newVideoLayoutParams);
        } else {
            // Restores a fresh copy, so later changes to the applied params never reach the stored
            // original.
            videoCtrl.setLayoutParams(new ConstraintLayout.LayoutParams(videoLayoutParams));
        }
    }

    /**
     * 動画再生
     */
    private void playVideo() {
        LOG.i("playVideo()");
        final FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        if (videoCtrl == null) {
            return;
        }
        // The flag must be set before seekTo, because onSeekComplete reads it to start play.
        seekedPlay = true;
        videoCtrl.seekTo(0);
        // The UI switches to full screen right away, before the seek finishes.
        updateUiForVideoPlay(true);
    }

    /**
     * UI 表示を再生・停止時の状態に変更する。
     *
     * @param play true ... 再生中, false ... 停止中
     */
    private void updateUiForVideoPlay(boolean play) {
        final FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        if (videoCtrl == null) {
            return;
        }
        final View playBtn = findViewById(R.id.play_btn);
        final View startBtn = findViewById(R.id.start_btn);
        final View descriptionTxt = findViewById(R.id.text_description);

        // true hides the controls and enlarges the video; false shows the controls, hides skip at
        // once and restores the framed size.
        if (play) {
            // 再生中は、再生ボタン・スタートボタン・説明文を隠す
            playBtn.setVisibility(INVISIBLE);
            startBtn.setVisibility(INVISIBLE);
            descriptionTxt.setVisibility(INVISIBLE);

            // フルスクリーンにする
            videoFullScreen(true);
        } else {
            // スキップボタンを隠す
            hideSkipButton(0);

            // 停止中は再生アイコンを表示させる。
            playBtn.setVisibility(VISIBLE);
            // Start becomes visible only here, so it first appears after the first stop.
            startBtn.setVisibility(VISIBLE);
            descriptionTxt.setVisibility(VISIBLE);

            // 全画面表示を解除
            videoFullScreen(false);
        }
    }

    /**
     * スキップボタンを表示
     */
    private void showSkipButton() {
        final View skipBtn = findViewById(R.id.skip_btn);
        if (skipBtn == null) {
            return;
        }
        skipBtn.setVisibility(VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        // A zero-length fade from 0 to 1 with fillAfter undoes the faded state that a previous
        // hide animation's fillAfter may have left.
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        skipBtn.startAnimation(alphaAnimation);

        // タイマーを登録
        if (hideSkipButtonTask != null) {
            // Cancels any pending hide, so repeated taps extend the time the button stays up; each
            // tap restarts the 1500 ms countdown.
            removeCallbacks(hideSkipButtonTask);
            hideSkipButtonTask = null;
        }
        hideSkipButtonTask = new Runnable() {
            @Override
            public void run() {
                // The field is cleared before hiding, so hideSkipButton finds nothing to cancel.
                hideSkipButtonTask = null;
                hideSkipButton(SKIP_BUTTON_HIDE_ANIMATION_DURATION);
            }
        };
        postDelayed(hideSkipButtonTask, SKIP_BUTTON_HIDE_DURATION);
    }

    /**
     * スキップボタンを隠す
     */
    private void hideSkipButton(int animationDuration) {
        // 待っているタイマーをキャンセル
        if (hideSkipButtonTask != null) {
            // Any hide, timed or immediate, cancels the pending timer so it cannot fire later.
            removeCallbacks(hideSkipButtonTask);
            hideSkipButtonTask = null;
        }
        final View skipBtn = findViewById(R.id.skip_btn);
        if (skipBtn == null) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        // A duration of 0 (on stop) ends the fade at once; 150 (from the timer) fades it visibly.
        alphaAnimation.setDuration(animationDuration);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                View skipBtn = findViewById(R.id.skip_btn);
                if(skipBtn == null) {
                    return;
                }
                // Visibility changes only after the fade ends, so the fade stays visible while it
                // runs.
                skipBtn.setVisibility(INVISIBLE);
            }
        });
        skipBtn.startAnimation(alphaAnimation);
    }

    //----------------------------------------------------------------------------------------------
    // インナークラス定義
    //----------------------------------------------------------------------------------------------
    /**
     * リスナー
     */
    public interface Listener {
        /** チュートリアル終了 */
        void onHintTutorialViewClose();
        /** 動画がエラーを返した場合 */
        void onHintTutorialViewError();
    }
}
