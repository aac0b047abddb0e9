/*
 * Compiles the dual-fisheye sphere shader and feeds it the per-vertex and per-frame data. Each
 * vertex holds 8 floats, or 32 bytes: a 3-float position, two 2-float texture coordinates for the
 * A and B lenses, and a 1-float blend weight. applyVertex maps these to attributes by byte offset.
 * The uniform setters pass the model, projection, SurfaceTexture and tilt matrices, the texture
 * sampler and the full-range flag. attach must come first, and the vertex buffer must be bound
 * before applyVertex.
 */
package com.galvitro.spherelibrary.dualfish

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.mathlibrary.math.Matrix4
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.spherelibrary.common.ShaderProgram
import java.io.IOException

internal class DualFishSphereShader @Throws(GLException::class) constructor(context: Context) :
        ShaderProgram() {

    companion object {
        private val VSH_FILE = "dualfish_movieprime.vsh"
        private val FSH_FILE = "dualfish_movieprime.fsh"

        private val ATTRIB_POSITION = "a_Position"
        private val ATTRIB_UV_1 = "texcoord1"
        private val ATTRIB_UV_2 = "texcoord2"
        private val ATTRIB_BLEND = "blend"
        private val MODEL_MATRIX = "u_MMatrix"
        private val PROJECTION_MATRIX = "u_PMatrix"
        private val ST_MATRIX = "u_STMatrix"
        private val TEXTURE = "u_Tex"
        private val FULL_RANGE = "fullRange"
        private val ATTRIB_TILT_MATRIX = "tiltMatrix"

        private val UNIT_SIZE = 4
        private val MATRIX_SIZE = 16
        private val VERTEX_SIZE = 8
        const val BLEND_PARAM_SIZE = 1

        // Offsets and stride in bytes
        const val VERTEX_PARAM_OFFSET = 0
        /**
         * Position takes 3 floats × 4 bytes = 12 bytes, so the first UV pair starts at 12, the
         * second at 12 + 8 = 20 and the blend at 28, and the stride is 28 + 4 = 32.
         */
        const val TEXTURE_1_PARAM_OFFSET = 12
        const val TEXTURE_2_PARAM_OFFSET = 20
        const val BLEND_PARAM_OFFSET = 28

        const val SPHERE_BUFFER_STRIDE = 32
    }

    /**
     * Reused buffer that receives the SurfaceTexture transform, so no array is allocated per
     * frame.
     */
    private val stMatrix = FloatArray(MATRIX_SIZE)
    /**
     * These getters look up the handle again on each access and do not cache it.
     */
    private val uvHandle1: Int
        get() = getAttribHandle(ATTRIB_UV_1)
    private val uvHandle2: Int
        get() = getAttribHandle(ATTRIB_UV_2)
    private val vertexHandle: Int
        get() = getAttribHandle(ATTRIB_POSITION)
    private val blendHandle: Int
        get() = getAttribHandle(ATTRIB_BLEND)

    /**
     * Shader loading errors are turned into GLException, so a constructor caller sees one
     * exception type. Each name is registered before it can be set later.
     */
    init {
        val vsh: String
        val fsh: String
        try {
            vsh = loadShaderFile(context, VSH_FILE)
            fsh = loadShaderFile(context, FSH_FILE)
        } catch (e: IOException) {
            throw GLException(e)
        }
        initShader(vsh, fsh)
        enableAttribHandle(ATTRIB_POSITION)
        enableAttribHandle(ATTRIB_UV_1)
        enableAttribHandle(ATTRIB_UV_2)
        enableUniformHandle(MODEL_MATRIX)
        enableUniformHandle(ST_MATRIX)
        enableUniformHandle(PROJECTION_MATRIX)
        enableUniformHandle(TEXTURE)
        enableUniformHandle(FULL_RANGE)
        enableAttribHandle(ATTRIB_BLEND)
        // The tilt matrix is a uniform, even though its constant carries the ATTRIB prefix.
        enableUniformHandle(ATTRIB_TILT_MATRIX)
    }

    override fun applyVertex() {
        val vertexStride = SPHERE_BUFFER_STRIDE
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT,
                false, vertexStride, VERTEX_PARAM_OFFSET)

        val uvStride = SPHERE_BUFFER_STRIDE
        GLES20.glVertexAttribPointer(uvHandle1, 2, GLES20.GL_FLOAT,
                false, uvStride, TEXTURE_1_PARAM_OFFSET)
        GLES20.glVertexAttribPointer(uvHandle2, 2, GLES20.GL_FLOAT,
                false, uvStride, TEXTURE_2_PARAM_OFFSET)

        val blendStride = SPHERE_BUFFER_STRIDE
        GLES20.glVertexAttribPointer(blendHandle, 1, GLES20.GL_FLOAT,
                false, blendStride, BLEND_PARAM_OFFSET)
    }

    /**
     * Converts the 3×3 tilt matrix to a 4×4 uniform first, then uploads all three matrices.
     */
    fun applyMatrix(tiltMatrix3: Matrix3, projectionMatrix: FloatArray, modelMatrix: FloatArray) {
        val tiltMatrixArray = setTiltMatrix(tiltMatrix3)
        setUniformMatrix4(MODEL_MATRIX, modelMatrix)
        setUniformMatrix4(PROJECTION_MATRIX, projectionMatrix)
        setUniformMatrix4(ATTRIB_TILT_MATRIX, tiltMatrixArray)
    }

    fun getTextureHandle(): Int {
        return getUniformHandle(TEXTURE)
    }

    fun updateTransformMatrix(texture: SurfaceTexture) {
        texture.getTransformMatrix(stMatrix)
        setUniformMatrix4(ST_MATRIX, stMatrix)
    }

    fun setFullRange(fullRange: Boolean) {
        setUniform(FULL_RANGE, fullRange)
    }

    /**
     * Post-multiplies the tilt by a fixed quarter-turn about the x axis: the rows (1,0,0),
     * (0,0,-1), (0,1,0) leave x unchanged and exchange y and z with one sign change.
     */
    private fun setTiltMatrix(tiltMatrix3: Matrix3): FloatArray {
        val flipMatrix = Matrix3(
                1.0, 0.0, 0.0,
                0.0, 0.0, -1.0,
                0.0, 1.0, 0.0)
        return Matrix4(tiltMatrix3.multi(flipMatrix)).toFloatForUniform()
    }
}
