/*
 * Joins a sequence of video clips into one MP4 file. Each clip is decoded onto a shared surface
 * and redrawn by a PrimeRenderer into an EGL surface that feeds an H.264 encoder. Its PCM audio
 * goes to an AAC encoder, and both encoders write to one MediaMuxer. Construction launches
 * execute() on an IO coroutine, which sets everything up and then blocks in awaitEncode() until
 * both encoders reach end of stream. Decoder callbacks shift every timestamp by startTimeUs, the
 * total length of finished clips, so the clips play back to back. The lock object, also handed to
 * each decoder, coordinates clip hand-over and completion.
 */
package com.pelvilia.export.videojoin

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import com.jalnevo.util.Logger
import com.galvitro.convertlibrary.values.ConvertResult
import com.calnotor.model.Projection
import com.pelvilia.audioresampler.AudioResampler
import com.pelvilia.export.gles.EglCore
import com.pelvilia.export.gles.WindowSurface
import com.pelvilia.export.videojoin.MediaExtractDecoder.AudioDecodeDataInfo
import com.pelvilia.export.videojoin.MediaExtractDecoder.MediaExtractDecoderListener
import com.pelvilia.model.SightOfTimeSet
import com.pelvilia.model.videojoin.VideoJoinInfo
import com.pelvilia.utils.Mp4Util
import com.bellatra.theta.movie.PrimeMoviePlayer
import com.bellatra.theta.movie.PrimeRenderer
import com.bellatra.theta.util.QuaternionDataTable
import java.io.File
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Exports with its own renderer; only the projection and sight 0 are read from currentRenderer,
 * once, during construction. Results arrive through onListener: onProgress from the video
 * encoder's output callback, and onComplete once from execute().
 */
class VideoJoinExporter(
    private val context: Context,
    private val videoJoinInfo: VideoJoinInfo,
    private val outFile: File,
    val size: Size,
    currentRenderer: PrimeRenderer,
    private val onListener: OnConvertListener
) : CoroutineScope {

    // video information
    private val initYaw: Float
    private val initPitch: Float
    private val initAngle: Float
    private val initPosX: Float
    private val initPosY: Float
    /**
     * Starting projection and view, applied in prepareGL(); clips without a recorded sight keep
     * whatever view was last applied.
     */
    private val initProjection: Projection.ProjectionType

    // Multiple of 16 for width / height.
    private var outputWidth = -1
    /**
     * Both stay -1 only until init rounds the requested size.
     */
    private var outputHeight = -1

    init {
        val sight = currentRenderer.getSight(0)
        initYaw = sight.yaw
        initPitch = sight.pitch
        initAngle = sight.angle
        initPosX = sight.posX
        initPosY = sight.posY
        initProjection = currentRenderer.projection

        // Any existing file is removed up front; the muxer created later in execute() writes to
        // the same path.
        if (outFile.exists()) {
            outFile.delete()
        }

        // width and height must be multiple of 16.
        outputWidth = size.width / 16 * 16
        outputHeight = size.height / 16 * 16
    }

    /**
     * Runs on the coroutine launched from the final init block, so it occupies an IO thread for
     * the whole export. The muxer must exist before start(), because setupMuxer() dereferences it
     * from the encoder callbacks. Once convertJob is cancelled, CANCELLED replaces whatever
     * start() returned.
     */
    fun execute() {
        mediaMuxer = createMuxer()
        var result = start()
        if (convertJob.isCancelled) result = ConvertResult.CANCELLED
        onListener.onComplete(result)
    }

    // ---------------------------------------------------------------------------------------------
    // converting start
    private fun start(): ConvertResult {
        // Failures inside extractDecodeEditEncodeMux (a missing encoder, a pipeline exception, or
        // an exception rethrown by release() from its finally block) turn the result into ERROR.
        try {
            extractDecodeEditEncodeMux()
        } catch (e: Exception) {
            LOG.e(e)
            return ConvertResult.ERROR
        }
        return ConvertResult.SUCCESS
    }

    private val mediaExtractDecoderList = LinkedList<MediaExtractDecoder>()
    private fun extractDecodeEditEncodeMux() {
        val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
        val videoCodecInfo = selectCodec(mimeType)
        if (videoCodecInfo == null) {
            throw IllegalStateException("Unable to find an appropriate codec for $mimeType")
        }
        LOG.d(java.lang.String.format("video found codec: %s", videoCodecInfo.name))

        // If either encoder type is unavailable, the method returns before creating any codec,
        // surface or decoder.
        val audioCodecInfo = selectCodec(OUTPUT_AUDIO_MIME_TYPE)
        if (audioCodecInfo == null) {
            throw IllegalStateException("Unable to find an appropriate codec for $OUTPUT_AUDIO_MIME_TYPE")
        }

        try {
            val outputVideoFormat =
                MediaFormat.createVideoFormat(
                    mimeType,
                    outputWidth,
                    outputHeight
                )
            // COLOR_FormatSurface makes the encoder take frames from its input surface instead of
            // byte buffers.
            outputVideoFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                OUTPUT_VIDEO_COLOR_FORMAT
            )
            outputVideoFormat.setInteger(
                MediaFormat.KEY_BIT_RATE,
                Mp4Util.videoEncodeBitRate(outputWidth, outputHeight, OUTPUT_VIDEO_FRAME_RATE)
            )
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE)
            outputVideoFormat.setInteger(
                MediaFormat.KEY_I_FRAME_INTERVAL,
                OUTPUT_VIDEO_IFRAME_INTERVAL
            )
            // createVideoEncoder returns the codec itself, so it hands back the encoder's input
            // surface through this reference.
            val inputSurfaceReference = AtomicReference<Surface>()
            videoEncoder = createVideoEncoder(
                videoCodecInfo, outputVideoFormat, inputSurfaceReference
            )
            // The EGL window surface wraps the encoder's input surface, so each swapBuffers on it
            // submits one frame to the encoder.
            prepareGL(inputSurfaceReference.get())
            // The warm-up pass with the context current lets the renderer set up at the rounded
            // output size. The decoder list built below dereferences outputSurface, which is
            // assigned only through the player's setSurface override, so it must be set by this
            // point.
            inputSurface!!.makeCurrent()
            renderer!!.onSurfaceCreated(null, null)
            renderer!!.onSurfaceChanged(null, outputWidth, outputHeight)
            renderer!!.onDrawFrame(null)
            // Every decoder is constructed with this thread's looper, so the thread must be
            // started before setupMediaExtractDecoderList().
            videoDecoderHandlerThread = HandlerThread(NAME_DECODER_THREAD)
            videoDecoderHandlerThread!!.start()
            setupMediaExtractDecoderList()
            // Only the first clip is taken here; awaitEncode() takes the rest one at a time.
            currentMedia = nextMediaExtractDecoder()
            // The context is released from this thread because onRenderBuffer makes it current for
            // each frame, and an EGL context can be current on only one thread at a time.
            eglCore!!.makeNothingCurrent()

            // totalPlayTime is treated as milliseconds and converted to microseconds, the unit of
            // encoder timestamps. For example, 12000 gives 12_000_000, and the value is used only
            // as the progress divisor.
            durationUs = videoJoinInfo.totalPlayTime.toLong() * 1000

            val outputAudioFormat = MediaFormat.createAudioFormat(OUTPUT_AUDIO_MIME_TYPE, OUTPUT_AUDIO_SAMPLE_RATE_HZ,
                OUTPUT_AUDIO_CHANNEL_COUNT)
            outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_AUDIO_BIT_RATE)
            outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, OUTPUT_AUDIO_AAC_PROFILE)
            audioEncoder = createAudioEncoder(
                audioCodecInfo, outputAudioFormat)

            // Both encoders are started before the first decoder, so its first frame and PCM chunk
            // find running codecs.
            videoEncoder!!.start()
            audioEncoder!!.start()

            currentMedia!!.start()
            // Blocks this thread until both encoders have emitted end of stream or no clip is
            // left; the finally block then releases everything.
            awaitEncode()
        } catch (e: Exception) {
            e.printStackTrace()
            LOG.e(e)
            throw e
        } finally {
            release()
        }
    }

    // ---------------------------------------------------------------------------------------------
    // prepare GL
    private var outputSurface: Surface? = null
    private var player: PrimeMoviePlayer? = null
    private var renderer: PrimeRenderer? = null

    /**
     * Must run after the video encoder exists and before any decoder is created. The anonymous
     * player answers the renderer's queries from currentMedia, so the renderer describes whichever
     * clip is decoding. Positions combine startTimeUs with the clip's own time: startTimeUs
     * 5_000_000 and currentTimeUs 1_200_000 give a play position of 6200 ms and a local position
     * of 1200 ms.
     */
    fun prepareGL(encodeSurface: Surface) {
        eglCore = EglCore(null, 3)
        inputSurface = WindowSurface(eglCore!!, encodeSurface, true)
        player = object : PrimeMoviePlayer {
            override fun getCurrentVideoSize(): Size? {
                return if (currentMedia == null) null else currentMedia!!.size
            }

            override fun getQuaternionDataTable(): QuaternionDataTable? {
                return if (currentMedia == null) null else currentMedia!!.quaternionDataTable
            }

            override fun getCurrentPlayPosition(): Int {
                val result = if (currentMedia == null) startTimeUs / 1000 else (startTimeUs + currentMedia!!.currentTimeUs) / 1000
                return result.toInt()
            }

            override fun getCurrentPosition(): Int {
                return if (currentMedia == null) 0 else (currentMedia!!.currentTimeUs / 1000).toInt()
            }

            override fun isSurfacePreparing(): Boolean {
                return false
            }

            // The surface handed over here becomes the decode target for every clip in
            // setupMediaExtractDecoderList().
            override fun setSurface(surface: Surface) {
                outputSurface = surface
                LOG.d("")
            }

            // Ignored; during export the view changes only through updateSight calls.
            override fun setDirection(pitch: Float, yaw: Float) {
            }
        }
        renderer = PrimeRenderer(null, player)
        renderer!!.setProjection(initProjection)
        renderer!!.updateSight(0, initYaw, initPitch, initAngle, initPosX, initPosY)
        renderer!!.setFrameBufferMode(true)
        // Runs when a decoded frame reaches the renderer. The flag lets drawFrame() tell a real
        // frame from a timeout, which wait() alone cannot.
        renderer!!.setFrameAvailableListener {
            synchronized(lockTextureAvailable) {
                lockTextureAvailable.notifyAll()
                isTextureAvailable = true
            }
        }
        // Transitions and the theme shader come from videoJoinInfo and are set once for the whole
        // export.
        renderer!!.setTransitionList(videoJoinInfo.createTransitionList())
        renderer!!.setScreenBoardShaderParams(videoJoinInfo.themeType.shaderParams)
    }

    /**
     * Only clips with a recorded sight move the view. Otherwise, or when no sight exists for
     * localTime, the renderer keeps the last sight it was given, which may be the initial one or
     * the previous clip's. localTime is clip-local, not offset by startTimeUs.
     */
    private fun applySightOfTime(decoder: MediaExtractDecoder, localTime: Long) {
        val sightOfTimeSet = decoder.sightOfTimeSet ?: return
        if (sightOfTimeSet.isRecorded()) {
            val sightOfTime = sightOfTimeSet.getSightOfTime(localTime)
            if (sightOfTime != null) {
                renderer!!.updateSight(0,
                    sightOfTime.yaw,
                    sightOfTime.pitch,
                    sightOfTime.angle,
                    sightOfTime.posX,
                    sightOfTime.posY
                )
            }
        }
    }

    /**
     * Consumes one frame-available signal per call. It waits at most FRAME_UPDATE_TIMEOUT and
     * throws rather than drawing an old texture if no frame came. The flag is cleared after
     * drawing, so the next call waits for a new frame.
     */
    private fun drawFrame(decoder: MediaExtractDecoder, localTime: Long) {
        // Wait until a new frame is available.
        synchronized(lockTextureAvailable) {
            while (!isTextureAvailable) {
                lockTextureAvailable.wait(FRAME_UPDATE_TIMEOUT)
                if (!isTextureAvailable) {
                    // TODO: if we get here, we should probably try again with a longer timeout.
                    LOG.d("output surface: frame wait timed out")
                    throw RuntimeException("Surface frame wait timed out")
                }
            }
        }

        // The sight is applied before drawing, so the frame uses the view recorded for its own
        // local time.
        applySightOfTime(decoder, localTime)
        renderer!!.onDrawFrame(null)
        isTextureAvailable = false
    }

    /**
     * Timeline offset of the current clip in microseconds: the sum of durationUs of all finished
     * clips, added to every video and audio timestamp. After clips of 4 s and 6 s, the third
     * starts at 10_000_000.
     */
    private var startTimeUs = 0L
    /**
     * The clip now decoding. awaitEncode() loops while it is non-null, and onEndDecode nulls it
     * under lock to request the next clip.
     */
    private var currentMedia: MediaExtractDecoder? = null
    /**
     * Guards clip hand-over and the encoder done flags. It is also passed to every
     * MediaExtractDecoder, and awaitEncode() waits on it.
     */
    private val lock = Object()
    /**
     * Monitor used only between the frame-available listener and drawFrame().
     */
    private val lockTextureAvailable = Object()
    private var isTextureAvailable = false

    // ---------------------------------------------------------------------------------------------
    // set ExtractDecoder
    private fun isLastMediaItem() :Boolean {
        return mediaExtractDecoderList.size == 0
    }
    /**
     * Returning null after cancellation makes awaitEncode() stop once the current clip ends,
     * without starting the remaining ones.
     */
    private fun nextMediaExtractDecoder(): MediaExtractDecoder? {
        if (convertJob.isCancelled) {
            return null
        }

        return mediaExtractDecoderList.poll()
    }

    private var videoDecoderHandlerThread: HandlerThread? = null

    /**
     * Builds every decoder up front, in playback order, all drawing to outputSurface. A clip
     * flagged isStartLastFrame is preceded by a decoder for blankItem's video with no sight or
     * quaternion data. For example, items A, B (flagged) and C give the queue A, blank, B, C. With
     * no blankItem the gap is 0 and no blank decoder is made.
     */
    private fun setupMediaExtractDecoderList() {
        mediaExtractDecoderList.clear()
        videoJoinInfo.run {
            // This return leaves the whole function, with the list left empty.
            if (videoJoinItemCount <= 0) return

            for (i in 0 until videoJoinItemCount) {
                videoJoinInfo.getVideoJoinItem(i).let {
                    if (it.isStartLastFrame && VideoJoinInfo.blankItem != null) {
                        mediaExtractDecoderList.add(
                            createMediaExtractDecoder(VideoJoinInfo.blankItem.videoUri,
                            null,
                            null,
                            outputSurface!!
                        )
                        )
                    }
                    mediaExtractDecoderList.add(
                        createMediaExtractDecoder(it.videoUri,
                        it.sightOfTimeSet,
                        it.quaternionDataTable,
                        outputSurface!!)
                    )
                }
            }
        }
    }
    /**
     * Builds a decoder whose listener runs the per-clip pipeline; videoDecoderHandlerThread must
     * already be started.
     */
    private fun createMediaExtractDecoder(fileUri: Uri,
                                  sightOfTimeSet: SightOfTimeSet?,
                                  quaternionDataTable: QuaternionDataTable?,
                                  surface: Surface) : MediaExtractDecoder {

        val listener = object : MediaExtractDecoderListener {
            // For each decoded video frame, this takes the EGL context and draws. It stamps the
            // frame with the joined time converted from microseconds to nanoseconds, submits it
            // with swapBuffers, then drops the context again. For example, startTimeUs 10_000_000
            // plus presentationTime 33_333 gives 10_033_333_000 ns.
            override fun onRenderBuffer(decoder: MediaExtractDecoder, presentationTime: Long) {
                inputSurface!!.makeCurrent()
                drawFrame(decoder, presentationTime)
                val renderPts = startTimeUs + presentationTime
                inputSurface!!.setPresentationTime(renderPts * 1000)
                inputSurface!!.swapBuffers()
                eglCore!!.makeNothingCurrent()
            }

            override fun onAudioDecode(decoder: MediaExtractDecoder,
                                       dataInfo: AudioDecodeDataInfo
            ) {
                // Mutates the incoming object in place. The timestamp moves onto the joined
                // timeline, and end of stream is stripped unless this is the last clip, so only
                // the last clip's end of stream reaches the AAC encoder.
                val newDataInfo = dataInfo.also {
                    it.presentationTime = dataInfo.presentationTime + startTimeUs
                    if (it.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 && !isLastMediaItem()) {
                        it.flags = removeEosFlag(it.flags)
                    }
                }

                synchronized(audioEncodeInfoList) {
                    audioEncodeInfoList.add(newDataInfo)
                }

                // Drains as many chunks as there are free encoder input buffers.
                // onInputBufferAvailable drains the same queue, so whichever side arrives second
                // does the work.
                while (tryEncodeAudio()) {
                    // not call logState().
                    LOG.d("audio encoder: tryEncodeAudio()")
                }
            }

            override fun onEndDecode(decoder: MediaExtractDecoder) {
                // a failed decoder ends the export with its error
                decoder.error?.let { onEncoderError(it); return }
                // Releases the field, which holds the clip that just finished.
                currentMedia?.release()

                // For the last clip, ending input makes the video encoder emit an EOS buffer,
                // which muxVideo turns into isVideoEncoderDone. currentMedia stays set, so
                // awaitEncode() keeps waiting for both encoders.
                if (isLastMediaItem()) {
                    videoEncoder!!.signalEndOfInputStream()
                } else {
                    // The offset is advanced before currentMedia is nulled, so the next clip's
                    // first timestamps already include this clip's length.
                    startTimeUs += currentMedia!!.durationUs
                    synchronized(lock) {
                        currentMedia = null
                        lock.notifyAll()
                    }
                }

            }

        }

        // Every decoder shares lock, the output surface and the decoder thread's looper.
        return MediaExtractDecoder(context,
            fileUri,
            sightOfTimeSet,
            quaternionDataTable,
            lock,
            listener,
            surface,
            videoDecoderHandlerThread!!.looper
        )
    }

    // ---------------------------------------------------------------------------------------------
    // create muxer
    private var mediaMuxer: MediaMuxer? = null
    /**
     * MPEG-4 container at outFile; tracks are added later, in setupMuxer().
     */
    fun createMuxer(): MediaMuxer {
        return MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    // ---------------------------------------------------------------------------------------------
    // setup video encoder
    private var videoEncoder: MediaCodec? = null
    /**
     * EGL context created in prepareGL, made current first on the export thread for setup and then
     * per frame in onRenderBuffer.
     */
    private var eglCore: EglCore? = null
    /**
     * EGL window surface over the encoder's input surface.
     */
    private var inputSurface: WindowSurface? = null
    /**
     * Set by the video encoder's format callback; together with encoderAudioFormat it gates
     * setupMuxer().
     */
    private var encoderVideoFormat: MediaFormat? = null

    /**
     * Configures the encoder in asynchronous mode, as MediaCodec requires: setCallback before
     * configure, and createInputSurface after configure and before start. Output buffers go to
     * muxVideo(), and input buffers are ignored because frames arrive through the surface.
     */
    private fun createVideoEncoder(codecInfo: MediaCodecInfo,
                           format: MediaFormat,
                           surfaceReference: AtomicReference<Surface>
    ): MediaCodec {
        val encoder = MediaCodec.createByCodecName(codecInfo.name)
        encoder.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec, index: Int,
                info: MediaCodec.BufferInfo
            ) {
                try {
                    muxVideo(index, info)
                } catch (e: Exception) {
                    LOG.e(e)
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                onEncoderError(e)
            }

            // The output format carries the codec data the muxer needs for the track, so the track
            // can be added only once this arrives.
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                LOG.d("video encoder: output format changed")
                if (outputVideoTrack >= 0) {
                    LOG.e("video encoder changed its output format again?")
                }
                encoderVideoFormat = codec.outputFormat
                setupMuxer()
            }
        })
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        surfaceReference.set(encoder.createInputSurface())
        return encoder
    }

    /**
     * Runs from whichever encoder reports its format second. MediaMuxer needs every track added
     * before start(), so nothing is written until both formats exist, and isMuxing keeps it from
     * running twice. Output buffers held back meanwhile are then written, video first, then audio.
     */
    private fun setupMuxer() {
        if (isMuxing || encoderAudioFormat == null || encoderVideoFormat == null) {
            return
        }
        val muxer = mediaMuxer

        LOG.d("muxer: adding video track.")
        outputVideoTrack = muxer!!.addTrack(encoderVideoFormat!!)
        LOG.d("muxer: adding audio track.")
        outputAudioTrack = muxer.addTrack(encoderAudioFormat!!)
        muxer.start()
        isMuxing = true

        // Index and info queues are filled together, so polling both keeps each buffer paired with
        // its info.
        while (true) {
            val info = pendingVideoEncoderOutputBufferInfos.poll() ?: break
            val index = pendingVideoEncoderOutputBufferIndices.poll()!!
            try {
                muxVideo(index, info)
            } catch (e: Exception) {
                LOG.e(e)
            }
        }
        while (true) {
            // Returns from the method as soon as the audio queue is empty.
            val info = pendingAudioEncoderOutputBufferInfos.poll() ?: return
            val index = pendingAudioEncoderOutputBufferIndices.poll()!!
            try {
                muxAudio(index, info)
            } catch (e: Exception) {
                LOG.e(e)
            }
        }
    }

    /**
     * Before the muxer starts, the buffer is held rather than released, and setupMuxer() replays
     * it.
     */
    private fun muxVideo(index: Int, info: MediaCodec.BufferInfo) {
        if (!isMuxing) {
            pendingVideoEncoderOutputBufferIndices.add(index)
            pendingVideoEncoderOutputBufferInfos.add(info)
            return
        }
        val encoderOutputBuffer = videoEncoder!!.getOutputBuffer(index)
        // Config data already reached the muxer through encoderVideoFormat, so it is not written
        // as a sample.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            LOG.d("video encoder: codec config buffer")
            // Simply ignore codec config buffers.
            videoEncoder!!.releaseOutputBuffer(index, false)
            return
        }
        LOG.d("video encoder: returned buffer for time " + info.presentationTimeUs)
        if (info.size != 0) {
            mediaMuxer!!.writeSampleData(outputVideoTrack, encoderOutputBuffer!!, info)
            // Progress is encoded video time over the joined duration, capped below 1 so that only
            // onComplete signals the end. For example, 7_500_000 of 10_000_000 gives 0.75, and
            // 10_000_000 or more gives 0.99.
            var currentProgress = info.presentationTimeUs.toDouble() / durationUs
            if (currentProgress.toInt() >= 1) currentProgress = .99
            onListener.onProgress(currentProgress)
            LOG.d("progress : " + (currentProgress * 100).toInt())
        }
        videoEncoder!!.releaseOutputBuffer(index, false)
        ++videoEncodedFrameCount
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            LOG.d("video encoder: EOS")
            // Wakes awaitEncode(), which waits on lock for both done flags.
            synchronized(lock) { isVideoEncoderDone = true
                lock.notifyAll()}
        }
        logState()
    }

    // ---------------------------------------------------------------------------------------------
    // setup audio encoder
    private var audioEncoder: MediaCodec? = null
    private var encoderAudioFormat: MediaFormat? = null
    /**
     * Same asynchronous setup as the video encoder, but with byte-buffer input: free input indices
     * are queued and filled by tryEncodeAudio() from audioEncodeInfoList.
     */
    private fun createAudioEncoder(codecInfo: MediaCodecInfo,
                                   format: MediaFormat
    ): MediaCodec {
        val encoder = MediaCodec.createByCodecName(codecInfo.name)
        encoder.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                LOG.d("audio encoder: returned input buffer: $index")
                // An index already waiting is not queued twice.
                synchronized(audioEncodeInfoList) {
                    if (!pendingAudioEncoderInputBufferIndices.contains(index)) {
                        pendingAudioEncoderInputBufferIndices.add(index)
                    } else {
                        LOG.d("audio encoder: returned input buffer exists: $index")
                    }
                }

                while (tryEncodeAudio()) {
                    // not call logState().
                    LOG.d("audio encoder: tryEncodeAudio()")
                }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec, index: Int,
                info: MediaCodec.BufferInfo
            ) {
                LOG.d("audio encoder: returned output buffer: $index")
                LOG.d("audio encoder: returned buffer of size " + info.size)
                LOG.d("audio encoder test onOutputBufferAvailable: time: " + info.presentationTimeUs)
                try {
                    muxAudio(index, info)
                } catch (e: Exception) {
                    LOG.e(e)
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                onEncoderError(e)
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                LOG.d("audio encoder: output format changed")
                if (outputAudioTrack >= 0) {
                    LOG.e("audio encoder changed its output format again?")
                }
                encoderAudioFormat = codec.outputFormat
                setupMuxer()
            }
        })
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        return encoder
    }

    /**
     * Pairs one free encoder input buffer with the oldest PCM chunk while holding
     * audioEncodeInfoList's monitor. It is called from both the decoder listener and the encoder
     * callback. Returns false when either queue is empty and true after one buffer is queued, so
     * callers loop until nothing more can go.
     */
    fun tryEncodeAudio(): Boolean {
        synchronized(audioEncodeInfoList) {
            if (pendingAudioEncoderInputBufferIndices.size == 0 ||
                audioEncodeInfoList.size == 0
            ) {
                return false
            }
            val index = pendingAudioEncoderInputBufferIndices.poll()!!
            val info = audioEncodeInfoList.poll()!!
            val encoderInputBuffer = audioEncoder!!.getInputBuffer(index)
            encoderInputBuffer!!.position(0)
            val limitSize = encoderInputBuffer.limit()
            // Each short takes two bytes, so a chunk fits when the buffer limit is at least twice
            // its length.
            if (limitSize >= info.buffer.size * 2) {
                val audioEncodeBuffer = AudioResampler.shortArray2ByteBuffer(info.buffer)
                encoderInputBuffer.put(audioEncodeBuffer)
                audioEncoder!!.queueInputBuffer(
                    index, 0, audioEncodeBuffer.limit(), info.presentationTime, info.flags)
            } else {
                // Encode what fits and queue the rest for the next input buffer.
                val encodeBuf = info.buffer.copyOfRange(0, limitSize / 2)
                val pending = info.buffer.copyOfRange(limitSize / 2, info.buffer.size)
                val audioEncodeBuffer = AudioResampler.shortArray2ByteBuffer(encodeBuf)
                encoderInputBuffer.put(audioEncodeBuffer)
                audioEncoder!!.queueInputBuffer(
                    index, 0, audioEncodeBuffer.limit(), info.presentationTime, removeEosFlag(info.flags))
                // Each short counts as one sample, matching the single output channel, so the
                // encoded part lasts 2048 / 48000 ≈ 42_666 µs, which offsets the remainder's
                // timestamp. The sample rate comes from the encoder's reported output format, or
                // the configured rate before onOutputFormatChanged has run.
                val sampleRate = encoderAudioFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    ?: OUTPUT_AUDIO_SAMPLE_RATE_HZ
                val microSecPerSample = encodeBuf.size.toDouble() / sampleRate * 1000000
                LOG.d(
                    "audio encode only: pending buffer for add " + info.presentationTime + " + " + microSecPerSample
                )
                val pendingInfo =
                    AudioDecodeDataInfo(
                        pending,
                        info.presentationTime + microSecPerSample.toLong(),
                        info.flags
                    )
                // Put back at the head so the remainder is encoded before any later chunk, keeping
                // timestamps in order.
                audioEncodeInfoList.addFirst(pendingInfo)
            }
            LOG.d(
                "audio encode only: pending buffer for time " +
                        (info.presentationTime)
            )
            LOG.d("audio encode exec end")
        }
        return true
    }

    /**
     * Audio counterpart of muxVideo(), without progress reporting; its EOS buffer sets
     * isAudioEncoderDone.
     */
    fun muxAudio(index: Int, info: MediaCodec.BufferInfo) {
        if (!isMuxing) {
            pendingAudioEncoderOutputBufferIndices.add(index)
            pendingAudioEncoderOutputBufferInfos.add(info)
            return
        }
        val encoderOutputBuffer = audioEncoder!!.getOutputBuffer(index)!!
        // As with video, the muxer already has the config data from encoderAudioFormat.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            LOG.d("audio encoder: codec config buffer")
            // Simply ignore codec config buffers.
            audioEncoder!!.releaseOutputBuffer(index, false)
            return
        }
        LOG.d("audio encoder: returned buffer for time " + info.presentationTimeUs)
        if (info.size != 0) {
            mediaMuxer!!.writeSampleData(outputAudioTrack, encoderOutputBuffer, info)
        }
        audioEncoder!!.releaseOutputBuffer(index, false)
        ++audioEncodedFrameCount
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            LOG.d("audio encoder: EOS")
            synchronized(lock) {
                isAudioEncoderDone = true
                lock.notifyAll()
            }
        }
        logState()
    }

    // ---------------------------------------------------------------------------------------------
    // utilities
    private var audioEncodedFrameCount = 0
    /**
     * Both counters only feed logState().
     */
    private var videoEncodedFrameCount = 0

    /**
     * Returns the first encoder in the regular codec list that lists mimeType, compared
     * case-insensitively, or null if there is none.
     */
    private fun selectCodec(mimeType: String): MediaCodecInfo? {
        val numCodecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        for (codecInfo in numCodecs) {
            if (!codecInfo.isEncoder) {
                continue
            }
            for (type in codecInfo.supportedTypes) {
                if (type.equals(mimeType, ignoreCase = true)) {
                    return codecInfo
                }
            }
        }
        return null
    }

    // when this returns both decoders and encoders are done.
    private fun awaitEncode() {
        // Each pass waits on lock until the current clip ends (onEndDecode nulls currentMedia) or
        // both encoders are done, then starts the next queued clip. The last clip is never nulled,
        // so its wait ends only on both done flags; the poll then yields null and the loop exits.
        // lock.wait() gives up the monitor so callbacks can take it.
        synchronized(lock) {
            while (currentMedia != null) {
                while (!isVideoEncoderDone || !isAudioEncoderDone) {
                    if (currentMedia == null) {
                        break
                    }
                    // a failed encoder sends no end of stream: the export ends with its error
                    encoderError?.let { throw it }

                    try {
                        // not call logState().
                        lock.wait()
                    } catch (e: InterruptedException) {
                        LOG.e(e)
                    }
                }
                val nextMedia = nextMediaExtractDecoder()

                if (nextMedia != null) {
                    currentMedia = nextMedia
                    // Started while holding lock, the same monitor the decoder was given.
                    currentMedia!!.start()
                } else {
                    currentMedia = null
                }
                LOG.d("awaitEncode: next: " + currentMedia?.fileUri)
            }
            LOG.d("awaitEncode: exit.")
        }
    }

    /**
     * Frees the renderer, current decoder, output surface, encoders, muxer, EGL surface and EGL core in that
     * order, each in its own try so one failure does not skip the rest. It then stops the decoder
     * thread with quitSafely, nulls the references and rethrows the first exception, which start()
     * maps to ERROR.
     */
    fun release() {
        LOG.d("releasing extractor, decoder, encoder, and muxer")
        var exception: Exception? = null
        try {
            renderer?.release()
        } catch (e: Exception) {
            LOG.e("error while releasing renderer $e")
            exception = e
        }
        try {
            currentMedia?.release()
        } catch (e: Exception) {
            LOG.e("error while releasing currentMedia$e")
            if (exception == null) {
                exception = e
            }
        }
        try {
            outputSurface?.release()
        } catch (e: Exception) {
            LOG.e("error while releasing outputSurface $e")
            if (exception == null) {
                exception = e
            }
        }
        try {
            if (videoEncoder != null) {
                try { videoEncoder!!.stop() } finally { videoEncoder!!.release() }
            }
        } catch (e: Exception) {
            LOG.e("error while releasing videoEncoder!!.$e")
            // keep only the first exception.
            if (exception == null) {
                exception = e
            }
        }
        try {
            if (audioEncoder != null) {
                try { audioEncoder!!.stop() } finally { audioEncoder!!.release() }
            }
            audioEncoder = null
        } catch (e: Exception) {
            LOG.e("error while releasing audioEncoder!!.$e")
            // keep only the first exception.
            if (exception == null) {
                exception = e
            }
        }
        try {
            if (mediaMuxer != null) {
                // Stopping the muxer finalizes the MP4 file.
                try { mediaMuxer!!.stop() } finally { mediaMuxer!!.release() }
            }
            mediaMuxer = null
        } catch (e: Exception) {
            LOG.e("error while releasing muxer$e")
            // keep only the first exception.
            if (exception == null) {
                exception = e
            }
        }

        try {
            inputSurface?.release()
        } catch (e: Exception) {
            LOG.e("error while releasing inputSurface $e")
            if (exception == null) {
                exception = e
            }
        }

        try {
            eglCore?.release()
        } catch (e: Exception) {
            LOG.e("error while releasing eglCore $e")
            if (exception == null) {
                exception = e
            }
        }

        if (videoDecoderHandlerThread != null) {
            // quitSafely lets messages already queued run before the looper stops.
            videoDecoderHandlerThread!!.quitSafely()
        }

        outputSurface = null
        inputSurface = null
        eglCore = null
        videoEncoder = null
        audioEncoder = null
        currentMedia = null
        mediaMuxer = null
        videoDecoderHandlerThread = null
        renderer = null
        player= null

        if (exception != null) {
            throw exception
        }
    }

    /**
     * The first error an encoder or decoder reported, under lock; awaitEncode() throws it.
     */
    private var encoderError: MediaCodec.CodecException? = null

    private fun onEncoderError(e: MediaCodec.CodecException) {
        LOG.e(e)
        synchronized(lock) {
            if (encoderError == null) encoderError = e
            lock.notifyAll()
        }
    }

    /**
     * Set only from the encoders' EOS output, under lock; awaitEncode() waits for both.
     */
    private var isVideoEncoderDone = false
    private var isAudioEncoderDone = false
    /**
     * True from setupMuxer() on; before that, encoder output waits in the pending lists.
     */
    private var isMuxing = false

    /**
     * One-line debug summary of encoder counts, done flags and muxer tracks.
     */
    private fun logState() {
        val log = ("loop: V("
                + "true){"
                + "encoded:" + videoEncodedFrameCount + "(done:" + isVideoEncoderDone + ")} "
                + "A(true)" + "{"
                + "encoded:" + audioEncodedFrameCount + "(done:" + isAudioEncoderDone + ") "
                + "muxing:" + isMuxing + "(V:" + outputVideoTrack + ",A:" + outputAudioTrack + ")")
        LOG.d(log)
    }

    // ---------------------------------------------------------------------------------------------
    // convert job
    private val convertJob: Job = SupervisorJob()
    /**
     * Every coroutine of this scope runs on Dispatchers.IO under convertJob; as a SupervisorJob,
     * it is not cancelled by one child's failure.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + convertJob

    /**
     * Stops the decoding clip, then cancels convertJob from a coroutine because cancelAndJoin
     * suspends. Once the job is cancelled, nextMediaExtractDecoder() returns null and execute()
     * reports CANCELLED.
     */
    fun cancel() {
        currentMedia?.cancel()
        launch {
            convertJob.cancelAndJoin()
        }
    }


    /**
     * onProgress receives values capped at 0.99, and onComplete is called once per export.
     */
    interface OnConvertListener {
        fun onComplete(convertResult: ConvertResult)
        fun onProgress(progress: Double)
    }

    companion object {
        /**
         * Output audio is 48 kHz, mono, 96 kbps AAC-LC; tryEncodeAudio's split timing counts one
         * sample per short.
         */
        const val OUTPUT_AUDIO_SAMPLE_RATE_HZ = 48000
        const val OUTPUT_AUDIO_BIT_RATE = 96000
        const val OUTPUT_AUDIO_AAC_PROFILE =
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        const val OUTPUT_AUDIO_CHANNEL_COUNT = 1
        /**
         * 30 fps, with a key frame every OUTPUT_VIDEO_IFRAME_INTERVAL seconds, the unit of
         * KEY_I_FRAME_INTERVAL.
         */
        const val OUTPUT_VIDEO_FRAME_RATE = 30
        const val OUTPUT_VIDEO_COLOR_FORMAT =
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        private val LOG = Logger(VideoJoinExporter::class.java.simpleName)
        private const val OUTPUT_AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val NORMAL_MOVIE_BITRATE: Long = 5 * 1024 * 1024 // 5Mbps
        const val NAME_DECODER_THREAD: String = "DecoderThread"
        /**
         * Milliseconds that drawFrame waits for a decoded frame before failing.
         */
        private const val FRAME_UPDATE_TIMEOUT: Long = 500
        private const val OUTPUT_VIDEO_IFRAME_INTERVAL = 10
    }

    /**
     * Muxer track indices, -1 until setupMuxer() adds the tracks; the format callbacks compare
     * against -1 to log a repeated format change.
     */
    private var outputVideoTrack = -1
    private var outputAudioTrack = -1

    /**
     * Free audio encoder input indices waiting for PCM.
     */
    private val pendingAudioEncoderInputBufferIndices = LinkedList<Int>()
    /**
     * Output buffers held until the muxer starts; each index queue pairs with the info queue after
     * it.
     */
    private val pendingVideoEncoderOutputBufferIndices = LinkedList<Int>()
    private val pendingVideoEncoderOutputBufferInfos = LinkedList<MediaCodec.BufferInfo>()
    private val pendingAudioEncoderOutputBufferIndices = LinkedList<Int>()
    private val pendingAudioEncoderOutputBufferInfos = LinkedList<MediaCodec.BufferInfo>()

    /**
     * Joined duration in microseconds, set during setup and used only for progress.
     */
    private var durationUs = 0L

    /**
     * Clears only the end-of-stream bit and keeps every other flag.
     */
    private fun removeEosFlag(flags: Int): Int {
        return flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM.inv()
    }

    /**
     * PCM chunks waiting for an encoder input buffer, already on the joined timeline. Its monitor
     * guards the split in tryEncodeAudio(), and a split remainder goes back to its head.
     */
    var audioEncodeInfoList = LinkedList<AudioDecodeDataInfo>()

    // Start converting once all fields above are initialized.
    init {
        launch {
            execute()
        }
    }
}
