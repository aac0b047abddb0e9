/*
 * Draws a Scene on the GL thread through two Camera objects, using either one full-surface
 * viewport or two half-surface viewports each frame. Gesture calls and angle setters change the
 * cameras only in the FullScreen and TwoPane patterns. The VR patterns instead start the rotation
 * vector sensor, which was built with the primary camera. Each pane fills its camera's matrices,
 * advances its fling, then prepares and draws the scene, and finally notifies the OnDrawListener.
 * The listener hears of a texture update once after setVideo or resume. Viewport sizes stay zero
 * until onSurfaceChanged has run.
 */
package com.galvitro.spherelibrary

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.spherelibrary.common.GLObjectInterface
import com.galvitro.spherelibrary.gyro.RotationVectorSensor
import com.galvitro.spherelibrary.values.SplitPattern
import com.galvitro.spherelibrary.values.ViewProjectionType
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import timber.log.Timber

class GLRenderer(context: Context) : GLSurfaceView.Renderer, GLObjectInterface {
    private val scene: Scene
    val camera = Camera()
    val secondaryCamera = Camera()

    /**
     * The full surface size set by onSurfaceChanged, zero before then; the projection setter and
     * every draw derive camera and viewport sizes from it.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private var rotationVectorSensor: RotationVectorSensor

    /**
     * Picks the frame layout in onDrawFrame and gates gesture input. It changes only through
     * setSplitPatter, which also starts or stops the sensor.
     */
    private var screenPattern = SplitPattern.FullScreen

    private var isLimitViewRotation = false

    /**
     * Set by setVideo and resume, possibly from another thread, and cleared with compareAndSet by
     * the first pane drawn afterwards. Only one onDrawFinished call per request therefore receives
     * true.
     */
    private val isUpdateTexture = AtomicBoolean(false)

    private var listener: OnDrawListener? = null

    var viewProjectionType = ViewProjectionType.MIRROR_BALL
        /**
         * Set how the view is represented
         *
         * @param value [ViewProjectionType] Represent the projected view
         */
        set(value) {
            field = value

            camera.viewProjectionType = value
            secondaryCamera.viewProjectionType = value

            // SPLIT halves the surface along its longer side. A 1080x1920 portrait surface gives
            // each camera 1080x960, and a 1920x1080 landscape one gives 960x1080.
            if (viewProjectionType == ViewProjectionType.SPLIT) {
                if (viewWidth < viewHeight) {
                    val viewportHeight = viewHeight / 2
                    camera.setDimension(viewWidth, viewportHeight)
                    secondaryCamera.setDimension(viewWidth, viewportHeight)
                } else {
                    val viewportWidth = viewWidth / 2
                    camera.setDimension(viewportWidth, viewHeight)
                    secondaryCamera.setDimension(viewportWidth, viewHeight)
                }
            } else {
                // Outside SPLIT only the primary camera is resized; the secondary keeps whatever
                // size it had.
                camera.setDimension(viewWidth, viewHeight)
            }

            // Every change of projection type resets both cameras, which drops the current
            // orientation.
            camera.reset()
            secondaryCamera.reset()

            scene.viewProjectionType = viewProjectionType
        }

    init {
        rotationVectorSensor = RotationVectorSensor(context, camera)
        scene = Scene(context)
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Set the background frame color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Premultiplied-alpha blending: the source colour is used as is and the destination is
        // scaled by one minus the source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height

        // Repeats the setter's sizing, so a projection type chosen before the surface existed gets
        // real dimensions here.
        if (viewProjectionType == ViewProjectionType.SPLIT) {
            if (viewWidth < viewHeight) {
                val viewportHeight = viewHeight / 2
                camera.setDimension(viewWidth, viewportHeight)
                secondaryCamera.setDimension(viewWidth, viewportHeight)
            } else {
                val viewportWidth = viewWidth / 2
                camera.setDimension(viewportWidth, viewHeight)
                secondaryCamera.setDimension(viewportWidth, viewHeight)
            }
        } else {
            camera.setDimension(viewWidth, viewHeight)
        }

        // The scene always receives the whole surface size, not the pane size.
        scene.onSurfaceChanged(width, height)
        Timber.i("onSurfaceChanged(gl: GL10?, $width, $height)")
    }

    override fun onDrawFrame(gl: GL10?) {
        listener?.onPrepareDraw()

        // The full-screen patterns use two panes only for SPLIT, each pane with its own camera.
        // TwoPane draws the same camera twice, and VRTwoPane pairs the camera with the view from
        // getAnotherSight.
        when (screenPattern) {
            SplitPattern.VRFullScreen, SplitPattern.FullScreen -> {
                if (viewProjectionType == ViewProjectionType.SPLIT) {
                    drawTwoPane(camera, secondaryCamera)
                } else {
                    drawFullScreen()
                }
            }
            SplitPattern.TwoPane -> drawTwoPane(camera, camera)
            SplitPattern.VRTwoPane -> drawTwoPane(camera, camera.getAnotherSight())
        }
        // Only the primary camera's orientation is reported, even when the secondary pane shows a
        // different view.
        listener?.onUpdatePosition(camera.yaw, camera.pitch)
    }

    /**
     * GLEquirectanglarView runs this on the GL thread through queueEvent; the sensor is stopped
     * before the scene releases.
     */
    override fun release() {
        rotationVectorSensor.stop()
        scene.release()
    }

    fun setImage(
        bitmap: Bitmap,
        elevationAngle: Float,
        horizontalAngle: Float,
        isLivePreview: Boolean
    ) {
        scene.setImage(bitmap, elevationAngle, horizontalAngle, isLivePreview)
    }

    fun setAnimationPhoto(equiBitmap: Bitmap, thumbBitmap: Bitmap) {
        // The equirectangular bitmap is loaded as a non-live image with zero angles before the
        // thumbnail animation is attached.
        scene.setImage(equiBitmap, 0f, 0f, false)
        scene.setAnimationPhoto(thumbBitmap)
    }

    fun setVideo(dualFishParameters: DualFishParameters?, isSphere: Boolean) {
        scene.setVideo(dualFishParameters, isSphere)
        isUpdateTexture.set(true)
    }

    fun resume() {
        scene.resume()
        isUpdateTexture.set(true)
    }

    fun onScroll(distanceX: Float, distanceY: Float) {
        // Outside FullScreen and TwoPane the gesture is dropped, so the sensor alone moves the
        // camera in VR patterns.
        if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane) {
            camera.onScroll(distanceX, distanceY)
        }
    }

    fun onScrollSecondary(distanceX: Float, distanceY: Float) {
        if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane) {
            secondaryCamera.onScroll(distanceX, distanceY)
        }
    }

    var yaw: Float
        get() = camera.yaw
        set(value) {
            camera.yaw = value
        }

    var yawSecondary: Float
        get() = secondaryCamera.yaw
        set(value) {
            secondaryCamera.yaw = value
        }

    var pitch: Float
        get() = camera.pitch
        set(value) {
            camera.pitch = value
        }

    var pitchSecondary: Float
        get() = secondaryCamera.pitch
        set(value) {
            secondaryCamera.pitch = value
        }

    var angle: Float
        get() = camera.angle
        set(value) {
            if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane)
                camera.angle = value
        }

    var angleSecondary: Float
        get() = secondaryCamera.angle
        set(value) {
            if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane)
                secondaryCamera.angle = value
        }

    /**
     * Set the fling action.
     *
     * @param velocityX the initial velocity in the horizontal axis.
     * @param velocityY the initial velocity in the vertical axis.
     */
    fun setFling(velocityX: Float, velocityY: Float) {
        // XXX velocityX has to be flipped.
        if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane) {
            // The horizontal velocity is negated before it reaches the camera; the vertical one
            // passes unchanged.
            camera.startFling(-velocityX, velocityY)
        }
    }

    /**
     * Set the fling action.
     *
     * @param velocityX the initial velocity in the horizontal axis.
     * @param velocityY the initial velocity in the vertical axis.
     */
    fun setFlingSecondary(velocityX: Float, velocityY: Float) {
        // XXX velocityX has to be flipped.
        if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane) {
            secondaryCamera.startFling(-velocityX, velocityY)
        }
    }

    fun updateScale(diffAngle: Float) {
        if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane) {
            camera.updateScale(diffAngle)
        }
    }

    fun updateScaleSecondary(diffAngle: Float) {
        if (screenPattern == SplitPattern.FullScreen || screenPattern == SplitPattern.TwoPane) {
            secondaryCamera.updateScale(diffAngle)
        }
    }

    /**
     * A touch-down halts any running fling on both cameras but keeps their orientation.
     */
    fun onDown() {
        camera.clearFling()
        secondaryCamera.clearFling()
    }

    fun resetAngle() {
        camera.clearFling()
        camera.reset()
        secondaryCamera.clearFling()
        secondaryCamera.reset()
    }

    fun getSurface(): Surface? {
        return scene.getSurface()
    }

    fun setListener(listener: OnDrawListener?) {
        this.listener = listener
    }

    fun setFrameIndex(index: Int) {
        scene.setFrameIndex(index)
    }

    fun prepareDraw() {
        scene.prepareDraw()
    }

    fun drawFrame() {
        // These matrices are new and all zero and are not filled from a camera, and no viewport or
        // clear is set here.
        val projection = FloatArray(16)
        val modelView = FloatArray(16)

        scene.draw(projection, modelView)
    }

    val isFullScreen: Boolean
        get() = screenPattern == SplitPattern.FullScreen

    fun setSplitPatter(splitPattern: SplitPattern) {
        screenPattern = splitPattern

        when (screenPattern) {
            // The VR patterns turn the sensor on and the other two turn it off, so switching
            // patterns alone controls sensor input.
            SplitPattern.VRFullScreen -> rotationVectorSensor.start()
            SplitPattern.FullScreen -> rotationVectorSensor.stop()
            SplitPattern.TwoPane -> rotationVectorSensor.stop()
            SplitPattern.VRTwoPane -> rotationVectorSensor.start()
        }
    }

    private fun drawFrame(
        projectionMatrix: FloatArray,
        modelMatrix: FloatArray,
        width: Int,
        height: Int,
        camera: Camera
    ) {
        // Fills the shared arrays from this camera at the pane's size, so one pair of arrays can
        // serve both panes.
        camera.fillMatrix(projectionMatrix, modelMatrix, width, height)

        camera.applyFling()

        scene.prepareDraw()
        scene.draw(projectionMatrix, modelMatrix)

        // Runs once per pane, so a two-pane frame calls the listener twice and only the first call
        // can get true.
        listener?.onDrawFinished(isUpdateTexture.compareAndSet(true, false))
    }

    private fun drawTwoPane(primaryCamera: Camera, secondaryCamera: Camera) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        val projection = FloatArray(16)
        val modelView = FloatArray(16)

        val viewportWidth: Int
        val viewportHeight: Int
        val secondaryOffsetX: Int
        val primaryOffsetY: Int
        // In portrait the panes are stacked, with the primary in the upper half because GL
        // viewports start at the bottom-left. For 1080x1920 the primary is (0,960,1080,960) and
        // the secondary (0,0,1080,960); in landscape 1920x1080 they are (0,0,960,1080) and
        // (960,0,960,1080).
        if (viewWidth < viewHeight) {
            viewportWidth = viewWidth
            viewportHeight = viewHeight / 2

            secondaryOffsetX = 0;
            primaryOffsetY = viewportHeight;
        } else {
            viewportWidth = viewWidth / 2
            viewportHeight = viewHeight

            secondaryOffsetX = viewportWidth;
            primaryOffsetY = 0;
        }

        GLES20.glViewport(0, primaryOffsetY, viewportWidth, viewportHeight)
        drawFrame(projection, modelView, viewportWidth, viewportHeight, primaryCamera)

        GLES20.glViewport(secondaryOffsetX, 0, viewportWidth, viewportHeight)
        drawFrame(projection, modelView, viewportWidth, viewportHeight, secondaryCamera)
    }

    interface OnDrawListener {
        /**
         * Has an empty default, so implementers need only the other two callbacks.
         */
        fun onPrepareDraw() {}
        fun onDrawFinished(isUpdateSurface: Boolean)
        fun onUpdatePosition(yaw: Float, pitch: Float)
    }

    fun setScreenSize(screenSize: Float) {
        // Both cameras get the same screen size, whatever the pattern.
        camera.setScreenSize(screenSize)
        secondaryCamera.setScreenSize(screenSize)
    }

    fun setTiltMatrix(tiltMatrix: Matrix3) {
        scene.setTiltMatrix(tiltMatrix)
    }

    fun setLimitViewRotation(isLimit: Boolean) {
        isLimitViewRotation = isLimit
    }

    fun setViewPosition(yaw: Float, pitch: Float, angle: Float) {
        // Only the primary camera is positioned; the secondary camera is left unchanged.
        camera.setViewPosition(yaw, pitch, angle)
    }

    fun startFade() {
        scene.startFade()
    }

    private fun drawFullScreen() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        val projection = FloatArray(16)
        val modelView = FloatArray(16)

        // One viewport covers the whole surface and is drawn with the primary camera.
        GLES20.glViewport(0, 0, viewWidth, viewHeight)

        drawFrame(projection, modelView, viewWidth, viewHeight, camera)
    }
}
