/*
 * Draws a bitmap wrapped around a UV sphere, with optional blur and colour-correction branches
 * switched by shader flags, and an optional small inset view of the same sphere. The constructor
 * uploads the bitmap, renders it once through a TiltSphereRenderer to bake the tilt into a new
 * texture, and swaps that texture in. Per frame, prepare binds the shader, texture, sphere buffers
 * and correction uniforms; doDraw then clears and issues the draws. The camera comes from the
 * stored SightPosition, the inset rectangle from setTrackball, and the enabled branches from a bit
 * mask in _renderMode.
 */
package api.ricoh.sv_image_editor.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import api.ricoh.sv_glcore.GLESutil;
import api.ricoh.sv_glcore.GLResult;
import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.SightPosition;
import api.ricoh.sv_glcore.VertexBufferObject;
import api.ricoh.sv_glcore.model.SphereModel;
import api.ricoh.sv_glcore.util.Tilt3D;
import api.ricoh.sv_glcore.util.TiltSphereRenderer;
import api.ricoh.sv_image_editor.ImageCorrectionItems;
import api.ricoh.sv_image_editor.R;

import java.io.IOException;

public class BlurSphereModel extends SphereModel {
    /**
     * Shared by every instance: doDraw holds it while enterToDrawWithMatrix writes the static
     * projection and model-view scratch matrices.
     */
    private static Object staticLock = new Object();
    /**
     * Built per instance from the static grid generators; building the index buffer also assigns
     * the static indexSize.
     */
    private final VertexBufferObject sphereVertices = VertexBufferObject.newArray(sphereVertices());
    private final VertexBufferObject sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());

    private double elevationAngle = 0.0;
    private double horizontalAngle = 0.0;
    private ImageCorrectionItems mImageCorrectionItems = new ImageCorrectionItems();

    public static final int RENDER_MODE_BLUR =  1;
    public static final int RENDER_MODE_IMAGE_CORRECTION = 2;
    /**
     * Bit mask: bit 1 (RENDER_MODE_BLUR) enables blur and bit 2 (RENDER_MODE_IMAGE_CORRECTION)
     * enables correction, so 0 means neither and 3 means both.
     */
    private int _renderMode = 0;
    private boolean mIsDrawTrackball = true;

    static final String POSITION = "position";
    static final String TEXCOORD = "texcoord";
    static final String BLUR_UNIFORM_PROJECTION_MATRIX = "modelViewProjectionMatrix";
    static final String BLUR_UNIFORM_TEXTURE = "texture";
    static final String BLUR_UNIFORM_MASKCOLOR = "maskColor";
    static final String BLUR_UNIFORM_MONOCHROME = "monochrome";

    static final String ENABLE_BLUR = "enableBlur";
    static final String ENABLE_CORRECTION = "enableCorrection";
    static final String CORRECTION_UNIFORM_BRIGHTNESS = "brightness";
    static final String CORRECTION_UNIFORM_CONTRAST = "contrast";
    static final String CORRECTION_UNIFORM_SATURATION = "saturation";
    static final String CORRECTION_UNIFORM_EXPOSURE = "exposure";
    static final String CORRECTION_UNIFORM_TEMPERATURE = "temperature";
    static final String CORRECTION_UNIFORM_HIGHLIGHT = "highlight";
    static final String CORRECTION_UNIFORM_SHADOW = "shadow";

    private static final int SPHERE_BUFFER_STRIDE = 20;	// 4 * (3 vertex+ 2 texture)
    /**
     * 80 longitude segments by 40 latitude segments, giving 81 * 41 = 3321 vertices; the largest
     * index, 3320, fits in a short.
     */
    private static final short __DU = 80;
    private static final short __DV = 40;

    /**
     * Radius of the drawn sphere; also sets the inset camera distance.
     */
    private static final float SPHERE_SIZE = 0.9f;

    private static final float NearZ = 0.1f;
    private static final float FarZ = 100.0f;

    private static final float kTrackballFovy = 120.0f;

    private static final float kTrackballNear = 0.1f;
    private static final float kTrackballFar = 100.0f;

    /**
     * Static, so every instance writes the same arrays; access goes through the staticLock block
     * in doDraw.
     */
    private static float[] mProjectionMatrix = new float[16];
    private static float[] mModelViewMatrix = new float[16];

    /**
     * 3 * 32 / 8 = 12 bytes, which skips the x, y, z position to reach u, v inside each 20-byte
     * vertex.
     */
    private static final int TEXTURE_PARAM_OFFSET = 3 * Float.SIZE / Byte.SIZE;

    /**
     * rotationX is the elevation and rotationY the horizontal angle. The GLES20 calls here need a
     * current GL context on the calling thread.
     */
    public BlurSphereModel( Context context, Bitmap bitmap, double rotationX, double rotationY ) throws OpenGLException, IOException {
        elevationAngle = rotationX;
        horizontalAngle = rotationY;
        texture = createTexture(bitmap, GLES20.GL_TEXTURE0);
        final int last = getTiltTexture(context, bitmap.getWidth(), bitmap.getHeight(),
                texture.getTextureId(), rotationX, rotationY);
        // The first upload is only the source for the tilt pass, so it is deleted once the baked
        // texture exists, and replaceTexture makes the baked one the model's texture.
        GLES20.glDeleteTextures(1, new int[]{texture.getTextureId()}, 0);
        texture.replaceTexture(last);
    }

    /**
     * Does nothing: the tilt is applied only once, by baking it into the texture in the
     * constructor.
     */
    @Override
    public void setTiltAngle(double elevationAngle, double horizontalAngle) {
    }

    @Override
    public ShaderProgram buildShaders(Context context) throws OpenGLException {
        final int[] vshIds = {R.raw.blurable_vsh};
        final int[] fshIds = {R.raw.blurable_filter_fsh, R.raw.image_correction_fsh};

        final ShaderProgram shader = new ShaderProgram(context, vshIds, fshIds);
        shader.attach();

        shader.enableAttribHandle(POSITION);
        shader.enableAttribHandle(TEXCOORD);
        shader.enableUniformHandle(BLUR_UNIFORM_PROJECTION_MATRIX);
        shader.enableUniformHandle(BLUR_UNIFORM_TEXTURE);
        shader.enableUniformHandle(BLUR_UNIFORM_MASKCOLOR);
        shader.enableUniformHandle(BLUR_UNIFORM_MONOCHROME);

        shader.enableUniformHandle(CORRECTION_UNIFORM_BRIGHTNESS);
        shader.enableUniformHandle(CORRECTION_UNIFORM_CONTRAST);
        shader.enableUniformHandle(CORRECTION_UNIFORM_SATURATION);
        shader.enableUniformHandle(CORRECTION_UNIFORM_EXPOSURE);
        shader.enableUniformHandle(CORRECTION_UNIFORM_TEMPERATURE);
        shader.enableUniformHandle(CORRECTION_UNIFORM_HIGHLIGHT);
        shader.enableUniformHandle(CORRECTION_UNIFORM_SHADOW);

        shader.enableUniformHandle(ENABLE_BLUR);
        shader.enableUniformHandle(ENABLE_CORRECTION);
        return shader;
    }

    /**
     * Draws the texture named textureName on unit 0 through a sphere tilted by the two angles
     * (degrees, turned into radians) into an offscreen target, and returns the id of the rendered
     * texture.
     */
    int getTiltTexture(Context context, int width, int height, int textureName,
                        double rotationX, double rotationY) {

        final Tilt3D tiltMatrix = Tilt3D.Tilt3DMake(0f,
                (float) Math.toRadians(rotationY), (float) Math.toRadians(rotationX));
        final TiltSphereRenderer tiltSphereRenderer = new TiltSphereRenderer(context,
                width, height, tiltMatrix);
        tiltSphereRenderer.setTextureUnit(GLES20.GL_TEXTURE0);
        tiltSphereRenderer.setTextureName(textureName);

        final float[] projectionMatrix = new float[16];
        tiltSphereRenderer.enterToDrawWithMatrix(projectionMatrix);
        tiltSphereRenderer.bindBuffers();
        tiltSphereRenderer.drawElements();

        // The texture is taken from the offscreen target before tearDown; the constructor then
        // owns the returned id.
        final int ret = tiltSphereRenderer._offscreen.detachTexture();

        tiltSphereRenderer.tearDown();

        // Rebinds the default framebuffer so later draws go to the window rather than the
        // offscreen target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ret;
    }

    @Override
    public void prepare(ShaderProgram shader) {
        // A null shader skips all setup.
        if (shader == null) return;

        shader.attach();

        // The shader flags mirror the two bits of _renderMode at the time of this call.
        shader.setUniform(ENABLE_BLUR, isEnableBlur());
        shader.setUniform(ENABLE_CORRECTION, isEnableCorrection());

        // Activates the texture's unit and points the sampler uniform at it.
        texture.active();
        shader.setUniform(BLUR_UNIFORM_TEXTURE, texture.getSamplerId());

        // The buffers must be bound before setAttribute, so the offsets below (texcoord at byte
        // 12, position at byte 0, stride 20) refer to the sphere vertex buffer.
        sphereVertices.bind();
        sphereIndices.bind();

        shader.setAttribute(TEXCOORD, 2, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        shader.setAttribute(POSITION, 3, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);

        applyImageCorrectionItems(shader);
    }

    /**
     * Pixel rectangle of the inset viewport. Its width and height also give the inset aspect
     * ratio, so a zero height makes that aspect infinite or NaN.
     */
    public void setTrackball(int x, int y, int width, int height){
        trackballX = x;
        trackballY = y;
        trackballWidth = width;
        trackballHeight = height;
    }

    /**
     * Clears colour and depth, then draws the main pass and the optional inset pass, all under the
     * shared static lock.
     */
    @Override
    public void doDraw(ShaderProgram shader, int width, int height) {
        synchronized ( staticLock ) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                        | GLES20.GL_DEPTH_BUFFER_BIT);
            drawElements( shader, width, height );
        }
    }

    @Override
    public void setCameraAndAngle(SightPosition position) {
        sightPosition = position;
    }

    /**
     * Sets the mask colour's alpha for the main pass to 1 when true and to 0 when false.
     */
    public void setNeedsMask(boolean needsMask) {
        isNeedsMask = needsMask;
    }
    private boolean isNeedsMask;

    /**
     * Rows y = 0..40 give theta from 0 to pi, pole to pole; columns x = 0..80 give phi from -pi/2
     * to 3pi/2. Both end columns are emitted, so the seam is duplicated with u = 0 and u = 1.
     * Example: y = 20, x = 0 gives theta = pi/2 and phi = -pi/2, so the position is (0, 0, -0.9)
     * and the texcoord is (0, 0.5).
     */
    private static float[] sphereVertices() {
        // 81 * 41 vertices, 5 floats each: 16605 floats.
        final float[] vertices = new float[(__DU + 1)  * (__DV + 1) * 5 ];

        int index = 0;
        for (int y=0 ; y <=__DV ; ++y) {
            final double theta = y / (double)__DV * Math.PI;
            final double sinTheta = StrictMath.sin(theta);
            final double cosTheta = StrictMath.cos(theta);

            for (int x=0 ; x <=__DU ; ++x) {
                final double	u = x / (double)__DU;
                final double	v = y / (double)__DV;
                final double	phi = u * Math.PI * 2.0f - (Math.PI / 2.0f);
                final double	sinPhi = StrictMath.sin(phi);
                final double	cosPhi = StrictMath.cos(phi);

                vertices[index++] = (float)(sinTheta * cosPhi) * SPHERE_SIZE;
                vertices[index++] = (float)cosTheta * SPHERE_SIZE;
                vertices[index++] = (float)(sinTheta * sinPhi) * SPHERE_SIZE;

                final float[] textureCoordinate = {
                        (float) u, (float) v,
                };

                vertices[index++] = textureCoordinate[0];
                vertices[index++] = textureCoordinate[1];

            }
        }
        return vertices;
    }

    private static short[] sphereIndices() {
        // Two triangles per grid cell. Example: at y = 0, x = 0 the current row starts at 0 and
        // the next row at 81, so the triangles are (0, 1, 81) and (81, 1, 82).
        final short[] indices = new short[ __DU * __DV * 6 ];

        int index = 0;             // indicesCount
        for (short y=0 ; y < __DV ; ++y) {
            short vertexIndex = (short)(0 + y * (__DU + 1));
            short nextVertexIndex = (short)(vertexIndex + (__DU+1));

            for (short x=0 ; x < __DU ; ++x, ++vertexIndex, ++nextVertexIndex ) {
                indices[index++] = vertexIndex;
                indices[index++] = (short)(vertexIndex+1);
                indices[index++] = nextVertexIndex;

                indices[index++] = nextVertexIndex;
                indices[index++] = (short)(vertexIndex+1);
                indices[index++] = (short)(nextVertexIndex+1);
            }
        }
        // Always 80 * 40 * 6 = 19200. The field is static, so each construction rewrites the same
        // value.
        indexSize = index;
        return indices;
    }


    /**
     * Both matrices are rebuilt on every draw by enterToDrawWithMatrix.
     */
    private float[] drawingMatrix;
    private float[] trackballMatrix;

    private static int indexSize;

    /**
     * Builds projection * model-view for the main view: perspective from the camera angle and the
     * width/height aspect, then translate by cameraZ, pitch about X, yaw about Y, and a fixed half
     * turn about Y. The inset matrix is built the same way, with its own projection and a fixed
     * camera distance.
     */
    private void enterToDrawWithMatrix( int width, int height) {
        final float cameraAngle = sightPosition.getCameraAngle();
        final float cameraZ = sightPosition.getCameraZ();
        final float pitch = sightPosition.getPitch();
        final float yaw = sightPosition.getYaw();

        final float[] matTmp = new float[16];
        drawingMatrix = new float[16];
        Matrix.setIdentityM(mProjectionMatrix, 0);
        float fovy = cameraAngle;
        float aspect = (float)width / height;
        float near = NearZ;
        float far = FarZ;

        GLESutil.gluPerspective(mProjectionMatrix, fovy, aspect, near, far);

        Matrix.setIdentityM(mModelViewMatrix, 0);
        Matrix.translateM(mModelViewMatrix, 0, 0.0f, 0.0f, cameraZ);
        Matrix.rotateM(mModelViewMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mModelViewMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);

        // Math.toDegrees(-PI) is -180, so this applies a fixed half turn about Y after yaw.
        Matrix.rotateM(mModelViewMatrix, 0, (float)Math.toDegrees(-Math.PI), 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(matTmp, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);

        System.arraycopy(matTmp, 0, drawingMatrix, 0, 16);

        // Trackball Matrix
        {
            trackballMatrix = new float[16];
            final float[] mTrackballMatrix = new float[16];
            final float[] mProjectionMatrixT = new float[16];
            final float[] mModelViewMatrixT = new float[16];

            Matrix.setIdentityM(mProjectionMatrixT, 0);
            fovy = kTrackballFovy;
            aspect = (float) trackballWidth / trackballHeight;
            near = kTrackballNear;
            far = kTrackballFar;
            GLESutil.gluPerspective(mProjectionMatrixT, fovy, aspect, near, far);
            Matrix.setIdentityM(mModelViewMatrixT, 0);
            // 0.9 * tan(30 degrees) * 2 is about 1.039, so the inset camera sits at z of about
            // -1.039 whatever cameraZ is.
            double distance = SPHERE_SIZE * Math.tan(Math.toRadians(30.0f)) * 2.0f;
            Matrix.translateM(mModelViewMatrixT, 0, 0.0f, 0.0f, (float) -distance);

            Matrix.rotateM(mModelViewMatrixT, 0, pitch, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mModelViewMatrixT, 0, yaw, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(mModelViewMatrixT, 0, (float) Math.toDegrees(-Math.PI), 0.0f, 1.0f, 0.0f);

            Matrix.multiplyMM(mTrackballMatrix, 0, mProjectionMatrixT, 0, mModelViewMatrixT, 0);
            System.arraycopy(mTrackballMatrix, 0, trackballMatrix, 0, 16);
        }

        // Binds the texture to unit 0, which matches the sampler value 0 that drawElements sets.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
    }

    private int trackballX;
    private int trackballY;
    private int trackballWidth;
    private int trackballHeight;

    //Accessors
    public void setDrawTrackball(boolean drawTrackball) {
        this.mIsDrawTrackball = drawTrackball;
    }

    /**
     * Uses the vertex and index buffers bound by prepare; it binds none of its own.
     */
    private void drawElements(ShaderProgram shader, int width, int height) {
        enterToDrawWithMatrix( width, height);

        GLES20.glViewport(0, 0, width, height);

        {
            // Back faces are culled, so only the sphere faces wound toward the camera are drawn.
            GLES20.glCullFace(GLES20.GL_BACK);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        // The RGB values are fixed; only the alpha slot changes per pass.
        final float[] color = {
                0.2f, 0.5f, 0.2f,
                0.0f,};

        shader.attach();

        color[3] = isNeedsMask ? 1.0f : 0.0f;
        shader.setUniformMatrix4(BLUR_UNIFORM_PROJECTION_MATRIX, drawingMatrix);
        shader.setUniform(BLUR_UNIFORM_TEXTURE, 0);
        shader.setUniformMatrix4v(BLUR_UNIFORM_MASKCOLOR, color);
        shader.setUniform(BLUR_UNIFORM_MONOCHROME, 0);
        // Draws all 19200 unsigned-short indices from offset 0 of the bound index buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexSize, GLES20.GL_UNSIGNED_SHORT, 0);

        // The inset pass turns depth testing off and moves the viewport to the trackball
        // rectangle, then redraws the sphere with mask alpha 1 and monochrome on.
        if( mIsDrawTrackball) {
            {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);

                GLES20.glViewport(trackballX, trackballY, trackballWidth, trackballHeight);
            }
            color[3] = 1.0f;
            shader.setUniformMatrix4(BLUR_UNIFORM_PROJECTION_MATRIX, trackballMatrix);
            shader.setUniform(BLUR_UNIFORM_TEXTURE, 0);
            shader.setUniformMatrix4v(BLUR_UNIFORM_MASKCOLOR, color);
            shader.setUniform(BLUR_UNIFORM_MONOCHROME, 1);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexSize, GLES20.GL_UNSIGNED_SHORT, 0);
            // Restores the full viewport for whatever is drawn next.
            GLES20.glViewport(0, 0, width, height);
        }

        // GL errors from either pass are printed, not thrown, so the frame still completes.
        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live instance, so edits to it take effect at the next applyImageCorrectionItems
     * call.
     */
    public ImageCorrectionItems getImageCorrectionItems(){
        return mImageCorrectionItems;
    }

    /**
     * Pushes the seven correction values; temperature is sent as getDrawTemperature rather than a
     * raw value.
     */
    public void applyImageCorrectionItems(ShaderProgram shader) {
        if( shader != null) {
            shader.setUniform(CORRECTION_UNIFORM_BRIGHTNESS, mImageCorrectionItems.getBrightness());
            shader.setUniform(CORRECTION_UNIFORM_CONTRAST, mImageCorrectionItems.getContrast());
            shader.setUniform(CORRECTION_UNIFORM_SATURATION, mImageCorrectionItems.getSaturation());
            shader.setUniform(CORRECTION_UNIFORM_EXPOSURE, mImageCorrectionItems.getExposure());
            shader.setUniform(CORRECTION_UNIFORM_TEMPERATURE, mImageCorrectionItems.getDrawTemperature());
            shader.setUniform(CORRECTION_UNIFORM_HIGHLIGHT, mImageCorrectionItems.getHighlight());
            shader.setUniform(CORRECTION_UNIFORM_SHADOW, mImageCorrectionItems.getShadow());
        }
    }

    /**
     * Sets or clears only bit 1, leaving the correction bit as it was.
     */
    public void setEnableBlur( boolean enabled){
        if( enabled){
            _renderMode |= RENDER_MODE_BLUR;
        } else {
            _renderMode &= ~RENDER_MODE_BLUR;
        }
    }
    public boolean isEnableBlur(){
        // Comparing to 1 works because RENDER_MODE_BLUR is 1.
        return (_renderMode & RENDER_MODE_BLUR) == 1;
    }

    public void setEnableCorrection( boolean enabled){
        if( enabled){
            _renderMode |= RENDER_MODE_IMAGE_CORRECTION;
        } else {
            _renderMode &= ~RENDER_MODE_IMAGE_CORRECTION;
        }
    }
    /**
     * Replaces the whole mask; for example, 3 enables both blur and correction.
     */
    public void setRenderMode(int renderMode){
        _renderMode = renderMode;
    }
    public boolean isEnableCorrection(){
        return (_renderMode & RENDER_MODE_IMAGE_CORRECTION) == RENDER_MODE_IMAGE_CORRECTION;
    }

    public SightPosition getSightPosition(){
        return sightPosition;
    }
}
