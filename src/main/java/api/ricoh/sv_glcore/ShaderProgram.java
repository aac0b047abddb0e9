/*
 * Wraps one linked OpenGL ES 2.0 program object. Both constructors compile a vertex and a fragment
 * shader, link them, and then detach and delete the shader objects so that only the program handle
 * stays owned here. One constructor takes shader resources, concatenated in array order through
 * GLESutil.loadShader; the other takes source strings. After that, callers register uniform and
 * attribute names with the enable methods, which cache the GL locations in two maps. The setters
 * read only those maps, so a name that was never enabled makes a setter return false without
 * touching GL. Every call needs a current GL context on the calling thread.
 */
package api.ricoh.sv_glcore;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.opengl.GLES20.*;

public class ShaderProgram
{
    private static final String TAG = "ShaderProgram";

    /**
     * Matches the -1 that glGetUniformLocation and glGetAttribLocation return for an unknown or
     * inactive name. Setters test `HANDLE_UNAVAILABLE < handle`, so any cached location of 0 or
     * more is accepted.
     */
    static private final int HANDLE_UNAVAILABLE = -1;
    /**
     * Program handle, fixed for the object's life. After release it refers to a deleted object.
     */
    private final int program;
    final Map<String, Integer> attribLocationMap = new HashMap<>();
    final Map<String, Integer> uniformLocationMap = new HashMap<>();

    public ShaderProgram(Context context, int[] vertexShaderId,
                         int[] fragmentShaderId) throws OpenGLException
    {
        Log.d("ShaderProgram",
                "ShaderProgram(Context context, int[] vertexShaderId, int[] fragmentShaderId)");

        GLResult.cleanErrors();
        program = GLResult.checkNewObject(glCreateProgram(), "glCreateProgram");

        List<Integer> shaders = new ArrayList<>();
        String vertResource = "";
        // A resource that throws IOException is only printed and adds nothing to the concatenated
        // source, so the failure appears later as a compile error.
        for (int v:vertexShaderId) {
            try {
                vertResource += GLESutil.loadShader(context, v);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int vertexShader;
        try {
            // compileShader has already deleted a shader that failed to compile, so only the
            // program is left to clean up here.
            vertexShader = compileShader(GL_VERTEX_SHADER, vertResource);
        } catch (OpenGLException e) {
            glDeleteProgram(program);
            throw e;
        }

        String fragResource = "";
        for (int f:fragmentShaderId) {
            try {
                fragResource += GLESutil.loadShader(context, f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int fragmentShader;
        try {
            fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragResource);
        } catch (OpenGLException e) {
            // The vertex shader compiled successfully and is still owned here, so it is deleted
            // together with the program before rethrowing.
            glDeleteShader(vertexShader);
            glDeleteProgram(program);
            throw e;
        }
        int[] linkStatus = new int[1];
        try {
            glAttachShader(program, fragmentShader);
            glAttachShader(program, vertexShader);
            shaders.add(fragmentShader);
            shaders.add(vertexShader);
        } catch (Exception e) {
            glDeleteProgram(program);
            throw new OpenGLException("compile program is fail.");
        }
        try {
            glLinkProgram(program);
            // The link status is read before the shaders are detached and deleted. A linked
            // program keeps its binary, so the shader objects are not needed afterwards.
            glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
            for (int shader : shaders) {
                try {
                    glDetachShader(program, shader);
                    glDeleteShader(shader);
                } catch (Exception e) {
                    glDeleteProgram(program);
                    throw new OpenGLException("attach shader is fail.");
                }
            }
            // The shaders have already been deleted on both paths, so a failed link leaves only
            // the program to delete before the exception.
            if (linkStatus[0] == 0) {
                glDeleteProgram(program);
                throw new OpenGLException("link program is fail.");
            }
        } catch (Exception e) {
            glDeleteProgram(program);
            throw new OpenGLException("link program is fail.");
        }
    }

    public ShaderProgram(String vertexShaderCode, String fragmentShaderCode)
            throws OpenGLException
    {
        Log.d("ShaderProgram",
                "ShaderProgram(String vertexShaderCode, String fragmentShaderCode)");

        GLResult.cleanErrors();
        program = GLResult.checkNewObject(glCreateProgram(), "glCreateProgram");
        // Each finally deletes its shader whether linking succeeds or throws. The outer catches
        // delete the program before rethrowing, so an OpenGLException or Error does not leave the
        // program behind.
        try {
            int vertexShader = compileShader(GL_VERTEX_SHADER, vertexShaderCode);
            try {
                int fragmentShader = compileShader(GL_FRAGMENT_SHADER,
                        fragmentShaderCode);
                try {
                    glAttachShader(program, vertexShader);
                    glAttachShader(program, fragmentShader);
                    glLinkProgram(program);
                    int[] linkStatus = new int[1];
                    glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
                    // The shaders are detached right after the status query, on success and on
                    // failure alike. The following check throws only after this cleanup has
                    // happened.
                    glDetachShader(program, fragmentShader);
                    glDetachShader(program, vertexShader);
                    if (linkStatus[0] == 0) {
                        throw new OpenGLException("link program is fail.");
                    }
                } finally {
                    glDeleteShader(fragmentShader);
                }
            } finally {
                glDeleteShader(vertexShader);
            }
        }catch (OpenGLException ex){
            glDeleteProgram(program);
            throw ex;
        }catch (Error ex){
            glDeleteProgram(program);
            throw ex;
        }
    }

    private static int compileShader(int type, String code)
            throws OpenGLException
    {
        // The new handle goes through GLResult.checkNewObject, with the shader type passed along
        // for its message.
        int shader = GLResult.checkNewObject(glCreateShader(type),
                "glCreateShader", type);
        glShaderSource(shader, code);
        glCompileShader(shader);
        int[] compileStatus = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, compileStatus, 0);
        // On a compile error the shader is deleted here, so a caller only ever has to clean up
        // handles that this method returned.
        if (compileStatus[0] == 0) {
            glDeleteShader(shader);
            throw new OpenGLException("Failed to compile shader.");
        }
        return shader;
    }

    public void release() { glDeleteProgram(program); }

    /**
     * Makes this program current for later draw calls. The setters below act on whichever program
     * is current, so attach must come first.
     */
    public void attach() { glUseProgram(program); }

    /**
     * Looks up the location once and caches it under the name. Calling again for the same name
     * overwrites the cached value with a fresh lookup.
     */
    public boolean enableUniformHandle(String name) throws OpenGLException
    {
        int handle = glGetUniformLocation(program, name);
        if (HANDLE_UNAVAILABLE != handle) {
            uniformLocationMap.put(name, handle);
            Log.d("ShaderProgram", String.format("enableUniformHandle() name:%s handle:%d",
                    name, handle));
            return true;
        }
        Log.d("ShaderProgram", "uniform handle is unavailable. name : " + name);
        return false;
    }

    public boolean enableAttribHandle(String name) throws OpenGLException
    {
        int handle = glGetAttribLocation(program, name);
        if (HANDLE_UNAVAILABLE != handle) {
            attribLocationMap.put(name, handle);
            // Turns on the vertex attribute array for this location at lookup time. Nothing in
            // this class turns it off again.
            glEnableVertexAttribArray(handle);
            Log.d("ShaderProgram",
                    String.format("enableAttribHandle() name:%s handle:%d", name, handle));
            return true;
        }
        Log.d("ShaderProgram",
                "attribute handle is unavailable. name : " + name);
        return false;
    }

    public int getUniformHandle(String name)
    {
        Integer value = uniformLocationMap.get(name);
        if (null != value) {
            return value.intValue();
        }
        return HANDLE_UNAVAILABLE;
    }

    public int getAttribHandle(String name)
    {
        Integer value = attribLocationMap.get(name);
        if (null != value) {
            return value.intValue();
        }
        return HANDLE_UNAVAILABLE;
    }

    public boolean setAttribute(String name, int size, FloatBuffer point)
    {
        int handle = getAttribHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            // Client-side array form: GL_FLOAT components, not normalized, stride 0 meaning
            // tightly packed. For example, size 3 reads x,y,z per vertex from the buffer.
            glVertexAttribPointer(handle, size, GL_FLOAT, false, 0, point);
            return true;
        }
        return false;
    }

    public boolean setAttribute(String name, int size, int type, int stride, int offset)
    {
        int handle = getAttribHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            // Buffer-object form: offset is a byte offset into the GL_ARRAY_BUFFER that is bound
            // when this is called, and stride is in bytes.
            glVertexAttribPointer(handle, size, type, false, stride, offset);
            return true;
        }
        return false;
    }

    public boolean setUniform(String name, boolean value)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            // GLSL bool uniforms are set through the integer call, so true becomes 1 and false
            // becomes 0.
            glUniform1i(handle, value ? 1 : 0);
            return true;
        }
        return false;
    }

    public boolean setUniform(String name, int value)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            glUniform1i(handle, value);
            return true;
        }
        return false;
    }

    public boolean setUniform(String name, float value0, float value1)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            glUniform2f(handle, value0, value1);
            return true;
        }
        return false;
    }

    public boolean setUniform(String name, float value0, float value1,
                              float value2, float value3)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            glUniform4f(handle, value0, value1, value2, value3);
            return true;
        }
        return false;
    }

    public boolean setUniform(String name, float value)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            glUniform1f(handle, value);
            return true;
        }
        return false;
    }

    public boolean setUniform(String name, FloatBuffer value)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            // Uploads a count of 1, so only one float is read from the buffer.
            glUniform1fv(handle, 1, value);
            return true;
        }
        return false;
    }

    public boolean setUniformMatrix3(String name, FloatBuffer m)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            // Transpose is false, so m must already be in column-major order, as
            // android.opengl.Matrix produces.
            glUniformMatrix3fv(handle, 1, false, m);
            return true;
        }
        return false;
    }

    public boolean setUniformMatrix3(String name, float[] m)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            glUniformMatrix3fv(handle, 1, false, m, 0);
            return true;
        }
        return false;
    }

    public boolean setUniformMatrix4(String name, float[] m)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            glUniformMatrix4fv(handle, 1, false, m, 0);
            return true;
        }
        Log.d("ShaderProgram", "Error. setUniformMatrix4(" + name + ")");
        return false;
    }

    public boolean setUniformMatrix4v(String name, float[] m)
    {
        int handle = getUniformHandle(name);
        if (HANDLE_UNAVAILABLE < handle) {
            // Sends one vec4 read from m starting at index 0 through glUniform4fv.
            glUniform4fv(handle, 1, m, 0);
            return true;
        }
        return false;
    }

    public int getProgram()
    {
        return program;
    }

    /**
     * A binding takes effect only at the next link, so link() has to be called after it.
     */
    public void bindAttribute(String name, int location)
    {
        glBindAttribLocation(program, location, name);
    }

    /**
     * Relinks the program and reports the result as the comparison of the status with GL_TRUE.
     */
    public boolean link()
    {
        glLinkProgram(program);
        int[] linkStatus = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
        return (linkStatus[0] != GL_TRUE);
    }
}
