/*
 * Builds a textured quad from a bitmap, renders it through a shader that applies a 3x3 tilt
 * matrix, and draws into an offscreen framebuffer sized to the bitmap before capturing it. The
 * tilt matrix is built from two angles at construction and rebuilt by setTiltAngle, then uploaded
 * on every draw. Shader sources are cached in static fields, so all instances share one loaded
 * copy. release frees the shader, framebuffer and texture, after which doDraw does nothing.
 */
package com.jalnevo.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.FramebufferObject;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.util.Matrix3;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * 傾き補正した画像を表示するモデルのクラス。
 */
public class TiltModel extends BaseModel {

    private static final String FSH_FILE = "tilt.fsh";
    private static final String VSH_FILE = "tilt.vsh";

    private static final String TILT_MATRIX = "u_Tilt";   // 傾き補正計算用のタグ

    /**
     * Static, so each shader file is read at most once per process and reused by later instances.
     */
    private static String fragmentShaderCode = null;
    private static String vertexShaderCode = null;

    private FramebufferObject frameBuffer;
    private FloatBuffer tiltBuffer;  // 傾き補正計算用のバッファ

    private int width;   // キャプチャする画像の幅
    private int height;  // キャプチャする画像の高さ

    /** コンストラクタ
     * @param image   画像のビットマップ
     * @param angleX  X角度
     * @param angleY  Y角度
     */
    public TiltModel(Bitmap image, double angleX, double angleY)
                                                        throws IOException, OpenGLException {
        // Both angles are negated before the matrix is built, and setTiltAngle does the same.
        tiltBuffer = GLESutil.makeFloatBuffer(getTiltMatrix(-angleX, -angleY));

        // テクスチャを作成
        texture = createTexture(image, GLES20.GL_TEXTURE0);
        width = image.getWidth();
        height = image.getHeight();

        // Must follow the width and height assignments, because createPrimitive sizes the
        // framebuffer from them; called earlier, the framebuffer would be 0 by 0.
        createPrimitive();

        if (vertexShaderCode == null) {
            vertexShaderCode = GLESutil.loadShader(VSH_FILE);
        }
        if (fragmentShaderCode == null) {
            fragmentShaderCode = GLESutil.loadShader(FSH_FILE);
        }

        shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);
        shader.enableAttribHandle("a_Position");
        shader.enableAttribHandle("a_UV");
        shader.enableUniformHandle("u_MMatrix");
        shader.enableUniformHandle("u_PMatrix");
        shader.enableUniformHandle(TILT_MATRIX);
        shader.enableUniformHandle("u_Tex");
    }

    /**
     * 描画処理
     */
    @Override
    protected void doDraw() {
        // Every draw is skipped after release, since release nulls these fields.
        if (shader != null && frameBuffer != null && texture != null) {
            // Set up projection and model matrices.
            Matrix.setIdentityM(pMatrix, 0);
            // A 60 degree field of view with the eye 1 unit away sees half-heights of tan(30°) ≈
            // 0.5773, which matches the quad's vertices, so the quad exactly fills the square
            // view.
            GLESutil.gluPerspective(pMatrix, 60.0f, 1.0f, 0.1f, 100.0f);
            Matrix.setIdentityM(mMatrix, 0);
            GLESutil.gluLookAt(mMatrix, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
            updateMatrix();

            // Uploaded on each draw, so a buffer replaced by setTiltAngle takes effect on the next
            // frame.
            shader.setUniformMatrix3(TILT_MATRIX, tiltBuffer);

            // Enable framebuffer object.
            frameBuffer.enable();

            // Draw.
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            // Six indices draw two triangles, (0,1,2) and (0,2,3), which together cover the quad.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            // Runs while the framebuffer is still bound, so it works on the offscreen image rather
            // than the screen.
            capture(width, height);

            // Disable framebuffer object.
            frameBuffer.disable();
        }
    }

    private static float[] getTiltMatrix(double angleX, double angleY) {
        // Degrees become radians. The X angle feeds rm1 and the Y angle feeds rm2.
        float tilt_x = (float) Math.cos(Math.PI * angleX / 180.0);
        float tilt_y = (float) Math.sin(Math.PI * angleX / 180.0);
        float tilt_z = (float) Math.cos(Math.PI * angleY / 180.0);
        float tilt_w = (float) Math.sin(Math.PI * angleY / 180.0);

        // rm3 is the transpose of rm0, so the X and Z rotations in rm1 and rm2 are applied in a
        // frame rotated a quarter turn. With both angles at 0, rm1 and rm2 are identity and the
        // product is identity.
        Matrix3 rm0 = new Matrix3(
                      0.0, 0.0, -1.0,
                      0.0, 1.0,  0.0,
                      1.0, 0.0,  0.0
        );
        Matrix3 rm1 = new Matrix3(
                      1.0,    0.0,    0.0,
                      0.0, tilt_x, -tilt_y,
                      0.0, tilt_y,  tilt_x
        );
        Matrix3 rm2 = new Matrix3(
            tilt_z,    tilt_w,   0.0,
           -tilt_w,    tilt_z,   0.0,
               0.0,       0.0,   1.0
        );
        Matrix3 rm3 = new Matrix3(
               0.0,        0.0,   1.0,
               0.0,        1.0,   0.0,
              -1.0,        0.0,   0.0
        );
        Matrix3 rm = rm0.multi(rm1).multi(rm2).multi(rm3);
        return rm.toFloat();
    }

    /**
     * プリミティブを作成
     */
    private void createPrimitive() {
        // Create vertex buffer.
        vertexBuffer = GLESutil.makeFloatBuffer(new float[]{
                 0.5773f, -0.5773f, 0.0f,
                 0.5773f,  0.5773f, 0.0f,
                -0.5773f,  0.5773f, 0.0f,
                -0.5773f, -0.5773f, 0.0f,
        });

        indexBuffer = GLESutil.makeShortBuffer(new short[]{
            0, 1, 2, 0, 2, 3
        });

        // Create uv buffer.
        uvBuffer = GLESutil.makeFloatBuffer(new float[]{
            0.0f,  0.0f,
            0.0f,  1.0f,
            1.0f,  1.0f,
            1.0f,  0.0f,
        });
        // Create frame buffer.
        frameBuffer = new FramebufferObject(width, height);
    }

    /**
     * 傾きを設定
     * @param angleX  X角度
     * @param angleY  Y角度
     */
    @Override
    public void setTiltAngle(double angleX, double angleY) {
        // Only the buffer is replaced; nothing is sent to GL until doDraw runs.
        tiltBuffer = GLESutil.makeFloatBuffer(getTiltMatrix(-angleX, -angleY));
    }

    /**
     * 解放
     */
    public void release() {
        // Each field is nulled after it is freed, so calling release twice frees nothing twice.
        if (shader != null) {
            shader.detach();
            shader = null;
        }
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }
}
