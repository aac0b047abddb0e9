/*
 * Renders decoded video frames on a sphere. A player writes into the Surface created here, the
 * frame-available listener raises a flag, and draw latches the newest frame into the external
 * texture. GL objects are created lazily in prepareDraw on the GL thread. updateTexture and
 * setTiltMatrix only set flags or fields, which the GL thread picks up at the next prepareDraw or
 * draw. The model matrix is turned by the clip's elevation and horizontal angles and then, when
 * set, by the tilt matrix.
 */
package com.galvitro.spherelibrary.model

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.Matrix
import android.view.Surface
import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.mathlibrary.math.Matrix4
import com.galvitro.spherelibrary.common.BaseModel
import com.galvitro.spherelibrary.common.Texture
import com.galvitro.spherelibrary.common.VideoModelInterface
import com.galvitro.spherelibrary.common.VideoSphereObject
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows equirectangular video frames from a SurfaceTexture on a sphere, turned by the clip's zenith
 * angles (degrees) and by the tilt matrix of the current frame. GL objects are made in prepareDraw.
 */
class VideoSphereModel(
    private val context: Context,
    private val elevationAngle: Float,
    private val horizontalAngle: Float
) : BaseModel(), VideoModelInterface {

    private var sphere: VideoSphereObject? = null
    private var shader: ImageSphereShader? = null
    private var texture: Texture? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    /**
     * Set by updateTexture. The next prepareDraw then tears down every GL object and builds new
     * ones, including a new Surface for the player.
     */
    private val isUpdateTexture = AtomicBoolean(false)
    /**
     * Raised by the SurfaceTexture listener and cleared by draw. Several frames arriving between
     * two draws lead to a single latch.
     */
    private val isFrameAvailable = AtomicBoolean(false)
    /**
     * Written by setTiltMatrix and read once per draw, so draw sees either the old matrix or the
     * new one whole.
     */
    @Volatile
    private var tilt: FloatArray? = null

    override fun prepareDraw() {
        if (isUpdateTexture.compareAndSet(true, false)) {
            clearObject()
        }
        if (sphere == null) sphere = VideoSphereObject()
        if (shader == null) {
            try {
                shader = ImageSphereShader(context, true)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        // The texture is created on texture unit 0 and supplies the SurfaceTexture that the
        // decoder renders into.
        if (texture == null) texture = Texture(GLES20.GL_TEXTURE0)
        // The SurfaceTexture and Surface are made once per texture. getSurface and
        // getVideoSurfaceTexture return null until the first prepareDraw and after release.
        if (surfaceTexture == null) {
            surfaceTexture = texture?.newSurfaceTexture()
            surfaceTexture?.setOnFrameAvailableListener { isFrameAvailable.set(true) }
            surface = Surface(surfaceTexture)
        }
    }

    override fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
        // The culling state is set before the null checks, so it stays set even when draw returns
        // early.
        GLES20.glCullFace(GLES20.GL_FRONT)
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        val currentSphere = sphere ?: return
        val currentShader = shader ?: return
        // rotateM post-multiplies, so modelMatrix becomes modelMatrix * Rx(-elevation) *
        // Rz(horizontal). Vertices are turned about z first, then about x. This changes the
        // caller's array in place.
        Matrix.rotateM(modelMatrix, 0, -elevationAngle, 1.0f, 0f, 0f)
        Matrix.rotateM(modelMatrix, 0, horizontalAngle, 0f, 0f, 1.0f)
        // Multiplying on the right (model * tilt) applies the tilt to vertices before the zenith
        // rotations. Both matrices are column-major, as android.opengl.Matrix expects.
        val model = tilt?.let {
            val out = FloatArray(16)
            Matrix.multiplyMM(out, 0, modelMatrix, 0, it, 0)
            out
        } ?: modelMatrix
        currentShader.attach()
        texture?.let {
            it.active()
            // updateTexImage runs only when a frame has arrived, with the texture active on the GL
            // thread. Otherwise the last frame stays bound.
            if (isFrameAvailable.compareAndSet(true, false)) {
                surfaceTexture?.updateTexImage()
            }
            currentShader.applyTexture(it.samplerId)
        }
        // Video is always drawn opaque.
        currentShader.applyAlpha(1f)
        currentSphere.vertices.bind()
        currentShader.applyVertex()
        currentShader.applyMatrix(projectionMatrix, model)
        currentSphere.draw()
        currentShader.detach()
        currentSphere.vertices.unbind()
    }

    /** The rotation that levels the current frame; applied from the next draw on. */
    fun setTiltMatrix(tiltMatrix: Matrix3) {
        tilt = Matrix4(tiltMatrix).toFloatForUniform()
    }

    /**
     * Every object is released and nulled, so the next prepareDraw builds fresh ones.
     */
    private fun clearObject() {
        sphere?.release()
        texture?.release()
        surfaceTexture?.release()
        surface?.release()
        shader?.release()
        sphere = null
        texture = null
        surfaceTexture = null
        surface = null
        shader = null
    }

    override fun release() {
        clearObject()
    }

    override fun getVideoSurfaceTexture(): SurfaceTexture? = surfaceTexture

    override fun updateTexture() {
        isUpdateTexture.set(true)
    }

    override fun getSurface(): Surface? = surface
}
