/*
 * Renders a dual-fisheye video frame onto a textured sphere through the OpenGL ES 2.0 pipeline.
 * prepareDraw lazily builds the sphere mesh, the shader, an external texture and the
 * SurfaceTexture/Surface pair that a producer writes frames into, and draw then latches the newest
 * frame and issues the sphere draw call. Two atomic flags connect other threads to the GL thread:
 * updateTexture asks for a full teardown and rebuild on the next prepareDraw, and the
 * frame-available listener tells draw to call updateTexImage. prepareDraw must run on the GL
 * thread before draw.
 */
package com.galvitro.spherelibrary.dualfish

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import com.galvitro.exiflibrary.dualfish.accelsensor.AccelSensorStreamEmbedded
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.spherelibrary.common.BaseModel
import com.galvitro.spherelibrary.common.Texture
import com.galvitro.spherelibrary.common.VideoModelInterface
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Owns every GL resource of the sphere and releases them together in clearObject.
 */
internal class DualFishSphereModel(
        private val context: Context,
        private val dualFishParameters: DualFishParameters
) : BaseModel(), VideoModelInterface {

    private var dualFishTextureSphereObject: DualFishToSphereObject? = null
    private var dualFishSphereShader: DualFishSphereShader? = null
    private var surfaceTexture: SurfaceTexture? = null
    var texture: Texture? = null
    private var surface: Surface? = null
    /**
     * Set by updateTexture and consumed by prepareDraw, so a rebuild happens once per request.
     */
    private val isUpdateTexture = AtomicBoolean(false)
    /**
     * Set from the SurfaceTexture listener and cleared by draw, so updateTexImage runs only when a
     * new frame has arrived.
     */
    private val isFrameAvailable = AtomicBoolean(false)
    private val accelSensorStreamEmbedded: AccelSensorStreamEmbedded = dualFishParameters.accelSensorStreamEmbedded

    /**
     * Each null member is recreated, so after clearObject this call rebuilds everything; because
     * initShader catches its exception, a failed shader stays null and creation is retried on the
     * next call.
     */
    override fun prepareDraw() {
        if (isUpdateTexture.compareAndSet(true, false)) {
            clearObject()
        }
        if (dualFishTextureSphereObject == null) {
            dualFishTextureSphereObject = DualFishToSphereObject(dualFishParameters)
        }
        if (dualFishSphereShader == null) {
            initShader()
        }

        if (texture == null) {
            texture = Texture(GLES20.GL_TEXTURE0)
        }
        if (surfaceTexture == null) {
            // The Surface wraps the same SurfaceTexture, so frames written through getSurface land
            // in this texture.
            surfaceTexture = texture?.newSurfaceTexture()
            surfaceTexture?.setOnFrameAvailableListener { isFrameAvailable.set(true) }
            surface = Surface(surfaceTexture)
        }
    }

    /**
     * Draws nothing unless both the shader and the sphere object exist.
     */
    override fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
        // Front faces are culled, so only triangles wound the other way are drawn.
        GLES20.glCullFace(GLES20.GL_FRONT)
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        dualFishSphereShader?.let { shader ->
            dualFishTextureSphereObject?.let { dualFishTextureSphereObject ->
                shader.attach()
                shader.setFullRange(true)
                texture?.let {
                    it.active()
                    GLES20.glUniform1i(shader.getTextureHandle(), it.samplerId)
                    // compareAndSet clears the flag as it is read, so a frame that arrives during
                    // the update sets it again for the next draw.
                    if (isFrameAvailable.compareAndSet(true, false)) {
                        surfaceTexture?.let { surfaceTexture ->
                            surfaceTexture.updateTexImage()
                            // The transform matrix is refreshed only with a new frame, so the
                            // shader keeps the previous one otherwise.
                            shader.updateTransformMatrix(surfaceTexture)
                        }
                    }
                    shader.applyTexture(it.samplerId)
                }

                dualFishTextureSphereObject.sphereVertices.bind()
                shader.applyVertex()
                shader.applyMatrix(
                        accelSensorStreamEmbedded.acquireTiltMatrixForPlay(0, -1, 0),
                        projectionMatrix,
                        modelMatrix
                )
                dualFishTextureSphereObject.draw()
                shader.detach()
                // The vertex buffer stays bound until after the draw, because applyVertex's
                // attribute offsets refer to it.
                dualFishTextureSphereObject.sphereVertices.unbind()
            }
        }
    }

    override fun getVideoSurfaceTexture(): SurfaceTexture? {
        Timber.d("getSurfaceTexture()")
        return null
    }

    override fun release() {
        clearObject()
    }

    override fun getSurface(): Surface? {
        return surface
    }

    override fun updateTexture() {
        isUpdateTexture.set(true)
    }

    private fun initShader() {
        try {
            dualFishSphereShader = DualFishSphereShader(context)

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Releases each resource, then nulls every field so prepareDraw sees them as missing and
     * creates them again.
     */
    private fun clearObject() {
        texture?.let {
            it.release()
        }
        surfaceTexture?.let {
            it.release()
        }
        surface?.let {
            it.release()
        }

        dualFishSphereShader?.let {
            it.release()
        }
        dualFishTextureSphereObject?.let {
            it.release()
        }
        dualFishTextureSphereObject = null
        dualFishSphereShader = null
        texture = null
        surfaceTexture = null
        surface = null
    }
}
