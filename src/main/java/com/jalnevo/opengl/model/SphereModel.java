/*
 * Draws an equirectangular image mapped onto a sphere. The constructor builds a 181x181 vertex
 * grid and its triangle indices into two buffer objects, reads tilt angles from the file's XMP or
 * Exif data, loads a 1024x512 texture and compiles the shaders. prepare binds the interleaved
 * vertex buffer and points the attributes into it. Either doDraw then sets the matrices, draws
 * through the index buffer and unbinds both buffers. createCaptureData renders one square frame
 * and reads it back as a Bitmap.
 */
package com.jalnevo.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.VertexBufferObject;
import com.jalnevo.util.ImageUtility;
import com.galvitro.exiflibrary.utils.Xmp;
import com.galvitro.exiflibrary.utils.XmpUtil;
import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.calnotor.model.SightPosition;
import com.calnotor.utils.ExifReaderFactory;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

public class SphereModel extends BaseModel {
    /**
     * Shared by all instances. doDraw(int, int) holds it while it fills and uploads BaseModel's
     * static matrices.
     */
    private static Object staticLock = new Object();

    private final VertexBufferObject sphereVertices;
    private final VertexBufferObject sphereIndices;

    private float cameraX;
    private float cameraY;
    private float cameraZ;
    private float cameraAngle;


    /**
     * Cached after the first construction, so later models reuse the loaded shader source.
     */
    private static String vertexShaderCode;
    private static String fragmentShaderCode;

    /** 球体の分割数 */
    private static final short U_DIVISIONS = (short) 180;
    private static final short V_DIVISIONS = (short) 180;

    /** shader file name */
    private static final String VSH_FILE = "sphereview.vsh";
    private static final String FSH_FILE = "sphereview.fsh";

    /** 頂点データ内のテクスチャ座標のオフセット(バイト) */
    private static final int TEXTURE_PARAM_OFFSET = 12;

    /** 頂点1件あたりのストライド(バイト) */
    private static final int SPHERE_BUFFER_STRIDE = 20;

    /** 傾き補正角度 */
    private double elevationAngle;
    private double horizontalAngle;

    private SightPosition sightPosition;

    /**
     * The order matters here. The buffers are built first and the tilt is read before the texture.
     * A DataFormatException from the texture step aborts construction before any shader is
     * compiled.
     */
    public SphereModel(File imageFile, SightPosition sightPosition)
            throws OpenGLException, IOException, DataFormatException {
        sphereVertices = VertexBufferObject.newArray(sphereVertices());
        sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());
        elevationAngle = 0.0;
        horizontalAngle = 0.0;

        extractionTiltData(imageFile);

        createResizeTexture(imageFile, 1024, 512);

        // vertex load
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
        shader.enableUniformHandle(TEXTURE);
        shader.enableUniformHandle(FLIP_VERTICAL);
        this.sightPosition = sightPosition;
    }

    /**
     * XMP pose pitch and roll take priority. The Exif omni angles are used only when there is no
     * XMP text or no parse result, and each is applied only if present. Read failures are
     * swallowed and leave the previous angles, which are 0 when this is called from the
     * constructor.
     */
    public void extractionTiltData(File imageFile) {
        double el = 0;
        double ho = 0;

        try {
            String xmp = Imaging.getXmpXml(imageFile);
            Xmp parseXmp = null;
            if(xmp != null) {
                parseXmp = XmpUtil.INSTANCE.parse(xmp);
            }
            if (parseXmp != null) {
                el = parseXmp.getPosePitchDegrees();
                ho = parseXmp.getPoseRollDegrees();
                elevationAngle = el;
                horizontalAngle = ho;
            } else {
                OmniInfo omniInfo = ExifReaderFactory.create(imageFile).getOmniInfo();
                if (omniInfo != null) {
                    Double elevation = omniInfo.getElevationAngle();
                    Double horizontal = omniInfo.getHorizontalAngle();
                    if (elevation != null) {
                        elevationAngle = (double) elevation;
                    }
                    if (horizontal != null) {
                        horizontalAngle = (double) horizontal;
                    }
                }
            }
        } catch (ExifReadException e) {
            // Exif解析に失敗
        } catch (IOException e) {
            // 読み込みに失敗
        } catch (ImageReadException e) {
            // XMPの取得に失敗
        }
    }

    /**
     * 撮影画像にテクスチャを設定する
     * @param inputFile 画像ファイル
     * @param resizeX リサイズ後の幅
     * @param resizeY リサイズ後の高さ
     * @throws DataFormatException 画像エラー時に発生
     */
    private void createResizeTexture(File inputFile,
                                     int resizeX,
                                     int resizeY) throws DataFormatException {
        // Rejects unsupported formats and any size that is not exactly 2:1, e.g. 1024x512 passes
        // but 1024x1024 throws.
        if (!ImageUtility.checkImageFormat(inputFile)
                || (resizeX != resizeY *2)) {
            throw new DataFormatException();
        }

        Bitmap opBitmap = ImageUtility.getResizedImage(inputFile, resizeX);

        // The bitmap is recycled right after the texture is created from it.
        texture = createTexture(opBitmap, GLES20.GL_TEXTURE0);

        // リソースを破棄する
        opBitmap.recycle();
    }

    public Bitmap createCaptureData(int squareSize) {
        // Each change is undone afterwards in reverse order. Flip is turned on, then pitch and
        // tilt are negated. Afterwards tilt and pitch are negated again and flip is turned off, so
        // the model returns to its display state.
        setFlipVertical(true);
        sightPosition.setPitch(-sightPosition.getPitch());
        setTiltAngle(-elevationAngle, -horizontalAngle);
        // The viewport, draw and capture all use the same square size, so glReadPixels covers
        // exactly what was rendered.
        GLES20.glViewport(0, 0, squareSize, squareSize);

        GLESutil.clearView();
        draw(squareSize, squareSize);
        capture(squareSize,squareSize);
        GLESutil.clearView();

        setTiltAngle(-elevationAngle, -horizontalAngle);
        sightPosition.setPitch(-sightPosition.getPitch());
        setFlipVertical(false);

        return getImage();
    }

    private static float[] sphereVertices() {
        // Rows j run from 0 to 180 with v going from 0 to pi, and columns i run from 0 to 180 with
        // u shifted by -pi/2. Each vertex stores x, y, z and then two texture coordinates, 5
        // floats in all. Column 180 repeats column 0 in position but carries texture x 1.0. For
        // example, j=0 gives y=0.9 for every i.
        float radius = 0.9f;

        int index = 0;
        // 181*181 vertices times 5 floats gives 163,805 entries.
        float[] vertices = new float[(U_DIVISIONS + 1)
                * (V_DIVISIONS + 1) * 5];
        for (int j = 0; j <= V_DIVISIONS; j++) {
            double textureY = j / (double) V_DIVISIONS;
            double v = Math.PI * textureY;
            double cv = StrictMath.cos(v);
            double sv = StrictMath.sin(v);

            for (int i = 0; i <= U_DIVISIONS; i++) {
                double textureX = i / (double) U_DIVISIONS;
                double u = 2.0 * Math.PI * textureX - Math.PI / 2.0;

                // position
                vertices[index++] = (float) (StrictMath.cos(u) * sv) * radius;
                vertices[index++] = (float) cv * radius;
                vertices[index++] = (float) (StrictMath.sin(u) * sv) * radius;

                // Texture Coordinate
                vertices[index++] = (float) textureX;
                vertices[index++] = (float) textureY;
            }
        }

        return vertices;
    }

    private static short[] sphereIndices() {
        // 180*180 cells times 6 indices gives 194,400. The highest vertex index is 181*181-1 =
        // 32,760, which still fits in a short.
        short[] indices = new short[U_DIVISIONS * V_DIVISIONS * INDEX_PARAM_SIZE];

        // Put in the index buffer: there are two triangles per division.
        int index = 0;
        for (short j = 0; j < V_DIVISIONS; j++) {
            short jj = (short) (j * (U_DIVISIONS + 1));

            for (short i = 0; i < U_DIVISIONS; i++) {
                short ii = (short) (jj + i);

                // Each cell gives two triangles. For j=0, i=0 (ii=0) they are (0,1,181) and
                // (181,1,182), where 181 is the start of the next row.
                indices[index++] = ii;
                indices[index++] = (short) (ii + 1);
                indices[index++] = (short) (ii + (U_DIVISIONS + 1));
                indices[index++] = (short) (ii + (U_DIVISIONS + 1));
                indices[index++] = (short) (ii + 1);
                indices[index++] = (short) (ii + 1 + (U_DIVISIONS + 1));
            }
        }

        return indices;
    }

    @Override
    protected void prepare() {
        // The vertex buffer must be bound before setAttribute so that the stride and offsets refer
        // to it: 20-byte vertices, positions at byte 0 and UVs at byte 12. It stays bound until
        // doDraw unbinds it.
        shader.attach();

        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());

        sphereVertices.bind();

        // Texture Coordinate
        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);

        // position
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);

        // flipVertical is sent to the shader on every frame; createCaptureData turns it on for the
        // readback.
        shader.setUniform(FLIP_VERTICAL, flipVertical);

    }


    @Override
    protected void doDraw() {
        // set camera
        Matrix.setIdentityM(pMatrix, 0);
        //設定：画角(視野角)を変更すると画像の拡大縮小
        GLESutil.gluPerspective(pMatrix,
                cameraAngle, ASPECT_DEFAULT, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);

        // The view looks from (0,0,cameraZ) toward the origin with +Y up. Rotations about X by
        // cameraY and about Y by cameraX follow, then the tilt correction: -elevation about X and
        // horizontal about Z.
        Matrix.setIdentityM(mMatrix, 0);
        GLESutil.gluLookAt(
                mMatrix,
                0  , 0  , cameraZ,
                0  , 0   ,  0  ,
                0  , 1   ,  0  );

        Matrix.rotateM(mMatrix, 0, cameraY, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMatrix, 0, cameraX, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(mMatrix, 0, (float)-elevationAngle, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMatrix, 0, (float)horizontalAngle, 0.0f, 0.0f, 1.0f);


        updateMatrix();

        // Back faces are culled, so only triangles whose winding faces the camera are drawn.
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // The element buffer is bound for the draw and unbound after it. Then the vertex buffer
        // bound in prepare is released.
        sphereIndices.bind();
        sphereIndices.drawTriangles();
        sphereIndices.unbind();

        sphereVertices.unbind();
    }

    /** 指定サイズで描画する */
    public void draw(int displayWidth, int displayHeight) {
        prepare();
        doDraw(displayWidth, displayHeight);
    }

    protected void doDraw(int displayWidth, int displayHeight) {
        synchronized (staticLock) {
            // shortSide holds the larger of the two dimensions, e.g. 800 for 800x600.
            int shortSide = (displayWidth > displayHeight) ? displayWidth : displayHeight;

            sightPosition.fillPerspective(
                    pMatrix,
                    shortSide,
                    displayWidth, displayHeight,
                    0.1f, 100);

            // fillSight overwrites mMatrix, and the same tilt rotations as in doDraw() are then
            // applied on top.
            sightPosition.fillSight(mMatrix);
            Matrix.rotateM(mMatrix, 0, (float)-elevationAngle, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mMatrix, 0, (float)horizontalAngle, 0.0f, 0.0f, 1.0f);
            updateMatrix();

            GLES20.glCullFace(GLES20.GL_BACK);
            GLES20.glEnable(GLES20.GL_CULL_FACE);

            sphereIndices.bind();
            sphereIndices.drawTriangles();
            sphereIndices.unbind();

            sphereVertices.unbind();

        }
    }

    @Override
    public void setTiltAngle(double elevationAngle, double horizontalAngle) {
        // createCaptureData passes negated angles here, so two calls restore the original tilt.
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontalAngle;
    }

    public void releaseTexture(){
        texture.release();
    }


}
