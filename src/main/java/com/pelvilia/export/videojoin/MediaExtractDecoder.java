/*
 * Opens one media file with separate MediaExtractors for its video and audio tracks and feeds them
 * into asynchronous MediaCodec decoders. Video frames are rendered to the given Surface, and each
 * one is reported through onRenderBuffer. Decoded audio is resampled to 48000 Hz and passed to
 * onAudioDecode. When both decoders are done, whether by end of stream, cancel or error,
 * onEndDecode fires; if the file has no audio track, silence covering the video duration is sent
 * first. Expected call order is construct, start, then release.
 */
package com.pelvilia.export.videojoin;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.jalnevo.util.Logger;
import com.pelvilia.audioresampler.AudioResampler;
import com.pelvilia.model.SightOfTimeSet;
import com.bellatra.theta.util.QuaternionDataTable;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * MediaExtractDecoder
 * video/audio mediaExtractor/mediaDecoder
 */
public class MediaExtractDecoder {
    private static final Logger LOG = new Logger(MediaExtractDecoder.class.getSimpleName());

    /**
     * One chunk of decoded audio: 16-bit samples at 48000 Hz, its presentation time in
     * microseconds, and the MediaCodec buffer flags, where END_OF_STREAM marks the last chunk.
     */
    public static class AudioDecodeDataInfo{
        public AudioDecodeDataInfo(short[]buffer, long presentationTime, int flags){
            this.buffer = buffer;
            this.presentationTime = presentationTime;
            this.flags = flags;
        }
        short[] buffer;
        long presentationTime;
        int flags;
    }

    /**
     * Video callbacks run on a Handler for the supplied looper, but the audio decoder gets no
     * Handler, so audio and video events may arrive on different threads.
     */
    public interface MediaExtractDecoderListener{
        void onRenderBuffer(MediaExtractDecoder mediaExtractDecoder, long presentationtTime);
        void onAudioDecode(MediaExtractDecoder mediaExtractDecoder, AudioDecodeDataInfo audioDecodeData);
        void onEndDecode(MediaExtractDecoder mediaExtractDecoder);
    }

    Context context;
    Uri fileUri;
    Surface surface;

    MediaExtractor videoExtractor; //video track extractor
    MediaExtractor audioExtractor; //audio track extractor

    /**
     * Written from codec callbacks; checkEndDecodeAndRaiseEvent needs both decoder flags set
     * before it reports the end.
     */
    boolean isVideoDecoderDone = false;
    Size size;

    /**
     * Set when an extractor runs out of samples or is cancelled; after that, input callbacks
     * return without touching the extractor.
     */
    boolean isVideoExtractorDone = false;
    boolean isAudioExtractorDone = false;
    boolean isAudioDecoderDone = false;

    MediaFormat videoInputFormat;
    MediaFormat decoderVideoFormat;
    MediaCodec videoDecoder;

    MediaFormat audioInputFormat;
    MediaFormat decoderAudioFormat;
    MediaCodec audioDecoder;
    /**
     * channelCount falls back to 1 when the format gives no channel count; sampleRate stays 0
     * until the audio decoder reports its output format.
     */
    int channelCount = 1;
    int sampleRate = 0;

    /**
     * Video track duration in microseconds; it also sets the length of the silence generated when
     * there is no audio track.
     */
    long durationUs = 0;

    long currentTimeUs = 0;

    QuaternionDataTable quaternionDataTable;
    SightOfTimeSet sightOfTimeSet;
    /**
     * Set by cancel() or by a decoder error; the next input callback then queues an empty
     * END_OF_STREAM buffer instead of reading a sample.
     */
    boolean isCancelled = false;
    /**
     * The first error a decoder reported; decoding then ends as if cancelled.
     */
    MediaCodec.CodecException error;

    /**
     * Notified each time an extractor stops because of cancellation, so a thread waiting on it can
     * wake.
     */
    final Object lock;
    Looper looper;

    //for debug
    int videoExtractedFrameCount = 0;
    int videoDecodedFrameCount = 0;
    int audioExtractedFrameCount = 0;

    MediaExtractDecoderListener listener;

    /**
     * Opens the extractors and creates the decoders right away. If any step throws, whatever was
     * created is released, its own errors are ignored, and the original exception is rethrown.
     * Decoding only begins in start().
     */
    public MediaExtractDecoder(Context context, Uri fileUri, SightOfTimeSet sightOfTimeSet, QuaternionDataTable quaternionDataTable, Object lock,
                               MediaExtractDecoderListener listener, Surface surface, Looper looper) throws IOException {
        super();
        this.context = context;
        this.fileUri = fileUri;
        this.lock = lock;
        this.listener = listener;
        this.surface = surface;
        this.looper = looper;
        this.sightOfTimeSet = sightOfTimeSet;
        this.quaternionDataTable = quaternionDataTable;
        try {
            setup();
        } catch (IOException | RuntimeException e) {
            try { release(); } catch (Exception ignored) { }
            throw e;
        }
    }

    /**
     * The video decoder is configured here rather than in setup because it needs the output
     * Surface; the audio decoder was already configured when it was created.
     */
    public void start(){
        videoDecoder.configure(videoInputFormat, surface, null, 0);
        videoDecoder.start();

        if(audioDecoder != null) {
            audioDecoder.start();
        }
    }

    /**
     * Attempts every release even when earlier ones throw, and logs each failure. All four
     * references are then set to null and the first exception seen is rethrown. Each decoder's
     * release still runs if its stop throws.
     */
    public void release() throws Exception {
        Exception exception = null;
        if (videoExtractor != null) {
            try {
                videoExtractor.release();
            }catch (Exception e){
                LOG.e("error while releasing videoExtractor. "+e);
                exception = e;
            }
        }
        if(videoDecoder != null) {
            try {
                try { videoDecoder.stop(); } finally { videoDecoder.release(); }
            }catch(Exception e){
                LOG.e("error while releasing videoDecoder"+e);
                if(exception==null) exception = e;
            }
        }
        if (audioExtractor != null) {
            try{ audioExtractor.release(); }catch (Exception e){ LOG.e("error while releasing audioExtractor. "+e); if(exception==null) exception = e; }
        }
        if(audioDecoder != null) {
            try {
                try { audioDecoder.stop(); } finally { audioDecoder.release(); }
            }catch(Exception e){
                LOG.e("error while releasing videoDecoder"+e);
                if(exception==null) exception = e;
            }
        }
        videoExtractor = null;
        videoDecoder = null;
        audioExtractor = null;
        audioDecoder = null;

        if(exception != null){
            throw exception;
        }
    }

    public QuaternionDataTable getQuaternionDataTable(){
        return this.quaternionDataTable;
    }

    /**
     * Each track gets its own extractor so video and audio can be read independently. A missing
     * video track leaves videoInputFormat null, and the next line then throws, which the
     * constructor handles by releasing and rethrowing. A missing audio track only marks audio as
     * done, so only video is awaited.
     */
    private void setup() throws IOException {
        videoExtractor = createExtractor();
        audioExtractor = createExtractor();
        videoInputFormat = selectTrack(videoExtractor, "video/");
        audioInputFormat = selectTrack(audioExtractor, "audio/");
        durationUs = videoInputFormat.getLong(MediaFormat.KEY_DURATION);
        videoDecoder = createVideoDecoder(videoInputFormat, looper);
        if(audioInputFormat != null){
            channelCount = audioInputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)?audioInputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT):1;
            audioDecoder = createAudioDecoder(audioInputFormat);
        }else{
            isAudioDecoderDone = true;
        }

        int width = videoInputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoInputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        size = new Size(width, height);
    }

    private MediaExtractor createExtractor() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, fileUri, null);
        return extractor;
    }

    /**
     * Returns the format of the first track whose MIME type starts with the prefix, for example
     * "video/avc" for "video/", and selects that track. format is reset after each miss, so the
     * result is null when nothing matches rather than the last track's format.
     */
    private MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix){
        MediaFormat format = null;
        for(int i=0; i<extractor.getTrackCount(); i++){
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if(mime.startsWith(mimePrefix)){
                extractor.selectTrack(i);
                break;
            }
            format = null;
        }
        return format;
    }

    private MediaCodec createVideoDecoder(MediaFormat format, Looper looper) throws IOException {
        MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        MediaCodec.Callback callback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                try{
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    if(buffer != null) {
                        // A finished extractor is never read again, and no more input is queued
                        // from it.
                        if(isVideoExtractorDone == true){
                            //do not refer videoExtractor
                            return;
                        }
                        int flags;
                        int size;
                        long time;
                        if(isCancelled){
                            LOG.d("video extractor: Cancelled");
                            synchronized (lock){
                                isVideoExtractorDone = true;
                                lock.notifyAll();
                            }
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            return;
                        }else{
                            size = videoExtractor.readSampleData(buffer, 0);
                            time = videoExtractor.getSampleTime();

                            LOG.d(String.format("video extractor: returned buffer of size %d isCancel %b", size, isCancelled));
                            LOG.d("video extractor: returned buffer for time " + time);
                            // When advance() returns false, this was the last sample and
                            // getSampleTrackIndex reads -1, so this final sample goes in with the
                            // END_OF_STREAM flag.
                            isVideoExtractorDone = !videoExtractor.advance();
                            if (isVideoExtractorDone) {
                                LOG.d("video extractor: EOS");
                            }
                            flags = videoExtractor.getSampleTrackIndex() == -1 || isCancelled == true
                                    ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                        }
                        // readSampleData returns -1 when no sample is available, and such a buffer
                        // is not queued.
                        if (size >= 0) {
                            videoDecoder.queueInputBuffer(index, 0, size, time, flags);
                            videoExtractedFrameCount++;
                        }
                    }
                }catch (IllegalStateException e){
                    LOG.e(e);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                // Codec-config output holds no picture, so it is returned without being rendered
                // or reported to the listener.
                if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0){
                    LOG.d("video decoder: codec config buffer");
                    codec.releaseOutputBuffer(index, false);
                    return;
                }

                LOG.d("video decoder: returned buffer for time " + info.presentationTimeUs);
                // Zero-size output, such as a bare end-of-stream buffer, is released without
                // rendering. Otherwise render=true sends the frame to the Surface before the
                // listener receives its timestamp.
                boolean render = info.size != 0;
                try {
                    codec.releaseOutputBuffer(index, render);
                    if (render) {
                        currentTimeUs = info.presentationTimeUs;
                        listener.onRenderBuffer(MediaExtractDecoder.this, info.presentationTimeUs);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        LOG.d("video decoder: EOS");
                        isVideoDecoderDone = true;
                        checkEndDecodeAndRaiseEvent();
                    }
                    videoDecodedFrameCount++;
                }catch(Exception e){
                    LOG.e(e);
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                LOG.e(e);
                if(isVideoDecoderDone) return;
                if(error == null) error = e;
                isCancelled = true;
                isVideoDecoderDone = true;
                checkEndDecodeAndRaiseEvent();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                decoderVideoFormat = codec.getOutputFormat();
                LOG.d("video decoder: output format changed: " + decoderVideoFormat);
            }
        };

        decoder.setCallback(callback, new Handler(looper));
        return decoder;
    }

    private MediaCodec createAudioDecoder(MediaFormat format) throws IOException {
        MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        MediaCodec.Callback callback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                if(buffer != null) {
                    if(isAudioExtractorDone == true) {
                        //do not refer audioExtractor
                        return;
                    }

                    int flags;
                    int size;
                    long time;
                    // Cancellation is handled the same way as for video: the lock is notified and
                    // an empty END_OF_STREAM buffer is queued.
                    if(isCancelled){
                        synchronized (lock){
                            isAudioExtractorDone = true;
                            lock.notifyAll();
                        }
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        return;
                    }else{
                        size = audioExtractor.readSampleData(buffer, 0);
                        time = audioExtractor.getSampleTime();

                        LOG.d("audio extractor: returned buffer of size " + size);
                        LOG.d("audio extractor: returned buffer for time " + time);
                        isAudioExtractorDone = !audioExtractor.advance();
                        if (isAudioExtractorDone) {
                            LOG.d("audio extractor: EOS");
                        }
                        flags = audioExtractor.getSampleTrackIndex() == -1 || isCancelled == true
                                ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                    }
                    if (size >= 0) {
                        audioDecoder.queueInputBuffer(index, 0, size, time, flags);
                    }
                    audioExtractedFrameCount++;
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                LOG.d("audio decoder: returned output buffer: " + index);
                LOG.d("audio decoder: returned buffer of size " + info.size);
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if (buffer != null) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        LOG.d("audio decoder: codec config buffer");
                        codec.releaseOutputBuffer(index, false);
                        return;
                    }
                    LOG.d(String.format("audio decoder: returned buffer for time %d / %d", info.presentationTimeUs, durationUs));
                    // The conversion reads the codec buffer directly, so it has to finish before
                    // releaseOutputBuffer hands that buffer back to the codec.
                    AudioDecodeDataInfo decodeData = createAudioDecodeDataInfo(codec, index, info);
                    if(decodeData != null){
                        listener.onAudioDecode(MediaExtractDecoder.this, decodeData);
                    }
                    audioDecoder.releaseOutputBuffer(index, false);

                    // The END_OF_STREAM chunk is still passed to the listener before audio is
                    // marked done.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        LOG.d("audio decoder: EOS");
                        isAudioDecoderDone = true;
                        checkEndDecodeAndRaiseEvent();
                    }
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                LOG.e(e);
                if(isAudioDecoderDone) return;
                if(error == null) error = e;
                isCancelled = true;
                isAudioDecoderDone = true;
                checkEndDecodeAndRaiseEvent();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                decoderAudioFormat = codec.getOutputFormat();
                // Decoded audio is resampled from this rate, which is read from the decoder's
                // output format.
                sampleRate = decoderAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
        };

        decoder.setCallback(callback);
        decoder.configure(format, null, null, 0);

        return decoder;
    }

    /**
     * Takes a duplicate of the codec buffer so the original's position and limit stay untouched,
     * and limits it to the valid window from offset to offset+size. The window is read as 16-bit
     * samples, passed through convertMono when there is more than one channel, and resampled from
     * sampleRate to 48000 Hz. A negative size returns null, which the caller skips.
     */
    private AudioDecodeDataInfo createAudioDecodeDataInfo(MediaCodec codec, int index, MediaCodec.BufferInfo info){

        int dataSize = info.size;
        long infoTime = info.presentationTimeUs;
        if(dataSize<0) return null;
        ByteBuffer buffer = codec.getOutputBuffer(index);
        buffer = buffer.duplicate();
        ((Buffer) buffer).position(info.offset);
        ((Buffer) buffer).limit(info.offset+dataSize);
        // Used only for logging: the number of samples (bytes/2) divided by sampleRate, in
        // microseconds. For example, 4096 bytes at 48000 Hz gives 2048/48000 s, or 42666 µs. It
        // does not account for channelCount.
        long dataTime = (long)((dataSize /2.0)/sampleRate*1000000);

        LOG.d(String.format("audio encoder test: getOutputBuffer infoTime:%d dataTime: %d", infoTime, dataTime));

        short[]inputShort = AudioResampler.byteBuffer2ShortArray(buffer);
        if(channelCount != 1){
            inputShort = AudioResampler.convertMono(inputShort, channelCount);
        }
        short[]outputShort = AudioResampler.process(sampleRate, 48000, inputShort);

        return new AudioDecodeDataInfo(outputShort, infoTime, info.flags);
    }

    /**
     * Acts only once both decoders are done. With no audio track and no cancellation, silence is
     * sent first so the listener still receives audio that spans the video.
     */
    private void checkEndDecodeAndRaiseEvent(){
        if ((isVideoDecoderDone == true) && (isAudioDecoderDone == true)) {
            if(audioDecoder == null && isCancelled==false){
                //send dummy silent audio;
                sendSilentAudioData();
                LOG.d("audio decoder: EOS (dummy audio)");
            }
            listener.onEndDecode(MediaExtractDecoder.this);
        }
    }

    /**
     * Sends silence in 1024-sample chunks with evenly spaced timestamps, then a shorter
     * END_OF_STREAM chunk for the remainder. Example: durationUs 100000 gives oneFrametime 21333
     * and num 4 (pts 0 to 63999), leaving diff 14668. That gives byteSize (int)(0.096*14668) =
     * 1408, so the last chunk is 704 samples at pts 85332.
     */
    private void sendSilentAudioData(){
        // The same zeroed array is passed as every full chunk.
        short[] silientBuffer = new short[1024];
        long pts = 0;
        long oneFrametime = (long)(1024/48000.0*1e6);//1024 samples at 48000Hz = 21333us
        long num = durationUs/oneFrametime;
        for(int i=0; i<num; i++){
            listener.onAudioDecode(this, new AudioDecodeDataInfo(silientBuffer,pts,0));
            pts += oneFrametime;
        }
        long diff = durationUs - oneFrametime*num;
        int byteSize = (int)(48000* 2 /1e6 * diff);
        int shortSize = Math.max(byteSize /2, 0);
        listener.onAudioDecode(this, new AudioDecodeDataInfo(new short[(shortSize)],pts,MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    /**
     * Only sets the flag; decoding then winds down asynchronously, as each input callback queues
     * END_OF_STREAM and notifies the lock.
     */
    public void cancel(){
        isCancelled = true;
    }
}
