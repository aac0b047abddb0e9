/*
 * Draws video frames on a sphere, using an external OES texture that a MediaPlayer fills through a
 * SurfaceTexture. The constructor first reads pitch and roll from the video's XMP or Exif
 * metadata. It then builds a shader from sources that are cached in static fields after the first
 * load. createTexture connects a player to a new texture and TextureUpdater. Each draw latches any
 * new frame, binds the interleaved vertex buffer in prepare, and draws with matrices from the
 * shared SightPosition, rotated by the stored tilt. Each instance builds its own grid of 81 by 41
 * vertices.
 */
package com.bellatra.theta.opengl.model;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.calnotor.model.Projection;
import com.calnotor.utils.ExifReaderFactory;
import com.jalnevo.entity.Xmp;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;
import com.bellatra.theta.util.XMPUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class SphereModel extends BaseModel {

    private final static String TAG = "SphereModel";

    private static final String VSH_FILE = "movieprime.vsh";

    private static final String FSH_FILE = "movieprime.fsh";

    /**
     * Each vertex holds five floats (x, y, z, u, v), so the stride is 5*32/8 = 20 bytes. The UV
     * pair starts after three floats, at 3*32/8 = 12 bytes.
     */
    private static final int SPHERE_BUFFER_STRIDE = 5 * Float.SIZE / Byte.SIZE;

    private static final int TEXTURE_PARAM_OFFSET = VERTEX_PARAM_SIZE * Float.SIZE / Byte.SIZE;

    private double elevationAngle = 0;

    private double horizontalAngle = 0;

    /**
     * Static, so draws from every instance take turns while they fill and rotate the shared static
     * matrices.
     */
    private static Object lockObject = new Object();

    /**
     * There are __DU columns around the sphere and __DV rows from pole to pole. Both generator
     * loops go one step past the end, so the seam and the poles get their own vertices: 81*41 =
     * 3321 in all.
     */
    private static final short __DU = 80;

    private static final short __DV = 40;

    /**
     * Field initializers run before the constructor body, so both buffers are built from the
     * generator methods before any tilt data or shader exists.
     */
    private final VertexBufferObject sphereVertices = VertexBufferObject.newArray(sphereVertices());

    private final VertexBufferObject sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());

    /**
     * Loaded from files once and reused by every instance; only the ShaderProgram is created per
     * instance.
     */
    private static String vertexShaderCode;

    private static String fragmentShaderCode;

    /**
     * Only the no-argument doDraw reads these, and setCameraAndAngle sets them; the sized draw
     * takes its camera from sightPosition.
     */
    private float cameraX;

    private float cameraY;

    private float cameraZ;

    private float cameraAngle;

    private TextureUpdater mTextureUpdater;

    /**
     * Filled from the SurfaceTexture transform just before it is uploaded as ST_MATRIX.
     */
    private static float[] stMatrix = new float[16];

    private SightPosition sightPosition;

    /**
     * コンストラクタ
     * @param _videoPath    傾き情報を取得する動画のパス
     * @param _sightPosition 視点情報
     */
    public SphereModel(String _videoPath, SightPosition _sightPosition) throws OpenGLException, IOException, DataFormatException {

        // 動画から傾き情報を取得する
        extractionTiltData(_videoPath);

        // Tilt is read before any GL work. Missing or unreadable metadata leaves both angles at 0.
        if (vertexShaderCode == null) {
            vertexShaderCode = GLESutil.loadShader(VSH_FILE);
        }
        if (fragmentShaderCode == null) {
            fragmentShaderCode = GLESutil.loadShader(FSH_FILE);
        }

        shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);

        // Registers handles for every name that prepare, updateMatrix, doDraw and TextureUpdater
        // set later.
        shader.enableAttribHandle(THETAX_POSITION);
        shader.enableAttribHandle(THETAX_UV);
        shader.enableUniformHandle(MODEL_MATRIX);
        shader.enableUniformHandle(PROJECTION_MATRIX);
        shader.enableUniformHandle(ATTRIB_TILT_MATRIX);
        shader.enableUniformHandle(TEXTURE);
        shader.enableUniformHandle(FLIP_VERTICAL);
        shader.enableUniformHandle(ST_MATRIX);

        sightPosition = _sightPosition;
    }

    /**
     * XMP comes first: its pitch becomes elevationAngle and its roll becomes horizontalAngle. Exif
     * OmniInfo is read only when there is no XMP. Each of its angles is applied only if present,
     * so a file with one angle keeps 0 for the other. Read errors are swallowed.
     */
    public void extractionTiltData(String _videoPath) {

        try {
            File orijinalVideo = new File(_videoPath);
            XMPUtil xmpUtil = new XMPUtil(orijinalVideo);
            Xmp videoXmp = xmpUtil.getXmp();

            if (videoXmp != null) {
                elevationAngle = videoXmp.getPitchDegrees();
                horizontalAngle = videoXmp.getRollDegrees();
            } else {
                OmniInfo orijinalVideoInfo = ExifReaderFactory.create(orijinalVideo).getOmniInfo();
                if (orijinalVideoInfo != null) {
                    Double getVal;
                    getVal = orijinalVideoInfo.getElevationAngle();
                    if (getVal != null) {
                        elevationAngle = getVal;
                    }
                    getVal = orijinalVideoInfo.getHorizontalAngle();
                    if (getVal != null) {
                        horizontalAngle = getVal;
                    }
                }
            }
        } catch (ExifReadException | IOException ei) {
            // 傾き情報なし
        }
    }

    public void createTexture(MediaPlayer player) {
        // Uses the external OES target that SurfaceTexture needs, on texture unit 1. The updater
        // wraps this texture so that decoded frames can be latched into it.
        texture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE1);
        mTextureUpdater = TextureUpdater.newInstance(texture);
        Surface surface = mTextureUpdater.newSurface();
        player.setSurface(surface);
        surface.release();
        try {
            // Starting and then pausing lets decoding begin, so a frame can reach the
            // SurfaceTexture and make draw return true. seekTo(0) returns playback to the start.
            // An IOException is only logged.
            player.prepare();
            player.start();
            player.pause();
            player.seekTo(0);
        } catch (IOException e) {
            Log.e(TAG, "media player prepare failed", e);
        }
    }

    /**
     * 球モデル 頂点座標データ生成
     *
     * @return　　球座標の頂点データ
     */
    private static float[] sphereVertices() {

        // (40+1)*(80+1)*5 = 16,605 floats.
        final float sphere[] = new float[(__DV + 1) * (__DU + 1) * (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE)];

        //生成する頂点データの番地
        int pos = 0;
        // V座標、U座標、座標
        double u, v, cosu, sinu, phi;

        for (short dv = 0; dv <= __DV; dv++) {
            v = (double) dv / __DV;
            // v runs from 0 to 1 and phi from 0 to pi, so row 0 sits at y = +0.9 and row 40 at y =
            // -0.9.
            phi = Math.PI * v;

            cosu = StrictMath.cos(phi);
            sinu = StrictMath.sin(phi);

            for (short du = 0; du <= __DU; du++) {
                u = (double) du / __DU;

                // Longitude is 2*pi*u minus pi/2, and every point is scaled to radius 0.9.
                // Example: dv = 20 gives phi = pi/2, and with u = 0 the point is (0, 0, -0.9).
                float px = (float) (StrictMath.cos(Math.PI * 2.0 * u - Math.PI / 2.0) * sinu) * 0.9f;
                float py = (float) cosu * 0.9f;
                float pz = (float) (StrictMath.sin(Math.PI * 2.0 * u - Math.PI / 2.0) * sinu) * 0.9f;

                sphere[pos++] = px;
                sphere[pos++] = py;
                sphere[pos++] = pz;
                // Texture u follows longitude. Texture v is stored as 1 - v, so the top pole gets
                // v = 1 and the bottom pole gets v = 0.
                sphere[pos++] = (float) (u * 1.0f);
                sphere[pos++] = (float) (1.0f - v);
            }
        }

        return sphere;
    }

    /**
     * 球モデル インデックスの生成
     *
     * @return　球座標のインデックス情報
     */
    private static short[] sphereIndices() {
        //インデックスの生成
        final short index[] = new short[__DV * __DU * INDEX_PARAM_SIZE];

        int pos = 0;
        for (short v = 0; v < __DV; v++) {
            short offset = (short) ((__DU + 1) * v);
            for (short u = 0; u < __DU; u++) {
                short indexWidth = (short) (__DU + 1);
                // For cell v = 0, u = 0 the corners are p00 = 0, p10 = 1, p01 = 81 and p11 = 82.
                // That gives triangles 0-1-81 and 81-1-82, which both have the same winding in the
                // grid.
                final short p00 = (short) (offset + u);
                final short p10 = (short) (offset + u + 1);
                final short p01 = (short) (offset + indexWidth + u);
                final short p11 = (short) (offset + indexWidth + u + 1);

                index[pos++] = p00;
                index[pos++] = p10;
                index[pos++] = p01;
                index[pos++] = p01;
                index[pos++] = p10;
                index[pos++] = p11;
            }
        }

        return index;
    }

    /**
     * UV and position are read from the bound interleaved buffer, using the stride and offsets
     * above. The buffer stays bound until doDraw unbinds it.
     */
    @Override
    protected void prepare() {
        shader.attach();

        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());

        sphereVertices.bind();
        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
    }

    /**
     * The frame is latched before drawing so that the new texture transform applies to this draw.
     * Returns true only when this call latched a new frame; the renderer uses that to spot the
     * first frame.
     */
    public boolean draw(int _width, int _height) {
        boolean isFirstDrawFrame;
        shader.attach();
        // android.graphics.SurfaceTextureの更新を開始
        isFirstDrawFrame = mTextureUpdater.updateSurface(shader);
        // 描画準備
        prepare();
        // 描画
        doDraw(_width, _height);

        return isFirstDrawFrame;
    }

    protected void doDraw(int _width, int _height) {

        synchronized (lockObject) {
            // The larger side is the reference length, for example 1920 for a 1080x1920 surface.
            int length = _width > _height ? _width : _height;
            sightPosition.fillPerspective(pMatrix, length, _width, _height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
            // The untilted matrices are uploaded here. updateMatrix uploads mMatrix again after
            // the tilt rotations, so the tilted matrix is the one in effect for drawing.
            sightPosition.fillSight(mMatrix, Projection.ProjectionType.MIRROR_BALL);
            shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
            shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
            // Tilt correction: rotate by minus the elevation about x, then by the horizontal angle
            // about z, both multiplied onto the sight matrix.
            Matrix.rotateM(mMatrix, 0, (float) -elevationAngle, 1, 0, 0);
            Matrix.rotateM(mMatrix, 0, (float) horizontalAngle, 0, 0, 1);
            updateMatrix();

            GLES20.glCullFace(GLES20.GL_FRONT);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            sphereIndices.bind();
            sphereIndices.drawTriangles();
            sphereIndices.unbind();

            // Closes the vertex buffer binding that prepare opened.
            sphereVertices.unbind();
        }
    }

    /**
     * Alternative path driven by the camera fields instead of sightPosition. It builds a square
     * perspective and a look-at from (0, 0, cameraZ) toward the origin, then applies pitch, yaw
     * and tilt. BaseModel.draw reaches it after calling the overridden prepare.
     */
    @Override
    protected void doDraw() {

        Matrix.setIdentityM(pMatrix, 0);
        GLESutil.gluPerspective(pMatrix, cameraAngle, ASPECT_DEFAULT, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        Matrix.setIdentityM(mMatrix, 0);
        GLESutil.gluLookAt(mMatrix, 0.0f, 0.0f, cameraZ, 0.0f, 0.0f, 0, 0f, 1.0f, 0.0f);
        Matrix.rotateM(mMatrix, 0, cameraY, 1.0f, 0, 0f);
        Matrix.rotateM(mMatrix, 0, cameraX, 0, 1.0f, 0);
        Matrix.rotateM(mMatrix, 0, (float) -elevationAngle, 1, 0, 0);
        Matrix.rotateM(mMatrix, 0, (float) horizontalAngle, 0, 0, 1);
        updateMatrix();

        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        sphereIndices.bind();
        sphereIndices.drawTriangles();
        sphereIndices.unbind();

        sphereVertices.unbind();

    }

    public void setCameraAndAngle(float _x, float _y, float _z, float _a) {
        cameraX = _x;
        cameraY = _y;
        cameraZ = _z;
        cameraAngle = _a;
    }

    /**
     * Replaces the angles read from metadata; the next draw uses the new ones.
     */
    @Override
    public void setTiltAngle(double _elevationAngle, double _horizontalAngle) {
        this.elevationAngle = _elevationAngle;
        this.horizontalAngle = _horizontalAngle;
    }

    /**
     * A null texture, which means createTexture has not run yet, is ignored.
     */
    public void releaseTexture() {
        if (texture != null) {
            texture.release();
        }
    }

    /**
     * Links the frame-producing side and the GL thread. onFrameAvailable only sets a flag under
     * this object's lock. updateSurface, called from draw on the GL thread, takes and clears that
     * flag, then latches the frame with updateTexImage.
     */
    private static class TextureUpdater implements SurfaceTexture.OnFrameAvailableListener {

        /** android.graphics.SurfaceTextureの描画更新有無 */
        private boolean available = false;

        private final SurfaceTexture texture;

        public static TextureUpdater newInstance(Texture texture) {
            return new TextureUpdater(texture);
        }

        private TextureUpdater(Texture texture) {
            this.texture = texture.newSurfaceTexture();
            this.texture.setOnFrameAvailableListener(this);
        }

        public Surface newSurface() {
            return new Surface(texture);
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            Log.d(TAG, "onFrameAvailable");
            available = true;
        }

        /**
         * TextureViewからの描画更新でコールされるメソッド
         *
         * @param shader シェーダ
         * @return 描画更新実行の可否
         */
        public boolean updateSurface(ShaderProgram shader) {

            // android.graphics.SurfaceTextureを更新したら描画更新を行う、を同期
            boolean available;
            // Reading and clearing happen together under the lock. A frame signalled after this
            // point is not lost; it is handled on the next call.
            synchronized (this) {
                available = this.available;
                // 毎回false
                this.available = false;
            }

            if (available) {
                texture.updateTexImage();
                // With a shader, the transform is copied and uploaded, and only then is a new
                // frame reported. A null shader still latches the frame but returns false.
                if (shader != null) {
                    texture.getTransformMatrix(stMatrix);
                    shader.setUniformMatrix4(ST_MATRIX, stMatrix);
                    return true;
                }
            }
            return false;
        }
    }
}
