package com.jalnevo.opengl;

import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import static android.opengl.GLES20.GL_COMPILE_STATUS;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_LINK_STATUS;
import static android.opengl.GLES20.GL_VERTEX_SHADER;
import static android.opengl.GLES20.glAttachShader;
import static android.opengl.GLES20.glCompileShader;
import static android.opengl.GLES20.glCreateProgram;
import static android.opengl.GLES20.glCreateShader;
import static android.opengl.GLES20.glDeleteProgram;
import static android.opengl.GLES20.glDeleteShader;
import static android.opengl.GLES20.glDetachShader;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetProgramiv;
import static android.opengl.GLES20.glGetShaderiv;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glLinkProgram;
import static android.opengl.GLES20.glShaderSource;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1fv;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniform2f;
import static android.opengl.GLES20.glUniform4f;
import static android.opengl.GLES20.glUniformMatrix3fv;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static android.opengl.GLES20.glUseProgram;
import static android.opengl.GLES20.glVertexAttribPointer;

/**
 * class for shader program handling
 */
public class ShaderProgram {

    private static final String TAG = "ShaderProgram";

    private static final int HANDLE_UNAVAILABLE = -1;

    final Map<String, Integer> attribLocationMap = new HashMap<>();
    final Map<String, Integer> uniformLocationMap = new HashMap<>();
    /**
     * A GL object name, valid only in the context that created it. All calls here need that
     * context to be current on the calling thread.
     */
    private final int program;

    /**
     * Constructor
     *
     * @param vertexShaderSrc   vertex shader source
     * @param fragmentShaderSrc fragment shader source
     * @throws OpenGLException OpenGL exception
     */
    public ShaderProgram(final String vertexShaderSrc, final String fragmentShaderSrc)
            throws OpenGLException {

        // Clears pending error flags before any object is created here.
        GLResult.cleanErrors();

        // create new object
        program = GLResult.checkNewObject(glCreateProgram(), "glCreateProgram");

        Log.d(TAG, String.format("glTrace glCreateProgram() %d", program));

        try {
            // Zero marks a shader that was never created, so the finally block deletes only the
            // ones that exist.
            int vertexShader = 0;
            int fragmentShader = 0;
            try {
                // vertex compile
                vertexShader = compileShader(GL_VERTEX_SHADER, vertexShaderSrc);

                // fragment compile
                fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragmentShaderSrc);

                // linking
                glAttachShader(program, vertexShader);
                // Both shaders must be attached before linking, or the link fails.
                glAttachShader(program, fragmentShader);

                // link program
                glLinkProgram(program);

                // linking status
                final int[] linked = new int[1];
                glGetProgramiv(program, GL_LINK_STATUS, linked, 0);
                // Detaching happens before the status check, so shaders are released even when
                // linking fails. A linked program keeps its executable after its shaders are
                // detached and deleted.
                glDetachShader(program, fragmentShader);
                glDetachShader(program, vertexShader);
                // If this throws, the outer catch deletes the program, so no half-built program
                // object survives.
                if (linked[0] == 0) {
                    throw new OpenGLException("link program is fail.");
                }
            } finally {
                if (fragmentShader != 0) {
                    glDeleteShader(fragmentShader);
                }
                if (vertexShader != 0) {
                    glDeleteShader(vertexShader);
                }
            }
        } catch (final OpenGLException | Error e) {
            // release the program object when building fails
            glDeleteProgram(program);
            throw e;
        }
    }

    /**
     * SHADER COMPILE
     *
     * @param type       shader type
     * @param shaderCode shader source code
     * @return shader compile results
     * @throws OpenGLException OpenGL exception
     */
    private static int compileShader(final int type, final String shaderCode)
            throws OpenGLException {

        // create shader object
        final int shader = GLResult.checkNewObject(glCreateShader(type), "glCreateShader", type);

        // source code attached to shader object
        glShaderSource(shader, shaderCode);

        // compile
        glCompileShader(shader);

        // check compile log
        final int[] compiled = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // Deleted here because the caller's variable is still 0 when this throws, so its
            // finally block could not free this shader.
            glDeleteShader(shader);
            throw new OpenGLException("Failed to compile shader.");
        }

        return shader;
    }

    /**
     * attaches the shader program to the current rendering state.
     */
    public void attach() {
        // Uniform setters below affect only the program in use, so this must be called before
        // setting them.
        glUseProgram(program);
    }

    /**
     * detaches the shader program from the current rendering state
     */
    public void detach() {
        // Program 0 unbinds any program; drawing with none bound produces no output.
        glUseProgram(0);
    }

    /**
     * deletes shader program
     */
    public void exit() {
        // Only a positive name is deleted. The field is not cleared afterwards.
        if (program > 0) {
            glDeleteProgram(program);
            Log.d(TAG, String.format("glTrace glDeleteProgram() %d", program));
        }
    }

    /**
     * Enable UnifromHandle
     *
     * @param uniformName uniform name
     * @return Is it possible to use
     */
    public boolean enableUniformHandle(final String uniformName) {
        final int uniformHandle = glGetUniformLocation(program, uniformName);
        // A location of -1 means the name is not an active uniform, including one the compiler
        // dropped as unused. Only found locations are cached, and a repeated call overwrites the
        // entry.
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            uniformLocationMap.put(uniformName, uniformHandle);
            return true;
        }
        return false;
    }

    /**
     * Enable AttribHandle
     *
     * @param attribName attrib name
     * @return Is it possible to use
     */
    public boolean enableAttribHandle(@NonNull final String attribName) {
        final int attribHandle = glGetAttribLocation(program, attribName);
        if (HANDLE_UNAVAILABLE < attribHandle) {
            attribLocationMap.put(attribName, attribHandle);
            // The array is enabled as soon as it is looked up. This is context-wide state, not per
            // program, and it stays enabled after detach.
            glEnableVertexAttribArray(attribHandle);
            return true;
        }
        return false;
    }

    /**
     * Get UniformHandle
     *
     * @param uniformName uniform name
     * @return Uniform Handle
     */
    public int getUniformHandle(@NonNull final String uniformName) {
        // Only names registered through enableUniformHandle are found. Any other name yields -1
        // and makes the setters return false, even if the shader declares it.
        final Integer uniformHandle = uniformLocationMap.get(uniformName);
        if (uniformHandle != null) {
            return uniformHandle;
        }
        return HANDLE_UNAVAILABLE;
    }

    /**
     * Get AttribHandle
     *
     * @param attribName attrib name
     * @return Attrib Handle
     */
    public int getAttribHandle(@NonNull final String attribName) {
        final Integer attribHandle = attribLocationMap.get(attribName);
        if (attribHandle != null) {
            return attribHandle;
        }
        return HANDLE_UNAVAILABLE;
    }

    /**
     * Set Attribute
     *
     * @param attribName  attrib name
     * @param size        coordinate components per vertex (1, 2, 3 or 4)
     * @param attribArray vertex attribute array
     * @return Is it possible to use
     */
    public boolean setAttribute(@NonNull final String attribName,
                                final int size,
                                final FloatBuffer attribArray) {
        final int attribHandle = getAttribHandle(attribName);
        if (HANDLE_UNAVAILABLE < attribHandle) {
            // Stride 0 means tightly packed. The buffer is read from client memory, so no buffer
            // may be bound to GL_ARRAY_BUFFER; otherwise GL treats the pointer as an offset.
            glVertexAttribPointer(attribHandle, size, GL_FLOAT, false, 0, attribArray);
            return true;
        }
        return false;
    }

    /**
     * Set Attribute
     *
     * @param attribName attrib name
     * @param size       coordinate components per vertex (1, 2, 3 or 4)
     * @param type       attribute data type GL_FIXED GL_FLOAT
     * @param stride     byte offset between consecutive vertex attributes
     * @param array      offset into the bound vertex buffer
     * @return Is it possible to use
     */
    public boolean setAttribute(@NonNull final String attribName,
                                final int size,
                                final int type,
                                final int stride,
                                final int array) {
        final int attribHandle = getAttribHandle(attribName);
        if (HANDLE_UNAVAILABLE < attribHandle) {
            // Here the last argument is a byte offset into the buffer currently bound to
            // GL_ARRAY_BUFFER, so one must be bound.
            glVertexAttribPointer(attribHandle, size, type, false, stride, array);
            return true;
        }
        return false;
    }

    /**
     * Set Uniform
     *
     * @param uniformName uniform name
     * @param value       uniform bool value
     * @return Is it possible to use
     */
    public boolean setUniform(@NonNull final String uniformName,
                              final boolean value) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            // GLSL bool uniforms are set through the integer call, so true and false go as 1 and
            // 0.
            glUniform1i(uniformHandle, (value ? 1 : 0));
            return true;
        }
        return false;
    }

    /**
     * Set Uniform
     *
     * @param uniformName uniform name
     * @param value       uniform integer value
     * @return Is it possible to use
     */
    public boolean setUniform(@NonNull final String uniformName,
                              final int value) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            // Also the call used to choose a texture unit for a sampler uniform.
            glUniform1i(uniformHandle, value);
            return true;
        }
        return false;
    }

    /**
     * Set Uniform
     *
     * @param uniformName uniform name
     * @param valueX      uniform float value x
     * @param valueY      uniform float value y
     * @return Is it possible to use
     */
    public boolean setUniform(@NonNull final String uniformName,
                              final float valueX,
                              final float valueY) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            glUniform2f(uniformHandle, valueX, valueY);
            return true;
        }
        return false;
    }

    /**
     * Set Uniform
     *
     * @param uniformName uniform name
     * @param valueX      uniform float value x
     * @param valueY      uniform float value y
     * @param valueZ      uniform float value z
     * @param valueW      uniform float value w
     * @return Is it possible to use
     */
    public boolean setUniform(@NonNull final String uniformName,
                              final float valueX,
                              final float valueY,
                              final float valueZ,
                              final float valueW) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            glUniform4f(uniformHandle, valueX, valueY, valueZ, valueW);
            return true;
        }
        return false;
    }

    /**
     * Set Uniform
     *
     * @param uniformName uniform name
     * @param value       uniform float value
     * @return Is it possible to use
     */
    public boolean setUniform(@NonNull final String uniformName,
                              final float value) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            glUniform1f(uniformHandle, value);
            return true;
        }
        return false;
    }

    /**
     * Set Uniform
     *
     * @param uniformName uniform name
     * @param value       uniform float value array
     * @return Is it possible to use
     */
    public boolean setUniform(@NonNull final String uniformName,
                              final FloatBuffer value) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            // Count 1 uploads a single float, read from the buffer's current position.
            glUniform1fv(uniformHandle, 1, value);
            return true;
        }
        return false;
    }

    /**
     * Set Uniform Matrix3
     *
     * @param uniformName     uniform name
     * @param value           uniform float value array 3x3
     * @return Is it possible to use
     */
    public boolean setUniformMatrix3(@NonNull final String uniformName,
                                     final FloatBuffer value) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            // OpenGL ES 2.0 requires transpose false, so the buffer must hold 9 floats in
            // column-major order.
            glUniformMatrix3fv(uniformHandle, 1, false, value);
            return true;
        }
        return false;
    }

    /**
     * Set Uniform Matrix4
     *
     * @param uniformName     uniform name
     * @param value           uniform float value array 4x4
     * @return Is it possible to use
     */
    public boolean setUniformMatrix4(@NonNull final String uniformName,
                                     final float[] value) {
        final int uniformHandle = getUniformHandle(uniformName);
        if (HANDLE_UNAVAILABLE < uniformHandle) {
            // Reads 16 column-major floats from index 0 of value; transpose must stay false on ES
            // 2.0.
            glUniformMatrix4fv(uniformHandle, 1, false, value, 0);
            return true;
        }
        return false;
    }

    /**
     * Get shader program
     *
     * @return Shader program
     */
    public int getProgram() {
        return program;
    }
}
