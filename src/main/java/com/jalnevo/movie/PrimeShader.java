package com.jalnevo.movie;

import android.graphics.SurfaceTexture;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.calnotor.model.SightPosition;
import com.bellatra.theta.util.Matrix3;
import com.bellatra.theta.util.Matrix4;

import java.io.IOException;

/**
 * Uniform and attribute names must match those declared in movieprime.vsh and movieprime.fsh.
 */
public class PrimeShader extends ShaderProgram {
    private static final String VSH_FILE = "movieprime.vsh";
    private static final String FSH_FILE = "movieprime.fsh";

    /**
     * Registered and set as a uniform, despite its prefix.
     */
    protected static final String ATTRIB_TILT_MATRIX = "tiltMatrix";
    private static final String ATTRIB_POSITION = "a_Position";
    private static final String ATTRIB_UV = "a_UV";

    private static final String MODEL_MATRIX = "u_MMatrix";
    private static final String ST_MATRIX = "u_STMatrix";
    private static final String PROJECTION_MATRIX = "u_PMatrix";
    private static final String TEXTURE = "u_Tex";

    private static final float NEAR_CLIP_DEFAULT = 0.1f;
    private static final float FAR_CLIP_DEFAULT = 100f;

    private final float[] mMatrix = new float[16];
    private final float[] pMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    public PrimeShader() throws IOException, OpenGLException {
        super(
                GLESutil.loadShader(VSH_FILE),
                GLESutil.loadShader(FSH_FILE)
        );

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
     * Near and far clip are fixed at 0.1 and 100. The tilt matrix is rebuilt from a new Matrix3 on
     * every call.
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

    /**
     * Must follow updateTexImage, because the SurfaceTexture matrix belongs to the latest latched
     * frame.
     */
    public void updateTransformMatrix(final SurfaceTexture texture) {
        texture.getTransformMatrix(stMatrix);
        setUniformMatrix4(ST_MATRIX, stMatrix);
    }
}
