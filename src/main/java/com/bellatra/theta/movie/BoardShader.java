/*
 * Wraps a ShaderProgram for board geometry, by default built from board.vsh and board.fsh. The
 * constructor registers three attributes and six uniforms and seeds identity matrices and a 0x0
 * texture size, so applyValues uploads defined values even before any setter runs. Setters both
 * upload a uniform and keep its value in a field or in params, which applyValues re-sends later.
 * Params holds blur and a sequential id, and its createShader builds a shader that shares that
 * same Params object.
 */
package com.bellatra.theta.movie;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import com.jalnevo.util.Logger;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.Texture;

import java.io.IOException;

public class BoardShader extends ShaderProgram {
    private static final Logger LOG = new Logger(BoardShader.class.getSimpleName());
    private static final String[] VSH_FILE = new String[]{
            "board.vsh"};
    private static final String[] FSH_FILE = new String[]{
            "board.fsh"};

    /**
     * Replaced when a Params builds this shader through createShader; each construction still
     * consumes one Params id here first.
     */
    protected Params params = new Params();
    protected float[] projectionMatrix = new float[16];
    protected float[] modelMatrix = new float[16];
    protected Size size;


    public static BoardShader newInstance() throws IOException, OpenGLException {
        return new BoardShader(GLESutil.loadShader(VSH_FILE), GLESutil.loadShader(FSH_FILE));
    }

    public static BoardShader newInstance(String[] vshArray, String[] fshArray) throws IOException, OpenGLException {
        return new BoardShader(GLESutil.loadShader(vshArray), GLESutil.loadShader(fshArray));
    }

    public static BoardShader newInstanceForVideo(String[] vshArray, String[] fshArray) throws IOException, OpenGLException {
        return new BoardShader(GLESutil.loadShader(vshArray), GLESutil.loadVideoFragmentShader(fshArray));
    }

    public BoardShader(String vs, String fs) throws IOException, OpenGLException {
        super(vs, fs);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
        size = new Size(0, 0);

        enableAttribHandle("a_Position");
        enableAttribHandle("a_UV");
        enableAttribHandle("a_Color");

        enableUniformHandle("u_PMatrix");
        enableUniformHandle("u_MMatrix");
        enableUniformHandle("u_STMatrix");
        enableUniformHandle("u_Tex");
        enableUniformHandle("u_TexSize");
        enableUniformHandle("u_Blur");

    }


    /**
     * Identifies which Params object this shader currently uses.
     */
    public int getParamsId() {
        return params.getId();
    }

    public void applyValues() throws IOException {
        setUniform("u_TexSize", size.getWidth(), size.getHeight());
        setUniformMatrix4("u_MMatrix", modelMatrix);
        setUniformMatrix4("u_PMatrix", projectionMatrix);
        setUniform("u_Blur", params.blur);
    }

    public int getTextureHandle() {
        return getUniformHandle("u_Tex");
    }

    public int getUVHandle() {
        return getAttribHandle("a_UV");
    }

    public int getVertexHandle() {
        return getAttribHandle("a_Position");
    }

    public int getColorHandle() {
        return getAttribHandle("a_Color");
    }

    public void setUniformMatrix(float[] projectionMatrix, float[] modelMatrix) {
        // Cloned so later edits to the caller's arrays do not change what applyValues re-sends.
        this.projectionMatrix = projectionMatrix.clone();
        this.modelMatrix = modelMatrix.clone();
        setUniformMatrix4("u_MMatrix", modelMatrix);
        setUniformMatrix4("u_PMatrix", projectionMatrix);
    }

    public void setUniformStMatrix(float[] stMatrix) {
        setUniformMatrix4("u_STMatrix", stMatrix);
    }


    public void setUniformTexture(int textureTarget, int textureUnit, int texture) {
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(textureTarget, texture);
        // The sampler uniform takes a unit index, not the GL enum: GL_TEXTURE1 gives 1.
        setUniform("u_Tex", textureUnit - GLES20.GL_TEXTURE0);
    }

    public void setUniformTexture(Texture texture) {
        texture.active();
        setUniform("u_Tex", texture.getSamplerId());
    }

    public void setUniformTextureSize(Size size) {
        // Keeps the Size reference so applyValues can re-send it.
        this.size = size;
        setUniform("u_TexSize", size.getWidth(), size.getHeight());
    }

    public void setUniformBlur(int blur) {
        // Stored in params, so the value survives into applyValues and is visible through the
        // Params object shared with this shader.
        params.blur = blur;
        setUniform("u_Blur", blur);
    }

    public void release() {
        exit();
    }

    public static class Params {
        /**
         * Shared by every Params, subclasses included, and not synchronized; ids count up from 0
         * in creation order.
         */
        static int counter = 0;

        public Params() {
            id = counter++;
        }

        protected int id;

        public int getId() {
            return id;
        }

        public int blur = 0;

        /**
         * Binds this Params to the new shader, so later changes to blur here reach it on the next
         * applyValues.
         */
        public BoardShader createShader() throws OpenGLException, IOException {
            BoardShader shader = BoardShader.newInstance();
            shader.params = this;
            return shader;
        }
    }

}
