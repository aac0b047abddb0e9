/*
 * Holds the shader, texture and vertex data shared by the 3D models, and sets the draw order: draw
 * runs prepare, which binds the shader, texture and attributes, then the subclass's doDraw. The
 * model and projection matrices are static, so every model instance fills and uploads the same two
 * arrays. updateMatrix sends both matrices plus a tilt matrix built from a default Matrix3.
 * capture reads the framebuffer back into a Bitmap that getImage returns.
 */
package com.bellatra.theta.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.Texture;
import com.bellatra.theta.util.Matrix3;
import com.bellatra.theta.util.Matrix4;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class BaseModel {

    protected final static float NEAR_CLIP_DEFAULT = 0.1f;

    protected final static float FAR_CLIP_DEFAULT = 100.0f;

    protected final static float ANGLE_DEFAULT = 60.0f;

    protected final static float CAMERAZ_DEFAULT = -1.0f;

    protected final static float ASPECT_DEFAULT = 1.0f;

    protected final static float MODEL_WIDTH = 0.5773f;

    protected final static float MODEL_HEIGHT = 0.5773f;

    protected final static String THETAX_POSITION = "a_Position";

    protected final static String THETAX_UV = "a_UV";

    protected final static String TEXTURE = "u_Tex";

    protected final static String MODEL_MATRIX = "u_MMatrix";

    protected final static String PROJECTION_MATRIX = "u_PMatrix";

    protected static final String ATTRIB_TILT_MATRIX = "tiltMatrix";
    /** 上下反転指定用のuniform名 */
    protected final static String FLIP_VERTICAL = "flip_vertical";

    /** テクスチャ変換行列用のuniform名 */
    protected final static String ST_MATRIX = "u_STMatrix";

    /**
     * Shared by all models, so the caller must fill them right before updateMatrix uploads them.
     */
    protected static float[] mMatrix = new float[16];

    protected static float[] pMatrix = new float[16];

    /** 静的テクスチャ制御用変数 */
    protected Texture texture;
    /** Shaderプログラム情報 */
    protected ShaderProgram shader;
    /** 頂点座標情報 */
    protected FloatBuffer vertexBuffer;
    /** UV座標情報 */
    protected FloatBuffer uvBuffer;
    /** インデックス情報 */
    protected ShortBuffer indexBuffer;
    /** 頂点座標の要素数 */
    protected final static int VERTEX_PARAM_SIZE = 3;

    /**
     * Two floats per UV pair and three per position. Six indices cover one quad drawn as two
     * triangles.
     */
    protected final static int TEXTURE_PARAM_SIZE = 2;

    protected final static int INDEX_PARAM_SIZE = 6;

    protected boolean flipVertical = false;

    /** 撮影画像 */
    private Bitmap capturedImage;

    protected Texture createTexture(Bitmap _bitmap, int _imageUnit) {
        return new Texture(_bitmap, _imageUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
    }

    /**
     * The old GL texture is released first and its texture unit is reused, so the sampler stays on
     * the same unit. texture must already be non-null.
     */
    public void changeTexture(Bitmap _bitmap) {
        texture.release();
        texture = createTexture(_bitmap, texture.getTextureUnit());
    }

    protected abstract void doDraw();

    public void updateMatrix() {
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
        // The tilt uniform always comes from a default Matrix3. Subclasses apply their own tilt by
        // rotating mMatrix before calling this method.
        Matrix3 tiltMatrix = new Matrix3();
        Matrix4 radialMatrix4 = new Matrix4(tiltMatrix);
        shader.setUniformMatrix4(ATTRIB_TILT_MATRIX, radialMatrix4.toFloatForUniform());
    }

    /**
     * Binds client-side buffers; SphereModel overrides this to read from a vertex buffer object
     * instead.
     */
    protected void prepare() {
        shader.attach();
        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());
        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, uvBuffer);
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, vertexBuffer);
    }

    public void draw() {
        prepare();
        doDraw();
    }

    /**
     * キャプチャ処理
     *
     * @param width キャプチャする幅
     * @param height キャプチャする高さ
     */
    protected void capture(int width, int height) {
        // RGBA at one byte per channel needs width*height*4 bytes, for example 1080*1920*4 =
        // 8,294,400.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[width * height * 4]);
        buffer.position(0);
        // An alignment of 4 matches the 4-byte pixels, so rows are not padded. Flush and finish
        // make all queued drawing complete before the pixels are read.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glFlush();
        GLES20.glFinish();
        // スクリーンショットを取得
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        capturedImage.copyPixelsFromBuffer(buffer);
        // Replaces the bitmap with a mutable copy in the same config.
        capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
    }

    public abstract void setTiltAngle(double _elevationAngle, double _horizontalAngle);

    /**
     * 撮影画像取得メソッド
     *
     * @return 撮影画像
     */
    public Bitmap getImage() {
        return capturedImage;
    }

    public void setFlipVertical(boolean flag) {
        flipVertical = flag;
    }
}
