/*
 * Compiles and links a vertex and fragment shader pair into a GL program, then caches attribute
 * and uniform locations by name so the setters can find them without querying GL. The expected
 * order is initShader (its source can come from loadShaderFile), then attach, then
 * enableAttribHandle or enableUniformHandle for each name, then applyVertex, applyMatrix,
 * applyTexture and the set methods before drawing. Setters given an unregistered name return
 * false, except setUniformMatrix4, which throws a GLException.
 */
package com.galvitro.spherelibrary.common

import android.content.Context
import android.opengl.GLES20.*
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.mathlibrary.opengl.exception.GLResult
import java.io.InputStreamReader
import java.nio.FloatBuffer
import kotlin.properties.Delegates

open class ShaderProgram() : GLObjectInterface {
    companion object {
        const val ATTRIBUTE_MODEL_MATRIX = "u_MMatrix"
        const val ATTRIBUTE_PROJECTION_MATRIX = "u_PMatrix"
        const val ATTRIBUTE_POSITION = "a_Position"
        const val ATTRIBUTE_UV = "a_UV"
        const val VARYING_TEXTURE = "u_Tex"
        const val ATTRIB_TILT_MATRIX = "tiltMatrix"

        /**
         * Matches the -1 that glGetAttribLocation and glGetUniformLocation return for an unknown
         * name, and is also what the lookup helpers return for a name that was never cached.
         */
        private const val HANDLE_UNAVAILABLE = -1
    }

    private var program : Int = HANDLE_UNAVAILABLE
    /**
     * Delegates.notNull makes a read before initShader assigns these throw IllegalStateException.
     */
    private var vShader : Int by Delegates.notNull()
    private var fShader : Int by Delegates.notNull()

    /**
     * Only enableAttribHandle and enableUniformHandle fill these maps; the setters treat any name
     * missing here as handle -1.
     */
    private val attribLocationMap = HashMap<String, Int>()
    private val uniformLocationMap = HashMap<String, Int>()

    override fun release() {
        if (program == HANDLE_UNAVAILABLE) return
        glDeleteProgram(program)
        program = HANDLE_UNAVAILABLE
    }

    fun initShader(vertexShaderCode : String, fragmentShaderCode : String) {
        GLResult.cleanErrors()
        program = glCreateProgram().let {
            GLResult.checkNewObject(it, "glCreateProgram")
        }
        // Shaders are deleted once linked; the program is deleted if anything fails.
        try {
            // The nested try/finally blocks delete only shaders that compiled, so if the fragment
            // shader fails, the vertex shader is still deleted.
            vShader = compileShader(GL_VERTEX_SHADER, vertexShaderCode)
            try {
                fShader = compileShader(GL_FRAGMENT_SHADER, fragmentShaderCode)
                try {
                    glAttachShader(program, vShader)
                    glAttachShader(program, fShader)
                    glLinkProgram(program)
                    val linkStatus = IntArray(1)
                    glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0)
                    // A linked program keeps its executable after detaching, so the deletes below
                    // can free the shader objects at once.
                    glDetachShader(program, fShader)
                    glDetachShader(program, vShader)

                    if (linkStatus[0] == 0) {
                        throw GLException("link program is fail.")
                    }
                }
                finally {
                    glDeleteShader(fShader)
                }
            }
            finally {
                glDeleteShader(vShader)
            }
        } catch (e : GLException) {
            // Only a GLException or an Error reaches these handlers, and each is rethrown after
            // the program is deleted.
            glDeleteProgram(program)
            throw e
        } catch (err : Error) {
            glDeleteProgram(program)
            throw err
        }
    }

    /**
     * Reads the whole asset as UTF-8 text; use closes the reader, and with it the stream, even if
     * reading throws.
     */
    fun loadShaderFile(context : Context, fileName : String) : String {
        val inputStream = context.assets.open(fileName)
        val reader = InputStreamReader(inputStream, Charsets.UTF_8)
        return reader.use { it.readText() }
    }

    /**
     * samplerId is a texture-unit index such as Texture.samplerId, for example 2 for GL_TEXTURE2,
     * not a texture id.
     */
    fun applyTexture(samplerId : Int) {
        setUniform(VARYING_TEXTURE, samplerId)
    }

    open fun applyVertex() {
        // These are byte offsets into the bound vertex buffer: 5 floats (20 bytes) per vertex,
        // position at byte 0 and UV at byte 12.
        setAttribute(ATTRIBUTE_UV, 2, GL_FLOAT, TextureSphereObject.SPHERE_BUFFER_STRIDE, TextureSphereObject.TEXTURE_PARAM_OFFSET)
        setAttribute(ATTRIBUTE_POSITION, 3, GL_FLOAT, TextureSphereObject.SPHERE_BUFFER_STRIDE, 0)
    }

    open fun applyMatrix(projectionMatrix : FloatArray, modelMatrix: FloatArray) {
        setUniformMatrix4(ATTRIBUTE_MODEL_MATRIX, modelMatrix)
        setUniformMatrix4(ATTRIBUTE_PROJECTION_MATRIX, projectionMatrix)
    }

    fun attach() {
        glUseProgram(program)
    }

    fun detach() {
        glUseProgram(0)
    }

    fun enableAttribHandle(name : String) {
        // Needs a linked program. It caches the location and enables its array in one step, and
        // setAttribute for this name returns false until it runs.
        val handle = glGetAttribLocation(program, name)
        if (handle == HANDLE_UNAVAILABLE) {
            throw GLException("attribute handle is unavailable. name : $name")
        }
        attribLocationMap[name] = handle
        glEnableVertexAttribArray(handle)
    }

    fun enableUniformHandle(name : String) {
        val handle = glGetUniformLocation(program, name)
        if (handle == HANDLE_UNAVAILABLE) {
            throw GLException("uniform handle is unavailable. name : $name")
        }
        uniformLocationMap[name] = handle
    }

    internal fun setAttribute(name : String, size : Int, type: Int, stride : Int, offset : Int) : Boolean {
        val handle = getAttribHandle(name)
        // A negative handle means the name was never registered; the strict comparison lets
        // location 0 through.
        return if (HANDLE_UNAVAILABLE < handle) {
            glVertexAttribPointer(handle,
                size, type, false,
                stride, offset)
            true
        } else {
            false
        }
    }

    fun setAttribute(name : String, paramSize : Int, value: FloatBuffer) : Boolean {
        val handle = getAttribHandle(name)
        return if (HANDLE_UNAVAILABLE < handle) {
            // Stride 0 means value holds tightly packed floats, paramSize per vertex, read from
            // client memory.
            glVertexAttribPointer(handle,
                paramSize, GL_FLOAT, false,
                0, value)
            true
        } else {
            false
        }
    }

    fun setUniform(name : String, value : Boolean) : Boolean {
        val handle = getUniformHandle(name)
        return if (HANDLE_UNAVAILABLE < handle) {
            glUniform1i(handle, if (value) 1 else 0)
            true
        } else {
            false
        }
    }

    fun setUniform(name : String, value: Int) : Boolean {
        val handle = getUniformHandle(name)
        return if (HANDLE_UNAVAILABLE < handle) {
            glUniform1i(handle, value)
            true
        } else {
            false
        }
    }

    fun setUniformMatrix3(name : String, value: FloatBuffer) : Boolean {
        val handle = getUniformHandle(name)
        return if (HANDLE_UNAVAILABLE < handle) {
            glUniformMatrix3fv(handle, 1, false, value)
            true
        } else {
            false
        }
    }

    fun setUniformMatrix4(name: String, value: FloatArray) {
        val handle = getUniformHandle(name)
        // Unlike the other setters, a missing matrix uniform throws instead of returning false.
        if (handle <= HANDLE_UNAVAILABLE) {
            throw GLException("attribute handle is unavailable. name : $name")
        }
        // One matrix, not transposed: value must hold a column-major 4×4 matrix starting at index
        // 0.
        glUniformMatrix4fv(handle, 1, false, value, 0)
    }

    internal fun getUniformHandle(name : String) : Int {
        return uniformLocationMap[name] ?: HANDLE_UNAVAILABLE
    }

    internal fun getAttribHandle(name : String) : Int {
        return attribLocationMap[name] ?: HANDLE_UNAVAILABLE
    }

    private fun compileShader(type: Int, sourceCode : String) : Int {
        val shader = glCreateShader(type).let {
            GLResult.checkNewObject(it, "glCreateShader", type)
        }
        glShaderSource(shader, sourceCode)
        glCompileShader(shader)
        val compileStatus = IntArray(1)
        glGetShaderiv(shader, GL_COMPILE_STATUS, compileStatus, 0)
        // A failed compile deletes the shader before throwing, so the caller never gets a failed
        // shader handle.
        if (compileStatus[0] == 0) {
            glDeleteShader(shader)
            throw GLException("Failed to Compile Shader.")
        }
        return shader
    }

}
