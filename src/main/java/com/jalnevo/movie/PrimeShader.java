/*
 * Wraps the movie's GLSL program. It loads the vertex and fragment sources, looks up the uniform
 * and attribute handles by name, and fills the projection, model, texture-transform and tilt
 * matrices before a draw. The renderer calls updateMatrix for each view with the sight and
 * viewport size. It calls updateTransformMatrix whenever a new video frame is latched. The
 * remaining setters take another SightPosition type, a projection type, an explicit tilt,
 * caller-built matrices or a flat colour.
 */
package com.jalnevo.movie;

import android.graphics.Color;
import android.graphics.SurfaceTexture;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.calnotor.model.Projection;
import com.calnotor.model.SightPosition;
import com.bellatra.theta.util.Matrix3;
import com.bellatra.theta.util.Matrix4;

import java.io.IOException;

public class PrimeShader extends ShaderProgram {
    private static final String VSH_FILE = "movieprime.vsh";
    private static final String FSH_FILE = "movieprime.fsh";

    /**
     * Registered with enableUniformHandle, so it names a uniform despite the ATTRIB prefix.
     */
    protected static final String ATTRIB_TILT_MATRIX = "tiltMatrix";
    private static final String ATTRIB_POSITION = "a_Position";
    private static final String ATTRIB_UV = "a_UV";

    private static final String MODEL_MATRIX = "u_MMatrix";
    private static final String ST_MATRIX = "u_STMatrix";
    private static final String PROJECTION_MATRIX = "u_PMatrix";
    private static final String TEXTURE = "u_Tex";
    private static final String OBJECT_TYPE = "u_ObjectType";
    private static final String BACKGROUND_TEXTURE = "u_BackgroundTex";
    private static final String COLOR = "u_Color";

    /**
     * Framebuffer the renderer binds while capturing frames; 0 draws to the window surface.
     */
    public int mFramebuffer = 0;

    /**
     * Near and far clip distances handed to every fillPerspective call.
     */
    private static final float NEAR_CLIP_DEFAULT = 0.1f;
    private static final float FAR_CLIP_DEFAULT = 100f;

    /**
     * Scratch arrays reused on every call instead of reallocated. Their contents matter only until
     * they are uploaded.
     */
    private final float[] mMatrix = new float[16];
    private final float[] pMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    public PrimeShader() throws IOException, OpenGLException {
        this(new String[]{VSH_FILE}, new String[]{FSH_FILE});
    }

    /**
     * Builds the program from the given shader files, each stage's files joined in order.
     */
    public PrimeShader(final String[] vshFiles, final String[] fshFiles) throws IOException, OpenGLException {
        super(
                GLESutil.loadShader(vshFiles),
                GLESutil.loadShader(fshFiles)
        );

        // Every name enabled here is one that the getters and setters below look up.
        enableUniformHandle(OBJECT_TYPE);
        enableUniformHandle(BACKGROUND_TEXTURE);
        enableUniformHandle(COLOR);
        enableAttribHandle(ATTRIB_POSITION);
        enableAttribHandle(ATTRIB_UV);

        enableUniformHandle(ATTRIB_TILT_MATRIX);
        enableUniformHandle(MODEL_MATRIX);
        enableUniformHandle(ST_MATRIX);
        enableUniformHandle(PROJECTION_MATRIX);
        enableUniformHandle(TEXTURE);
    }

    public int getTextureHandle() {
        return getUniformHandle(TEXTURE);
    }

    public int getUVHandle() {
        return getAttribHandle(ATTRIB_UV);
    }

    public int getVertexHandle() {
        return getAttribHandle(ATTRIB_POSITION);
    }

    /**
     * Fills projection, then model, from the sight. The tilt uniform is built from a default
     * Matrix3, so this overload takes no caller tilt. A new tilt array is made on each call.
     */
    public void updateMatrix(final SightPosition sight, final int frame, final int width, final int height) {
        sight.fillPerspective(pMatrix, frame, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sight.fillSight(mMatrix);

        setUniformMatrix4(MODEL_MATRIX, mMatrix);
        setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
        {
            final float[] tiltMatrix = new Matrix4(new Matrix3()).toFloatForUniform();

            setUniformMatrix4(ATTRIB_TILT_MATRIX, tiltMatrix);
        }
    }

    public void updateTransformMatrix(final SurfaceTexture texture) {
        // Has to follow updateTexImage on the same texture, as TextureUpdater does, so the matrix
        // matches the latched frame.
        texture.getTransformMatrix(stMatrix);
        setUniformMatrix4(ST_MATRIX, stMatrix);
    }

    public int getObjectTypeHandle() {
        return getUniformHandle(OBJECT_TYPE);
    }

    public int getBackgroundTextureHandle() {
        return getUniformHandle(BACKGROUND_TEXTURE);
    }

    /**
     * Colour (ARGB) of plain-colour objects such as the view point billboard.
     */
    public void setUniformColor(final int color) {
        // Each 0 to 255 channel is scaled to 0 to 1, e.g. 0x80FF0000 gives red 1, green 0, blue 0
        // and alpha 128 / 255 ≈ 0.502.
        setUniform(COLOR, Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f);
    }

    public void setUniformMatrix(final float[] projectionMatrix, final float[] modelMatrix) {
        // The caller's matrices are uploaded as given, with no sight or clip planes involved.
        setUniformMatrix4(PROJECTION_MATRIX, projectionMatrix);
        setUniformMatrix4(MODEL_MATRIX, modelMatrix);
    }

    public void setUniformTiltMatrix(final float[] tiltMatrix) {
        setUniformMatrix4(ATTRIB_TILT_MATRIX, tiltMatrix);
    }

    /**
     * Camera of the movie view for the given projection; a null tilt stands for no tilt.
     */
    public void updateMatrix(final com.bellatra.theta.opengl.model.SightPosition sight, final int frame, final int width, final int height,
                             final Projection.ProjectionType projection, final Matrix3 tilt) {
        sight.fillPerspective(pMatrix, frame, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        // The model matrix also depends on the projection type here, unlike the first overload.
        sight.fillSight(mMatrix, projection);

        setUniformMatrix4(MODEL_MATRIX, mMatrix);
        setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
        setUniformTiltMatrix(new Matrix4(tilt != null ? tilt : new Matrix3()).toFloatForUniform());
    }

    /**
     * Like updateMatrix, but the camera doesn't turn, so the background stays put.
     */
    public void updateMatrixForBackground(final com.bellatra.theta.opengl.model.SightPosition sight, final int frame, final int width,
                                          final int height, final Projection.ProjectionType projection) {
        sight.fillPerspective(pMatrix, frame, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        // Uses the sight's non-rotating fill, and resets tilt to the default so a tilt set for an
        // earlier object does not carry over to the background.
        sight.fillSightDisableRotate(mMatrix, projection);

        setUniformMatrix4(MODEL_MATRIX, mMatrix);
        setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
        setUniformTiltMatrix(new Matrix4(new Matrix3()).toFloatForUniform());
    }
}
