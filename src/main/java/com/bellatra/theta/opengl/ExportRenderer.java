/*
 * Renders a sphere image through a TiltModel to produce a tilt-corrected Bitmap and hands it to an
 * OnTiltedImageListener. changeTexture records the target size, reads the stored angles and width
 * through checkSphereImage, and raises isTextureChange. onSurfaceCreated builds the TiltModel at
 * that size. The next onDrawFrame applies the angles, loads the texture, draws once and delivers
 * tiltModel.getImage(). startCpatureTiltedImage must have set the listener before that frame,
 * because onDrawFrame calls it with no null check.
 */
package com.bellatra.theta.opengl;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.jalnevo.opengl.model.TiltModel;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ExportRenderer extends SphareImageRenderer {

    /**
     * 切り出し画像の最大幅
     */
    private static final int EXPORT_MAX_TEXTURE_WIDTH = 4096;
    /**
     * 切り出し画像の最大高さ
     */
    private static final int EXPORT_MAX_TEXTURE_HEIGHT = 2048;

    private int imageWidth = EXPORT_MAX_TEXTURE_WIDTH;
    private int imageHeight = EXPORT_MAX_TEXTURE_HEIGHT;

    private TiltModel tiltModel;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Only the width is checked; when it exceeds 4096, both sides fall back to the 4096×2048
        // maximum. For example, 5376×2688 becomes 4096×2048, while 3000×1500 is kept.
        if (imageWidth > EXPORT_MAX_TEXTURE_WIDTH) {
            imageWidth = EXPORT_MAX_TEXTURE_WIDTH;
            imageHeight = EXPORT_MAX_TEXTURE_HEIGHT;
        }
        // The bitmap only supplies the model's size and is recycled once the model has been built
        // from it.
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
        try {
            tiltModel = new TiltModel(bitmap, viewElevationAngle, viewHorizontalAngle);
            bitmap.recycle();
        } catch (OpenGLException e) {
            Log.e("OpenGLRenderer", "Failed to create model", e);
        } catch (IOException e) {
            Log.e("OpenGLRenderer", "Failed to create model", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLESutil.changeViewPort(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(
                DEFAULT_COLOR_RED,
                DEFAULT_COLOR_GREEN,
                DEFAULT_COLOR_BLUE,
                DEFAULT_COLOR_ALPHA);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The work happens once per changeTexture call: the flag is cleared first, so later frames
        // only clear the screen to opaque black.
        if (isTextureChange) {
            isTextureChange = false;
            tiltModel.setTiltAngle(viewElevationAngle, viewHorizontalAngle);
            // 原画像 横幅　→　描画画像 横幅
            Bitmap textureBitmap = getTextureBitmap(currentTextureFile.getPath(), viewOriginalWidth);
            tiltModel.changeTexture(textureBitmap);
            textureBitmap.recycle();
            tiltModel.draw();
            isExport = false;
            onTiltedImageListener.onCreate(tiltModel.getImage());
        }
    }

    /**
     * 初回画像読み込み時、設定を取得し、角度がずれている場合補正して表示
     *
     * @param sphereImageFile 表示する画像
     */
    public void changeTexture(File sphereImageFile, int width, int height) throws IOException, DataFormatException {
        this.imageWidth = width;
        this.imageHeight = height;
        currentTextureFile = sphereImageFile;
        checkSphereImage(sphereImageFile);
        isTextureChange = true;
    }


}
