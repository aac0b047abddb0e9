/*
 * Turns a dual fisheye video stream into a tilt-corrected equirectangular image on the GPU.
 * Construction calls into GLES: it converts both lens mapping buffers and builds the stitcher and
 * tilter. It also creates the stitched texture on unit 1 and framebuffers of destWidth by
 * destWidth / 2. prepareDraw must run before draw, because it lazily creates the external OES
 * texture on unit 0 and the SurfaceTexture and Surface exposed through getSurface. Each draw
 * latches a newly arrived frame and stitches it into the stitched texture through
 * stitchingFramebuffer. It then tilts that texture with a sensor matrix looked up from frameIndex.
 */
package com.galvitro.spherelibrary.dualfish

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface

import com.galvitro.exiflibrary.dualfish.accelsensor.AccelSensorStreamEmbedded
import com.galvitro.exiflibrary.dualfish.common.UVMappingBuffers
import com.galvitro.converterlibrary.utils.GLESUtils
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.spherelibrary.common.BaseModel
import com.galvitro.spherelibrary.common.FrameBufferObject
import com.galvitro.spherelibrary.common.Texture
import com.galvitro.spherelibrary.common.VideoModelInterface

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

open class DualFishEyeToEquirectangularModel @Throws(GLException::class) constructor(
    protected val tiltInfo: AccelSensorStreamEmbedded,
    context: Context,
    width: Int,
    aUVMappingBuffers: UVMappingBuffers,
    bUVMappingBuffers: UVMappingBuffers,
    isDrawToContext: Boolean
) : BaseModel(), VideoModelInterface {

    var surfaceTexture: SurfaceTexture? = null

    var texture: Texture? = null

    private var surface: Surface? = null

    /**
     * Read once per draw to compute the sensor timestamp; this class never advances it.
     */
    var frameIndex: AtomicInteger = AtomicInteger()

    var isUpdateTexture = AtomicBoolean(false)

    /**
     * Set from the SurfaceTexture frame callback and cleared in draw by compareAndSet, so each
     * notification triggers at most one updateTexImage.
     */
    var isFrameAvailable = AtomicBoolean(false)

    protected var stitcher = DualFishStitcher(
        context,
        convertBuffers(aUVMappingBuffers),
        convertBuffers(bUVMappingBuffers)
    )

    protected var tilter = Tilter(context, isDrawToContext)

    protected val stitched = Texture.createLinearTexture(GLES20.GL_TEXTURE1)
    protected val stMatrix = FloatArray(16)

    /**
     * Clamped to GL_MAX_TEXTURE_SIZE: a requested 8192 on a device reporting 4096 gives 4096, so
     * both framebuffers are 4096 by 2048.
     */
    protected val destWidth = getAdequateWidth(width)
    protected var stitchingFramebuffer = FrameBufferObject(
        destWidth,
        destWidth shr 1, stitched
    )
    /**
     * When drawing to the current context, no destination framebuffer is allocated, so release
     * skips it.
     */
    private var destFramebuffer = if (isDrawToContext) null else FrameBufferObject(
        destWidth,
        destWidth shr 1,
        stitched
    )

    companion object {

        @Throws(IOException::class, GLException::class)
        fun createForContext(
            context: Context,
            width: Int,
            aUVMappingBuffers: UVMappingBuffers,
            bUVMappingBuffers: UVMappingBuffers,
            accelSensorStreamEmbedded: AccelSensorStreamEmbedded
        ): DualFishEyeToEquirectangularModel {
            return DualFishEyeToEquirectangularModel(
                accelSensorStreamEmbedded,
                context,
                width,
                aUVMappingBuffers,
                bUVMappingBuffers,
                true
            )
        }

        // About 0.889; it scales each t before the flip in convertBuffers.
        private val EFFECTIVE_HEIGHT = 128.0 / 144

        /**
         * convert Texcoord. keep s(x), reverse t(y) and scale it by EFFECTIVE_HEIGHT.
         */
        private fun convertBuffers(uvMappingBuffers: UVMappingBuffers): UVMappingBuffers {
            val texcoords = uvMappingBuffers.texcoords

            // Each s, t pair becomes four floats, so n source floats become 2n. Relative get
            // leaves the source buffer's position at its limit. For example, t = 0.5 becomes 1 -
            // 0.5 * 0.889 ≈ 0.556.
            val temp = FloatArray(texcoords.limit() * 2)
            var i = 0
            while (texcoords.position() < texcoords.limit()) {
                temp[i++] = texcoords.get() // x->s
                temp[i++] =
                    (1.0 - texcoords.get() * EFFECTIVE_HEIGHT).toFloat() // y->t = 1 - y * EFFECTIVE_HEIGHT
                temp[i++] = 0f // dummy tex-r
                temp[i++] = 1f // dummy tex-q
            }

            return UVMappingBuffers(
                uvMappingBuffers.vertices,
                GLESUtils.makeFloatBuffer(temp),
                uvMappingBuffers.indices
            )
        }

        fun getAdequateWidth(width: Int): Int {
            val maxTextureSize = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)
            return if (width > maxTextureSize[0]) maxTextureSize[0] else width
        }
    }

    override fun getVideoSurfaceTexture(): SurfaceTexture? {
        return surfaceTexture
    }

    override fun prepareDraw() {
        // Both checks make prepareDraw idempotent; because release does not clear these fields, it
        // will not rebuild them after release.
        if (texture == null) {
            texture = Texture(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE0
            )
        }

        if (surfaceTexture == null) {
            surfaceTexture = texture?.newSurfaceTexture()
            // The SurfaceTexture callback can arrive on another thread, so it only sets a flag,
            // and the texture update waits for draw on the GL thread.
            surfaceTexture?.setOnFrameAvailableListener {
                isFrameAvailable.set(
                    true
                )
            }
            surface = Surface(surfaceTexture)
        }
    }

    override fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
        // With no texture yet, because prepareDraw has not run, draw does nothing.
        texture?.let { tex ->
            if (isFrameAvailable.compareAndSet(true, false)) {
                surfaceTexture?.let {
                    it.updateTexImage()
                    // stMatrix keeps the last transform, so draws with no new frame reuse both the
                    // old image and its matrix.
                    it.getTransformMatrix(stMatrix)
                }
            }
            // stitch
            GLES20.glViewport(0, 0, stitchingFramebuffer.width, stitchingFramebuffer.height)
            stitchingFramebuffer.enable()
            stitcher.stitch(tex, stMatrix)
            stitchingFramebuffer.disable()
            GLES20.glViewport(0, 0, destWidth, destWidth shr 1)
            // tilt(flatten)
            val frameIndex = frameIndex.get()
            val baseRate = tiltInfo.getBaseRate()
            val timeStamp = frameIndex * baseRate / 1000 // timestamp
            val tiltDegree =
                tiltInfo.acquireTiltMatrix(timeStamp, -1, 0)
            tilter.tilt(
                stitched,
                tiltDegree
            )
        }
    }

    override fun updateTexture() {
        isUpdateTexture.set(true)
    }

    override fun getSurface(): Surface? {
        return surface
    }

    override fun release() {
        texture?.release()
        surface?.release()
        surfaceTexture?.release()
        stitcher.release()
        tilter.release()
        stitched.release()
        stitchingFramebuffer.release()
        destFramebuffer?.release()
    }
}
