/*
 * Receives decoded video frames through a SurfaceTexture and redraws each into whichever EGL
 * surface is current. The no-argument constructor builds its own external-OES texture and
 * pass-through shader. The dual-fisheye constructor takes the surface and texture from the
 * stitching model and hands drawing to it. Either way, the frame listener sets frameAvailable
 * under frameSyncObject, awaitNewImage waits for that flag and clears it, and then drawImage
 * draws; per frame the caller runs that pair with the GL context current. release frees what the
 * chosen path made.
 */
package com.galvitro.convertlibrary.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.view.Surface
import com.galvitro.converterlibrary.utils.GLESUtils
import com.galvitro.exiflibrary.dualfish.affine.AffineTableConverter
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.spherelibrary.dualfish.DualFishEyeToEquirectangularModel

/**
 * The decoder's output surface. Each decoded frame arrives in an external texture; awaitNewImage
 * waits for it and drawImage draws it into the current EGL surface: as it is, or for a
 * dual-fisheye clip stitched into an equirectangular frame and levelled by the clip's tilt data.
 * Must be created on the thread that holds the encoder's EGL context.
 */
class OutputSurface private constructor(private val model: DualFishEyeToEquirectangularModel?) {

    companion object {
        /**
         * Longest wait for one frame in awaitNewImage: 2.5 seconds.
         */
        private const val TIMEOUT_MS = 2500L
        private const val VERTEX_SHADER = """
            uniform mat4 uSTMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = (uSTMatrix * aTextureCoord).xy;
            }
        """
        /**
         * samplerExternalOES needs the GL_OES_EGL_image_external extension, which is how a
         * SurfaceTexture's texture is sampled.
         */
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """
    }

    private val frameSyncObject = Object()
    private var frameAvailable = false
    private var surfaceTexture: SurfaceTexture? = null
    private var textureId = 0
    private var program = 0
    /**
     * Per-frame texture transform read from the SurfaceTexture and applied to the coordinates in
     * the vertex shader.
     */
    private val stMatrix = FloatArray(16)
    /**
     * Numbers the frames handed to the model, from 0, one per drawImage.
     */
    private var frameIndex = 0

    var surface: Surface? = null
        private set

    /** Passes frames through unchanged. */
    constructor() : this(null) {
        program = GLESUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // The callback can arrive on a different thread than awaitNewImage, which is why the flag
        // is guarded by frameSyncObject.
        surfaceTexture = SurfaceTexture(textureId).also { it.setOnFrameAvailableListener { onFrameAvailable() } }
        surface = Surface(surfaceTexture)
    }

    /** Stitches dual-fisheye frames into equirectangular frames width pixels wide. */
    constructor(context: Context, dualFishParameters: DualFishParameters, width: Int) : this(
        DualFishEyeToEquirectangularModel.createForContext(
            context, width,
            AffineTableConverter.getAUVMappingBuffers(dualFishParameters),
            AffineTableConverter.getBUVMappingBuffers(dualFishParameters),
            dualFishParameters.accelSensorStreamEmbedded
        )
    ) {
        model!!.prepareDraw()
        surfaceTexture = model.surfaceTexture
        // The model latches frames itself; this listener also wakes awaitNewImage.
        surfaceTexture?.setOnFrameAvailableListener {
            model.isFrameAvailable.set(true)
            onFrameAvailable()
        }
        surface = model.getSurface()
    }

    private fun onFrameAvailable() {
        synchronized(frameSyncObject) {
            frameAvailable = true
            frameSyncObject.notifyAll()
        }
    }

    /** Waits for the next decoded frame; throws when none arrives within the timeout. */
    fun awaitNewImage() {
        synchronized(frameSyncObject) {
            // A fixed deadline: wait can wake early or spuriously, so the remaining time is
            // recomputed on each pass.
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            while (!frameAvailable) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) throw RuntimeException("frame wait timed out")
                frameSyncObject.wait(left)
            }
            // Cleared here so the next call waits for a new frame; a frame that arrived before the
            // call is taken at once.
            frameAvailable = false
        }
        if (model == null) {
            // updateTexImage must run on the thread holding the GL context; it makes the newest
            // frame the texture's content.
            surfaceTexture?.updateTexImage()
        }
    }

    /** Draws the latest frame into the current EGL surface. */
    fun drawImage() {
        if (model != null) {
            // Post-increment, so the first frame gets index 0.
            model.frameIndex.set(frameIndex++)
            val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
            // Identity for both matrices; copyOf gives the second one its own array.
            model.draw(identity, identity.copyOf())
            return
        }
        // Read after updateTexImage, since the transform can change from frame to frame.
        surfaceTexture?.getTransformMatrix(stMatrix)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0,
            GLESUtils.makeFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)))
        GLES20.glEnableVertexAttribArray(position)
        // Texture coordinates as vec4 (s, t, 0, 1) so that uSTMatrix can multiply them; the
        // corners follow the quad's order.
        GLES20.glVertexAttribPointer(texCoord, 4, GLES20.GL_FLOAT, false, 0,
            GLESUtils.makeFloatBuffer(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f, 1f, 0f, 1f, 1f, 1f, 0f, 1f)))
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    fun release() {
        // The model path releases only the model; the surface and texture fields are cleared below
        // either way.
        if (model != null) {
            model.release()
        } else {
            surface?.release()
            surfaceTexture?.release()
            if (program != 0) GLESUtils.deleteProgram(program)
            if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
        surface = null
        surfaceTexture = null
    }
}
