/*
 * Draws the still photo as a quad in clip space, fitted to the view with its aspect kept. It
 * ignores the matrices that draw receives. GL objects are made lazily in prepareDraw on the GL
 * thread. updateBitmap can be called from elsewhere: it only swaps the bitmap and raises a flag,
 * and prepareDraw then rebuilds the texture. After startFade, draw lowers the alpha each frame and
 * stops drawing once it reaches zero.
 */
package com.galvitro.spherelibrary.model

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.SystemClock
import com.galvitro.spherelibrary.common.BaseModel
import com.galvitro.spherelibrary.common.Texture
import com.galvitro.spherelibrary.common.TextureThumbnailObject
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The animation's still photo laid over the view, fitted to it with its aspect kept; startFade
 * fades it out over FADE_MILLIS. The matrices passed to draw are not used.
 */
class ThumbnailModel(
    private val context: Context,
    bitmap: Bitmap,
    private val viewWidth: Int,
    private val viewHeight: Int
) : BaseModel() {

    companion object {
        const val FADE_MILLIS = 500L
    }

    private var quad: TextureThumbnailObject? = null
    private var shader: ImageSphereShader? = null
    private var texture: Texture? = null
    private var bitmap: Bitmap? = bitmap
    /**
     * Set by updateBitmap and consumed by prepareDraw, so each new bitmap triggers one texture
     * rebuild.
     */
    private val isUpdateTexture = AtomicBoolean(false)
    /**
     * Zero means the fade has not started, and getAlpha stays at 1.
     */
    private var fadeStart = 0L

    fun updateBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        isUpdateTexture.set(true)
    }

    fun startFade() {
        fadeStart = SystemClock.uptimeMillis()
    }

    /** 1 until startFade, then falling linearly to 0. */
    fun getAlpha(now: Long = SystemClock.uptimeMillis()): Float {
        if (fadeStart == 0L) return 1f
        // For example, 250 ms after startFade the alpha is 1 - 250/500 = 0.5. After 500 ms it is
        // clamped to 0.
        return (1f - (now - fadeStart).toFloat() / FADE_MILLIS).coerceIn(0f, 1f)
    }

    override fun prepareDraw() {
        // compareAndSet consumes the flag once. Dropping the old texture here makes the line at
        // the end of this method upload the new bitmap.
        if (isUpdateTexture.compareAndSet(true, false)) {
            texture?.release()
            texture = null
        }
        if (quad == null) quad = TextureThumbnailObject()
        if (shader == null) {
            try {
                shader = ImageSphereShader(context)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        // A recycled bitmap is not uploaded. texture stays null, and draw returns until a usable
        // bitmap arrives.
        bitmap?.let { if (texture == null && !it.isRecycled) texture = Texture(it, Texture.TEXTURE_THUMB) }
    }

    override fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
        val alpha = getAlpha()
        // Once the fade has finished, nothing is drawn and the blend state is left untouched.
        if (alpha <= 0f) return
        val currentQuad = quad ?: return
        val currentShader = shader ?: return
        val currentTexture = texture ?: return
        // Identity projection and model matrices keep the quad in clip space, whatever matrices
        // the caller passes.
        val projection = FloatArray(16)
        val model = FloatArray(16)
        Matrix.setIdentityM(projection, 0)
        Matrix.setIdentityM(model, 0)
        val image = bitmap
        // The fit only shrinks one axis. For a 1080x1920 view (aspect 0.5625) and a 2:1 image,
        // imageAspect is larger, so y is scaled by 0.5625 / 2 = 0.28125 and the image spans the
        // full width.
        if (image != null && viewWidth > 0 && viewHeight > 0 && image.width > 0 && image.height > 0) {
            val viewAspect = viewWidth.toFloat() / viewHeight
            val imageAspect = image.width.toFloat() / image.height
            if (imageAspect > viewAspect) Matrix.scaleM(model, 0, 1f, viewAspect / imageAspect, 1f)
            else Matrix.scaleM(model, 0, imageAspect / viewAspect, 1f, 1f)
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        // Blending lets u_Alpha fade the photo over what was drawn before it. It is switched off
        // again at the end of draw.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        currentShader.attach()
        currentTexture.active()
        currentShader.applyTexture(currentTexture.samplerId)
        currentShader.applyAlpha(alpha)
        currentQuad.vertices.bind()
        currentShader.applyVertex()
        currentShader.applyMatrix(projection, model)
        currentQuad.draw()
        currentShader.detach()
        currentQuad.vertices.unbind()
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * After release, prepareDraw rebuilds the quad and shader, but bitmap is null, so there is no
     * texture and draw returns until updateBitmap supplies one.
     */
    override fun release() {
        quad?.release()
        texture?.release()
        shader?.release()
        quad = null
        texture = null
        shader = null
        bitmap = null
    }
}
