/*
 * Renders a camera animation over an equirectangular image with a GLRenderer, draws each frame
 * into the encoder's input surface, and muxes the encoded H.264 stream into the output file.
 * Construction launches execute, which runs prepare to decode the bitmaps, size the video and
 * configure an asynchronous MediaCodec and a muxer. It then builds a ViewPointPlayer whose
 * listeners steer the renderer, and draws frames paced by the Tween clock until
 * isAnimationComplete is set. The codec callbacks run on their own: onOutputFormatChanged starts
 * the muxer before any sample is written, and the end-of-stream output sets isVideoEncoderDone
 * under lock, which releases awaitEncode. Either the completion listener or cancel ends the render
 * loop by setting isAnimationComplete.
 */
package com.galvitro.convertlibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES20

import com.galvitro.convertlibrary.tween.Tween
import com.galvitro.convertlibrary.tween.TweenOperation
import com.galvitro.convertlibrary.tween.ViewPoint
import com.galvitro.convertlibrary.tween.ViewPointGenerator
import com.galvitro.convertlibrary.tween.ViewPointPlayer
import com.galvitro.convertlibrary.tween.values.AnimationInfo
import com.galvitro.convertlibrary.values.ConvertResult
import com.galvitro.convertlibrary.view.InputSurface
import com.galvitro.exiflibrary.Exif
import com.galvitro.spherelibrary.GLRenderer

import java.io.File

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Create a animation.
 */
internal class Animation
/**
 * stilUri supplies the still image and its Exif rotation; onListener gets progress reports and the
 * single completion result sent from execute's finally block.
 */
constructor(
    context: Context,
    equiUri: Uri,
    outputFile: File,
    private val stilUri: Uri,
    private val onListener: OnListener
) : BaseCoroutine(context, equiUri, outputFile) {

    // Assigned only in prepare; if a descriptor cannot be opened the use block is skipped, and the
    // later width read throws, which execute reports as ERROR.
    private lateinit var equiBitmap: Bitmap
    private lateinit var stilBitmap: Bitmap

    private lateinit var glRenderer: GLRenderer
    private lateinit var viewPointPlayer: ViewPointPlayer

    /** Use for starting the display of Last page  */
    private var nextFrameTime = 0.0

    /** True if it is finished with all animations of GLRenderer  */
    private var isAnimationComplete = false

    // Only selects the CANCELLED result; the render loop itself stops through isAnimationComplete,
    // which the completion listener or cancel sets.
    private var isCanceled = false

    // Resolved eagerly at construction, so a null preset throws from the constructor, outside
    // execute's try block.
    private var animationInfo: AnimationInfo = ViewPointGenerator.newInstance(context).getPresetAnimation(1)!!
    private var bufferInfo: MediaCodec.BufferInfo? = null

    // All three stay -1 until prepare derives them from the still image.
    private var bitRate = -1
    private var viewWidth = -1
    private var viewHeight = -1
    // Seconds between frames, about 0.0333; nextFrameTime, the presentation time in seconds of the
    // next frame, advances by this after each drawn frame.
    private val frameInterval = 1.0 / FPS

    init {
        // Conversion begins as soon as the object is constructed.
        launch {
            execute()
        }
    }

    override fun execute() {
        var isFailed = false
        try {
            prepare()

            val prepareListener: ViewPointPlayer.OnViewPointPrepareListener =
                object : ViewPointPlayer.OnViewPointPrepareListener {
                    // Converts the radian rotation to degrees, passes x as the first renderer axis
                    // and negated y as the second, and remaps the angle of view.
                    override fun onPrepare(point: ViewPoint) {
                        Timber.d(
                            "prepareCallback() " + point.cameraAngle.rotation + " " + point.cameraAngle.angleOfView
                        )
                        val angleOfView =
                            getAngleOfViewAtAnimationToView(point.cameraAngle.angleOfView)
                        glRenderer.setViewPosition(
                            radianToDegree(point.cameraAngle.rotation.x).toFloat(),
                            (radianToDegree(point.cameraAngle.rotation.y) * -1).toFloat(),
                            angleOfView.toFloat()
                        )
                    }
                }

            val updateListener: ViewPointPlayer.OnViewPointUpdateListener =
                object : ViewPointPlayer.OnViewPointUpdateListener {
                    override fun onUpdate(point: ViewPoint) {
                        // Swap the rotation axes and invert the horizontal one.
                        val y = radianToDegree(point.cameraAngle.rotation.x)
                        val x = radianToDegree(point.cameraAngle.rotation.y) * -1
                        val fov =
                            getAngleOfViewAtAnimationToView(point.cameraAngle.angleOfView)
                        glRenderer.setViewPosition(y.toFloat(), x.toFloat(), fov.toFloat())
                    }
                }

            val relayListener: ViewPointPlayer.OnViewPointRelayListener =
                object : ViewPointPlayer.OnViewPointRelayListener {
                    // Continuing right away plays the preset's segments back to back.
                    override fun onRelay(player: ViewPointPlayer) {
                        Timber.d("relayCallback()")
                        // The next segment continues.
                        player.continueAnimation()
                    }
                }

            val completionListener: ViewPointPlayer.OnViewPointCompletionListener =
                object : ViewPointPlayer.OnViewPointCompletionListener {
                    override fun onCompletion() {
                        Timber.d("completionCallback()")
                        isAnimationComplete = true
                    }
                }
            viewPointPlayer = ViewPointPlayer(
                animationInfo.viewPoints,
                prepareListener,
                updateListener,
                relayListener,
                completionListener
            )

            /**
             * Animation
             */
            videoEncoder?.start()
            // The surface is made current first, so the renderer's GL setup below runs against the
            // encoder's input surface.
            inputSurface?.makeCurrent()

            glRenderer = GLRenderer(context)
            glRenderer.setLimitViewRotation(false)
            // No view drives the renderer here, so its surface lifecycle is invoked by hand with
            // null GL handles and a viewport equal to the output size.
            glRenderer.onSurfaceCreated(null, null)
            glRenderer.onSurfaceChanged(null, viewWidth, viewHeight)
            glRenderer.setAnimationPhoto(equiBitmap, stilBitmap)

            val tween = Tween.newInstance()
            tween.stop()

            viewPointPlayer.updateDuration(1.0)
            viewPointPlayer.animate()

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f)
            // Busy-polls the Tween clock; a frame is drawn only once the clock reaches
            // nextFrameTime, so frames are exactly 1/30 s apart in presentation time whatever the
            // real render speed.
            while (true) {
                if (nextFrameTime <= Tween.newInstance().update()) {
                    // start display of Last page.
                    if (nextFrameTime >= DISPLAY_TIME_THUMBNAIL) {
                        // From 1.5 s onward startFade is called again on every drawn frame.
                        glRenderer.startFade()
                    }
                    inputSurface?.let {
                        it.makeCurrent()
                        glRenderer.onDrawFrame(null)
                        GLES20.glFinish()
                        // Seconds to nanoseconds: a frame at 1.5 s is stamped 1,500,000,000 ns.
                        it.setPresentationTime((nextFrameTime * 1000 * 1000 * 1000).toLong())
                        it.swapBuffers()
                    }

                    // calculate of Progress.
                    val animationDuration = viewPointPlayer.getAnimationDuration()
                    // Percent of the player's duration: a frame at 3.0 s of a 6.0 s animation
                    // reports 50.
                    onListener.onProgress((nextFrameTime * 100 / animationDuration).toInt())
                    if (isAnimationComplete) {
                        // The end-of-stream flag later comes back through onOutputBufferAvailable,
                        // which sets isVideoEncoderDone for awaitEncode.
                        videoEncoder?.signalEndOfInputStream()
                        break
                    }
                    nextFrameTime += frameInterval
                }
            }
            awaitEncode()

            finishEncode()
        } catch (e: Exception) {
            // Releases whatever was created; glRenderer is lateinit and is only released if
            // assigned. The finally block then reports CANCELLED ahead of ERROR or SUCCESS.
            Timber.e(e)
            isFailed = true
            videoEncoder?.release()
            mediaMuxer?.release()
            inputSurface?.release()
            if (::glRenderer.isInitialized) glRenderer.release()
        } finally {
            /** Report the result: cancelled, failed or done.  */
            onListener.onComplete(if (isCanceled) ConvertResult.CANCELLED else if (isFailed) ConvertResult.ERROR else ConvertResult.SUCCESS)
        }
    }

    override fun awaitEncode() {
        // Waits on the lock shared with the codec callbacks; the while loop re-checks the flag
        // after every wake-up, and either end of stream or onError sets it.
        synchronized(lock) {
            while (!isVideoEncoderDone) {
                try {
                    (lock as Object).wait()
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    // Stopping the player with an invalidation listener marks the animation complete, so the
    // render loop exits and encoding finishes its normal path, then reports CANCELLED. Before the
    // player exists, only the flag is set.
    override suspend fun cancel() {
        isCanceled = true
        if (::viewPointPlayer.isInitialized) {
            viewPointPlayer.stopAnimation(object : TweenOperation.OnInvalidationListener {
                override fun onInvalidation() {
                    isAnimationComplete = true
                }
            })
        }
        super.cancel()
    }

    @Throws(Exception::class)
    private fun prepare() {
        // Load the equirectangular image.
        context.contentResolver.openFileDescriptor(fileUri, "r")?.use { pfDescriptor ->
            equiBitmap = BitmapFactory.decodeFileDescriptor(pfDescriptor.fileDescriptor)
        }

        // Load the still image and apply its Exif rotation.
        context.contentResolver.openFileDescriptor(stilUri, "r")?.use { pfDescriptor ->
            stilBitmap = BitmapFactory.decodeFileDescriptor(pfDescriptor.fileDescriptor)
            // Replaces the decoded bitmap with its Exif-rotated version; rotateBitmap recycles the
            // original.
            stilBitmap = rotateBitmap(stilBitmap)
        }

        // Half the still size, truncated, then forced even: a 3000x2250 still gives 1500x1125, and
        // the odd height becomes 1124.
        outputWidth = (stilBitmap.width * EXPORT_MOVIE_SCALE).toInt()
        outputHeight = (stilBitmap.height * EXPORT_MOVIE_SCALE).toInt()

        //
        // The MediaCodec Color format only accepts multiples of 2 for Width and Height.
        // So if it is odd, 1 is subtracted to make it even.
        //
        if (outputWidth % 2 != 0) {
            --outputWidth
        }
        if (outputHeight % 2 != 0) {
            --outputHeight
        }
        // The renderer viewport matches the encoded frame size.
        viewWidth = outputWidth
        viewHeight = outputHeight

        /**
         * create VideoMediaFormat for Input
         */
        bitRate = videoEncodeBitRate(outputWidth, outputHeight)
        bufferInfo = MediaCodec.BufferInfo()
        val videoFormat = MediaFormat.createVideoFormat(MIME_TYPE, outputWidth, outputHeight)
        // Frames come in through the input surface, not through input buffers, which is why
        // onInputBufferAvailable only logs.
        videoFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
        videoEncoder = MediaCodec.createEncoderByType(MIME_TYPE)
        // Setting a callback before configure puts the codec in asynchronous mode, so output
        // arrives through these callbacks on the codec's thread.
        videoEncoder?.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                Timber.d("onInputBufferAvailable")
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo
            ) {
                Timber.d("onOutputBufferAvailable")
                val byteBuffer = codec.getOutputBuffer(index)
                // Empty buffers, such as one carrying only the end-of-stream flag, write nothing
                // but are still released below. Data arriving before the format change throws.
                if (info.size != 0) {
                    if (!isMuxing) {
                        throw RuntimeException()
                    }
                    if (byteBuffer != null) {
                        // Narrows the buffer to the valid encoded bytes given by info.
                        byteBuffer.position(info.offset)
                        byteBuffer.limit(info.offset + info.size)
                        mediaMuxer?.writeSampleData(outputVideoTrack, byteBuffer, info)
                        Timber.d("sent " + info.size + " bytes to muxer, ts = " + info.presentationTimeUs)
                    }
                }
                // Every output buffer is handed back to the codec, or it would run out of buffers
                // and stall.
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    Timber.d("finish")
                    synchronized(lock) {
                        isVideoEncoderDone = true
                        (lock as Object).notifyAll()
                    }
                }
            }

            // Marks encoding done so awaitEncode cannot block forever; execute then goes on to
            // finishEncode.
            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Timber.e("onError " + e.toString())
                synchronized(lock) {
                    isVideoEncoderDone = true
                    (lock as Object).notifyAll()
                }
            }

            // Runs once the encoder knows its output format; the video track must be added and the
            // muxer started here, before the first sample is written, and isMuxing guards against
            // a second addTrack.
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                Timber.d("onOutputFormatChanged")

                // When video is added to muxer, it should not be already added yet.
                if (isMuxing) {
                    throw RuntimeException()
                }

                // Add video to muxer.
                mediaMuxer?.let {
                    outputVideoTrack = it.addTrack(format)
                    it.start()
                }
                isMuxing = true
            }
        })

        // The input surface can only be created after configure and before start, which execute
        // performs.
        videoEncoder?.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The muxer is created after the callbacks are set, and they only use it once execute
        // starts the encoder.
        videoEncoder?.createInputSurface()?.let { inputSurface = InputSurface(it) }

        /**
         * create MediaMuxer for Output
         */
        mediaMuxer = createMuxer()
    }

    private fun finishEncode() {
        /** update output file  */
        videoEncoder?.stop()
        // Runs only after awaitEncode returns, when the end-of-stream output or an error has
        // already been seen.
        videoEncoder?.release()
        mediaMuxer?.stop()
        mediaMuxer?.release()
        inputSurface?.release()
        glRenderer.release()

        stilBitmap.recycle()
    }

    // Identity matrix gives a mutable ARGB_8888 copy; otherwise a filtered rotated bitmap. The
    // input is recycled either way, except on OutOfMemoryError, where the unrotated input is
    // returned as is.
    private fun rotateBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Exif.getRotateMatrix(context, stilUri)
        return try {
            val rotatedBitmap = if (matrix.isIdentity) {
                bitmap.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            bitmap.recycle()
            rotatedBitmap
        } catch (e: OutOfMemoryError) {
            Timber.e(e)
            bitmap
        }
    }

    private fun getAngleOfViewAtAnimationToView(angleOfView: Double): Double {
        val range = MIRROR_BALL_ANGLE_MAX - MIRROR_BALL_ANGLE_MIN
        // Linear remap where 226 equals IOS_MIRROR_BALL_ANGLE_MAX minus IOS_MIRROR_BALL_ANGLE_MIN:
        // 60 maps to 60, 173 to 60 + 270 × 0.5 = 195, and 286 to 330.
        return MIRROR_BALL_ANGLE_MIN + range * ((angleOfView - MIRROR_BALL_ANGLE_MIN) / 226.0)
    }

    private fun radianToDegree(rad: Double): Double {
        // π radians gives 180 degrees.
        return rad * 180.0 / Math.PI
    }

    /**
     * Bit rate for the output size, at least MIN_BPS.
     */
    private fun videoEncodeBitRate(width: Int, height: Int): Int {
        // 0.8 bits per pixel per frame: 1500x1124 at 30 fps gives 40,464,000 bps.
        val bitRate = (0.8 * width * height * FPS).toInt()
        // Small outputs are raised to the floor: 640x480 computes 7,372,800, so MIN_BPS,
        // 12,582,912, is used.
        return if (bitRate < MIN_BPS) MIN_BPS.toInt() else bitRate
    }

    // onProgress is called once per drawn frame on execute's thread; onComplete is called once,
    // from the finally block.
    internal interface OnListener {
        fun onProgress(progress: Int)
        fun onComplete(result: ConvertResult)
    }

    companion object {
        /**
         * Halves each dimension of the still image to get the video size.
         */
        private const val EXPORT_MOVIE_SCALE = 0.5

        /**
         * MediaFormat setting value
         */
        private const val MIME_TYPE = "video/avc"
        /**
         * A key frame is requested every second.
         */
        private const val IFRAME_INTERVAL = 1
        private const val FPS = 30

        /** constants regarding duration of animation  */
        private const val DISPLAY_TIME_THUMBNAIL = 1.5
        /**
         * The output range of getAngleOfViewAtAnimationToView, a span of 270 degrees.
         */
        const val  MIRROR_BALL_ANGLE_MIN = 60.0
        const val  MIRROR_BALL_ANGLE_MAX = 330.0
        const val  IOS_MIRROR_BALL_ANGLE_MIN = 60.0
        const val  IOS_MIRROR_BALL_ANGLE_MAX = 286.0

        /**
         * bit rate
         */
        private const val MIN_BPS = 12582912L
    }
}
