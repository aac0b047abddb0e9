/*
 * Wraps one GL texture object tied to a fixed texture unit and target. It is either a 2D texture,
 * filled from a bitmap when one is given, or an external OES texture for a SurfaceTexture. The
 * primary constructor generates the name and sets filtering and wrapping, and the secondary
 * constructors only fill in defaults. Call active() before drawing to select the unit and bind the
 * texture.
 */
package com.galvitro.spherelibrary.common

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import com.galvitro.mathlibrary.opengl.exception.GLResult

class Texture(bitmap: Bitmap?, filterMin : Int, filterMag : Int, wrapMode : Int, private val textureType : Int, private val textureUnit: Int) :
    GLObjectInterface {
    companion object {
        /**
         * Texture units are GL enum values; samplerId subtracts TEXTURE_SPHERE to get the index a
         * shader sampler needs.
         */
        const val TEXTURE_SPHERE = GLES20.GL_TEXTURE0
        const val TEXTURE_THUMB = GLES20.GL_TEXTURE2
        const val TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES

        fun createLinearTexture(textureUnit: Int = TEXTURE_SPHERE) : Texture {
            return Texture(null, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_TEXTURE_2D, textureUnit)
        }
    }

    val textureId: Int

    /**
     * textureId stays set after deletion, so the object must not be used once released.
     */
    override fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    constructor(bitmap: Bitmap, textureUnit: Int) : this(bitmap, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_TEXTURE_2D, textureUnit)
    constructor(bitmap: Bitmap, textureUnit: Int, filterMin : Int, filterMag : Int) : this(bitmap, filterMin, filterMag, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_TEXTURE_2D, textureUnit)
    /**
     * A unit alone gives an external OES texture with no storage, for use with newSurfaceTexture.
     */
    constructor(textureUnit: Int) : this(null, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, TEXTURE_EXTERNAL_OES, textureUnit)
    constructor(textureType: Int, textureUnit: Int) : this(null, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, textureType, textureUnit)

    init {
        GLResult.cleanErrors()
        textureId = IntArray(1).let {
            GLES20.glGenTextures(it.size, it, 0)
            GLResult.logError("glGenTexture", it.size)
            GLES20.glBindTexture(textureType, it[0])
            GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, filterMin.toFloat())
            GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, filterMag.toFloat())
            GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_S, wrapMode.toFloat())
            GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_T, wrapMode.toFloat())
            // A null or recycled bitmap leaves the texture without storage; FrameBufferObject
            // allocates it later with glTexImage2D.
            if (bitmap != null && !bitmap.isRecycled) {
                GLUtils.texImage2D(textureType, 0, bitmap, 0)
                GLResult.logError("texImage2D", it[0], bitmap)
            }
            it[0]
        }
    }
    /**
     * For example, TEXTURE_THUMB (GL_TEXTURE2) gives 2 and TEXTURE_SPHERE gives 0.
     */
    val samplerId get() = textureUnit - TEXTURE_SPHERE

    fun newSurfaceTexture() : SurfaceTexture {
        return SurfaceTexture(textureId)
    }


    fun active() {
        GLES20.glActiveTexture(textureUnit)
        GLES20.glBindTexture(textureType, textureId)
    }
}
