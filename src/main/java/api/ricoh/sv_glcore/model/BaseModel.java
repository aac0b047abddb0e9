/*
 * Base for textured models drawn with a ShaderProgram. draw runs prepare first, then hands over to
 * the subclass's doDraw. prepare attaches the shader, activates the texture and points the
 * position and UV attributes at client-side float buffers that subclasses fill. The model and
 * projection matrices are static, so every instance shares them. capture and getImage copy the
 * current framebuffer into a Bitmap.
 */
package api.ricoh.sv_glcore.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public abstract class BaseModel {

    // 座標変換シェーダでの頂点座標バインド変数の指定
    protected static final String THETAX_POSITION = "a_Position";

    // 座標変換シェーダでのテクスチャマッピング座標バインド変数の指定
    protected static final String THETAX_UV = "a_UV";

    // フラグメントシェーダでのテクスチャID定義
    protected static final String TEXTURE = "u_Tex";

    // 変換行列のバインド変数
    protected static final String MODEL_MATRIX = "u_MMatrix";
    protected static final String PROJECTION_MATRIX = "u_PMatrix";

    // 描画対象画像を垂直反転するときのフラグ
    protected static final String FLIP_VERTICAL = "flip_vertical";

    protected static final int VERTEX_PARAM_SIZE = 3;
    protected static final int TEXTURE_PARAM_SIZE = 2;
    protected static final int INDEX_PARAM_SIZE = 6;

    protected static final float NearZ = 0.1f;
    protected static final float FarZ = 100.0f;

    // 注視点とカメラの距離
    protected static final float FAR_CLIP_DEFAULT = 100f;
    protected static final float NEAR_CLIP_DEFAULT = 0.1f;

    // 描画行列
    protected static float[] mMatrix = new float[16];
    protected static float[] pMatrix = new float[16];
    protected float[] drawingMatrix;

    // 頂点座標とテクスチャのデータバッファ
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer uvBuffer;

    // 描画対象の画像テクスチャ
    protected Texture texture;
    private static final int BYTE_CAPACITY_PER_PIXCEL = 4;   // 1ピクセル分の値(RGBA)
    private Bitmap capturedImage;

    protected boolean flipVertical = false;

    public Texture createTexture(Bitmap image, int TextureUnit) {
        return new Texture(image, TextureUnit);
    }

    /**
     * Builds the replacement on the unit read from the released texture, so the sampler id set in
     * prepare keeps the same unit.
     */
    public void changeTexture(Bitmap image) {
        this.texture.release();
        this.texture = this.createTexture(image, texture.getTextureUnit());
    }

    public void updateMatrix(ShaderProgram shader) {
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    /**
     * Texture must already be set, since it is dereferenced here; positions take 3 floats and UVs
     * 2 per vertex, so the two buffers must describe the same vertex count.
     */
    protected void prepare(ShaderProgram shader) {
        shader.attach();
        this.texture.active();
        shader.setUniform(TEXTURE, this.texture.getSamplerId()); // Textureサンプラのid
        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, this.uvBuffer);
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, this.vertexBuffer);
        shader.setUniform(FLIP_VERTICAL, this.flipVertical);
    }

    public void draw(final ShaderProgram shader, final int width, final int height) {

        this.prepare(shader);
        this.doDraw(shader, width, height);
    }

    protected abstract void doDraw(final ShaderProgram shader, final int width, final int height);

    /**
     * カメラセンサからの傾き角度を設定するメソッド
     *
     * @param pitchAngle             上下方向の動きの角度
     * @param rollAngle              機体の前後回転の動きの角度
     */
    public abstract void setTiltAngle(final double pitchAngle, final double rollAngle);

    /**
     * 表示画像を取得する
     */
    protected void capture(final int width, final int height) {
        // One byte each for R, G, B and A, so 1080x1920 needs 8,294,400 bytes; every row is
        // width*4 bytes, so a pack alignment of 4 adds no padding.
        final ByteBuffer buffer = ByteBuffer.wrap(
                new byte[width * height * BYTE_CAPACITY_PER_PIXCEL]);
        ((Buffer) buffer).position(0);
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, BYTE_CAPACITY_PER_PIXCEL);
        // glFinish blocks until earlier draw calls have completed, so the read sees the finished
        // frame; glReadPixels starts at the bottom-left, so the buffer's first row is the bottom
        // of the frame.
        GLES20.glFlush();
        GLES20.glFinish();
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        this.capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.capturedImage.copyPixelsFromBuffer(buffer);
        // Replaces the bitmap with a mutable copy of itself.
        this.capturedImage = this.capturedImage.copy(this.capturedImage.getConfig(), true);
    }

    /**
     * テクスチャの画像を取得する
     *
     * @return Bitmap
     */
    public Bitmap getImage() {
        // Null until capture has run; later calls return the most recent capture.
        return this.capturedImage;
    }

    /**
     * 描画対象の画像テクスチャを垂直反転させる
     *
     * @param verticalFlip
     */
    public void setFlipVertical(final boolean verticalFlip) {
        this.flipVertical = verticalFlip;
    }

    public Texture getTexture() {
        return this.texture;
    }

    /**
     * Takes over the given texture; the previous one is released first, so it must not be drawn
     * with afterwards.
     */
    public void setTexture(Texture texture) {
        this.texture.release();
        this.texture = texture;
    }
}
