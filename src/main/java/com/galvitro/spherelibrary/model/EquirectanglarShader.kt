/*
 * Builds the shader program for the equirectangular mesh from two shader source files and
 * describes its interleaved vertex layout and matrix inputs.
 */
package com.galvitro.spherelibrary.model

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.spherelibrary.common.ShaderProgram
import java.io.IOException

class EquirectanglarShader @Throws(GLException::class) constructor(context: Context) : ShaderProgram() {

    companion object {

        private const val VIEW_VSH = "video.vsh"
        private const val VIEW_FSH = "video.fsh"
        private const val COLOR_PARAM_SIZE = 4
        /**
         * 3 floats × 32 bits / 8 = 12 bytes, so the UV pair starts right after the position in
         * each vertex.
         */
        private const val TEXTURE_PARAM_OFFSET = 3 * java.lang.Float.SIZE / java.lang.Byte.SIZE
        /**
         * 20 bytes per vertex: 3 position floats plus 2 UV floats, at 4 bytes each.
         */
        const val TILE_BUFFER_STRIDE = 20
    }

    init {
        val vertexShader: String
        val fragShader: String
        try {
            vertexShader = loadShaderFile(context, VIEW_VSH)
            fragShader = loadShaderFile(context, VIEW_FSH)
        } catch (e: IOException) {
            throw GLException(e)
        }
        initShader(vertexShader, fragShader)

        enableAttribHandle("a_Position")
        enableAttribHandle("a_UV")
        enableUniformHandle("u_MMatrix")
        enableUniformHandle("u_PMatrix")
        enableUniformHandle("u_Tex")

    }

    override fun applyMatrix(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
        // The given matrices are not used; new identity matrices are built and passed to the base
        // implementation on every call.
        val projection = FloatArray(16)
        val model = FloatArray(16)
        Matrix.setIdentityM(projection, 0)
        Matrix.setIdentityM(model, 0)
        super.applyMatrix(projection, model)
    }

    override fun applyVertex() {
        setAttribute("a_UV", 2, GLES20.GL_FLOAT, TILE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET)
        setAttribute("a_Position", 3, GLES20.GL_FLOAT, TILE_BUFFER_STRIDE, 0)
    }
}
