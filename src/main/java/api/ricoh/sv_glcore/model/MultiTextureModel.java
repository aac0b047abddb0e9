/*
 * Renders one image split into left and right halves as two textures on a sphere of radius 0.9,
 * with each half wrapped over one hemisphere. Call buildShaders for a ShaderProgram and
 * setCameraAndAngle before drawing. draw runs prepare, which uploads the sphere geometry on first
 * use and binds both textures and the interleaved attributes. doDraw then builds one combined
 * matrix from the camera and tilt angles and draws the indexed triangles. The shader sources and
 * both matrices are static and therefore shared by all instances.
 */
package api.ricoh.sv_glcore.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import api.ricoh.sv_glcore.GLESutil;
import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.R;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.SightPosition;
import api.ricoh.sv_glcore.Texture;
import api.ricoh.sv_glcore.VertexBufferObject;
import api.ricoh.sv_glcore.util.VertexDataTextured;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * マルチテクスチャ描画するためのクラス。
 */
public class MultiTextureModel {

    // 座標変換シェーダでの頂点座標/テクスチャマッピング座標バインド変数の指定
    protected static final String THETAX_POSITION = "a_Position";
    protected static final String THETAX_UV_L = "a_UV_L";
    protected static final String THETAX_UV_R = "a_UV_R";

    // フラグメントシェーダでのテクスチャID定義
    protected static final String TEXTURE_L = "u_TexL";
    protected static final String TEXTURE_R = "u_TexR";

    // 変換行列のバインド変数
    protected static final String MODEL_MATRIX = "u_MMatrix";
    protected static final String PROJECTION_MATRIX = "u_PMatrix";

    // 描画対象画像を垂直反転するときのフラグ
    protected static final String FLIP_VERTICAL = "flip_vertical";

    protected static final int VERTEX_PARAM_SIZE = 3;
    protected static final int TEXTURE_PARAM_SIZE = 2;
    protected static final int INDEX_PARAM_SIZE = 6;

    private static final float NearZ = 0.1f;
    private static final float FarZ = 100.0f;

    // 描画行列
    protected static float[] mMatrix = new float[16];
    protected static float[] pMatrix = new float[16];
    private float[] drawingMatrix;
    private SightPosition sightPosition;

    // 描画対象の画像テクスチャ
    protected Texture[] textures = new Texture[2];
    /**
     * Static, so the raw resources are read once and reused by every later buildShaders call.
     */
    private static String vertexShaderCode;
    private static String fragmentShaderCode;
    private static final int VSH_FILE_ID = R.raw.multitextures_sphereview_vsh;
    private static final int FSH_FILE_ID = R.raw.multitextures_sphereview_fsh;
    // 頂点バッファ内のオフセットとストライド(バイト単位)
    private static final int TEXTURE_2ND_OFFSET = 20;
    private static final int TEXTURE_PARAM_OFFSET = 12;
    /**
     * Each vertex is 7 floats (28 bytes): position xyz at offset 0, the left-texture UV at 12 and
     * the right-texture UV at 20.
     */
    private static final int SPHERE_BUFFER_STRIDE = 28;
    private static final short SphereUCount = 80;
    private static final short SphereVCount = 40;
    /**
     * Created by prepare on the first draw that has a texture, and never rebuilt after that.
     */
    private VertexBufferObject sphereVertices = null;
    private VertexBufferObject sphereIndexes = null;
    private double pitchAngle = 0.0, rollAngle = 0.0;
    private Bitmap capturedImage;

    public MultiTextureModel(final Texture[] textures, final double pitchAngle,
                             final double rollAngle) throws IOException, OpenGLException {
        this.pitchAngle = pitchAngle;
        this.rollAngle = rollAngle;
        this.textures[0] = textures[0];
        this.textures[1] = textures[1];
    }

    /**
     * Each call creates a new ShaderProgram from the cached sources and enables the handles that
     * prepare and updateMatrix later set.
     */
    public ShaderProgram buildShaders(Context context) throws IOException, OpenGLException {
        if (null == vertexShaderCode) {
            vertexShaderCode = GLESutil.loadShader(context, VSH_FILE_ID);
        }
        if (null == fragmentShaderCode) {
            fragmentShaderCode = GLESutil.loadShader(context, FSH_FILE_ID);
        }

        final ShaderProgram shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);

        //座標・画像変換シェーダの変数トレース用オブジェクトの生成
        // 座標変換用シェーダ
        shader.enableAttribHandle(THETAX_POSITION);
        shader.enableAttribHandle(THETAX_UV_L);
        shader.enableAttribHandle(THETAX_UV_R);
        shader.enableUniformHandle(MODEL_MATRIX);
        shader.enableUniformHandle(PROJECTION_MATRIX);
        shader.enableUniformHandle(TEXTURE_L);
        shader.enableUniformHandle(TEXTURE_R);

        return shader;
    }

    /**
     * Splits at width/2: a width of 5 gives columns 0-1 on the left and 2-3 on the right, so an
     * odd width loses its last column.
     */
    protected void createTexture(Bitmap image, int textureUnitL, int textureUnitR) {
        final Bitmap imageL = Bitmap.createBitmap(image, 0, 0, image.getWidth() / 2, image.getHeight());
        final Bitmap imageR = Bitmap.createBitmap(image, image.getWidth() / 2, 0,
                image.getWidth() / 2, image.getHeight());
        this.textures[0] = new Texture(imageL, textureUnitL);
        this.textures[1] = new Texture(imageR, textureUnitR);
    }

    public void changeTexture(Bitmap image) {
        this.textures[0].release();
        this.textures[1].release();
        this.createTexture(image, textures[0].getTextureUnit(), textures[1].getTextureUnit());
    }

    public void updateMatrix(ShaderProgram shader) {
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    public void prepare(ShaderProgram shader) {
        // If the upload fails, the error is printed and the method returns before attaching the
        // shader; the next call tries again.
        if (this.sphereVertices == null && this.textures[0] != null) {
            try {
                this.sphereVertices = VertexBufferObject.newArray(
                        MultiTextureModel.sphereVertices());
                this.sphereIndexes = VertexBufferObject.newUnsignedElementArray(
                        MultiTextureModel.sphereIndices());
            } catch (OpenGLException e) {
                e.printStackTrace();
                return;
            }
        }

        shader.attach();
        this.textures[0].active();
        this.textures[1].active();
        shader.setUniform(TEXTURE_L, this.textures[0].getSamplerId());
        shader.setUniform(TEXTURE_R, this.textures[1].getSamplerId());

        // The vertex VBO stays bound after prepare returns and is unbound only at the end of
        // doDraw, so the two must run as a pair, as draw does.
        this.sphereVertices.bind();
        shader.setAttribute(THETAX_UV_L, TEXTURE_PARAM_SIZE,
                GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        shader.setAttribute(THETAX_UV_R, TEXTURE_PARAM_SIZE,
                GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_2ND_OFFSET);

        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
        shader.setUniform(FLIP_VERTICAL, false);
    }

    public void doDraw(final ShaderProgram shader, final int width, final int height) {
        // sightPosition must be set through setCameraAndAngle first; it supplies the field of
        // view, the camera z offset, and pitch and yaw in degrees as rotateM expects.
        final float angleOfView = this.sightPosition.getCameraAngle();
        final float cameraDistance = this.sightPosition.getCameraZ();
        final float angleXmMatrix = this.sightPosition.getPitch();
        final float angleYmMatrix = this.sightPosition.getYaw();

        final float[] tmpMatrix = new float[16];
        this.drawingMatrix = new float[16];

        /* 画面の表示範囲を指定 */
        Matrix.setIdentityM(pMatrix, 0);
        GLESutil.gluPerspective(pMatrix, angleOfView, (float) width / height, MultiTextureModel.NearZ, MultiTextureModel.FarZ);

        /* Model行列を作成し、視点方向へ回転させる */
        Matrix.setIdentityM(mMatrix, 0);
        // rotateM post-multiplies, so vertices are transformed in reverse order: roll about Z
        // first, then tilt pitch, the 180-degree turn, yaw, pitch and finally the camera
        // translation.
        Matrix.translateM(mMatrix, 0, 0, 0.0f, cameraDistance);
        Matrix.rotateM(mMatrix, 0, angleXmMatrix, 1, 0, 0);
        Matrix.rotateM(mMatrix, 0, angleYmMatrix, 0, 1, 0);

        // 180度回転
        Matrix.rotateM(mMatrix, 0, (float) Math.toDegrees(-Math.PI), 0, 1, 0);

        // ティルト補正分の回転を行う
        Matrix.rotateM(mMatrix, 0, (float) -this.pitchAngle, 1, 0, 0);
        Matrix.rotateM(mMatrix, 0, (float) this.rollAngle, 0, 0, 1);

        // The shader receives the full projection*model product as u_MMatrix and an identity
        // u_PMatrix, because pMatrix is reset after the product is copied into mMatrix.
        Matrix.multiplyMM(tmpMatrix, 0, pMatrix, 0, mMatrix, 0);

        System.arraycopy(tmpMatrix, 0, this.drawingMatrix, 0, 16);
        System.arraycopy(this.drawingMatrix, 0, mMatrix, 0, 16);
        Matrix.setIdentityM(pMatrix, 0);
        this.updateMatrix(shader);

        // Front-facing triangles are discarded and only back faces drawn; culling stays enabled in
        // the GL context after this call.
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        this.sphereIndexes.bind();
        this.sphereIndexes.drawTriangles();
        this.sphereIndexes.unbind();
        this.sphereVertices.unbind();
    }

    public void draw(final ShaderProgram shader, final int width, final int height) {
        this.prepare(shader);
        this.doDraw(shader, width, height);
    }

    /**
     * 表示画像を取得する
     */
    protected void capture(final int width, final int height) {
        final ByteBuffer buffer = ByteBuffer.wrap(
                new byte[width * height * 4]);   // 1ピクセル分の値(RGBA)
        ((Buffer) buffer).position(0);
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glFlush();
        GLES20.glFinish();
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        this.capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.capturedImage.copyPixelsFromBuffer(buffer);
        this.capturedImage = this.capturedImage.copy(this.capturedImage.getConfig(), true);
    }

    /**
     * テクスチャの画像を取得する
     *
     * @return Bitmap
     */
    public Bitmap getImage() {
        return this.capturedImage;
    }

    public void setCameraAndAngle(SightPosition sightPosition) {
        this.sightPosition = sightPosition;
    }

    /**
     * Degrees, since doDraw passes them straight to rotateM; they take effect on the next draw.
     */
    public void setTiltAngle(double pitchAngle, double rollAngle) {
        this.pitchAngle = pitchAngle;
        this.rollAngle = rollAngle;
    }

    /**
     * Builds (80+2)*(40+1) = 3362 vertices, 82 per row. Row k has polar angle pi*k/40, so row 0 is
     * the top pole at y=0.9 and row 40 the bottom pole at y=-0.9; sin gives radius 0 at both.
     */
    private static VertexDataTextured[] sphereVertices() {

        final float sphereRadius = 0.90F;
        final float hemisphereUV_U = 2;
        final float hemisphereUV_V = 1;

        double u = 0, tmpU = 0, r = 0,
                theta = 0D, theta2 = 0D;
        int uCounter = 0, srfCounter = 0, vertexIndex = 0, rowStart = 0;

        // 各行には左右半球の境界で複製した頂点が1つ加わる
        final VertexDataTextured[] data = new VertexDataTextured[(SphereUCount + 2) * (SphereVCount + 1)];

        for (int cnt = 0; cnt < data.length; cnt++) {
            data[cnt] = new VertexDataTextured();
        }

        //uvの計算
        for (uCounter = 0; uCounter <= SphereVCount; uCounter++) {
            srfCounter = 0;
            rowStart = vertexIndex;
            u = (double) uCounter / SphereVCount;
            theta = (Math.PI * u);
            r = StrictMath.sin(theta); // 図形の半径
            for (int j = 0; j <= SphereUCount; j++) {
                // 角度を計算
                tmpU = (double) j / SphereUCount;
                // Azimuth starts at -pi/2, so j=0 lies at x=0, z=-r*0.9, and j=80 comes back to
                // the same point.
                theta2 = (2.0 * Math.PI * tmpU) - (Math.PI / 2);

                // 理科の授業で習う時とは、xとzの符号が逆
                // 生成した時に絵が水平であるから、
                // 後に回転すると絵が表より逆に反転していて、球を包み込むときにもう一回反転するから、
                // 裏表逆転してしまう
                data[vertexIndex].vertex.setX((float) (r * StrictMath.cos(theta2)) * sphereRadius);
                data[vertexIndex].vertex.setY((float) (sphereRadius * StrictMath.cos(theta)));
                data[vertexIndex].vertex.setZ((float) (r * StrictMath.sin(theta2)) * sphereRadius);
                // Columns 0-39 get the left-texture u = j/40, so j=10 gives 0.25, and v = k/40
                // comes from the row.
                if (j < SphereUCount / 2) {
                    data[vertexIndex].texcoord1.setX((float) (hemisphereUV_U * tmpU));
                    data[vertexIndex].texcoord1.setY((float) (hemisphereUV_V * u));
                } else if (j == SphereUCount / 2) {
                    data[vertexIndex].texcoord1.setX((float) (hemisphereUV_U * tmpU));
                    data[vertexIndex].texcoord1.setY((float) (hemisphereUV_V * u));
                    // Once the seam column is reached, every left-half vertex in this row has its
                    // right-texture coordinate pinned to the seam value (1, v).
                    for (int jj = rowStart; jj <= vertexIndex; jj++) {
                        data[jj].texcoord2.setX(data[vertexIndex].texcoord1.getX());
                        data[jj].texcoord2.setY(data[vertexIndex].texcoord1.getY());
                    }
                    // 境界の頂点を複製して右半球の始点とする
                    vertexIndex++;
                    data[vertexIndex].vertex.setX(data[vertexIndex - 1].vertex.getX());
                    data[vertexIndex].vertex.setY(data[vertexIndex - 1].vertex.getY());
                    data[vertexIndex].vertex.setZ(data[vertexIndex - 1].vertex.getZ());
                    data[vertexIndex].texcoord2.setX(0.0f);
                    data[vertexIndex].texcoord2.setY((float) (hemisphereUV_V * u));
                    srfCounter = vertexIndex;
                } else {
                    // Columns 41-80 get the right-texture u = (j-40)/40, so j=60 gives 0.5.
                    data[vertexIndex].texcoord2.setX((j - (SphereUCount / 2)) / ((float) SphereUCount / 2));
                    data[vertexIndex].texcoord2.setY((float) (hemisphereUV_V * u));
                    if (j == SphereUCount) {
                        // At the last column, the vertices from the seam copy onward get texcoord1
                        // pinned to (1, v), matching the pinning done for the left half.
                        for (int jj2 = srfCounter; jj2 <= vertexIndex; jj2++) {
                            data[jj2].texcoord1.setX(data[vertexIndex].texcoord2.getX());
                            data[jj2].texcoord1.setY(data[vertexIndex].texcoord2.getY());
                        }
                    }
                }
                vertexIndex++;
            }
        }
        return data;
    }

    /**
     * First emits indices for the 40 left-half quads of each band, then repeats them shifted onto
     * the right half: 40*39*6*2 = 18720 slots, of which the first pass fills 9360.
     */
    private static short[] sphereIndices() {
        // 片側半球分のインデックスと、それをずらしたもう片側半球分
        final short[] indices = new short[(SphereUCount / 2) * (SphereVCount - 1) * INDEX_PARAM_SIZE * 2];
        int ii = 0;
        int cnt2;
        int jj;
        // tx is the row width in the vertex array, 82 including the seam copy; ty is the shift
        // used in the second pass.
        int tx = SphereUCount + 2;
        int ty = SphereVCount + 1;

        // UVで紐付け
        for (int q = 1; q <= SphereVCount; q++) {
            for (int p = 1; p <= SphereUCount / 2; p++) {
                // s0 and s1 are the current and previous columns in row q; s2 and s3 are the
                // previous and current columns in row q-1.
                short s0 = (short) ((q * tx) + p),
                        s1 = (short) ((q * tx) + p - 1),
                        s2 = (short) ((q - 1) * tx + p - 1),
                        s3 = (short) ((q - 1) * tx + p);
                // In band 40, s0 and s1 both lie on the bottom pole, so only s0,s2,s3 is kept. In
                // band 1, s2 and s3 both lie on the top pole, so only s0,s1,s2 is kept.
                if (q == SphereVCount) {
                    indices[ii++] = s0;
                    indices[ii++] = s2;
                    indices[ii++] = s3;
                } else if (q == 1) {
                    indices[ii++] = s0;
                    indices[ii++] = s1;
                    indices[ii++] = s2;
                } else {
                    indices[ii++] = s0;
                    indices[ii++] = s1;
                    indices[ii++] = s2;
                    indices[ii++] = s0;
                    indices[ii++] = s2;
                    indices[ii++] = s3;
                }
            }
        }
        // Adding ty=41 moves column p to p+41, so left column 0 maps to the seam copy and column
        // 40 to column 80; this lines up only while SphereVCount+1 equals SphereUCount/2+1.
        cnt2 = ii;
        for (jj = 0; jj < cnt2; jj++) {
            indices[ii++] = (short) (indices[jj] + ty);
        }
        return indices;
    }
}
