/*
 * Renders still images offscreen with OpenGL and reads them back as Bitmaps. capture draws a given
 * bitmap as a sphere view at a chosen camera orientation. createDualFishFirstFrame decodes the
 * first frame of a dual-fisheye video into a SurfaceTexture and converts it to an equirectangular
 * image. Both paths make an EGL offscreen surface current before any GL call, then draw, call
 * glFinish, read RGBA pixels and flip them vertically into a new Bitmap. For video, draw builds
 * the conversion model, drawFirstFrame waits for a frame signal, and createPlayer prepares a muted
 * player; each blocking wait is bounded at ten seconds and ends in TimeoutException.
 */
package com.galvitro.spherelibrary.snapshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.GLES20
import android.view.Surface

import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import androidx.media2.player.MediaPlayer

import com.galvitro.exiflibrary.dualfish.affine.AffineTableConverter
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.spherelibrary.GLRenderer
import com.galvitro.spherelibrary.dualfish.DualFishEyeToEquirectangularModel
import com.galvitro.spherelibrary.snapshot.grafika.EglCore
import com.galvitro.spherelibrary.snapshot.grafika.OffscreenSurface

import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import timber.log.Timber

object GLSphereSnapShot {
    fun capture(
        context: Context, bitmap: Bitmap, elevationAngle: Float, horizontalAngle: Float,
        yaw: Float, pitch: Float, angle: Float, width: Int, height: Int
    ): Bitmap {
        val eglCore = EglCore(null, 3)
        val offscreenSurface = OffscreenSurface(eglCore, width, height)
        // GL calls act on the current context, so this must come before any renderer call.
        offscreenSurface.makeCurrent()
        val renderer = GLRenderer(context)
        renderer.setImage(bitmap, elevationAngle, horizontalAngle, false)
        // With no view driving the renderer, its callbacks are called directly in created,
        // changed, draw order, so GL resources exist before the viewport is sized and the frame
        // drawn.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, width, height)
        // Camera values are set after onSurfaceChanged and before onDrawFrame, so the single frame
        // uses them.
        renderer.camera.yaw = yaw
        renderer.camera.pitch = pitch
        renderer.camera.angle = angle
        renderer.onDrawFrame(null)

        // Blocks until all queued drawing is done, so glReadPixels sees the finished frame.
        GLES20.glFinish()

        // Four bytes per RGBA pixel, for example 1920 by 960 gives 7,372,800 bytes.
        val buf = ByteBuffer.wrap(ByteArray(width * height * 4))
        buf.position(0)
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)

        val snapShotSource =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                // GL_RGBA with unsigned bytes matches the in-memory byte order of ARGB_8888, so no
                // channel swap is needed.
                copyPixelsFromBuffer(buf)
            }
        // GL reads pixels bottom-up, so flip vertically
        val matrix: Matrix = Matrix().apply { preScale(1.0f, -1.0f) }
        val flipped =
            Bitmap.createBitmap(
                snapShotSource, 0, 0, snapShotSource.width, snapShotSource.height,
                matrix, false
            )

        // The renderer is released while the EGL context is still current, and the context is
        // released last.
        snapShotSource.recycle()
        renderer.release()
        offscreenSurface.release()
        eglCore.release()

        return flipped
    }

    @Throws(InterruptedException::class, IOException::class, TimeoutException::class, Exception::class)
    fun createDualFishFirstFrame(
        context: Context, uri: Uri,
        dualFishParameters: DualFishParameters
    ): Bitmap? {
        val eglCore = EglCore(null, 3)
        val offscreenSurface = OffscreenSurface(eglCore, DUAL_FISH_WIDTH, DUAL_FISH_HEIGHT)
        offscreenSurface.makeCurrent()

        // The finally block frees the EGL surface and context whether draw returns or throws;
        // since draw catches its own exceptions, failures there come back as null.
        try {
            return draw(context, uri, dualFishParameters)
        } finally {
            offscreenSurface.release()
            eglCore.release()
        }
    }

    private const val DUAL_FISH_WIDTH = 1920
    private const val DUAL_FISH_HEIGHT = 960

    private fun draw(
        context: Context, dualFishVideoUri: Uri,
        dualFishParameters: DualFishParameters
    ): Bitmap? {
        var bitmapModel: DualFishEyeToEquirectangularModel? = null
        try {
            bitmapModel = DualFishEyeToEquirectangularModel.createForContext(
                context,
                DUAL_FISH_WIDTH,
                AffineTableConverter.getAUVMappingBuffers(dualFishParameters),
                AffineTableConverter.getBUVMappingBuffers(dualFishParameters),
                dualFishParameters.accelSensorStreamEmbedded
            )
            bitmapModel.prepareDraw()
            val surfaceTexture = bitmapModel.surfaceTexture!!
            // The output width is the video's width; height is half of it, for example 1920 gives
            // 960.
            val outputWidth = drawFirstFrame(context, dualFishVideoUri, surfaceTexture)
            val outputHeight = outputWidth / 2
            bitmapModel.isFrameAvailable.set(true)
            bitmapModel.draw(FloatArray(16), FloatArray(16))

            GLES20.glFinish()

            val buf = ByteBuffer.wrap(ByteArray(outputWidth * outputHeight * 4))
            buf.position(0)
            GLES20.glReadPixels(
                0,
                0,
                outputWidth,
                outputHeight,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                buf
            )

            val snapShotSource =
                Bitmap.createBitmap(
                    outputWidth,
                    outputHeight,
                    Bitmap.Config.ARGB_8888
                ).apply {
                    copyPixelsFromBuffer(buf)
                }
            // GL reads pixels bottom-up, so flip vertically
            val matrix: Matrix = Matrix().apply { preScale(1.0f, -1.0f) }
            val flipped =
                Bitmap.createBitmap(
                    snapShotSource, 0, 0, snapShotSource.width, snapShotSource.height,
                    matrix, false
                )
            snapShotSource.recycle()
            return flipped
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            // Runs on success and on failure, so the model is always released before returning.
            bitmapModel?.release()
        }
        return null
    }

    private fun drawFirstFrame(
        context: Context, videoUri: Uri,
        surfaceTexture: SurfaceTexture
    ): Int {
        val latch = CountDownLatch(1)
        // The listener replaces any earlier one on this SurfaceTexture and releases the latch when
        // the player delivers a frame.
        surfaceTexture.setOnFrameAvailableListener {
            Timber.i("frame available")
            latch.countDown()
        }
        // use closes the player, and through its close override the Surface, whether a width is
        // returned or TimeoutException is thrown.
        return createPlayer(context, videoUri, surfaceTexture).use {
            latch.await(10, TimeUnit.SECONDS)
            // The await result is ignored; a zero count is what shows that a frame arrived within
            // ten seconds.
            if (latch.count == 0L) {
                // Waits a further half second before the width is read and the player is closed.
                Thread.sleep(500)
                return@use it.videoSize.width
            } else {
                throw TimeoutException()
            }
        }
    }

    private fun createPlayer(
        context: Context,
        dualFishVideoUri: Uri,
        surfaceTexture: SurfaceTexture
    ): MediaPlayer {
        val latch = CountDownLatch(1)
        val executorService = Executors.newSingleThreadExecutor()
        val playerCallback: MediaPlayer.PlayerCallback = object : MediaPlayer.PlayerCallback() {
            // Any state change other than error releases the latch; an error leaves it to time
            // out.
            override fun onPlayerStateChanged(player: SessionPlayer, state: Int) {
                super.onPlayerStateChanged(player, state)
                if (state != SessionPlayer.PLAYER_STATE_ERROR) {
                    latch.countDown()
                }
            }
        }
        val surface = Surface(surfaceTexture)
        // Subclassing ties the Surface's lifetime to the player, so closing the player also
        // releases the Surface.
        return object : MediaPlayer(context) {
            override fun close() {
                super.close()
                surface.release()
            }
        }.apply {
            registerPlayerCallback(executorService, playerCallback)
            val mediaItem = UriMediaItem.Builder(dualFishVideoUri).build()
            setMediaItem(mediaItem)
            setSurface(surface)
            // These calls return futures that are not awaited; the state-change latch below is the
            // only wait.
            prepare()
            setPlayerVolume(0.0f)
            play()
            pause()
            latch.await(10, TimeUnit.SECONDS)
            if (latch.count == 0L) {
                // On success the player is returned still open for the caller to close; on timeout
                // it is closed here before throwing.
                unregisterPlayerCallback(playerCallback)
                executorService.shutdown()
            } else {
                close()
                executorService.shutdown()
                throw TimeoutException()
            }
        }
    }
}
