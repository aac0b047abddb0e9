/*
 * Draws an image file on a sphere model through GLTextureView and is the CameraMove target,
 * passing every camera and fling call straight to one shared SightPosition. onSurfaceCreated
 * builds the model and onSurfaceChanged tracks the viewport. Each onDrawFrame then runs one step
 * of a small state machine. A pending texture change first releases the old texture and draws
 * once; the next frame loads the resized image and tilt data into the model; every later frame
 * updates the camera, applies the fling and draws. changeTexture only swaps the file and raises
 * the flag, so loading always happens inside onDrawFrame.
 */
package com.jalnevo.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.eaglesakura.view.GLTextureView;
import com.jalnevo.opengl.model.SphereModel;
import com.jalnevo.util.ImageUtility;
import com.calnotor.model.SightPosition;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 360度画像をレンダリング
 * <p>
 */
public class TextureViewRenderer implements GLTextureView.Renderer, CameraMove {

    /** カメラ位置、角度の保持クラス */
    private final SightPosition sight = new SightPosition();
    /**
     * Size from the last onSurfaceChanged, passed to every SphereModel.draw call. Both stay 0
     * until the surface first reports its size.
     */
    private int viewportWidth, viewportHeight;
    /**
     * Raised once the model is built in onSurfaceCreated, and again each time onDrawFrame finishes
     * loading a new texture.
     */
    public interface onCreateListener {
        /** 球体モデルの作成終了時に呼び出される */
        void onCreate();
    }

    /** 球体モデル */
    private SphereModel sphereModel;
    /** テクスチャーの変更が必要な場合にtrue*/
    protected boolean isTextureChange = false;
    /** テクスチャ―の変更を行う際に、ひとつサイクルを開ける*/
    protected boolean textureIsCleared = false;

    /**
     * Image that the next texture cycle reads. changeTexture replaces it and getImageFile returns
     * it.
     */
    private File imageFile;
    protected onCreateListener onCreateListener;

    /**
     * コンストラクタ
     *
     * @param file 表示する画像ファイル
     */
    public TextureViewRenderer(File file) {
        imageFile = file;
    }

    /**
     * TextureViewが生成された時の処理
     *
     * @param config このサーフェスのOpenGL ESのコンフィグレーション
     */
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // 透過させるための設定
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // カメラ位置と角度を作成
        sight.updateCameraAngleAndPosition();
        try {
            // 球体モデル作成
            sphereModel = new SphereModel(imageFile, sight);
            if (onCreateListener != null){
                onCreateListener.onCreate();
            }

            // Sends the first frames through the texture-load cycle in onDrawFrame, so the resized
            // image and tilt data are applied to the new model.
            isTextureChange = true;
        } catch (DataFormatException | IOException | OpenGLException e) {
            //TODO 例外処理
            Log.e("TextureViewRenderer", "Failed to create model", e);

        }
    }

    /**
     * TextureViewのビューポートが変更された時の処理
     */
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        // ビューポートを作成
        GLESutil.changeViewPort(width, height);
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {

    }

    /**
     * TextureViewの描画処理
     */
    public void onDrawFrame(GL10 unused) {
        // 画面をクリア
        GLESutil.clearView();
        if (sphereModel == null) {
            return;
        }

        // A texture swap takes three frames. Frame 1 sees isTextureChange, releases the texture
        // and draws; frame 2 sees textureIsCleared and loads the new image; frame 3 onward takes
        // the normal draw branch.
        if (isTextureChange) {
            //表示するテクスチャーを変更する
            isTextureChange = false;
            sphereModel.releaseTexture();
            sphereModel.draw(viewportWidth, viewportHeight);
            textureIsCleared = true;

        } else if (textureIsCleared) {
            // テクスチャー変更
            textureIsCleared = false;
            // Halts any fling before the new image is shown, so it starts without leftover motion.
            stopFling();
            Bitmap dstBitmap = ImageUtility.getResizedImage(imageFile, 1024);
            sphereModel.extractionTiltData(imageFile);
            sphereModel.changeTexture(dstBitmap);
            // Recycled right after changeTexture returns, so this Bitmap must not be used after
            // this point.
            dstBitmap.recycle();

            if (onCreateListener != null) {
                onCreateListener.onCreate();
            }

        } else {
            // カメラアングル更新
            sight.updateCameraAngleAndPosition();
            // フリング中の場合
            sight.applyFling();
            // 球体モデルを描画
            sphereModel.draw(viewportWidth, viewportHeight);
        }
    }

    /**
     * カメラのX座標を変更
     *
     * @param deltaX 変化値(-1.0 ~ 1.0)
     */
    @Override
    public void setCameraX(float deltaX) {
        // Horizontal input is applied as yaw, and vertical input (setCameraY) as pitch, on the
        // shared SightPosition.
        sight.addYaw(deltaX);
    }

    /**
     * カメラのY座標を変更
     *
     * @param deltaY 変化値(-1.0 ~ 1.0)
     */
    @Override
    public void setCameraY(float deltaY) {
        sight.addPitch(deltaY);
    }

    /**
     * フリングのX座標を変更
     *
     * @param deltaX 変化値(-1.0 ~ 1.0)
     */
    @Override
    public void setFlingX(float deltaX) {
        sight.setFlingX(deltaX);
    }

    /**
     * フリングのY座標を変更
     *
     * @param deltaY 変化値(-1.0 ~ 1.0)
     */
    @Override
    public void setFlingY(float deltaY) {
        sight.setFlingY(deltaY);
    }

    /**
     * カメラの角度を変更
     *
     * @param angle 角度(0 ~)
     */
    @Override
    public void setAngle(float angle) {
        sight.setAngle(angle);
    }

    /**
     * カメラの角度を取得
     */
    @Override
    public float getAngle() {
        return sight.getAngle();
    }

    /**
     * フリングを停止
     */
    @Override
    public void stopFling() {
        sight.stopFling();
    }

    /**
     * カメラの設定を初期化
     */
    @Override
    public void initCamera() {
        sight.clearSight();
    }

    /**
     * Only records the file and raises isTextureChange. The image is decoded on a later
     * onDrawFrame call.
     */
    public void changeTexture(File file) throws IOException, DataFormatException {
        imageFile = file;
        isTextureChange = true;
    }

    public void setOnCreateListener(onCreateListener listener) {
        onCreateListener = listener;
    }

    public File getImageFile() {
        return  imageFile;
    }
}
