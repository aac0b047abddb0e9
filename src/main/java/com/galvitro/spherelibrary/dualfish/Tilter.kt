/*
 * Draws a full-viewport quad into whatever target is bound. Each fragment samples the source
 * texture through the tilt matrix. tilt binds the shader, feeds it the quad, the texcoords, the
 * matrix and the texture, draws, then unbinds. Shader loading happens in the constructor on the GL
 * thread, and release frees the program.
 */
package com.galvitro.spherelibrary.dualfish

import android.content.Context
import android.opengl.GLES20
import com.galvitro.converterlibrary.utils.GLESUtils
import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.mathlibrary.math.Matrix4
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.spherelibrary.common.GLObjectInterface
import com.galvitro.spherelibrary.common.ShaderProgram
import com.galvitro.spherelibrary.common.Texture
import java.io.IOException

/**
 * Levels a stitched equirectangular frame: every output pixel looks up the source pixel whose
 * direction the tilt matrix turns onto it. Draws a full-viewport quad into the bound target.
 */
class Tilter @Throws(GLException::class) constructor(context: Context, private val isDrawToContext: Boolean) :
    GLObjectInterface {

    private val shader = TiltShader(context)
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * The four vertices make two triangles that cover the viewport.
     */
    private val quad = GLESUtils.makeFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Texcoords matched corner by corner to quad, so clip-space corner (-1, -1) samples (0, 0) and
     * (1, 1) samples (1, 1).
     */
    private val uv = GLESUtils.makeFloatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))

    fun tilt(source: Texture, tiltMatrix: Matrix3) {
        // The program must be in use before its attributes and uniforms are set.
        shader.attach()
        shader.setAttribute("a_Position", 2, quad)
        shader.setAttribute("a_UV", 2, uv)
        // Matrix4 puts the 3x3 rotation into a 4x4 matrix and lays it out column-major for the
        // uniform.
        shader.setUniformMatrix4("tiltMatrix", Matrix4(tiltMatrix).toFloatForUniform())
        source.active()
        shader.setUniform("u_Tex", source.samplerId)
        // Culling is off, so the strip is drawn whatever the winding of its triangles.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        shader.detach()
    }

    override fun release() {
        shader.release()
    }

    /**
     * The attribute and uniform names enabled here must match the ones tilt sets and the ones
     * declared in tilter.vsh and tilter.fsh.
     */
    private class TiltShader(context: Context) : ShaderProgram() {
        init {
            val vsh: String
            val fsh: String
            try {
                vsh = loadShaderFile(context, "tilter.vsh")
                fsh = loadShaderFile(context, "tilter.fsh")
            } catch (e: IOException) {
                // Wrapping the IOException lets the constructor fail with GLException only.
                throw GLException(e)
            }
            initShader(vsh, fsh)
            enableAttribHandle("a_Position")
            enableAttribHandle("a_UV")
            enableUniformHandle("tiltMatrix")
            enableUniformHandle("u_Tex")
        }
    }
}
