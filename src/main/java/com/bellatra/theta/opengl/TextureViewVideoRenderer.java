/*
 * Plays a video on a sphere inside a GLTextureView and passes camera gestures to a SightPosition
 * shared with the model. onSurfaceCreated builds the SphereModel and sets textureIsCleared.
 * onDrawFrame then runs as a small state machine on the GL thread. A pending change releases the
 * player and the texture. A cleared texture gets a player bound to a new texture. An available
 * texture is drawn until its first decoded frame arrives; the player is then released and the
 * listener notified. After that, each frame redraws the sphere with camera and fling updates
 * unless playVideo is starting playback. changeTexture and the player's error callback only raise
 * isTextureChange, so the swap always happens on a later drawn frame; playVideo with no player
 * likewise raises isPlayRequest, and a later drawn frame makes the player and its texture.
 */
package com.bellatra.theta.opengl;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;

import com.eaglesakura.view.GLTextureView;
import com.jalnevo.opengl.CameraMove;
import com.bellatra.theta.opengl.model.SightPosition;
import com.bellatra.theta.opengl.model.SphereModel;

import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * TextureViewでOpenGLを使用して動画再生するためのクラス
 */
public class TextureViewVideoRenderer implements GLTextureView.Renderer, CameraMove {

    /**
     * ログ用タグ
     */
    private final static String TAG = "TextureViewVideoRender";

    /** 動画再生開始を遅延実行するためのハンドラ */
    private Handler handler = new Handler();

    /** モデル */
    private SphereModel sphereModel;

    /** 動画再生用のプレイヤー */
    private MediaPlayer mPlayer;

    /** カメラ制御のためグローバル変数 */
    private final SightPosition sight = new SightPosition();

    /** 動画ファイルパス */
    private String mVideoFilePath;

    /** テキスチャ変更可否 */
    private volatile boolean isTextureChange = false;

    /** テクスチャクリア可否 */
    private volatile boolean textureIsCleared = false;

    /** テクスチャデータ反映可否 */
    private volatile boolean textureIsAvailable = false;

    /** 再生開始処理中かどうか */
    private volatile boolean isPlay = false;

    /** 再生用プレイヤーとテクスチャの作成要求 */
    private volatile boolean isPlayRequest = false;

    /** ビューポートの幅 */
    private int viewportWidth;

    /** ビューポートの高さ */
    private int viewportHeight;

    /**
     * Called when the first video frame has been drawn on the sphere, and again when playVideo's
     * delayed start runs.
     */
    public interface OnCreateListener{
        void onCreate();
    }

    private OnCreateListener listener;

    /**
     * Only stores the path; the model and the player are built later, on the GL thread.
     */
    public TextureViewVideoRenderer(String filePath) {
        this.mVideoFilePath = filePath;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        //透明処理の設定
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //OpenGL背景色設定
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        //カメラアングル、カメラポジジョン更新
        sight.updateCameraAngleAndPosition();

        //3Dモデル初期化
        try {
            // The model reads tilt data from this same file. Setting textureIsCleared makes the
            // next onDrawFrame create the player and the texture. If construction throws, both the
            // model and the flag stay unset.
            sphereModel = new SphereModel(mVideoFilePath, sight);
            textureIsCleared = true;

        } catch (DataFormatException | IOException | OpenGLException e) {
            Log.e(TAG, "Failed to create model", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        //スクリーンの幅、高さを変数で保存
        viewportWidth = width;
        viewportHeight = height;
        GLESutil.changeViewPort(width, height);
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        //何もない
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Any exception is logged and the frame is dropped, so the render loop keeps running.
        try {
            //現在のOpenGL画面をクリア
            GLESutil.clearView();
            if (sphereModel == null) {
                return;
            }

            if (isTextureChange) { //テクスチャ内容が変更になった場合に実行
                // Each branch does one step per frame: this frame releases, and the next frame
                // rebuilds through the textureIsCleared branch.
                isTextureChange = false;
                //動画解放
                releasePlayer();
                //テクスチャをクリア
                sphereModel.releaseTexture();
                //テクスチャクリア済みに変更
                textureIsCleared = true;
            } else if (textureIsCleared) { //テクスチャをクリアした場合に実行
                // initPlayer creates or reuses mPlayer with the current path. createTexture
                // prepares it, attaches it to a new external texture and leaves it paused at
                // position 0.
                textureIsCleared = false;
                //テクスチャ内容を変更したらFlingをストップする
                stopFling();
                //動画プレイヤーの初期化
                initPlayer();
                //テクスチャに出力
                sphereModel.createTexture(mPlayer);
                //テクスチャ描画準備
                textureIsAvailable = true;

            } else if (isPlayRequest) { //再生開始を要求された場合に実行
                // playVideo found no player: it is made here, on the GL thread, with a new
                // external texture, and started after a short delay.
                isPlayRequest = false;
                synchronized (this) {
                    initPlayer();
                    sphereModel.createTexture(mPlayer);
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.seekTo(0);
                            mp.start();
                        }
                    });
                    // After 300 ms the flag is cleared, the listener is notified and the player
                    // is started. The null check covers a release in between, such as one caused
                    // by a texture change.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPlay = false;
                            if (listener!=null){
                                listener.onCreate();
                            }
                            synchronized (TextureViewVideoRenderer.this) {
                                if (mPlayer!=null){
                                    mPlayer.start();
                                }
                            }
                        }
                    }, 300);
                }
            } else if (textureIsAvailable) { //テクスチャを準備済みの場合に実行
                // draw returns true only on the frame that latched a new decoded image. After that
                // the player is released but the texture is kept, and later frames fall through to
                // the camera-driven branch.
                if (sphereModel.draw(viewportWidth, viewportHeight)) {
                    textureIsAvailable = false;
                    releasePlayer();
                    if (listener!=null){
                        listener.onCreate();
                    }
                }
            } else if (!isPlay) {
                //カメラアングル、カメラポジジョン更新
                sight.updateCameraAngleAndPosition();
                //フリング時の挙動をアップデート
                sight.applyFling();
                //テクスチャ描画実行
                sphereModel.draw(viewportWidth, viewportHeight);
            }

        } catch (Exception e) {
            Log.e(TAG, "onDrawFrame error.", e);
        }
    }

    /**
     * 動画プレイヤーの初期化
     */
    private synchronized void initPlayer() {
        // A reused player must be reset to the idle state, because setDataSource is only valid
        // there.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        } else {
            mPlayer.reset();
        }
        // Setting isTextureChange makes the draw loop release this player and rebuild on the
        // following frames. Returning false lets MediaPlayer go on to call any completion
        // listener.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                //再生エラー時はテクスチャを作り直す
                isTextureChange = true;
                return false;
            }
        });
        try {
            mPlayer.setDataSource(mVideoFilePath);
        } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
            Log.e(TAG, "initPlayer error.", e);
        }
    }

    @Override
    public void setCameraX(float value) {
        // Drag deltas build up in sight, and the next drawn frame reads them.
        sight.addYaw(value);
    }

    @Override
    public void setCameraY(float value) {
        sight.addPitch(value);
    }

    @Override
    public void setFlingX(float value) {
        sight.setFlingX(value);
    }

    @Override
    public void setFlingY(float value) {
        sight.setFlingY(value);
    }

    @Override
    public void setAngle(float value) {
        sight.setAngle(value);
    }

    @Override
    public float getAngle() {
        return sight.getAngle();
    }

    @Override
    public void stopFling() {
        sight.stopFling();
    }

    @Override
    public void initCamera() {
        sight.clearSight();
    }

    /**
     * テクスチャの変更を行う
     *
     * @param newVideoFilePath 新しい動画ファイルパス
     */
    public void changeTexture(String newVideoFilePath) {
        // Only swaps the path and raises the flag. The GL thread releases the old player and
        // texture on the next frame and builds new ones on the frame after. The SphereModel is
        // kept, so its tilt angles are the ones read when it was created.
        this.mVideoFilePath = newVideoFilePath;
        // 実際の変更はGLスレッドの描画処理で行う
        isTextureChange = true;
    }

    public void setOnCreateListener(OnCreateListener _listener){
        listener = _listener;
    }

    public String getVideoFilePath() {
        return mVideoFilePath;
    }

    public synchronized void playVideo(){
        if (sphereModel == null) {
            return;
        }
        if (mPlayer!=null){
            if (mPlayer.isPlaying()){
                mPlayer.pause();
            }else {
                mPlayer.start();
            }
        } else {
            // While isPlay is set and no texture flag is raised, onDrawFrame only clears the view,
            // so the sphere is not drawn until the delayed start. The player and its texture are
            // made on the next drawn frame, on the GL thread.
            isPlay = true;
            isPlayRequest = true;
        }
    }

    /**
     * Nulling the field is what tells playVideo and initPlayer that a new player is needed. With
     * no player, a call does nothing.
     */
    public synchronized void releasePlayer() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public synchronized boolean isPlaying(){
        if (mPlayer!=null){
            return mPlayer.isPlaying();
        }else {
            return false;
        }
    }
}
