/*
 * Converts a media file into outFile by decoding its video and audio tracks, redrawing every video
 * frame through an EGL surface, re-encoding to HEVC or AVC video with AAC audio, and muxing the
 * result. After muxing, it embeds a JPEG thumbnail of the output's first frame. Construction
 * starts the work as a coroutine, and the listener receives progress fractions and then a
 * ConvertResult. Everything between setup and completion runs in MediaCodec callbacks: extractor
 * to decoder, decoder to BufferDrawer to encoder surface, and decoded audio to encoder through
 * pending queues, with both encoders feeding the muxer. The muxer starts only once both encoders
 * have reported a format, so earlier encoded output is queued, and done flags guarded by lock mark
 * when each stage has finished.
 */
package com.galvitro.convertlibrary

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.HandlerThread
import android.view.Surface

import com.galvitro.convertlibrary.values.ConvertResult
import com.galvitro.convertlibrary.values.InputMediaFormat
import com.galvitro.converterlibrary.view.BufferDrawer
import com.galvitro.convertlibrary.view.InputSurface
import com.galvitro.exiflibrary.Box
import com.galvitro.exiflibrary.values.BoxType
import com.galvitro.thetalibrary.values.Bitrate
import com.galvitro.thetalibrary.values.Codec
import com.galvitro.thetalibrary.values.ProjectionType
import com.galvitro.thetalibrary.values.Size
import com.galvitro.thetalibrary.values.VideoFileFormat

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * onListener receives onProgress fractions from muxVideo and one onComplete call when convert
 * returns or throws.
 */
class Convert(
    context: Context,
    fileUri: Uri,
    outFile: File,
    private val onListener: BaseCoroutine.OnConvertListener,
) : BaseCoroutine(context, fileUri, outFile) {
    companion object {
        /**
         * KEY_I_FRAME_INTERVAL is measured in seconds, so a value of 1 asks the encoder for one
         * key frame per second of output.
         */
        private const val OUTPUT_VIDEO_IFRAME_INTERVAL = 1
    }

    /**
     * Passed to BufferDrawer as the projection of the incoming frames; it is fixed and not read
     * from the file.
     */
    private val inputProjectionType = ProjectionType.EQUIRECTANGULAR
    /**
     * Raw box bytes read in execute; this may be null and is handed unchanged to BufferDrawer.
     */
    private var quaternion: ByteArray? = null
    /**
     * The three lateinit fields are assigned in execute before convert runs; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var bitrate: Bitrate
    private lateinit var videoFileFormat: VideoFileFormat
    private lateinit var inputMediaFormat: InputMediaFormat

    init {
        // The conversion starts as soon as the object is constructed, so the listener must be
        // ready to receive callbacks before the constructor returns.
        launch {
            execute()
        }
    }

    /**
     * super.execute() runs first; the reads below then use inputSize, inputCodec and
     * videoInputFormat, and bitrate and videoFileFormat must be set before convert because the
     * encoder format at the 5K/7K branch reads them.
     */
    override fun execute() {
        super.execute()
        val box = Box(context, fileUri)
        // A null bitrate or an unknown size/codec pair throws here, outside the try, so only
        // failures inside convert are turned into ConvertResult.ERROR.
        bitrate = box.getBitrate()!!
        quaternion = box.getBoxData(BoxType.RDTH)
        inputMediaFormat = getInputMediaFormat()
        videoFileFormat = VideoFileFormat.getFromValue(inputSize, inputCodec)!!
        // Any exception from decoding, encoding or muxing is logged and reported as ERROR;
        // otherwise SUCCESS is reported after the thumbnail step.
        val convertResult = try {
            convert()
            ConvertResult.SUCCESS
        } catch (e: Exception) {
            Timber.e(e)
            ConvertResult.ERROR
        }
        onListener.onComplete(convertResult)
    }

    /**
     * Runs the whole transcode first, because the thumbnail is taken from the finished output file
     * rather than from the input.
     */
    private fun convert() {
        extractDecodeEditEncodeMux()
        val mediaMetadataRetriever = MediaMetadataRetriever()
        // use closes the descriptor once setDataSource has been given it.
        getOutputFileDescriptor().use { parcelFileDescriptor ->
            mediaMetadataRetriever.setDataSource(parcelFileDescriptor.fileDescriptor)
        }
        // Takes a frame at or near time zero of the new video, which becomes the thumbnail source.
        val bitmap = mediaMetadataRetriever.getFrameAtTime(0)
        mediaMetadataRetriever.release()
        // Scales and center-crops to 640×320, a 2:1 shape like an equirectangular frame.
        val thumb = ThumbnailUtils.extractThumbnail(bitmap, 640, 320)
        ByteArrayOutputStream().use { byteArrayOutputStream ->
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            try {
                val buf = byteArrayOutputStream.toByteArray()
                // A failure while writing the thumbnail is only logged, so the conversion is still
                // reported as SUCCESS.
                Box(context, fileUri, outFile, buf, true)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Both codec lookups happen before the try, so failing to find a codec throws without calling
     * release; once inside the try, release always runs whether awaitEncode returns or throws.
     */
    private fun extractDecodeEditEncodeMux() {
        // H265 input keeps HEVC; every other input codec is re-encoded as AVC, and the same mime
        // type picks the encoder.
        val mimeType = if (inputCodec == Codec.H265) MediaFormat.MIMETYPE_VIDEO_HEVC else
            MediaFormat.MIMETYPE_VIDEO_AVC
        // If no matching codec is found, nothing is converted and the method throws.
        val videoCodecInfo = selectCodec(mimeType) ?: run {
            Timber.e("Unable to find an appropriate codec for %s", mimeType)
            throw RuntimeException("Unable to find an appropriate codec for $mimeType")
        }
        Timber.d("video found codec: ${videoCodecInfo.name}")
        val audioCodecInfo = selectCodec(MediaFormat.MIMETYPE_AUDIO_AAC) ?: run {
            Timber.e("Unable to find an appropriate codec for %s", MediaFormat.MIMETYPE_AUDIO_AAC)
            throw RuntimeException(
                "Unable to find an appropriate codec for ${MediaFormat.MIMETYPE_AUDIO_AAC}",
            )
        }
        Timber.d("audio found codec: ${audioCodecInfo.name}")
        try {
            // durationUs is the denominator for the progress fraction in muxVideo.
            durationUs = videoInputFormat.getLong(MediaFormat.KEY_DURATION)
            // configure video decoder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The decoder runs without an output surface and its bytes are drawn from output
                // buffers, so on Android 10 and later its color format is requested explicitly.
                videoInputFormat.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                )
            }

            // configure video encoder
            val videoOutputMediaFormat =
                MediaFormat.createVideoFormat(mimeType, inputSize.width, inputSize.height)
            // COLOR_FormatSurface makes the encoder take frames from the input surface created in
            // createVideoEncoder instead of from byte buffers.
            videoOutputMediaFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            // For 5K and 7K, the encoder uses the table in getInputMediaFormat and the input frame
            // rate; other sizes use Bitrate.toBitrate with OUTPUT_VIDEO_FRAME_RATE.
            if (inputSize == Size.FORMAT_5K || inputSize == Size.FORMAT_7K) {
                videoOutputMediaFormat.setInteger(
                    MediaFormat.KEY_BIT_RATE,
                    inputMediaFormat.bitRate,
                )
                videoOutputMediaFormat.setInteger(
                    MediaFormat.KEY_FRAME_RATE,
                    inputMediaFormat.framerate,
                )
            } else {
                videoOutputMediaFormat.setInteger(
                    MediaFormat.KEY_BIT_RATE,
                    bitrate.toBitrate(videoFileFormat),
                )
                videoOutputMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE)
            }
            videoOutputMediaFormat.setInteger(
                MediaFormat.KEY_I_FRAME_INTERVAL,
                OUTPUT_VIDEO_IFRAME_INTERVAL,
            )
            Timber.d("video format: $videoOutputMediaFormat")
            // Carries the input surface out of createVideoEncoder, whose return value is already
            // the codec.
            val surfaceReference = AtomicReference<Surface>()
            videoEncoder = createVideoEncoder(
                videoCodecInfo,
                videoOutputMediaFormat,
                surfaceReference,
            )
            // The EGL context is made current so BufferDrawer is built in it; it is released
            // afterwards because a context can be current on only one thread, and the decoder
            // callbacks on their own thread make it current for each frame.
            inputSurface = InputSurface(surfaceReference.get())
            inputSurface!!.makeCurrent()
            // Input and output sizes are both inputSize, so frames are redrawn without resizing.
            bufferDrawer = BufferDrawer(inputProjectionType, quaternion, inputSize, inputSize)
            // The decoder is created only after the surface and drawer exist, because its output
            // callback uses both as soon as frames arrive.
            videoDecoder = createVideoDecoder()
            inputSurface!!.releaseEGLContext()

            // configure audio decoder
            val inputFormat = getAudioTrackFormat()

            // configure audio encoder
            val audioOutputMediaFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                OUTPUT_AUDIO_SAMPLE_RATE_HZ,
                OUTPUT_AUDIO_CHANNEL_COUNT,
            )
            audioOutputMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_AUDIO_BIT_RATE)
            audioOutputMediaFormat.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC,
            )
            // The audio encoder is created before the decoder because decoder output immediately
            // calls tryEncodeAudio, which needs an encoder.
            audioEncoder = createAudioEncoder(audioCodecInfo, audioOutputMediaFormat)
            audioDecoder = createAudioDecoder(inputFormat)

            // The callbacks do the work from here on; when this returns or throws, the finally
            // block releases everything.
            awaitEncode()
        } catch (e: Exception) {
            Timber.e(e)
            // The exception is rethrown so execute reports ERROR.
            throw e
        } finally {
            release()
        }
    }

    /**
     * The decoder callbacks run on a dedicated HandlerThread looper, away from the coroutine
     * thread blocked in awaitEncode. The decoder is configured with no surface, so decoded frames
     * arrive as byte buffers for BufferDrawer.
     */
    private fun createVideoDecoder(): MediaCodec {
        videoDecoderHandlerThread = HandlerThread("DecoderThread")
        videoDecoderHandlerThread!!.start()
        val mime = getMimeTypeFor(videoInputFormat)
        val looper = videoDecoderHandlerThread!!.looper
        val callback: MediaCodec.Callback = object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                try {
                    val inputBuffer = codec.getInputBuffer(index)!!
                    // Loops until one sample is queued; when readSampleData returns a negative
                    // size nothing is queued and the loop tries again, while a finished extractor
                    // returns and leaves the buffer unqueued.
                    while (true) {
                        if (isVideoExtractorDone) {
                            return
                        }
                        // On cancellation, the video extractor and encoder are marked done under
                        // lock and waiters are woken, then an empty end-of-stream buffer is
                        // queued.
                        if (convertJob.isCancelled) {
                            synchronized(lock) {
                                isVideoExtractorDone = true
                                isVideoEncoderDone = true
                                lock.notifyAll()
                            }
                            codec.queueInputBuffer(
                                index,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            return
                        }
                        val chunkSize = videoExtractor!!.readSampleData(inputBuffer, 0)
                        val presentationTimeUs = videoExtractor!!.sampleTime
                        Timber.d("video extractor: returned buffer of size $chunkSize")
                        Timber.d(
                            "video extractor: returned buffer for time $presentationTimeUs",
                        )
                        // advance returning false means no sample follows, so the next callback
                        // returns early. For example, if the last sample is 4096 bytes, advance is
                        // false, sampleTrackIndex becomes -1, and those 4096 bytes are queued with
                        // the end-of-stream flag.
                        isVideoExtractorDone = !videoExtractor!!.advance()
                        if (isVideoExtractorDone) Timber.d("video extractor: EOS")
                        // -1 means there is no further sample
                        val isEos =
                            videoExtractor!!.sampleTrackIndex == -1
                        if (chunkSize >= 0) {
                            codec.queueInputBuffer(
                                index,
                                0,
                                chunkSize,
                                presentationTimeUs,
                                if (isEos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
                            )
                            // Counts only samples that were actually queued.
                            videoExtractedFrameCount++
                        }
                        logState()
                        if (chunkSize >= 0) break
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                Timber.d("video decoder: returned output buffer: $index")
                Timber.d("video decoder: returned buffer of size ${info.size}")
                // Codec-config buffers hold no picture, so they are returned without drawing.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    Timber.d("video decoder: codec config buffer")
                    codec.releaseOutputBuffer(index, false)
                } else {
                    Timber.d(
                        "video decoder: returned buffer for time ${info.presentationTimeUs}",
                    )
                    try {
                        if (info.size != 0) {
                            // Each frame makes the context current on this thread, draws the
                            // decoded bytes, frees the decoder buffer after drawing, stamps the
                            // time in nanoseconds (33,366 µs becomes 33,366,000 ns), and swaps to
                            // hand the frame to the encoder.
                            inputSurface!!.makeCurrent()
                            val outputBuffer = codec.getOutputBuffer(index)!!
                            // duplicate shares the bytes but has its own position and limit, so
                            // drawing does not move the codec's buffer state.
                            val byteBuffer = outputBuffer.duplicate()
                            bufferDrawer!!.drawBuffer(byteBuffer, videoDecodedFrameCount)
                            codec.releaseOutputBuffer(index, false)
                            inputSurface!!.setPresentationTime(info.presentationTimeUs * 1000)
                            inputSurface!!.swapBuffers()
                            Timber.d("video encoder: notified of new frame")
                            inputSurface!!.releaseEGLContext()
                        } else {
                            codec.releaseOutputBuffer(index, false)
                        }
                        // The encoder is fed from a surface, so end of stream is signalled with
                        // signalEndOfInputStream rather than with a flagged buffer.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            Timber.d("video decoder: EOS")
                            isVideoDecoderDone = true
                            videoEncoder!!.signalEndOfInputStream()
                        }
                        // This counter also advances for empty and end-of-stream buffers, not just
                        // for drawn frames.
                        videoDecodedFrameCount++
                        logState()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Timber.e(e)
                // After a decoder error, all three video stages are marked done and waiters are
                // woken so the wait can end.
                synchronized(lock) {
                    isVideoExtractorDone = true
                    isVideoDecoderDone = true
                    isVideoEncoderDone = true
                    lock.notifyAll()
                }
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                // The format is kept for later use.
                decoderVideoFormat = codec.outputFormat
                Timber.d("video decoder: output format changed: $decoderVideoFormat")
            }
        }
        val callbackHandler = CallbackHandler(false, mime, looper, callback)
        val decoder: MediaCodec = callbackHandler.codec!!
        decoder.configure(videoInputFormat, null, null, 0)
        decoder.start()
        return decoder
    }

    /**
     * The input surface must be created after configure and before start. Input buffer callbacks
     * only log, because frames come in through that surface.
     */
    private fun createVideoEncoder(
        mediaCodecInfo: MediaCodecInfo,
        mediaFormat: MediaFormat,
        surfaceReference: AtomicReference<Surface>,
    ): MediaCodec {
        val encoder = MediaCodec.createByCodecName(mediaCodecInfo.name)
        encoder.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                Timber.d("video encoder: input buffer: $index")
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                Timber.d("video encoder: returned output buffer: $index")
                Timber.d("video encoder: returned buffer of size ${info.size}")
                try {
                    // muxVideo queues the buffer itself if the muxer has not started yet.
                    muxVideo(index, info)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Timber.e(e)
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                Timber.d("video encoder: output format changed")
                // Each encoder adds its track to the muxer only once, so a second format change is
                // rejected.
                if (outputVideoTrack >= 0) throw RuntimeException(
                    "video encoder changed its output format again?",
                )
                encoderVideoFormat = codec.outputFormat
                // Only the call that comes after both encoder formats are known actually starts
                // the muxer.
                setupMuxer()
            }
        })
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val surface = encoder.createInputSurface()
        surfaceReference.set(surface)
        encoder.start()
        return encoder
    }

    /**
     * The decoder is chosen from the track's mime type. Its input is fed in the same way as the
     * video decoder's input, but it runs on the default callback looper.
     */
    private fun createAudioDecoder(inputFormat: MediaFormat): MediaCodec {
        val mime = getMimeTypeFor(inputFormat)
        val decoder = MediaCodec.createDecoderByType(mime)
        decoder.setCallback(object : MediaCodec.Callback() {
            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Timber.e(e)
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                decoderAudioFormat = codec.outputFormat
                Timber.d("audio decoder: output format changed: $decoderAudioFormat")
            }

            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                try {
                    val inputBuffer = codec.getInputBuffer(index)!!
                    while (true) {
                        if (isAudioExtractorDone) {
                            return
                        }
                        // On cancellation only the audio extractor is marked done; the
                        // end-of-stream buffer then drains the rest of the audio chain.
                        if (convertJob.isCancelled) {
                            synchronized(lock) {
                                isAudioExtractorDone = true
                                lock.notifyAll()
                            }
                            codec.queueInputBuffer(
                                index,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            return
                        }
                        val chunkSize = audioExtractor!!.readSampleData(inputBuffer, 0)
                        val presentationTimeUs = audioExtractor!!.sampleTime
                        Timber.d("audio extractor: returned buffer of size $chunkSize")
                        Timber.d(
                            "audio extractor: returned buffer for time $presentationTimeUs",
                        )
                        isAudioExtractorDone = !audioExtractor!!.advance()
                        if (isAudioExtractorDone) Timber.d("audio extractor: EOS")
                        // -1 means there is no further sample
                        val isEos =
                            audioExtractor!!.sampleTrackIndex == -1
                        if (chunkSize >= 0) {
                            codec.queueInputBuffer(
                                index,
                                0,
                                chunkSize,
                                presentationTimeUs,
                                if (isEos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
                            )
                            audioExtractedFrameCount++
                        }
                        logState()
                        if (chunkSize >= 0) break
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                Timber.d("audio decoder: returned output buffer: $index")
                Timber.d("audio decoder: returned buffer of size ${info.size}")
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    Timber.d("audio decoder: codec config buffer")
                    codec.releaseOutputBuffer(index, false)
                } else {
                    Timber.d(
                        "audio decoder: returned buffer for time ${info.presentationTimeUs}",
                    )
                    // Decoded buffers are not released here; the index and info wait until
                    // tryEncodeAudio can pair them with a free encoder input buffer.
                    pendingAudioDecoderOutputBufferIndices.add(index)
                    pendingAudioDecoderOutputBufferInfos.add(info)
                    audioDecodedFrameCount++
                    logState()
                    try {
                        tryEncodeAudio()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }
        })
        decoder.configure(inputFormat, null, null, 0)
        decoder.start()
        return decoder
    }

    /**
     * The audio encoder and decoder both push into pending queues and both call tryEncodeAudio, so
     * audio moves whenever either side gets a buffer.
     */
    private fun createAudioEncoder(codecInfo: MediaCodecInfo, format: MediaFormat): MediaCodec {
        val encoder = MediaCodec.createByCodecName(codecInfo.name)
        encoder.setCallback(object : MediaCodec.Callback() {
            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Timber.e(e)
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                Timber.d("audio encoder: output format changed")
                if (outputAudioTrack >= 0) throw RuntimeException(
                    "audio encoder changed its output format again?",
                )
                encoderAudioFormat = codec.outputFormat
                setupMuxer()
            }

            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                Timber.d("audio encoder: returned input buffer: $index")
                // A free input index is queued so tryEncodeAudio can fill it from pending decoded
                // audio.
                pendingAudioEncoderInputBufferIndices.add(index)
                try {
                    tryEncodeAudio()
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                Timber.d("audio encoder: returned output buffer: $index")
                Timber.d("audio encoder: returned buffer of size ${info.size}")
                try {
                    muxAudio(index, info)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        })
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()
        return encoder
    }

    /**
     * Bit rate is looked up by size and frame rate. 5K gives 16,000,000 at 1 fps, 80,000,000 at 5
     * fps and 240,000,000 otherwise; 7K gives 30,000,000 at 1 fps and 150,000,000 otherwise. Any
     * other size gets 0, which the encoder setup never reads.
     */
    private fun getInputMediaFormat(): InputMediaFormat {
        val framerate = videoInputFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
        val bitRate = when {
            inputSize == Size.FORMAT_5K -> {
                when (framerate) {
                    1 -> 16000000
                    5 -> 80000000
                    else -> 240000000
                }
            }
            inputSize == Size.FORMAT_7K -> {
                if (framerate == 1) 30000000 else 150000000
            }
            else -> 0
        }
        return InputMediaFormat(bitRate, framerate)
    }

    /**
     * Returns until both encoder formats exist and the muxer has not started; then it adds video
     * and audio tracks, starts the muxer, and flushes queued video output before queued audio
     * output.
     */
    private fun setupMuxer() {
        if (isMuxing) return
        if (encoderAudioFormat == null) return
        if (encoderVideoFormat == null) return
        mediaMuxer!!.run {
            Timber.d("muxer: adding video track.")
            outputVideoTrack = addTrack(encoderVideoFormat!!)
            Timber.d("muxer: adding audio track.")
            outputAudioTrack = addTrack(encoderAudioFormat!!)
            start()
        }
        isMuxing = true
        while (true) {
            // muxVideo and muxAudio add index and info together, so a non-null info means its
            // matching index is next in the other queue.
            val info = pendingVideoEncoderOutputBufferInfos.poll() ?: break
            val index = pendingVideoEncoderOutputBufferIndices.poll()!!
            try {
                muxVideo(index, info)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        while (true) {
            val info = pendingAudioEncoderOutputBufferInfos.poll() ?: break
            val index = pendingAudioEncoderOutputBufferIndices.poll()!!
            try {
                muxAudio(index, info)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Output is buffered until the muxer starts. Config buffers are dropped because the track
     * format from the encoder already went to addTrack. Progress is presentation time over
     * duration, capped at 0.99: 5,000,000 µs of 10,000,000 gives 0.5, and a value at or past the
     * duration gives 0.99.
     */
    private fun muxVideo(index: Int, info: MediaCodec.BufferInfo) {
        if (!isMuxing) {
            pendingVideoEncoderOutputBufferIndices.add(index)
            pendingVideoEncoderOutputBufferInfos.add(info)
            return
        }
        val data = videoEncoder!!.getOutputBuffer(index)!!
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            Timber.d("video encoder: codec config buffer")
            videoEncoder!!.releaseOutputBuffer(index, false)
            return
        }
        Timber.d("video encoder: returned buffer for time ${info.presentationTimeUs}")
        if (info.size != 0) {
            mediaMuxer!!.writeSampleData(outputVideoTrack, data, info)
            var progress = info.presentationTimeUs.toDouble() / durationUs
            if (progress >= 1) {
                progress = 0.99
            }
            onListener.onProgress(progress)
            Timber.d("progress : ${(progress * 100).toInt()}")
        }
        videoEncoder!!.releaseOutputBuffer(index, false)
        videoEncodedFrameCount++
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            // Video completion is marked under lock and waiters are woken so the wait on lock can
            // end.
            synchronized(lock) {
                isVideoEncoderDone = true
                lock.notifyAll()
            }
        }
    }
}
