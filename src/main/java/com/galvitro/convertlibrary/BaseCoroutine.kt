/*
 * Transcodes a video file from a content Uri into an MPEG-4 file with MediaCodec, and holds the
 * extractors, decoders, encoders, muxer and surfaces that the conversion shares. execute opens two
 * extractors on the same input, selects the video track to work out the input size and codec, and
 * creates the muxer. Audio moves through queues of pending buffer indices: tryEncodeAudio copies
 * decoder output into encoder input, and muxAudio writes encoder output or holds it until isMuxing
 * is set. awaitEncode blocks on lock until both encoder-done flags are true, and release tears
 * everything down in a fixed order.
 */
package com.galvitro.convertlibrary

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor

import com.galvitro.convertlibrary.values.ConvertResult
import com.galvitro.converterlibrary.view.BufferDrawer
import com.galvitro.convertlibrary.view.InputSurface
import com.galvitro.convertlibrary.view.OutputSurface
import com.galvitro.thetalibrary.values.Codec
import com.galvitro.thetalibrary.values.Size

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.LinkedList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin

import timber.log.Timber

/**
 * The type Base coroutine.
 */
open class BaseCoroutine(var context:Context,var fileUri:Uri,
                         val outFile: File) :CoroutineScope {
    /**
     * Set by execute from the selected video track; getSize and getCodec read it, so they only
     * work after that assignment.
     */
    lateinit var videoInputFormat: MediaFormat
    lateinit var inputSize : Size
    lateinit var inputCodec: Codec
    var durationUs : Long = 0L

    /**
     * Built from outFile, so it is a file Uri whose path is non-null; createMuxer and
     * getOutputFileDescriptor both write to it.
     */
    internal var outputUri: Uri = Uri.fromFile(outFile)
    /**
     * Quit and cleared by release after every codec and surface has been released.
     */
    var videoDecoderHandlerThread: HandlerThread?= null
    var videoExtractor: MediaExtractor?= null
    var audioExtractor: MediaExtractor?= null
    var videoDecoder: MediaCodec?= null
    var audioDecoder: MediaCodec?= null
    var videoEncoder: MediaCodec?= null
    var audioEncoder: MediaCodec?= null
    var mediaMuxer: MediaMuxer?= null

    companion object {
        /**
         * The Input video color format.
         */
        const val INTPUT_VIDEO_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        /**
         * The Output video color format.
         */
        const val OUTPUT_VIDEO_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        /**
         * The Output audio aac profile.
         */
        const val OUTPUT_AUDIO_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC
        /**
         * The Output audio sample rate hz.
         */
        const val OUTPUT_AUDIO_SAMPLE_RATE_HZ = 48000
        /**
         * The Output audio bit rate.
         */
        const val OUTPUT_AUDIO_BIT_RATE = 96000
        /**
         * The Output frame rate.
         */
        const val OUTPUT_VIDEO_FRAME_RATE = 30
        /**
         * The Output audio channel count.
         */
        const val OUTPUT_AUDIO_CHANNEL_COUNT = 1
        /**
         * The Decoder thread.
         */
        const val NAME_DECODER_THREAD = "DecoderThread"
    }

    /**
     * Parallel queues: the index at the head pairs with the BufferInfo at the head of
     * pendingAudioDecoderOutputBufferInfos, and tryEncodeAudio polls both together, so entries
     * must always be added to both in the same order.
     */
    val pendingAudioDecoderOutputBufferIndices: LinkedList<Int> = LinkedList()
    val pendingAudioDecoderOutputBufferInfos: LinkedList<MediaCodec.BufferInfo> = LinkedList()
    /**
     * Free audio encoder input buffers waiting for decoded PCM; tryEncodeAudio fills one per
     * decoded buffer.
     */
    val pendingAudioEncoderInputBufferIndices: LinkedList<Int> = LinkedList()
    val pendingVideoEncoderOutputBufferIndices: LinkedList<Int> = LinkedList()
    val pendingVideoEncoderOutputBufferInfos: LinkedList<MediaCodec.BufferInfo> = LinkedList()
    /**
     * Encoder output held back by muxAudio while isMuxing is false; the index and info lists grow
     * together and stay unreleased until they are muxed.
     */
    val pendingAudioEncoderOutputBufferIndices: LinkedList<Int> = LinkedList()
    val pendingAudioEncoderOutputBufferInfos: LinkedList<MediaCodec.BufferInfo> = LinkedList()
    /**
     * A value of -1 means not yet known; logState prints the two track indices next to isMuxing.
     */
    var outputWidth = -1
    var outputHeight = -1
    var outputVideoTrack = -1
    var outputAudioTrack = -1
    /**
     * Progress counters that logState reports; in this class only audioEncodedFrameCount is
     * incremented, by muxAudio.
     */
    var videoExtractedFrameCount = 0
    var videoDecodedFrameCount = 0
    var videoEncodedFrameCount = 0
    var audioExtractedFrameCount = 0
    var audioDecodedFrameCount = 0
    var audioEncodedFrameCount = 0
    /**
     * Done flags per stage; the encoder flags are read by awaitEncode and must be set while
     * holding lock so its wait wakes up.
     */
    var isVideoExtractorDone = false
    var isVideoDecoderDone = false
    var isVideoEncoderDone = false
    var isAudioExtractorDone = false
    var isAudioDecoderDone = false
    var isAudioEncoderDone = false
    var encoderVideoFormat: MediaFormat? = null
    var encoderAudioFormat: MediaFormat? = null
    var decoderVideoFormat: MediaFormat? = null
    var decoderAudioFormat: MediaFormat? = null
    var bufferDrawer: BufferDrawer?= null
    var inputSurface: InputSurface?= null
    var outputSurface: OutputSurface?= null
    /**
     * While false, muxAudio queues audio encoder output instead of writing it to mediaMuxer.
     */
    var isMuxing = false
    /**
     * Monitor for the encoder-done flags: awaitEncode waits on it and muxAudio calls notifyAll
     * after setting isAudioEncoderDone.
     */
    val lock = Object()
    /**
     * A SupervisorJob, so a failing child coroutine does not cancel its siblings; cancel() cancels
     * and joins all of them.
     */
    val convertJob: Job = SupervisorJob()

    /**
     * Coroutines launched in this scope run on the IO dispatcher as children of convertJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + convertJob

    init {
        // Removes a leftover output at construction so the muxer starts from a fresh file.
        if(outFile.exists()) outFile.delete()
    }
    open suspend fun cancel() {
        // Suspends until every child of convertJob has finished; this base version does not call
        // release.
        convertJob.cancelAndJoin()
    }

    @Throws(IOException::class)
    fun createExtractor(): MediaExtractor {
        val extractor = MediaExtractor()
        // use closes the ParcelFileDescriptor once setDataSource returns; MediaExtractor allows
        // the caller to close the descriptor after that call.
        getInputFileDescriptor().use { parcelFileDescriptor ->
            extractor.setDataSource(parcelFileDescriptor.fileDescriptor)
        }
        return extractor
    }
    @Throws(IOException::class)
    fun createMuxer(): MediaMuxer {
        val mediaMuxer: MediaMuxer
        // The FileDescriptor constructor of MediaMuxer exists from API 26; older devices take the
        // branch that opens by path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getOutputFileDescriptor().use { parcelFileDescriptor ->
                mediaMuxer = MediaMuxer(parcelFileDescriptor.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            }
        } else {
            // Safe to unwrap because outputUri comes from Uri.fromFile, which always carries a
            // path.
            mediaMuxer = MediaMuxer(outputUri.path!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        }
        return mediaMuxer
    }

    /**
     * Selects the first audio track on audioExtractor as a side effect, so execute must have
     * created that extractor first.
     */
    fun getAudioTrackFormat(): MediaFormat {
        val audioTrackIndex = getAndSelectAudioTrackIndex(audioExtractor!!)
        return audioExtractor!!.getTrackFormat(audioTrackIndex)
    }
    /**
     * Get mime type from media format
     */
    fun getMimeTypeFor(mediaFormat: MediaFormat): String {
        // Throws if the format has no MIME key.
        return mediaFormat.getString(MediaFormat.KEY_MIME)!!
    }
    /**
     * Returns the first encoder in the REGULAR_CODECS list that supports mimeType, compared
     * case-insensitively, for example "audio/mp4a-latm"; decoders are skipped and null means no
     * encoder matches.
     */
    fun selectCodec(mimeType: String): MediaCodecInfo? {
        val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        for (codecInfo in codecInfos) {
            if (!codecInfo.isEncoder) {
                continue
            }
            val types = codecInfo.supportedTypes
            for (type in types) {
                if (type.equals(mimeType, ignoreCase = true)) {
                    return codecInfo
                }
            }
        }
        return null
    }

    /**
     * Blocks the calling thread until both encoders report end of stream; an InterruptedException
     * is only logged and the loop keeps waiting, and the while loop also absorbs spurious wakeups.
     */
    open fun awaitEncode() {
        synchronized(lock) {
            while (!isVideoEncoderDone || !isAudioEncoderDone) {
                try {
                    lock.wait()
                } catch (e: InterruptedException) {
                    Timber.e(e)
                }
            }
        }
    }

    @Throws(IOException::class)
    fun tryEncodeAudio() {
        // Needs both a decoded buffer and a free encoder input buffer; otherwise it returns and
        // leaves both queues untouched for a later call.
        if (pendingAudioEncoderInputBufferIndices.size == 0 || pendingAudioDecoderOutputBufferIndices.size == 0) {
            return
        }
        // Three polls in lockstep keep each decoder index paired with its BufferInfo.
        val decoderIndex = pendingAudioDecoderOutputBufferIndices.poll()!!
        val encoderIndex = pendingAudioEncoderInputBufferIndices.poll()!!
        val info = pendingAudioDecoderOutputBufferInfos.poll()!!
        val encoderInputBuffer = audioEncoder!!.getInputBuffer(encoderIndex)!!
        val size = info.size
        val presentationTimeUs = info.presentationTimeUs
        Timber.d("audio decoder: processing pending buffer: $decoderIndex")
        Timber.d("audio decoder: pending buffer of size $size")
        Timber.d("audio decoder: pending buffer for time $presentationTimeUs")
        if (size >= 0) {
            // duplicate gives its own position and limit, so slicing it leaves the codec's buffer
            // unchanged. With offset 0 and size 4096, bytes 0 to 4096 are copied to the start of
            // the encoder buffer and queued with the same timestamp and flags, so an end-of-stream
            // flag reaches the encoder as well.
            val decoderOutputBuffer = audioDecoder!!.getOutputBuffer(decoderIndex)!!.duplicate()
            decoderOutputBuffer.position(info.offset)
            decoderOutputBuffer.limit(info.offset + size)
            encoderInputBuffer.position(0)
            encoderInputBuffer.put(decoderOutputBuffer)
            audioEncoder!!.queueInputBuffer(
                encoderIndex,
                0,
                size,
                presentationTimeUs,
                info.flags
            )
        }
        // The decoder buffer goes back without rendering once its bytes have been copied, even
        // when nothing was queued.
        audioDecoder!!.releaseOutputBuffer(decoderIndex, false)
        // End of stream on decoder output marks the audio decoder done; the encoder flag is set
        // later by muxAudio.
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            Timber.d("audio decoder: EOS")
            isAudioDecoderDone = true
        }
        logState()
    }

    @Throws(IOException::class)
    fun muxAudio(index: Int, info: MediaCodec.BufferInfo) {
        // Before muxing starts the buffer is parked unreleased, keeping its encoder slot in use
        // until it is written.
        if (!isMuxing) {
            pendingAudioEncoderOutputBufferIndices.add(index)
            pendingAudioEncoderOutputBufferInfos.add(info)
            return
        }
        val encoderOutputBuffer = audioEncoder!!.getOutputBuffer(index)!!
        // Codec-config buffers are dropped, because MediaMuxer takes codec-specific data from the
        // track format passed to addTrack.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            Timber.d("audio encoder: codec config buffer")
            audioEncoder!!.releaseOutputBuffer(index, false)
            return
        }
        Timber.d("audio encoder: returned buffer for time " + info.presentationTimeUs)
        // Empty buffers, such as one that only carries end of stream, are not written but are
        // still released and counted.
        if (info.size != 0) {
            mediaMuxer!!.writeSampleData(outputAudioTrack, encoderOutputBuffer, info)
        }
        audioEncoder!!.releaseOutputBuffer(index, false)
        audioEncodedFrameCount++
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            Timber.d("audio encoder: EOS")
            // Setting the flag and calling notifyAll under lock wakes awaitEncode once audio is
            // finished.
            synchronized(lock) {
                isAudioEncoderDone = true
                lock.notifyAll()
            }
        }
        logState()
    }
    /**
     * Each component is released in its own try block so one failure does not skip the rest; the
     * first exception is kept and rethrown only after every field has been nulled.
     */
    fun release() {
        Timber.d("releasing extractor, decoder, encoder, and muxer")
        var exception: Exception? = null
        try {
            videoExtractor?.release()
        } catch (e: Exception) {
            Timber.e("error while releasing videoExtractor")
            exception = e
        }
        try {
            audioExtractor?.release()
        } catch (e: Exception) {
            Timber.e(e, "error while releasing audioExtractor")
            if (exception == null) {
                exception = e
            }
        }
        try {
            videoDecoder?.let {
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
            Timber.e(e, "error while releasing videoDecoder")
            if (exception == null) {
                exception = e
            }
        }
        try {
            bufferDrawer?.release()
        } catch (e: Exception) {
            Timber.e(e, "error while releasing bufferDrawer")
            if (exception == null) {
                exception = e
            }
        }
        try {
            outputSurface?.release()
        } catch (e: Exception) {
            Timber.e("error while releasing outputSurface $e")
            if (exception == null) {
                exception = e
            }
        }
        try {
            videoEncoder?.let {
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
            Timber.e(e, "error while releasing videoEncoder!!.")
            if (exception == null) {
                exception = e
            }
        }
        try {
            audioDecoder?.let {
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
            Timber.e(e, "error while releasing audioDecoder!!.")
            if (exception == null) {
                exception = e
            }
        }
        try {
            audioEncoder?.let {
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
            Timber.e(e, "error while releasing audioEncoder!!.")
            if (exception == null) {
                exception = e
            }
        }
        try {
            mediaMuxer?.let {
                // stop finishes the MP4 file; if the muxer was never started it throws, and the
                // catch records the exception while the rest of the cleanup goes on.
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
            Timber.e(e, "error while releasing muxer")
            if (exception == null) {
                exception = e
            }
        }
        try {
            inputSurface?.release()
        } catch (e: Exception) {
            Timber.e(e, "error while releasing inputSurface")
            if (exception == null) {
                exception = e
            }
        }
        // quitSafely lets messages already queued on the decoder looper run before the thread
        // ends.
        videoDecoderHandlerThread?.quitSafely()
        videoExtractor = null
        audioExtractor = null
        bufferDrawer = null
        outputSurface = null
        inputSurface = null
        videoDecoder = null
        audioDecoder = null
        videoEncoder = null
        audioEncoder = null
        mediaMuxer = null
        videoDecoderHandlerThread = null
        // Rethrows the first failure recorded above, after all the references have been cleared.
        if (exception != null) {
            throw exception
        }
    }
    /**
     * Builds one debug line with every stage counter, the done flags, isMuxing and both output
     * track indices.
     */
    fun logState() {
        var log = "loop: "
        log += "V(" + true.toString() + "){"
        log += "extracted:$videoExtractedFrameCount(done:$isVideoExtractorDone) "
        log += "decoded:$videoDecodedFrameCount(done:$isVideoDecoderDone) "
        log += "encoded:$videoEncodedFrameCount(done:$isVideoEncoderDone)} "
        log += "A(" + true.toString() + "){"
        log += "extracted:$audioExtractedFrameCount(done:$isAudioExtractorDone) "
        log += "decoded:$audioDecodedFrameCount(done:$isAudioDecoderDone) "
        log += "encoded:$audioEncodedFrameCount(done:$isAudioEncoderDone) "
        log += "muxing:$isMuxing(V:$outputVideoTrack,A:$outputAudioTrack)"
        Timber.d(log)
    }
    @Throws(FileNotFoundException::class)
    fun getInputFileDescriptor(): ParcelFileDescriptor {
        // Opens the input read-only; !! turns a null result from the resolver into a
        // NullPointerException.
        return context.contentResolver.openFileDescriptor(fileUri, "r")!!
    }
    @Throws(FileNotFoundException::class)
    fun getOutputFileDescriptor(): ParcelFileDescriptor {
        return context.contentResolver.openFileDescriptor(outputUri, "rw")!!
    }
    private fun getSize() :Size{
        // Matches the input width exactly against known Size widths; any width that does not
        // match, for example one between two formats, falls back to FORMAT_2K.
        return when(videoInputFormat.getInteger(MediaFormat.KEY_WIDTH)){
            Size.FORMAT_7K.width -> Size.FORMAT_7K
            Size.FORMAT_5K.width -> Size.FORMAT_5K
            Size.FORMAT_4K.width -> Size.FORMAT_4K
            else -> Size.FORMAT_2K
        }
    }
    private fun getCodec():Codec{
        // AVC maps to H264, and every other video MIME type is treated as H265.
        return when(videoInputFormat.getString(MediaFormat.KEY_MIME)!!) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> Codec.H264
            else -> Codec.H265
        }
    }

    private fun getVideoTrackFormat(): MediaFormat {
        val videoTrackIndex = getAndSelectVideoTrackIndex(videoExtractor!!)
        return videoExtractor!!.getTrackFormat(videoTrackIndex)
    }

    /**
     * Selects and returns the first track whose MIME starts with "video/", or -1 when there is
     * none; selection happens before returning, so the extractor then reads that track.
     */
    private fun getAndSelectVideoTrackIndex(mediaExtractor: MediaExtractor): Int {
        for (index in 0 until mediaExtractor.trackCount) {
            if (mediaExtractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            ) {
                mediaExtractor.selectTrack(index)
                return index
            }
        }
        return -1
    }
    /**
     * @return returns -1 if no audio track is found
     */
    protected fun getAndSelectAudioTrackIndex(mediaExtractor: MediaExtractor): Int {
        for (index in 0 until mediaExtractor.trackCount) {
            Timber.d(
                "format for track $index is %s",
                getMimeTypeFor(mediaExtractor.getTrackFormat(index))
            )
            if (isAudioFormat(mediaExtractor.getTrackFormat(index))) {
                mediaExtractor.selectTrack(index)
                return index
            }
        }
        return -1
    }
    private fun isAudioFormat(format: MediaFormat): Boolean {
        return getMimeTypeFor(format).startsWith("audio/")
    }

    open fun execute(){
        // Separate extractors for video and audio let each stream be read at its own pace from the
        // same input.
        videoExtractor  = createExtractor()
        audioExtractor  = createExtractor()
        // Must come before getSize and getCodec, which read videoInputFormat.
        videoInputFormat = getVideoTrackFormat()
        inputSize  = getSize()
        inputCodec = getCodec()
        mediaMuxer = createMuxer()
    }
    /**
     * Creates a MediaCodec on the thread of looper l, which MediaCodec uses for callbacks when
     * setCallback is given no handler. The constructor blocks until handleMessage has run, so it
     * must not be called on that same looper's thread or it will wait forever.
     */
    inner class CallbackHandler(private val isEncoder: Boolean, private val mime: String, l: Looper, private val callback: MediaCodec.Callback) :
        Handler(l) {
        /**
         * Remains null if codec creation threw an IOException; the constructor still returns in
         * that case.
         */
        var codec: MediaCodec? = null
            private set
        private var isSetDone = false
        /**
         * A monitor of its own, separate from the outer class's lock.
         */
        private val lock = Object()
        override fun handleMessage(msg: Message) {
            try {
                codec = if (isEncoder) {
                    MediaCodec.createEncoderByType(mime)
                } else {
                    MediaCodec.createDecoderByType(mime)
                }
            } catch (e: IOException) {
                Timber.e(e)
            }
            // Skipped when creation failed, but isSetDone is still set below so the constructor
            // does not hang.
            codec?.setCallback(callback)
            synchronized(lock) {
                isSetDone = true
                lock.notifyAll()
            }
        }

        init {
            // Create the codec on the looper thread and wait until it is set up
            sendEmptyMessage(0)
            synchronized(lock) {
                while (!isSetDone) {
                    try {
                        lock.wait()
                    } catch (e: InterruptedException) {
                        Timber.e(e)
                    }
                }
            }
        }
    }


    interface OnConvertListener {

        /**
         * Completion is called after conversion ends.
         *
         * @param convertResult The result of the conversion.
         */
        fun onComplete(convertResult: ConvertResult)

        /**
         * Progress is called while converting.
         *
         * @param progress The progress of the conversion.
         */
        fun onProgress(progress: Double)
    }
}
