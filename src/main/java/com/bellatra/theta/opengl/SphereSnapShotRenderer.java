/*
 * Draws a textured sphere with OpenGL ES 2.0 as seen from a SightPosition in mirror-ball
 * projection. The outer class mirrors the GLSurfaceView.Renderer callbacks without implementing
 * the interface, so a caller must forward them. onSurfaceCreated builds the TextureSphereModel,
 * setTexture uploads a Bitmap to it, onSurfaceChanged stores the viewport, and each onDrawFrame
 * refreshes the camera and draws. setTexture has to run before the first onDrawFrame, because
 * drawing activates the model's texture. The nested model owns the mesh buffers, the shader
 * program and the texture, and release frees the texture.
 */
package com.bellatra.theta.opengl;

import com.jalnevo.opengl.GLESutil;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.calnotor.model.Projection;
import com.bellatra.theta.opengl.model.SightPosition;
import com.bellatra.theta.util.Matrix3;
import com.bellatra.theta.util.Matrix4;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SphereSnapShotRenderer {

    private static final String TAG = "SphereSnapShotRenderer";

    private final SightPosition sight = new SightPosition();
    private TextureSphereModel sphereModel;

    private int viewportWidth;
    private int viewportHeight;

    public void onSurfaceCreated(GL10 gl, EGLConfig config) throws IOException, OpenGLException {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The camera state is also refreshed on every frame, so setViewPosition changes show on
        // the next draw.
        sight.updateCameraAngleAndPosition();
        try {
            // A null file path is passed, and the texture arrives later through setTexture. Any
            // failure is logged, which leaves sphereModel null.
            sphereModel = new TextureSphereModel(null, sight);
        } catch (Exception e){
            Log.e(TAG, "Failed to create model", e);
        }
        checkGlError("onSurfaceCreated");
    }
    public static void checkGlError(String glOperation) {
        // glGetError reports one pending error flag per call; this reads and logs only one, in
        // hex.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, glOperation + ": glError 0x" + Integer.toHexString(error));
        }
    }
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        GLESutil.changeViewPort(viewportWidth,viewportHeight);
        checkGlError("onSurfaceChanged");
    }

    public void onDrawFrame(GL10 gl) {
        sight.updateCameraAngleAndPosition();
        if (sphereModel != null) {
            sphereModel.draw(viewportWidth, viewportHeight);
        }
        checkGlError("onDrawFrame");
    }

    public void setViewPosition(float cameraRoll, float cameraPitch, float cameraYaw) {
        // The projection type is fixed to MIRROR_BALL, matching the type the model passes to
        // fillSight.
        sight.setViewPosition(cameraRoll, cameraPitch, cameraYaw, Projection.ProjectionType.MIRROR_BALL);
    }

    public void setTexture(Bitmap bitmap) {
        if (sphereModel != null) {
            sphereModel.setTexture(bitmap);
        }
    }

    public void release() {
        if (sphereModel != null) {
            sphereModel.release();
            sphereModel = null;
        }
    }

    /**
     * Holds the sphere mesh as a vertex buffer of interleaved position and UV floats plus an index
     * buffer, along with the texture and the shader program built from VSH_FILE and FSH_FILE
     * through GLESutil.loadShader. prepare binds these, and doDraw computes the matrices and
     * issues the indexed triangle draw.
     */
    static class TextureSphereModel {
        protected static final String ATTRIB_TILT_MATRIX = "tiltMatrix";
        protected static final String BACKGROUND_TEXTURE = "u_BackgroundTex";
        protected static final String MODEL_MATRIX = "u_MMatrix";
        protected static final String PROJECTION_MATRIX = "u_PMatrix";
        protected static final String FLIP_VERTICAL = "flip_vertical";
        protected static final String ST_MATRIX = "u_STMatrix";
        protected static final String OBJECT_TYPE = "u_ObjectType";

        protected static final String THETAX_POSITION = "a_Position";
        protected static final String THETAX_UV = "a_UV";

        protected static final int TEXTURE_PARAM_SIZE = 2;
        protected static final int VERTEX_PARAM_SIZE = 3;
        protected static final int INDEX_PARAM_SIZE = 6;

        public static final int OBJECT_TYPE_BACKGROUND = 1;

        /**
         * The field is static, so all instances share it; each constructor resets it to identity
         * before prepare uploads it as u_STMatrix.
         */
        private static float[] stMatrix = new float[16];
        /**
         * Latitude and longitude subdivision counts: 40 rows by 80 columns of quads give 41×81 =
         * 3321 vertices, which keeps every index within a short.
         */
        private static final short __DV = 40;
        private static final short __DU = 80;

        /**
         * Each vertex is 5 floats (x, y, z, u, v) of 4 bytes each, so the stride is 20 bytes and
         * UV starts at byte 12.
         */
        private final int SPHERE_BUFFER_STRIDE = (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE) * 4;
        private final int TEXTURE_PARAM_OFFSET = VERTEX_PARAM_SIZE * 4;

        private double elevationAngle = 0.0;
        private double horizontalAngle = 0.0;
        private String vertexShaderCode = null;
        private String fragmentShaderCode = null;

        protected float[] mMatrix = new float[16];
        protected float[] pMatrix = new float[16];
        protected Texture texture;
        private VertexBufferObject sphereVertices;
        private VertexBufferObject sphereIndices;
        protected ShaderProgram shader;
        /**
         * モデルの表示位置
         */
        private SightPosition sightPosition;

        private static final String VSH_FILE = "movieprime.vsh";
        private static final String FSH_FILE = "tpv_movieprime.fsh";

        public TextureSphereModel(String filePath, SightPosition sightPosition) throws OpenGLException, IOException, DataFormatException {
            sphereVertices = VertexBufferObject.newArray(sphereVertices());
            sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());
            Matrix.setIdentityM(stMatrix, 0);
            if (vertexShaderCode == null) {
                vertexShaderCode = GLESutil.loadShader(VSH_FILE);
            }
            if (fragmentShaderCode == null) {
                fragmentShaderCode = GLESutil.loadShader(FSH_FILE);
            }
            shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);
            shader.enableAttribHandle(THETAX_POSITION);
            shader.enableAttribHandle(THETAX_UV);
            shader.enableUniformHandle(MODEL_MATRIX);
            shader.enableUniformHandle(PROJECTION_MATRIX);
            shader.enableUniformHandle(ATTRIB_TILT_MATRIX);
            shader.enableUniformHandle(BACKGROUND_TEXTURE);
            shader.enableUniformHandle(FLIP_VERTICAL);
            shader.enableUniformHandle(ST_MATRIX);
            shader.enableUniformHandle(OBJECT_TYPE);

            this.sightPosition = sightPosition;
        }

        private float[] sphereVertices() {
            // Sizes the array at 3321 vertices × 5 floats = 16605 floats; positions and UVs are
            // interleaved per vertex rather than stored as two blocks.
            float[] vertices = new float[(__DV + 1) * (__DU + 1) * VERTEX_PARAM_SIZE + (__DV + 1) * (__DU + 1) * TEXTURE_PARAM_SIZE];
            // 頂点座標とテクスチャUVを交互に格納する
            int vi = 0;
            // ポリゴン生成
            double theta;
            double sinTheta;
            double cosTheta;
            // 頂点座標
            double phi;
            for (short i = 0; i <= __DV; i++) {
                // Theta runs from 0 at the top pole (y = +0.9) to π at the bottom pole (y = −0.9).
                theta = Math.PI * ((double) i / (double) __DV);
                sinTheta = StrictMath.sin(theta);
                cosTheta = StrictMath.cos(theta);

                for (short j = 0; j <= __DU; j++) {
                    // 全方位なので±90度区間
                    phi = 2 * Math.PI * ((double) j / (double) __DU) - Math.PI / 2;
                    vertices[vi++] = (float) (sinTheta * StrictMath.cos(phi)) * NATURAL_SCALE_FACTOR;
                    vertices[vi++] = (float) (cosTheta) * NATURAL_SCALE_FACTOR;
                    vertices[vi++] = (float) (sinTheta * StrictMath.sin(phi)) * NATURAL_SCALE_FACTOR;
                    // テクスチャUV
                    vertices[vi++] = (float) (((double) j / (double) __DU) * 1);
                    // V is flipped: row 0 at the top pole gets v = 1, and the last row gets v = 0.
                    vertices[vi++] = (float) (1 - ((double) i / (double) __DV) * 1);
                }
            }
            return vertices;
        }

        private short[] sphereIndices() {
            int ii = 0;
            int index1;
            int index2;
            int index3;
            int index4;

            // 40×80 quads, two triangles each, three indices per triangle: 19200 shorts.
            short[] indices = new short[__DV * __DU * 3 * 2];
            for (short i = 0; i < __DV; i++) {
                for (short j = 0; j < __DU; j++) {
                    // The row stride is __DU + 1 = 81 because each row repeats the seam vertex.
                    // For i = 0, j = 0 the quad is 0, 1, 82, 81, split into triangles (0, 1, 81)
                    // and (81, 1, 82).
                    index1 = (__DU + 1) * i + j;
                    index2 = (__DU + 1) * i + j + 1;
                    index3 = (__DU + 1) * (i + 1) + j + 1;
                    index4 = (__DU + 1) * (i + 1) + j;

                    indices[ii++] = (short) index1;
                    indices[ii++] = (short) index2;
                    indices[ii++] = (short) index4;
                    indices[ii++] = (short) index4;
                    indices[ii++] = (short) index2;
                    indices[ii++] = (short) index3;

                }
            }
            return indices;
        }

        protected void prepare() {
            shader.attach();
            shader.setUniform(OBJECT_TYPE, OBJECT_TYPE_BACKGROUND);
            // The texture must be set before this runs; texture.active() binds it before its
            // sampler unit is passed to u_BackgroundTex.
            texture.active();
            shader.setUniform(BACKGROUND_TEXTURE, texture.getSamplerId());
            shader.setUniformMatrix4(ST_MATRIX, stMatrix);
            sphereVertices.bind();
            shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
            shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
        }

        public boolean draw(int width, int height) {
            prepare();
            doDraw(width, height);
            return true;
        }

        protected void doDraw(int width, int height) {
            int longerSide;
            if (width > height) {
                longerSide = width;
            } else {
                longerSide = height;
            }
            sightPosition.fillPerspective(pMatrix, longerSide, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
            sightPosition.fillSight(mMatrix, Projection.ProjectionType.MIRROR_BALL);
            shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
            shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
            // These rotations come after the first upload, so updateMatrix re-sends both matrices.
            // elevationAngle and horizontalAngle are never changed from 0.0 in this class, so the
            // rotations leave the matrix as fillSight produced it.
            Matrix.rotateM(mMatrix, 0, (float) -elevationAngle, 1, 0, 0);
            Matrix.rotateM(mMatrix, 0, (float) horizontalAngle, 0, 0, 1);
            updateMatrix();
            // Culls the faces GL treats as front-facing under its default winding, so only the
            // other side of each triangle is drawn.
            GLES20.glCullFace(GLES20.GL_FRONT);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            sphereIndices.bind();
            sphereIndices.drawTriangles();
            // バッファのバインド解除
            sphereIndices.unbind();
            sphereVertices.unbind();
        }

        protected static final float NEAR_CLIP_DEFAULT = 0.1f;
        protected static final float FAR_CLIP_DEFAULT = 100f;
        private static final float NATURAL_SCALE_FACTOR = 0.90f;

        public void releaseTexture() {
            if (texture != null) {
                texture.release();
            }
        }

        /**
         * 行列データをシェーダに渡す
         */
        public void updateMatrix() {
            shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
            shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
            // Builds the tilt uniform from a freshly constructed Matrix3 on each call, so no tilt
            // state carries over between frames.
            Matrix4 tiltMatrix = new Matrix4(new Matrix3());
            shader.setUniformMatrix4(ATTRIB_TILT_MATRIX, tiltMatrix.toFloatForUniform());
        }

        public void setTexture(Bitmap bitmap) {
            releaseTexture();
            // The previous texture is released first, and the new one goes to texture unit 1 with
            // linear filtering for both minification and magnification.
            texture = createTexture(bitmap, GLES20.GL_TEXTURE1);
        }

        protected Texture createTexture(Bitmap bitmap, int textureUnit) {
            return new Texture(bitmap, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        }

        public void release() {
            releaseTexture();

        }
    }
}
