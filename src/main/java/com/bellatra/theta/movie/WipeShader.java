/*
 * Wraps a GL shader program for a wipe effect. It loads vertex and fragment shader sources, hands
 * them to the superclass, and registers the position and texcoord attributes plus the matrix, wipe
 * size, corner radius, border width and border color uniforms. Callers then fetch those handles by
 * name through the getters to feed vertex data and uniform values. setupOrthoMatrix builds an
 * orthographic projection into a reused buffer and uploads it under the matrix uniform name.
 */
package com.bellatra.theta.movie;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;

import java.io.IOException;

public class WipeShader extends ShaderProgram {
    /**
     * These string values are the names that both constructors register and that the getters pass
     * to the superclass lookups, so they have to match the variables declared in the loaded shader
     * sources.
     */
    protected static final String ATTRIB_POSITION     = "position";
    protected static final String ATTRIB_TEXCOORD     = "texcoord";
    protected static final String MVP_MATRIX          = "modelViewProjectionMatrix";
    protected static final String WIPE_SIZE           = "wipeSize";
    protected static final String CORNER_RADIUS       = "cornerRadius";
    protected static final String BORDER_WIDTH        = "borderWidth";
    protected static final String BORDER_COLOR        = "borderColor";

    /**
     * Shader files loaded by the no-argument constructor; the two-argument constructor takes other
     * files but registers the same names.
     */
    private static final String FSH_FILE              = "wipe.fsh";
    private static final String VSH_FILE              = "wipe.vsh";

    /**
     * Reused 16-float buffer in the column-major layout android.opengl.Matrix writes, overwritten
     * on each setupOrthoMatrix call.
     */
    private final float[] mvpMatrix = new float[16];

    public WipeShader() throws IOException, OpenGLException {
        super(GLESutil.loadShader(VSH_FILE), GLESutil.loadShader(FSH_FILE));
        enableAttribHandle(ATTRIB_POSITION);
        enableAttribHandle(ATTRIB_TEXCOORD);
        enableUniformHandle(MVP_MATRIX);
        enableUniformHandle(WIPE_SIZE);
        enableUniformHandle(CORNER_RADIUS);
        enableUniformHandle(BORDER_WIDTH);
        enableUniformHandle(BORDER_COLOR);
    }

    /**
     * Registers exactly the same attribute and uniform names as the default constructor, so the
     * supplied shader pair is expected to declare them too.
     */
    public WipeShader(String vshFile, String fshFile)
        throws IOException, OpenGLException {
        super(GLESutil.loadShader(vshFile), GLESutil.loadShader(fshFile));
        enableAttribHandle(ATTRIB_POSITION);
        enableAttribHandle(ATTRIB_TEXCOORD);
        enableUniformHandle(MVP_MATRIX);
        enableUniformHandle(WIPE_SIZE);
        enableUniformHandle(CORNER_RADIUS);
        enableUniformHandle(BORDER_WIDTH);
        enableUniformHandle(BORDER_COLOR);
    }

    public int getPositionHandle() {
        return getAttribHandle(ATTRIB_POSITION);
    }

    public int getTexcoordHandle() {
        return getAttribHandle(ATTRIB_TEXCOORD);
    }

    public int getWipeSizeHandle() {
        return getUniformHandle(WIPE_SIZE);
    }

    public int getCornerRadiusHandle() {
        return getUniformHandle(CORNER_RADIUS);
    }

    public int getBorderWidthHandle() {
        return getUniformHandle(BORDER_WIDTH);
    }

    public int getBorderColorHandle() {
        return getUniformHandle(BORDER_COLOR);
    }

    public void setupOrthoMatrix() {
        // With every bound at -1 and 1, the x and y scale terms are 2/(1-(-1)) = 1 and the z term
        // is -2/(1-(-1)) = -1. Positions in -1..1 therefore pass through unchanged apart from z
        // being flipped.
        Matrix.orthoM(mvpMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
        setUniformMatrix4(MVP_MATRIX, mvpMatrix);
    }

    public void prepareFramebuffer(int width, int height) {
        // Do nothing.
    }

    /**
     * glGetError reports one pending error flag per call. This logs that flag under the op label
     * and then throws, which stops the caller at the first failing GL step.
     */
    private void checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            final String msg = op + ": glError " + error;
            Log.e("WipeRenderer", msg);
            throw new RuntimeException(msg);
        }
    }
}
