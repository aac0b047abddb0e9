/*
 * Builds a ShaderProgram from shader text loaded by GLESutil and routes matrix, screen size,
 * texture, color and vertex data to it by the name constants below. initialize enables each
 * attribute and uniform handle on the program, and the setters address those same names. Every
 * setter does nothing or returns false on a null program. Otherwise a boolean setter returns
 * whatever ShaderProgram reports.
 */
package com.jalnevo.opengl.util;

import static android.opengl.GLES20.GL_FLOAT;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.Texture;

import java.io.IOException;
import java.nio.FloatBuffer;

public class ShaderUtil {

	public static final String PROJECTION_MATRIX = "u_PMatrix";
	public static final String MODEL_MATRIX = "u_MMatrix";

	/**
	 * The a_ names are enabled as attribute handles and the u_ names as uniform handles in
	 * initialize.
	 */
	public static final String THETAX_POSITION = "a_Position";
	public static final String THETAX_UV = "a_UV";
	public static final String THETAX_COLOR = "a_Color";
	public static final String TEXTURE = "u_Tex";

    public static final String SHADER_SCREEN_WIDTH = "u_Width";
    public static final String SHADER_SCREEN_HEIGHT = "u_Height";
    public static final String OBJECT_TYPE = "u_ObjectType";
	
	/**
	 * Default sources, used when initialize gets a null path or no arguments.
	 */
	private static final String VSH_FILE = "default.vsh";
	private static final String FSH_FILE = "none.fsh";

	public static ShaderProgram initialize(String vspath, String fspath) throws IOException, OpenGLException {
		String vsh = null;
		if(vspath != null){
			vsh = GLESutil.loadShader(vspath);
		}else{
			vsh = GLESutil.loadShader(VSH_FILE);
		}
		String fsh = null;
		if(fspath != null){
			fsh = GLESutil.loadShader(fspath);
		}else{
			fsh = GLESutil.loadShader(FSH_FILE);
		}
		
		ShaderProgram program = new ShaderProgram(vsh, fsh);
		program.enableAttribHandle(THETAX_POSITION);
		program.enableAttribHandle(THETAX_UV);
        program.enableAttribHandle(THETAX_COLOR);
		program.enableUniformHandle(MODEL_MATRIX);
		program.enableUniformHandle(PROJECTION_MATRIX);
		program.enableUniformHandle(TEXTURE);
		program.enableUniformHandle(SHADER_SCREEN_WIDTH);
		program.enableUniformHandle(SHADER_SCREEN_HEIGHT);
        program.enableUniformHandle(OBJECT_TYPE);

		return program;
	}

	public static ShaderProgram initialize() throws IOException, OpenGLException {
		return initialize(VSH_FILE, FSH_FILE);
	}
	
	/**
	 * Unlike the setters, this has no null check, so program must be non-null.
	 */
	public static void destroy(ShaderProgram program){
		program.exit();
	}
	
	public static void updateMatrix(ShaderProgram program, float[] modelMat, float[] projectionMat) {
		if(program != null){
			program.setUniformMatrix4(MODEL_MATRIX, modelMat);
			program.setUniformMatrix4(PROJECTION_MATRIX, projectionMat);
		}
	}

    public static void resize(ShaderProgram program, int width, int height) {
        if(program != null){
           // Width and height reach the shader as floats.
           program.setUniform(SHADER_SCREEN_WIDTH, (float)width);
           program.setUniform(SHADER_SCREEN_HEIGHT, (float)height);
        }
    }
	
	public static boolean applyTexture(ShaderProgram program, String name, Texture texture) {
		if((texture == null) || (program == null)){
			return false;
		}
		// Sets the named sampler uniform to the texture's sampler id. A null texture returns false
		// before the program is touched.
		return program.setUniform(name, texture.getSamplerId());
	}
	
	/**
	 * setUVBuffer and setVertexBuffer make the same FloatBuffer call and differ only in name.
	 */
	public static boolean setUVBuffer(ShaderProgram program, String name, int stride, FloatBuffer buffer) {
		if(program == null){
			return false;
		}
		return program.setAttribute(name, stride, buffer);
	}
	
	public static boolean setVertexBuffer(ShaderProgram program, String name, int stride, FloatBuffer buffer) {
		if(program == null){
			return false;
		}
		return program.setAttribute(name, stride, buffer);
	}
	
	/**
	 * These three variants pass GL_FLOAT as the component type, plus dataStride and offset,
	 * instead of a FloatBuffer. All three make the same call.
	 */
	public static boolean setUVBufferAttribute(ShaderProgram program, String name, int stride, int dataStride, int offset) {
		if(program == null){
			return false;
		}
		return program.setAttribute(name, stride, GL_FLOAT, dataStride, offset);
	}
	
	public static boolean setVertexBufferAttibute(ShaderProgram program, String name, int stride, int dataStride, int offset) {
		if(program == null){
			return false;
		}
		return program.setAttribute(name, stride, GL_FLOAT, dataStride, offset);
	}

    public static boolean setColorBufferAttribute(ShaderProgram program, String name, int stride, int dataStride, int offset) {
		if(program == null){
			return false;
		}
		return program.setAttribute(name, stride, GL_FLOAT, dataStride, offset);
	}
	
	/**
	 * Sets only the model matrix, whereas updateMatrix sets both matrices.
	 */
	public static void applyModelMatrix(ShaderProgram program, float[] modelMat) {
		if(program != null) {
			program.setUniformMatrix4(MODEL_MATRIX, modelMat);
		}
	}
	
	public static void applyProjectionMatrix(ShaderProgram program, float[] projectionMatrix) {
		if(program != null) {
			program.setUniformMatrix4(PROJECTION_MATRIX, projectionMatrix);
		}
	}

	/**
	 * color must hold at least four values, read from indices 0 to 3. They are set as one uniform
	 * under the THETAX_COLOR name.
	 */
	public static void setUniformColor(ShaderProgram program, float[] color) {
		if(program != null) {
			program.setUniform(THETAX_COLOR, color[0], color[1], color[2], color[3]);
		}
	}

	public static void setUniformObjectType(ShaderProgram program, int type) {
		if(program != null) {
			program.setUniform(OBJECT_TYPE, type);
		}
	}
}
