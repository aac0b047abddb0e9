/*
 * Base for textured models drawn with one shader program. draw first calls prepare, which attaches
 * the shader, activates the texture and points the position and UV attributes at client-side
 * buffers. It then calls the subclass's doDraw. The model and projection matrices are static, so
 * every model shares and overwrites the same two arrays, and updateMatrix uploads them. capture
 * reads the current framebuffer back into a Bitmap that getImage returns.
 */
package com.jalnevo.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.Texture;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * モデルのbase クラス
 */
public abstract class BaseModel{
    /** シェーダーのポジション属性名 */
    protected static final String THETAX_POSITION = "a_Position";
    protected static final int VERTEX_PARAM_SIZE = 3;

    /** シェーダのUV座標属性名 */
    protected static final String THETAX_UV = "a_UV";
    protected static final int TEXTURE_PARAM_SIZE = 2;

    /** インデックスパラメータサイズ */
    protected static final int INDEX_PARAM_SIZE = 6;

    /** Matrix areg */
    protected static final String MODEL_MATRIX = "u_MMatrix";
    protected static final String PROJECTION_MATRIX = "u_PMatrix";

    /**
     * Static, so every model instance and every draw writes the same two 16-float arrays; whatever
     * was written last is what updateMatrix uploads.
     */
    protected static float[] mMatrix = new float[16];
    protected static float[] pMatrix = new float[16];

    protected static final float ANGLE_DEFAULT = 60.0f;
    protected static final float ASPECT_DEFAULT = 1.0f;
    protected static final float NEAR_CLIP_DEFAULT = 0.1f;
    protected static final float FAR_CLIP_DEFAULT = 100.0f;
    protected static final float CAMERAZ_DEFAULT = -1.0f;


    /** Texture area  */
    protected static final String TEXTURE = "u_Tex";
    protected Texture texture;


    /** Position of the vertex attribute */
    protected FloatBuffer vertexBuffer;

    /** Texture UV attribute */
    protected FloatBuffer uvBuffer;

    /** vertexIndices */
    protected ShortBuffer indexBuffer;

    /** シェーダエリア */
    protected ShaderProgram shader;

    protected static final float MODEL_WIDTH = 0.5773f;
    protected static final float MODEL_HEIGHT = 0.5773f;

    /** 上下反転の有無 */
    protected boolean flipVertical = false;

    protected static final String FLIP_VERTICAL = "flip_vertical";

    /** capture data */
    private Bitmap capturedImage;

    /**
     * 撮影画像より取得したTextureを生成する。
     *
     * @param bitmap ビットマップ
     * @param textureUnit テクスチャユニット
     * @return Texture
     */
    protected Texture createTexture(Bitmap bitmap, int textureUnit) {
        return new Texture(bitmap, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
    }

    /** 画像の差替え */
    public void changeTexture(Bitmap bitmap) {
        // The old texture is released first, and its unit is then read back so the replacement
        // takes the same texture unit.
        texture.release();
        texture = createTexture(bitmap, texture.getTextureUnit());
    }

    public void updateMatrix() {
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    /**
     * モデルのpreper
     * シェーダをアタッチし、texture、uniform、attribute を設定する
     */
    protected void prepare() {
        // If the shader or the texture is missing, nothing is bound, yet draw still goes on to
        // call doDraw.
        if (shader == null || texture == null) {
            return;
        }
        shader.attach();

        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());
        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, uvBuffer);
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, vertexBuffer);
    }

    /**
     * 描画する
     */
    public void draw() {
        prepare();
        doDraw();     // OpenGLの描画処理
    }

    /**
     * 画像をキャプチャする
     * @param width キャプチャ画像の幅
     * @param height キャプチャ画像の高さ
     */
    protected void capture(int width, int height){
        // RGBA at one byte per channel needs width*height*4 bytes, e.g. 512x512 gives 1,048,576.
        ByteBuffer pixelBuffer = ByteBuffer.wrap(new byte[width * height * 4]);
        pixelBuffer.position(0);

        // A pack alignment of 4 matches the 4-byte pixels, so rows carry no padding. glFinish
        // waits for drawing to complete before the read.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glFlush();
        GLES20.glFinish();

        // 描写したものをpixelBufferに読み取り
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        // glReadPixels fills rows starting from the bottom of the framebuffer, and the bytes are
        // copied as they are. The bitmap is then replaced by a copy requested as mutable.
        capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        capturedImage.copyPixelsFromBuffer(pixelBuffer);
        Bitmap ImageMutable = capturedImage.copy(capturedImage.getConfig(), true);
        capturedImage = ImageMutable;
    }

    protected abstract void doDraw();

    public abstract void setTiltAngle(double elevationAngle, double horizontalAngle);

    public Bitmap getImage(){
        return capturedImage;
    }

    public void setFlipVertical(boolean flip){
        flipVertical = flip;
    }
}
