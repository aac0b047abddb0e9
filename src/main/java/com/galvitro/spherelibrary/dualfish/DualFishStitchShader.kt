package com.galvitro.spherelibrary.dualfish

import android.content.Context
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.spherelibrary.common.ShaderProgram
import java.io.IOException

/**
 * Stitches the two fisheye images of a video frame into one equirectangular image: each vertex
 * carries its texcoord in lens A and in lens B, and the fragment blends them across the seam.
 */
class DualFishStitchShader @Throws(GLException::class) constructor(context: Context) : ShaderProgram() {
    init {
        val vsh: String
        val fsh: String
        try {
            vsh = loadShaderFile(context, "dualfish_stitch.vsh")
            fsh = loadShaderFile(context, "dualfish_stitch.fsh")
        } catch (e: IOException) {
            throw GLException(e)
        }
        initShader(vsh, fsh)
        enableAttribHandle("position")
        enableAttribHandle("texcoordA")
        enableAttribHandle("texcoordB")
        enableUniformHandle("stMatrix")
        enableUniformHandle("texture")
        enableUniformHandle("fullRange")
    }
}
