/*
 * Compiles a sphere program from one vertex shader and one of two fragment shaders. It registers
 * the attribute and uniform handles that the models set each frame. Models attach the program,
 * then call applyAlpha together with ShaderProgram's texture, vertex and matrix setters.
 */
package com.galvitro.spherelibrary.model

import android.content.Context
import android.opengl.GLES20
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.spherelibrary.common.ShaderProgram
import java.io.IOException

/**
 * Draws a textured sphere or tile with the camera's matrices: a bitmap texture, or with
 * isExternal the video decoder's external texture. u_Alpha fades the result.
 */
class ImageSphereShader @Throws(GLException::class) constructor(context: Context, isExternal: Boolean = false) :
    ShaderProgram() {

    companion object {
        private const val VSH = "image_sphere.vsh"
        private const val FSH = "image_sphere.fsh"
        private const val FSH_EXTERNAL = "video_sphere.fsh"
        private const val ALPHA = "u_Alpha"
    }

    init {
        val vertexShader: String
        val fragShader: String
        try {
            vertexShader = loadShaderFile(context, VSH)
            // Only the fragment shader differs between the bitmap and external-texture variants,
            // so both share the same attributes and matrices.
            fragShader = loadShaderFile(context, if (isExternal) FSH_EXTERNAL else FSH)
        } catch (e: IOException) {
            throw GLException(e)
        }
        initShader(vertexShader, fragShader)
        // Handles must be enabled here before getUniformHandle and the apply methods can find them
        // by name.
        enableAttribHandle(ATTRIBUTE_POSITION)
        enableAttribHandle(ATTRIBUTE_UV)
        enableUniformHandle(ATTRIBUTE_MODEL_MATRIX)
        enableUniformHandle(ATTRIBUTE_PROJECTION_MATRIX)
        enableUniformHandle(VARYING_TEXTURE)
        enableUniformHandle(ALPHA)
    }

    /**
     * glUniform1f acts on the program in use, so attach must come first. alpha is in 0..1, where 1
     * is opaque.
     */
    fun applyAlpha(alpha: Float) {
        GLES20.glUniform1f(getUniformHandle(ALPHA), alpha)
    }
}
