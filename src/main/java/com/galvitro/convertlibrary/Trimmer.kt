/*
 * Trims a video file and its audio to a time range by re-encoding them, then embeds a JPEG
 * thumbnail of the trimmed result. Construction launches the whole job. An extractor feeds each
 * decoder. Video frames are drawn through a GL surface pair into the encoder's input surface,
 * optionally through a dual-fisheye OutputSurface. Decoded audio buffers wait in queues until
 * tryEncodeAudio hands them to the encoder. Both encoders feed one muxer, which only starts once
 * both encoder output formats are known, so earlier video output is queued until then. Codec
 * callbacks on other threads share done flags guarded by lock, and the listener receives progress
 * and then one final result.
 */
package com.galvitro.convertlibrary

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.HandlerThread
import android.view.Surface
import com.galvitro.convertlibrary.values.ConvertResult
import com.galvitro.convertlibrary.view.InputSurface
import com.galvitro.convertlibrary.view.OutputSurface
import com.galvitro.exiflibrary.Box
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.thetalibrary.values.Codec
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * beginningTimeMs and endTimeMs are milliseconds; a negative endTimeMs means trim to the end of
 * the stream. A non-null dualFishParameters makes the output height half the width and selects the
 * parameterized OutputSurface. onListener is called from the video encoder callback thread for
 * progress and from the job for completion.
 */
class Trimmer(
    context: Context,
    fileUri:Uri,
    outFile: File,
    private val beginningTimeMs:Long, //msec
    private val endTimeMs:Long,       //msec
    private val dualFishParameters: DualFishParameters?,
    private val onListener: OnConvertListener
): BaseCoroutine(context, fileUri, outFile) {

    companion object {
        private const val OUTPUT_VIDEO_IFRAME_INTERVAL: Int = 10 // 10 seconds between I-frames
        private const val OUTPUT_AUDIO_MIME_TYPE = "audio/mp4a-latm" // Advanced Audio Coding
        /**
         * The bitrate is chosen only by an exact match on output width: 3840 gets
         * FINE_MOVIE_BITRATE_4K, 1920 gets FINE_MOVIE_BITRATE, and any other width gets
         * NORMAL_MOVIE_BITRATE.
         */
        private const val FINE_MOVIE_WIDTH = 1920
        private const val FINE_MOVIE_WIDTH_4K = 3840
        /**
         * The three bitrates are Long but are set with toInt(); the largest, 40 * 1024 * 1024 =
         * 41,943,040 bit/s, fits in Int.
         */
        private const val NORMAL_MOVIE_BITRATE: Long = 5 * 1024 * 1024 //[bit/s]
        private const val FINE_MOVIE_BITRATE: Long = 8 * 1024 * 1024 //[bit/s]
        private const val FINE_MOVIE_BITRATE_4K: Long = 40 * 1024 * 1024 //[bit/s]
    }

    //for cutting
    private var fixedBeginTimeUs:Long = 0
    /**
     * Both values are set by getFixedBeginTimeUsEndTimeUs before any codec starts, and they stay 0
     * until then. The codec callbacks read them to stop extraction and to compute progress.
     */
    private var fixedEndTimeUs:Long = 0

    /**
     * Constructor parameters are assigned before this block runs, so the launched execute sees
     * them; launch runs in the coroutine scope this class is.
     */
    init {
        launch {
            execute()
        }
    }

    // asynchronous processing
    override fun execute() {
        // A failure outside trim() (an unreadable input, no frame written for the thumbnail) is
        // reported as ERROR too: the caller waits for onComplete.
        val convertResult = try {
            // Any exception thrown here, including one from the thumbnail steps, becomes ERROR, so
            // onComplete below is reached on every path that returns.
            trimWithThumbnail()
        } catch (e: Exception) {
            Timber.e(e)
            ConvertResult.ERROR
        }
        // process callback
        onListener.onComplete(convertResult)
    }

    private fun trimWithThumbnail(): ConvertResult {
        // The base class's execute runs before any conversion step here.
        super.execute()
        // conversion
        var convertResult = trim()
        // A cancelled job reports CANCELLED whatever trim returned, and skips the thumbnail
        // entirely.
        if (convertJob.isCancelled) {
            convertResult = ConvertResult.CANCELLED
        } else {
            // thumbnail extraction
            val retriever = MediaMetadataRetriever().apply {
                // The descriptor is closed by use right after setDataSource. The retriever reads
                // the trimmed output, so the thumbnail comes from the new file, not the source.
                getOutputFileDescriptor().use {
                    setDataSource(it.fileDescriptor)
                }
            }
            // With the default option, getFrameAtTime picks a sync frame close to time 0 of the
            // trimmed output.
            val videoFrame = retriever.getFrameAtTime(0) // in microseconds
            retriever.release()

            // resize extracted thumbnail image
            val resizedBitmap = ThumbnailUtils.extractThumbnail(videoFrame, 640, 320)
            // ThumbnailUtils.extractThumbnail scaled and centre-cropped the frame to exactly
            // 640x320 above. It is compressed as JPEG at quality 100 into this in-memory stream.
            ByteArrayOutputStream().use {
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                // A failure to insert the thumbnail is only logged, so the trim result computed
                // above is still returned.
                try {
                    // insert thumbnail
                    Box(context, fileUri, outFile, it.toByteArray(), false)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
        return convertResult
    }

    /**
     * extractDecodeEditEncodeMux rethrows after its finally block has called release, so by the
     * time ERROR is returned the codecs have already been released.
     */
    private fun trim(): ConvertResult {
        try {
            extractDecodeEditEncodeMux()
        } catch (e: Exception) {
            Timber.e(e)
            return ConvertResult.ERROR
        }
        return ConvertResult.SUCCESS
    }

    /**
     * The steps run in a fixed order. The video encoder is created first because its input surface
     * backs the EGL context. That context is current while the OutputSurface is built and the
     * decoder is configured. It is then released so the decoder's output callback, on its own
     * thread, can make it current per frame. Cut times are fixed before the extractors seek and
     * the codecs start.
     */
    private fun extractDecodeEditEncodeMux() {
        // select codecs
        val outputVideoMimeType = if(inputCodec == Codec.H265) { MediaFormat.MIMETYPE_VIDEO_HEVC } else { MediaFormat.MIMETYPE_VIDEO_AVC }
        var outputVideoCodecInfo = selectCodec(outputVideoMimeType)
        if (outputVideoCodecInfo == null) {
            Timber.e("Unable to find an appropriate codec for $outputVideoMimeType")
            return
        }
        Timber.d("video found codec: %s", outputVideoCodecInfo.name)

        val outputAudioCodecInfo = selectCodec(OUTPUT_AUDIO_MIME_TYPE)
        if (outputAudioCodecInfo == null) {
            Timber.e("Unable to find an appropriate codec for $OUTPUT_AUDIO_MIME_TYPE")
            return
        }

        // The finally block below ties release to every outcome inside this try, whether normal
        // completion after awaitEncode or a thrown exception.
        try {
            // set output video size
            // For a dual-fisheye source, height is half of width
            setSize(
                dualFishParameters != null,
                videoInputFormat
            )

            //set duration time
            durationUs = videoInputFormat.getLong(MediaFormat.KEY_DURATION)

            //[VIDEO]initialize MediaCodec for encoder
            //create output video format
            val outputVideoFormat =
                MediaFormat.createVideoFormat(outputVideoMimeType, outputWidth, outputHeight)
            // output color format must be an option supported by the encoder
            outputVideoFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            // set bit rate
            when(outputWidth) {
                // For example, a 3840-wide source gets 41,943,040 bit/s, while a 2560-wide one
                // falls to the else branch and gets 5,242,880 bit/s.
                FINE_MOVIE_WIDTH_4K -> {
                    outputVideoFormat.setInteger(
                        MediaFormat.KEY_BIT_RATE,
                        FINE_MOVIE_BITRATE_4K.toInt()
                    )
                }
                // 8 * 1024 * 1024 gives 8,388,608 bit/s for a width of exactly 1920.
                FINE_MOVIE_WIDTH -> {
                    outputVideoFormat.setInteger(
                        MediaFormat.KEY_BIT_RATE,
                        FINE_MOVIE_BITRATE.toInt()
                    )
                }
                else -> {
                    outputVideoFormat.setInteger(
                        MediaFormat.KEY_BIT_RATE,
                        NORMAL_MOVIE_BITRATE.toInt()
                    )
                }
            }
            // set frame rate
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE)
            // set I-FRAME INTERVAL
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL)

            //EncodeInputSurface
            val inputSurfaceReference = AtomicReference<Surface>()
            //create encoder
            videoEncoder = createVideoEncoder(
                outputVideoCodecInfo,
                outputVideoFormat,
                inputSurfaceReference
            )
            //make Surface of Encode
            val encoderInputSurface = inputSurfaceReference.get()
            // The encoder's input surface came back through the AtomicReference from
            // createVideoEncoder. Frames swapped on this InputSurface become encoder input.
            inputSurface = InputSurface(encoderInputSurface)

            //EGLContext made current
            inputSurface!!.makeCurrent()

            //create standby Surface for DecodeOutput
            outputSurface = if(dualFishParameters == null) {
                // Without dual-fisheye parameters the decoded frame is drawn as is.
                OutputSurface()
            } else {
                // With dual-fisheye parameters the OutputSurface gets them along with outputWidth,
                // which setSize already fixed.
                OutputSurface(context, dualFishParameters, outputWidth)
            }
            // The surface property is nullable. The !! on the next call throws if it is null, and
            // that exception reaches trim as ERROR.
            val decoderOutputSurface = outputSurface!!.surface

            // create decode MediaCodec
            videoDecoder = createVideoDecoder(
                videoInputFormat,
                decoderOutputSurface!!
            )
            // Released here so the video decoder's callback thread can make the context current
            // when frames arrive.
            inputSurface!!.releaseEGLContext()


            //[AUDIO]initialize MediaCodec for encoder
            //create output audio format
            val inputFormat = getAudioTrackFormat()
            // The AAC output keeps the input's sample rate and channel count when the input format
            // has them. For example, 48000 Hz stereo stays 48000 Hz with 2 channels. A missing key
            // falls back to the OUTPUT_AUDIO_* default.
            val outputAudioFormat =
                MediaFormat.createAudioFormat(
                    OUTPUT_AUDIO_MIME_TYPE,
                    if (inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    } else {
                        OUTPUT_AUDIO_SAMPLE_RATE_HZ
                    },
                    if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else {
                        OUTPUT_AUDIO_CHANNEL_COUNT
                    }
                )
            outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_AUDIO_BIT_RATE)
            // The output is AAC Low Complexity at OUTPUT_AUDIO_BIT_RATE.
            outputAudioFormat.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
            )

            //create encoder
            audioEncoder = createAudioEncoder(outputAudioCodecInfo, outputAudioFormat)

            // create decode MediaCodec
            audioDecoder = createAudioDecoder(inputFormat)

            // startTimeMs->us
            val beginningTimeUs = beginningTimeMs * 1000
            //(endTimeMs < 0)-> durationUs
            val endTimeUs =
                if (endTimeMs < 0) {
                    // A negative end, such as -1, trims to the end of the stream at durationUs.
                    durationUs
                } else {
                    // Milliseconds become microseconds: 5000 ms gives 5,000,000 us.
                    endTimeMs * 1000
                }

            //get the timestamp corresponding to the synchronization frame before and after the specified time
            getFixedBeginTimeUsEndTimeUs(beginningTimeUs, endTimeUs, durationUs)

            //extract specified interval
            videoExtractor!!.seekTo(fixedBeginTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // The video extractor seeks to the sync frame at or before fixedBeginTimeUs, so
            // decoding begins on a keyframe. The audio extractor seeks to the sync sample closest
            // to that time.
            audioExtractor!!.seekTo(fixedBeginTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            //start codecs
            videoEncoder!!.start()
            // Each encoder is started before the decoder that feeds it, so the encoders are
            // running before decoded output arrives.
            videoDecoder!!.start()
            audioEncoder!!.start()
            audioDecoder!!.start()

            //await encoding
            awaitEncode()

        }catch (e:Exception){
            // Logged and rethrown; trim logs the exception again and maps it to ERROR.
            Timber.e(e)
            throw e
        }finally {
            // Runs after awaitEncode returns or after any exception in this block.
            release()
        }
    }

    /**
     * Get the timestamp corresponding to the synchronization frame before and after the specified time
     */
    private fun getFixedBeginTimeUsEndTimeUs(beginningTimeUs:Long ,endTimeUs:Long ,durationUs:Long){
        // A separate extractor is used so the main extractors' positions are left alone. With only
        // the audio track selected, seeks and sampleTime refer to audio samples. The begin time
        // becomes the sync sample at or before beginningTimeUs, and the end becomes the sync
        // sample at or after endTimeUs.
        val mediaExtractor = MediaExtractor()
        // MediaExtractor allows the descriptor to be closed once setDataSource returns, which use
        // does here.
        getInputFileDescriptor().use {
            mediaExtractor.setDataSource(it.fileDescriptor)
        }
        val audioTrackIndex = getAndSelectAudioTrackIndex(mediaExtractor)
        mediaExtractor.selectTrack(audioTrackIndex)

        mediaExtractor.seekTo(beginningTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        fixedBeginTimeUs = mediaExtractor.sampleTime
        // When no sync sample follows endTimeUs, sampleTime returns -1; the check below handles
        // that case.
        mediaExtractor.seekTo(endTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC)
        fixedEndTimeUs = mediaExtractor.sampleTime

        mediaExtractor.unselectTrack(audioTrackIndex)
        // This extractor is only needed for the two lookups above, so it is released before the
        // codecs start.
        mediaExtractor.release()

        // If the trimming time exceeds the file time, assign the file time
        if(fixedEndTimeUs < 0){
            // For example, with endTimeUs past the last audio sample, sampleTime is -1 and the end
            // becomes durationUs.
            fixedEndTimeUs = durationUs
        }
    }

    //[VIDEO]
    //create video decoder
    private fun createVideoDecoder(inputFormat: MediaFormat, surface: Surface): MediaCodec {
        // The video decoder's callbacks run on this dedicated thread. They block in awaitNewImage
        // and do GL work there, away from the job's thread.
        videoDecoderHandlerThread = HandlerThread("DecoderThread")
        videoDecoderHandlerThread!!.start()
        // CallbackHandler receives the decoder MIME type, this thread's looper and the callback
        // object; its codec property is the decoder configured and returned below.
        val decoder = CallbackHandler(
            false,
            getMimeTypeFor(videoInputFormat),
            videoDecoderHandlerThread!!.looper,
            object : MediaCodec.Callback() {
                // Each free input buffer is filled from the video extractor until the done flag is
                // set. After that, buffers that become available are left unqueued.
                override fun onInputBufferAvailable(decoder: MediaCodec, index: Int) {
                    try {
                        decoder.getInputBuffer(index)?.let { buffer ->
                            if (!isVideoExtractorDone) {
                                // On cancel, an empty end-of-stream buffer is queued so the
                                // decoder, and then the encoder through signalEndOfInputStream,
                                // wind down.
                                if(convertJob.isCancelled) {
                                    Timber.d("video extractor: Cancelled")
                                    // On cancel, also mark the video encoder done so that waiting for the encode ends.
                                    synchronized(lock) {
                                        isVideoExtractorDone = true
                                        isVideoEncoderDone = true
                                        (lock as java.lang.Object).notifyAll()
                                    }
                                    decoder.queueInputBuffer(index, 0, 0, 0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                } else {
                                    val videoExtractor = videoExtractor!!
                                    // readSampleData returns -1 when no sample is left; in that
                                    // case nothing is queued below.
                                    val size = videoExtractor.readSampleData(buffer, 0)
                                    val presentationTimeUs = videoExtractor.sampleTime
                                    var eof = false

                                    Timber.d("video extractor: returned buffer of size $size isCancel ${convertJob.isCancelled}")
                                    Timber.d("video extractor: returned buffer for time $presentationTimeUs")
                                    // If current frame pts is after the target one, signal decoder to treat as EOS
                                    if (presentationTimeUs > fixedEndTimeUs) {
                                        eof = true
                                    }
                                    // advance() returns false after the last sample. For example,
                                    // with fixedEndTimeUs 5,000,000, a sample at 5,033,333 sets
                                    // eof; that sample is still queued, but it carries the
                                    // end-of-stream flag.
                                    isVideoExtractorDone = !videoExtractor.advance() || eof
                                    if (isVideoExtractorDone) {
                                        Timber.d("video extractor: EOS")
                                    }
                                    // sampleTrackIndex is -1 once advance has moved past the final
                                    // sample, so the last real sample carries end-of-stream.
                                    val flags =
                                        if (videoExtractor.sampleTrackIndex == -1 || eof || convertJob.isCancelled) {
                                            // When isCancel is true, the extraction is interrupted, so technically it is not EOS,
                                            // but entering EOS for the purpose of interrupting other processing
                                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                        } else {
                                            0
                                        }
                                    // A negative size means no sample was read, so no buffer is
                                    // queued and the frame count does not change.
                                    if (size >= 0) {
                                        videoDecoder!!.queueInputBuffer(
                                            index, 0, size, presentationTimeUs, flags
                                        )
                                        videoExtractedFrameCount++
                                    }
                                }
                            }
                        }
                    } catch (e: IllegalStateException) {
                        // Only IllegalStateException is caught here; any other exception
                        // propagates to the callback thread.
                        Timber.e(e)
                    }
                }

                override fun onOutputBufferAvailable(
                    decoder: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    // output
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // Codec config buffers carry no picture, so they are returned without
                        // rendering.
                        Timber.d("video decoder: codec config buffer")
                        decoder.releaseOutputBuffer(index, false)
                        return
                    }
                    Timber.d("video decoder: returned buffer for time ${info.presentationTimeUs}")
                    // An empty buffer, such as a bare end-of-stream buffer, is released without
                    // rendering and draws nothing.
                    val doRender = info.size != 0
                    // As soon as we call releaseOutputBuffer, the buffer will be forwarded
                    // to SurfaceTexture to convert to a texture.  The API doesn't guarantee
                    // that the texture will be available before the call returns, so we
                    // need to wait for the onFrameAvailable callback to fire.
                    try {
                        // Releasing with render sends the frame to the OutputSurface. The steps
                        // after it must keep their order: make the context current, wait for the
                        // frame, draw it, stamp it, swap it into the encoder, then release the
                        // context.
                        decoder.releaseOutputBuffer(index, doRender)
                        if (doRender) {
                            inputSurface!!.makeCurrent()
                            Timber.d("output surface: await new image")
                            outputSurface!!.awaitNewImage()
                            Timber.d("output surface: draw image")
                            outputSurface!!.drawImage()
                            // EGL takes nanoseconds: a frame at 2,000,000 us is stamped
                            // 2,000,000,000 ns.
                            inputSurface!!.setPresentationTime(info.presentationTimeUs * 1000)
                            Timber.d("input surface: swap buffers")
                            inputSurface!!.swapBuffers()
                            Timber.d("video encoder: notified of new frame")
                            inputSurface!!.releaseEGLContext()
                        }
                        // A surface-input encoder gets end-of-stream only through
                        // signalEndOfInputStream, never through a queued buffer.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            Timber.d("video decoder: EOS")
                            isVideoDecoderDone = true
                            videoEncoder!!.signalEndOfInputStream()
                        }
                        // Every non-config output buffer is counted, including ones that were not
                        // rendered.
                        videoDecodedFrameCount++
                        // We extracted, decoded, and encoded a frame
                        logState()
                    } catch (e:Exception){
                        Timber.e(e)
                    }
                }

                override fun onOutputFormatChanged(decoder: MediaCodec, format: MediaFormat) {
                    decoderVideoFormat = decoder.outputFormat
                    Timber.d("video decoder: output format changed: $decoderVideoFormat")
                }

                // A codec error marks every video stage done and notifies lock, so anything
                // waiting on those flags is woken.
                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Timber.e(e)
                    synchronized(lock) {
                        isVideoExtractorDone = true
                        isVideoDecoderDone = true
                        isVideoEncoderDone = true
                        (lock as java.lang.Object).notifyAll()
                    }
                }
            }
        ).codec!!

        decoder.configure(inputFormat, surface, null, 0)
        return decoder
    }

    //create video encoder
    private fun createVideoEncoder(
        codecInfo: MediaCodecInfo,
        format: MediaFormat,
        surfaceReference: AtomicReference<Surface>
    ): MediaCodec {
        // The encoder is created by the exact name selectCodec chose, not by MIME type.
        val encoder = MediaCodec.createByCodecName(codecInfo.name)
        encoder.setCallback(object : MediaCodec.Callback() {
            // Input comes through the surface, so input buffers are never used here.
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                // Do Nothing
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo
            ) {
                // mux
                try {
                    // muxVideo queues the buffer instead of writing it if the muxer has not
                    // started yet.
                    muxVideo(index, info)
                }catch (e:Exception){
                    Timber.e(e)
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                // Do Nothing
            }

            // The muxer needs each track's real output format, and that is only known here.
            // setupMuxer starts the muxer once the audio format is also set.
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                Timber.d("video encoder: output format changed")
                // A track index of 0 or more means the muxer already started; a second change is
                // only logged.
                if (outputVideoTrack >= 0) {
                    Timber.e("video encoder changed its output format again?")
                }
                encoderVideoFormat = codec.outputFormat
                setupMuxer()
            }
        })
        // The input surface has to be created after configure and before start.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        surfaceReference.set(encoder.createInputSurface())
        return encoder
    }

    //setup media muxer
    private fun setupMuxer() {
        // The isMuxing check limits the body to one run. It runs on the call made after both
        // encoder formats are non-null, which may come from either encoder callback.
        if (!isMuxing && encoderAudioFormat != null && encoderVideoFormat != null) {
            // Video extract process usually finishes earlier than audio, and resultant video
            // encoder output may be delivered to muxer before audio encoder output. On the other
            // hand, muxer requires all tracks are ready when start() is called.
            // That means muxer cannot be started with video only, so it is set up here
            // once both encoder output formats are known.
            Timber.d("muxer: adding video track.")
            // Both tracks are added before start(), which the muxer requires. The track indices it
            // returns are what the mux calls write to.
            outputVideoTrack = mediaMuxer!!.addTrack(encoderVideoFormat!!)
            Timber.d("muxer: adding audio track.")
            outputAudioTrack = mediaMuxer!!.addTrack(encoderAudioFormat!!)
            mediaMuxer!!.start()
            isMuxing = true
            // muxVideo adds one index and one info per deferred buffer, so each polled info is
            // matched with the next polled index. The loop drains the queue in arrival order.
            while (true) {
                pendingVideoEncoderOutputBufferInfos.poll()?.let { info ->
                    val index = pendingVideoEncoderOutputBufferIndices.poll()!!
                    try {
                        muxVideo(index, info)
                    }catch (e:Exception){
                        Timber.e(e)
                    }
                } ?: break
            }
            // Deferred audio encoder output is drained the same way.
            while (true) {
                pendingAudioEncoderOutputBufferInfos.poll()?.let { info ->
                    val index = pendingAudioEncoderOutputBufferIndices.poll()!!
                    try{
                        muxAudio(index, info)
                    }catch (e:Exception){
                        Timber.e(e)
                    }
                } ?: break
            }
        }
    }

    //muxing when encoder get output data
    private fun muxVideo(index: Int, info: MediaCodec.BufferInfo) {
        // Before the muxer starts, the output buffer is kept, not released, so its data is still
        // there when setupMuxer replays it.
        if (!isMuxing) {
            pendingVideoEncoderOutputBufferIndices.add(index)
            pendingVideoEncoderOutputBufferInfos.add(info)
            return
        }

        val encoderOutputBuffer = videoEncoder!!.getOutputBuffer(index)
        // Config data already reached the muxer through the track format, so these buffers are
        // dropped.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            Timber.d("video encoder: codec config buffer")
            // Simply ignore codec config buffers.
            videoEncoder!!.releaseOutputBuffer(index, false)
            return
        }
        val presentationTimeUs = info.presentationTimeUs
        Timber.d("video encoder: returned buffer for time $presentationTimeUs")
        // Empty buffers, such as a bare end-of-stream buffer, are released without being written.
        if (info.size != 0) {
            mediaMuxer!!.writeSampleData(outputVideoTrack, encoderOutputBuffer!!, info)
        }
        videoEncoder!!.releaseOutputBuffer(index, false)
        // Callback progress
        if (presentationTimeUs > 0) {
            // Progress is measured within the cut range. For example, begin 2,000,000, end
            // 6,000,000 and pts 3,000,000 give 25.0. Values at or above 100 are reported as 99.0,
            // and a pts of 0 reports nothing.
            val progress =
                (presentationTimeUs - fixedBeginTimeUs).toDouble() / (fixedEndTimeUs - fixedBeginTimeUs) * 100
            onListener.onProgress(if (progress >= 100) {
                99.0
            } else {
                progress
            })
        }
        videoEncodedFrameCount++

        // if EOS then finish encoder
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            // Encoder end-of-stream marks the video pipeline finished and wakes any thread waiting
            // on lock.
            Timber.d("video encoder: EOS")
            synchronized(lock) {
                isVideoEncoderDone = true
                (lock as java.lang.Object).notifyAll()
            }
        }

        logState()
    }

    //[SOUND]
    //create audio decoder
    private fun createAudioDecoder(inputFormat: MediaFormat): MediaCodec {
        // The audio decoder is chosen by the input track's MIME type, not by a selected codec
        // name.
        val decoder = MediaCodec.createDecoderByType(getMimeTypeFor(inputFormat))
        decoder.setCallback(object : MediaCodec.Callback() {
            // This follows the video input path with some differences. On cancel only the audio
            // extractor is marked done. No exceptions are caught. The frame count rises even when
            // no sample was queued.
            override fun onInputBufferAvailable(decoder: MediaCodec, index: Int) {
                decoder.getInputBuffer(index)?.let { buffer ->
                    if (!isAudioExtractorDone) {
                        // An empty end-of-stream buffer lets the audio decoder, and the encoder
                        // after it, finish after a cancel.
                        if(convertJob.isCancelled) {
                            synchronized(lock) {
                                isAudioExtractorDone = true
                                (lock as java.lang.Object).notifyAll()
                            }
                            decoder.queueInputBuffer(index, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        } else {
                            val audioExtractor = audioExtractor!!
                            val size = audioExtractor.readSampleData(buffer, 0)
                            val presentationTimeUs = audioExtractor.sampleTime
                            var eof = false
                            Timber.d("audio extractor: returned buffer of size $size")
                            Timber.d("audio extractor: returned buffer for time $presentationTimeUs")
                            // If current frame pts is after the target one, signal decoder to treat as EOS
                            if (presentationTimeUs > fixedEndTimeUs) {
                                eof = true
                            }
                            // Audio is cut at fixedEndTimeUs, the same limit the video uses. The
                            // first sample past it is still queued, with the end-of-stream flag.
                            isAudioExtractorDone = !audioExtractor.advance() || eof
                            if (isAudioExtractorDone) {
                                Timber.d("audio extractor: EOS")
                            }
                            val flags =
                                if (audioExtractor.sampleTrackIndex == -1 || eof || convertJob.isCancelled) {
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                } else {
                                    0
                                }
                            // A negative size means the extractor had no sample, so the input
                            // buffer is not queued.
                            if (size >= 0) {
                                audioDecoder!!.queueInputBuffer(
                                    index, 0, size, presentationTimeUs, flags
                                )
                            }
                            audioExtractedFrameCount++
                        }
                    }
                }
            }

            // Decoded audio is not copied here. The buffer index and its info are queued in pairs
            // and stay owned until tryEncodeAudio uses them.
            override fun onOutputBufferAvailable(
                decoder: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo
            ) {
                Timber.d("audio decoder: returned output buffer: $index")
                Timber.d("audio decoder: returned buffer of size ${info.size}")
                decoder.getOutputBuffer(index)?.let {
                    // Config buffers from the decoder hold no PCM and are returned at once.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        Timber.d("audio decoder: codec config buffer")
                        decoder.releaseOutputBuffer(index, false)
                        return
                    }
                    Timber.d("audio decoder: returned buffer for time ${info.presentationTimeUs}")
                    pendingAudioDecoderOutputBufferIndices.add(index)
                    pendingAudioDecoderOutputBufferInfos.add(info)
                    audioDecodedFrameCount++
                    // We decoded a frame, let's try something else next.
                    logState()
                    // tryEncodeAudio is called both here and when an encoder input buffer frees
                    // up. Whichever of the two arrives second finds a matching pair to encode.
                    tryEncodeAudio()
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                // Do Nothing
            }

            override fun onOutputFormatChanged(decoder: MediaCodec, format: MediaFormat) {
                // The decoder's output format is stored when it changes.
                decoderAudioFormat = decoder.outputFormat
            }
        })
        decoder.configure(inputFormat, null, null, 0)
        return decoder
    }

    //create audio encoder
    private fun createAudioEncoder(codecInfo: MediaCodecInfo, format: MediaFormat): MediaCodec {
        val encoder = MediaCodec.createByCodecName(codecInfo.name)
        encoder.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                Timber.d("audio encoder: returned input buffer: $index")
                // The free encoder input index is kept until a decoded buffer is ready to fill it.
                pendingAudioEncoderInputBufferIndices.add(index)
                // We got a frame and a buffer. Let's try to do something with that.
                tryEncodeAudio()
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo
            ) {
                Timber.d("audio encoder: returned output buffer: $index")
                Timber.d("audio encoder: returned buffer of size ${info.size}")
                // mux
                try {
                    // Exceptions while muxing audio are only logged, so the callback thread keeps
                    // running.
                    muxAudio(index, info)
                }catch (e:Exception){
                    Timber.e(e)
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                // Do Nothing
            }

            // Storing this format may be the last condition setupMuxer needs to add both tracks
            // and start the muxer.
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                Timber.d("audio encoder: output format changed")
                if (outputAudioTrack >= 0) {
                    Timber.e("audio encoder changed its output format again?")
                }
                encoderAudioFormat = codec.outputFormat
                setupMuxer()
            }
        })
        // There is no surface here: audio is fed through input buffers.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        return encoder
    }

    //called beginning of convert
    private fun setSize(isDualFish: Boolean, inputFormat: MediaFormat) {
        // For dual-fisheye input, the height is half the track width. For example, a 3840-wide
        // track gives 3840x1920. Other input keeps the track's own height.
        val trackWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        val trackHeight = if(isDualFish) { trackWidth /2 } else { inputFormat.getInteger(MediaFormat.KEY_HEIGHT)  }
        // Check that the width and height is multiple of 16
        if (trackWidth % 16 != 0 || trackHeight % 16 != 0) {
            // Sizes that are not multiples of 16 are only logged and are still used as the output
            // size.
            Timber.w("WARNING: width or height not multiple of 16")
        }
        // output-width: source-width, output-height: source-width/2 for dual-fisheye, otherwise source-height
        outputWidth = trackWidth
        // These sizes set the encoder format and, through outputWidth, the bitrate and the
        // dual-fisheye OutputSurface.
        outputHeight = trackHeight
    }

    /**
     * Returns at once; cancel() runs later in a coroutine launched in this scope.
     */
    fun cancelForJava() {
        launch { cancel() }
    }
}
