/*
 * Wraps a GLRenderer in a GLSurfaceView and turns touch gestures into camera moves on a spherical
 * image or video. A gesture detector and a scale detector read taps, drags, flings and pinches. In
 * split view, where the finger first went down decides whether the rest of that gesture drives the
 * renderer's primary or secondary camera. Projection type, yaw, pitch and angle are read and
 * written straight through on the renderer. Bitmaps, video parameters and tilt are passed on to
 * it, and its GL resources are released on the GL thread before the view leaves the window.
 */
package com.galvitro.spherelibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View

import androidx.core.view.GestureDetectorCompat

import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.spherelibrary.values.SplitPattern
import com.galvitro.spherelibrary.values.ViewProjectionType

import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.math.sqrt

import timber.log.Timber

open class GLSphereView(context: Context, attrs: AttributeSet) : GLSurfaceView(context, attrs) {

    private lateinit var glRenderer: GLRenderer
    /**
     * Set on every onDown and read by the later fling, scroll and pinch callbacks, so one touch
     * sequence keeps driving the same camera until the next finger-down.
     */
    private var isPrimaryCamera = true

    /**
     * Kept after being handed to the renderer so surfaceCreated and reDraw can send it again.
     */
    var sphereBitmap: Bitmap? = null
        private set
    var viewProjectionType: ViewProjectionType
        get() = glRenderer.viewProjectionType
        set(value) {
            glRenderer.viewProjectionType = value
        }
    var yaw: Float
        get() = glRenderer.yaw
        set(degree) {
            glRenderer.yaw = degree
        }
    var pitch: Float
        get() = glRenderer.pitch
        set(degree) {
            glRenderer.pitch = degree
        }
    var angle: Float
        get() = glRenderer.angle
        set(degree) {
            glRenderer.angle = degree
        }
    val isFullScreen: Boolean
        get() = glRenderer.isFullScreen
    /**
     * Finger span at the previous scale callback; each onScale sends only the change since then,
     * and it is reset to 0 when the pinch ends.
     */
    private var previousSpan = 0f

    /** 画像表示 */
    private var imageUri: Uri? = null
    /**
     * Stored by setBitmap so setImage can resend the bitmap with the same angles.
     */
    private var elevationAngle = 0f
    private var horizontalAngle = 0f

    /** 動画表示 */
    private var isVideo = false

    /**
     * Recorded on every surfaceChanged.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    /** listener */
    private var onListener: OnListener? = null

    init {
        glRenderer = GLRenderer(context)
        // The client version must be set before setRenderer, which starts the GL thread; the
        // renderer gets an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2)
        setRenderer(glRenderer)

        val detector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // The touch listener below consumes every event, so the view's own click handling
                // never runs and the tap has to call performClick itself.
                performClick()
                return super.onSingleTapConfirmed(e)
            }

            override fun onDown(e: MotionEvent): Boolean {
                isPrimaryCamera = true
                // Split view halves the screen along its longer side: top and bottom in portrait,
                // left and right in landscape. For example, a 1080x1920 view with a touch at y =
                // 1200 is past 960, so the secondary camera is chosen.
                if (viewProjectionType == ViewProjectionType.SPLIT) {
                    if (width < height) {
                        if (e.y > height / 2) {
                            isPrimaryCamera = false
                        }
                    } else {
                        if (e.x > width / 2) {
                            isPrimaryCamera = false
                        }
                    }
                }
                changeDown()
                return super.onDown(e)
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                changeFling(isPrimaryCamera, velocityX, velocityY)
                return super.onFling(e1, e2, velocityX, velocityY)
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                // distanceX and distanceY are measured from the previous scroll event and are
                // positive when the finger moves left or up.
                changeScroll(isPrimaryCamera, distanceX, distanceY)
                return super.onScroll(e1, e2, distanceX, distanceY)
            }

            override fun onLongPress(e: MotionEvent) {
                super.onLongPress(e)
                if (onListener != null) {
                    onListener?.onLongPress()
                }
            }
        }
        )
        val scaleGestureDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.OnScaleGestureListener {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    if (detector != null) {
                        changeScale(isPrimaryCamera, detector)
                    }
                    // Returning true marks the event as handled, so the next currentSpan is
                    // compared with this one rather than with an older span.
                    return true
                }

                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    if (detector != null) {
                        // Seeds the span so the first onScale sees only the movement after the
                        // pinch began, not the whole finger distance.
                        previousSpan = detector.currentSpan
                    }
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {
                    previousSpan = 0f
                }
            }
        )

        // The outside listener sees every raw event first, then both detectors get the same event;
        // returning true consumes it.
        setOnTouchListener { _: View?, event: MotionEvent ->
            onListener?.onTouch(event)
            detector.onTouchEvent(event)
            scaleGestureDetector.onTouchEvent(event)
            true
        }
    }

    override fun onResume() {
        super.onResume()
        glRenderer.resume()
        if (isVideo) {
            // Video views put their surface above other surface views in the window.
            setZOrderMediaOverlay(true)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        // Each new surface gets the current bitmap sent to the renderer again.
        setImage()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        super.surfaceChanged(holder, format, w, h)
        // The diagonal in pixels, e.g. 1080x1920 gives sqrt(1166400 + 3686400) ≈ 2202.9.
        val screenSize = sqrt(h * h + w.toDouble() * w).toFloat()
        viewWidth = w
        viewHeight = h
        setGestureModifier(screenSize)
    }

    override fun onDetachedFromWindow() {
        // Release GL resources on the GL thread.
        val released = CountDownLatch(1)
        // Release must run on the GL thread that owns the context. The finally block counts down
        // even if release throws, so the wait below cannot hang. This happens before super, which
        // stops the GL thread.
        queueEvent {
            try {
                glRenderer.release()
            } finally {
                released.countDown()
            }
        }
        Thread.yield()
        // Wait until the GL thread has released the renderer
        released.await()
        super.onDetachedFromWindow()
    }

    fun setListener(onListener: OnListener) {
        this.onListener = onListener
    }

    /**
     * Marks the view as video for onResume and always asks the renderer for sphere mode.
     */
    fun setVideo(dualFishParameters: DualFishParameters?) {
        isVideo = true
        glRenderer.setVideo(dualFishParameters, true)
    }

    fun getSurface(): Surface? {
        return glRenderer.getSurface()
    }

    fun changeDown() {
        glRenderer.onDown()
    }

    fun changeFling(isPrimary: Boolean, velocityX: Float, velocityY: Float) {
        if (isPrimary) {
            glRenderer.setFling(velocityX, velocityY)
        } else {
            glRenderer.setFlingSecondary(velocityX, velocityY)
        }
    }

    fun changeScroll(isPrimary: Boolean, distanceX: Float, distanceY: Float) {
        // Pixel distances are scaled by 60 before the renderer sees them, so a 5 px drag becomes
        // 300.
        val degree = 60
        if (isPrimary) {
            glRenderer.onScroll((degree * distanceX), degree * distanceY)
        } else {
            glRenderer.onScrollSecondary((degree * distanceX), degree * distanceY)
        }
    }

    fun setBitmap(
        bitmap: Bitmap,
        isLivePreview: Boolean,
        elevationAngle: Float,
        horizontalAngle: Float
    ) {
        this.elevationAngle = elevationAngle
        this.horizontalAngle = horizontalAngle
        sphereBitmap = bitmap
        glRenderer.setImage(sphereBitmap!!, elevationAngle, horizontalAngle, isLivePreview)
    }

    fun setOnDrawListener(listener: GLRenderer.OnDrawListener?) {
        glRenderer.setListener(listener)
    }

    private fun changeScale(isPrimary: Boolean, detector: ScaleGestureDetector) {
        val currentSpan = detector.currentSpan
        if (isPrimary) {
            // Spreading the fingers gives a negative value, e.g. span 400 → 450 sends -(50)/5 =
            // -10. The stored span is then advanced so the next call is incremental.
            glRenderer.updateScale(-(currentSpan - previousSpan) / PINCH_ADJUST)
        } else {
            glRenderer.updateScaleSecondary(-(currentSpan - previousSpan) / PINCH_ADJUST)
        }
        previousSpan = currentSpan
    }

    fun setViewMode(splitPattern: SplitPattern) {
        glRenderer.setSplitPatter(splitPattern)
    }

    private fun setGestureModifier(screenSize: Float) {
        glRenderer.setScreenSize(screenSize)
    }

    /**
     * Does nothing until a bitmap has been set.
     */
    fun reDraw() {
        if (sphereBitmap != null) {
            setImage()
        }
    }

    fun setTiltMatrix(tiltMatrix: Matrix3) {
        glRenderer.setTiltMatrix(tiltMatrix)
    }

    fun resetAngle() {
        glRenderer.resetAngle()
    }

    private fun setImage() {
        Timber.d("setImage()")
        // With a URI, the bitmap is decoded from the content resolver and replaces sphereBitmap.
        // If opening fails, the earlier bitmap is kept and re-sent. It is always re-sent with
        // isLivePreview false.
        if (imageUri != null) {
            try {
                sphereBitmap = BitmapFactory.decodeStream(
                    this.context.contentResolver.openInputStream(imageUri!!)
                )
            } catch (e: IOException) {
                Timber.w(e)
            }
        }

        if (sphereBitmap != null) {
            glRenderer.setImage(sphereBitmap!!, elevationAngle, horizontalAngle, false)
        }
    }

    /**
     * onTouch receives every raw event before gesture detection.
     */
    interface OnListener {
        // タッチイベント時に呼ばれます
        fun onTouch(motionEvent: MotionEvent)

        // 長押しされた時に呼ばれます
        fun onLongPress()
    }

    companion object {
        private const val MOTION_EVENT_FREQUENCY = 60

        /** ピンチイン,ピンチアウトをここで調整 */
        private const val PINCH_ADJUST = 5
    }
}
