/*
 * Decodes one audio track read through a MediaExtractor, rescales the PCM for a fade-out during
 * the final second, re-encodes it and hands the encoded samples to a VideoAudioMuxer. run() is the
 * producer: it feeds compressed samples to the decoder, copies each PCM buffer, applies the fade,
 * and pushes the PCM into the encoder in buffer-sized chunks. A separate thread running
 * AudioEncoderRunnable calls drainAudioEncoder to move encoder output into the muxer; the two
 * threads coordinate through mCanceled, mEndOfStream and mEncoderEnded. With a sound uri the track
 * is replayed from its start until mDurationUs of audio exists; when mVideoCutStartTimeUs is
 * non-negative, a cut range is jumped over once and later timestamps shift back by the cut length.
 * cancel() stops both threads, and isCompleted() reports whether run() reached its end.
 */
package com.pelvilia.export.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.pelvilia.export.Exporter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioDecodeEncodeTask implements Runnable {
    private final static String TAG = "AudioDecodeEncodeTask";

    /**
     * Read for the channel count and sample rate of each PCM buffer. It is replaced by the
     * decoder's output format when the decoder reports a format change.
     */
    private MediaFormat mSoundFormat;
    private int mSoundTrack = -1;
    private long mVideoStartTimeUs;
    private long mVideoEndTimeUs;
    private long mSoundStartTimeUs;
    private long mSoundEndTimeUs;
    private MediaExtractor mSoundExtractor;
    private MediaCodec mSoundDecoder;
    private MediaCodec mSoundEncoder;
    private int mSoundTrackIndex;
    private VideoAudioMuxer mMuxer;

    /**
     * Both timeouts are in microseconds, so each dequeue waits at most 1 ms before the caller
     * retries or moves on.
     */
    private static final int timeoutInputQueueGetUs = 1000;
    private static final int timeoutOutputQueueGetUs = 1000;

    /**
     * Written by the run() thread and read by the drain thread, hence volatile. It is set only
     * after end of stream has been queued to the encoder, or after a cancel.
     */
    private volatile boolean mEndOfStream = false;
    /**
     * Written by the drain thread when it sees the encoder's end-of-stream flag. Once set,
     * drainAudioEncoder returns without dequeuing anything.
     */
    private volatile boolean mEncoderEnded = false;

    private Uri mSoundUri;

    /**
     * Shared cancel flag, polled by run(), by the encoder feeding loop and by the drain thread.
     */
    private AtomicBoolean mCanceled = new AtomicBoolean(false);

    private AudioEncoderRunnable mAudioEncoderRunnable;
    private Thread mAudioEncodeThread;

    /**
     * Cut range in microseconds, measured from mSoundStartTimeUs. A negative start turns off both
     * the one-time seek over the range and the timestamp shift.
     */
    private long mVideoCutStartTimeUs;
    private long mVideoCutEndTimeUs;
    /**
     * Target length of the output audio in microseconds. sampleOffset is compared against it to
     * decide when to stop and when the fade begins.
     */
    private long mDurationUs;

    private boolean mIsCompleted = false;

    public AudioDecodeEncodeTask(MediaFormat soundFormat, int soundTrack,
                                 long videoStartTimeUs, long videoEndTimeUs,
                                 long soundStartTimeUs, long soundEndTimeUs,
                                 MediaExtractor soundExtractor, MediaCodec soundDecoder,
                                 MediaCodec soundEncoder, VideoAudioMuxer msuxer,
                                 Uri soundUri, Exporter exporter,
                                 long videoCutStartTimeUs, long videoCutEndTimeUs, long durationUs) {

        boolean isSoundLoop = videoCutStartTimeUs < 0 ? true : videoCutStartTimeUs == 0 ? false : true;

        this.mSoundFormat = soundFormat;
        this.mSoundTrack = soundTrack;
        this.mVideoStartTimeUs = videoStartTimeUs;
        this.mVideoEndTimeUs = videoEndTimeUs;
        this.mSoundStartTimeUs = soundStartTimeUs;
        this.mSoundEndTimeUs = soundEndTimeUs;
        this.mSoundExtractor = soundExtractor;
        this.mSoundDecoder = soundDecoder;
        this.mSoundEncoder = soundEncoder;
        this.mMuxer = msuxer;
        this.mSoundUri = soundUri;

        this.mVideoCutStartTimeUs = videoCutStartTimeUs;
        this.mVideoCutEndTimeUs = videoCutEndTimeUs;
        this.mDurationUs = durationUs;
    }

    @Override
    public void run() {

        // Reset so that isCompleted() reads false while this run is in progress.
        this.mIsCompleted = false;

        // A negative track index means there is no sound. The task then only logs, and
        // mIsCompleted still ends up true.
        if (this.mSoundTrack >= 0) {

            // True selects the cut-range timestamp mapping; false selects the mapping that adds a
            // per-pass offset.
            boolean isSoundLoop = this.mVideoCutStartTimeUs >= 0;

            // Length of one pass through the sound. loopCount times this value gives the output
            // offset of the current pass.
            long durationPerLoopUs = this.mSoundEndTimeUs -
                    this.mSoundStartTimeUs;

            // The drain thread starts before any input is fed, so encoder output is consumed while
            // run() is still blocked waiting for free encoder input buffers.
            this.mAudioEncoderRunnable =
                    new AudioEncoderRunnable();
            this.mAudioEncodeThread =
                    new Thread(this.mAudioEncoderRunnable);
            this.mAudioEncodeThread.start();

            this.mSoundExtractor.selectTrack(this.mSoundTrack);
            // SEEK_TO_CLOSEST_SYNC can land before the start time, so sampleTime may come out
            // negative for the first samples.
            if(this.mSoundStartTimeUs > 0) {
                this.mSoundExtractor.seekTo(mSoundStartTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }


            // Microseconds of decoded PCM produced so far across all passes. It is derived from
            // byte counts, not from codec timestamps.
            long sampleOffset = 0;
            int sampleSize, inputBufferIndex;
            ByteBuffer inputBuffer = ByteBuffer.allocate(1024*1024);
            MediaCodec.BufferInfo sndDecoderBufferInfo;

            int loopCount = 0;
            boolean isDuplicateSeekExecuted = false;

            // Each outer iteration is one pass over the sound. The inner loop feeds and drains
            // until the pass length is reached, the track runs out, or a cancel arrives.
            while (sampleOffset <= mDurationUs) {
                while (sampleOffset <= mDurationUs) {
                    long loopOffsetUs = loopCount * durationPerLoopUs;
                    // With durationPerLoopUs 3,000,000 and loopCount 1, loopOffsetUs is 3,000,000,
                    // and this pass ends once sampleOffset reaches 6,000,000.
                    if (sampleOffset - loopOffsetUs >= durationPerLoopUs || mCanceled.get()) {
                        break;
                    }
                    long sampleTime = mSoundExtractor.getSampleTime() - mSoundStartTimeUs;

                    // jump over the cut range once
                    if(isSoundLoop && !isDuplicateSeekExecuted && sampleTime > mVideoCutStartTimeUs) {
                        // The seek target is in file time, so the sound start is added back;
                        // sampleTime is then re-read from the extractor's new position.
                        mSoundExtractor.seekTo(mVideoCutEndTimeUs + mSoundStartTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        sampleTime = mSoundExtractor.getSampleTime() - mSoundStartTimeUs;
                        Log.d(TAG, String.format("cutseek: %d %d", sampleTime, mVideoCutEndTimeUs));
                        isDuplicateSeekExecuted = true;
                    }


                    // The sample is read before the size check, so a timestamp is computed even
                    // for the empty read that ends a pass.
                    sampleSize = mSoundExtractor.readSampleData(inputBuffer, 0);
                    long inputTimeUs;
                    // Example cut mode, cut 2,000,000 to 5,000,000: a sample at 5,100,000 maps to
                    // 2,100,000. Example loop mode, pass length 3,000,000 and loopCount 2: a
                    // sample at 500,000 maps to 6,500,000.
                    if (isSoundLoop) {
                        if (sampleTime < mVideoCutStartTimeUs) {
                            inputTimeUs = sampleTime;
                        } else {
                            inputTimeUs = mVideoCutStartTimeUs + (sampleTime - mVideoCutEndTimeUs);
                        }
                    } else {
                        inputTimeUs = sampleTime + loopOffsetUs;
                    }
                    if(isSoundLoop && inputTimeUs < 0) {
                        Log.d(TAG, String.format("reset input time: %d %d", sampleTime, inputTimeUs));
                        inputTimeUs = mVideoCutStartTimeUs;
                    }

                    // A size of zero or less means the extractor has no more samples, which ends
                    // the current pass.
                    if (sampleSize <= 0) {
                        break;
                    }
                    // The extractor advances only after a sample is queued. When no decoder input
                    // buffer frees up within 1 ms, the same sample is read again on the next
                    // iteration.
                    if ((inputBufferIndex = this.mSoundDecoder.dequeueInputBuffer(timeoutInputQueueGetUs)) >= 0) {
                        ByteBuffer decodeBuffer = this.mSoundDecoder.getInputBuffer(inputBufferIndex);
                        // The limit is raised so that put() accepts the full sample when the codec
                        // buffer's limit is smaller than the sample.
                        if (decodeBuffer.limit() < sampleSize) {
                            decodeBuffer.limit(sampleSize);
                        }
                        decodeBuffer.position(0);
                        decodeBuffer.put(inputBuffer.array(), 0, sampleSize);
                        inputBuffer.rewind();

                        Log.d(TAG, String.format("input time: %d %d", sampleTime, inputTimeUs));
                        this.mSoundDecoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, inputTimeUs, 0);

                        mSoundExtractor.advance();
                    }
                    // Pulls every ready decoder buffer before the next input is fed. Only
                    // INFO_TRY_AGAIN_LATER leaves this loop; other negative codes simply loop
                    // again.
                    while (true) {
                        sndDecoderBufferInfo = new MediaCodec.BufferInfo();

                        int result = this.mSoundDecoder.dequeueOutputBuffer(
                                sndDecoderBufferInfo, timeoutOutputQueueGetUs);
                        if (result >= 0) {
                            // Read per buffer because mSoundFormat may have been replaced at the
                            // format-change branch.
                            int channelCount = mSoundFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            int sampleRate = mSoundFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                            long inputPtsUs = sndDecoderBufferInfo.presentationTimeUs;
                            if (inputPtsUs < 0) {
                                inputPtsUs = 0;
                            }

                            // 16-bit PCM
                            int frameSize = 2 * channelCount;
                            // Example: stereo at 44,100 Hz gives a frameSize of 4 and 176,400
                            // bytes per second, so a 4,096-byte buffer lasts 23,219 microseconds.
                            float bytesPerSecond = frameSize * sampleRate;
                            int bufferDurationUs = (int) (sndDecoderBufferInfo.size * 1000000f / bytesPerSecond);
                            // The fade starts one second before mDurationUs.
                            long fadeInPointUS = mDurationUs - 1000000L;

                            ByteBuffer soundDecoderOutputBuffer = this.mSoundDecoder.getOutputBuffer(result);
                            // The PCM is copied out of the codec buffer so it can be modified and
                            // the codec buffer released independently.
                            byte[] audioData = new byte[sndDecoderBufferInfo.size];
                            soundDecoderOutputBuffer.get(audioData);

                            ByteBuffer volumedSoundDecoderOutputBuffer = ByteBuffer.allocate(sndDecoderBufferInfo.size);
                            volumedSoundDecoderOutputBuffer.put(audioData);

                            // fade out the sound during the last second
                            if (this.mSoundUri != null && bufferDurationUs + sampleOffset > fadeInPointUS) {
                                // Each frame's time is its position in the buffer plus
                                // sampleOffset. Volume falls linearly from 1 at fadeInPointUS to 0
                                // at mDurationUs; with mDurationUs 10,000,000, a frame at
                                // 9,500,000 gets 0.5.
                                for (int aiIndex = 0 ; aiIndex < (sndDecoderBufferInfo.size / frameSize) ; aiIndex++){
                                    long ptsUS = (int) (aiIndex * 1000000f / sampleRate) + sampleOffset;
                                    float volume = ptsUS <= fadeInPointUS ? 1.0f
                                            : ptsUS < mDurationUs ? (float) (mDurationUs - ptsUS) / (mDurationUs - fadeInPointUS) : 0.0f;

                                    for (int chIndex = 0; chIndex < channelCount; ++chIndex) {
                                        int lowIndex = frameSize * aiIndex + chIndex * 2;
                                        int highIndex = lowIndex + 1;
                                        // Rebuilds a little-endian signed 16-bit sample from its
                                        // two bytes, scales it, and writes the low and high bytes
                                        // back in place.
                                        short intSound = (short)((audioData[highIndex] << 8 & 0xff00) | (audioData[lowIndex] & 0xff));
                                        short converted = (short)(intSound * volume);

                                        audioData[lowIndex] = (byte)(converted & 0xff);
                                        audioData[highIndex] = (byte)((converted >> 8) & 0xff);
                                    }
                                }
                            }


                            // Splits the PCM over as many encoder input buffers as needed.
                            // Example: 10,000 bytes with a cap of 4,096 are queued as 4,096, 4,096
                            // and 1,808 bytes.
                            int start = 0;
                            boolean isMoreData = audioData.length > 0;
                            int encoderInputBufferIndex;
                            // Yields and retries until an encoder input buffer frees up; only a
                            // cancel ends the wait early.
                            while (isMoreData && !this.mCanceled.get()){
                                if((encoderInputBufferIndex = this.mSoundEncoder.dequeueInputBuffer(timeoutInputQueueGetUs)) >= 0) {
                                    ByteBuffer encoderInputBuf = this.mSoundEncoder.getInputBuffer(encoderInputBufferIndex);
                                    // cap is taken before clear(), so it is the limit the codec
                                    // set rather than the capacity that clear() restores.
                                    final int cap = encoderInputBuf.limit();
                                    encoderInputBuf.clear();

                                    int toWriteSize = start+cap <= audioData.length ? cap : (audioData.length - start);
                                    encoderInputBuf.put(audioData, start, toWriteSize);

                                    this.mSoundEncoder.queueInputBuffer(encoderInputBufferIndex,0,
                                            toWriteSize, inputPtsUs, 0);
                                    // Checked before start advances: more data remains only if the
                                    // bytes left from this chunk's start exceed one buffer.
                                    isMoreData = audioData.length - start > cap;
                                    start += cap;

                                    // Each chunk's timestamp moves forward by the playing time of
                                    // the bytes just queued.
                                    inputPtsUs += (int)(toWriteSize * 1000000f / bytesPerSecond);
                                } else {
                                    Thread.yield();
                                }
                            }

                            volumedSoundDecoderOutputBuffer.rewind();
                            soundDecoderOutputBuffer.rewind();
                            volumedSoundDecoderOutputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer().rewind();

                            // The pass length and fade are driven by how much PCM was produced,
                            // not by input timestamps.
                            sampleOffset += bufferDurationUs;
                            this.mSoundDecoder.releaseOutputBuffer(result, false);
                        } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Later buffers then use the decoder's actual channel count and sample
                            // rate.
                            mSoundFormat = this.mSoundDecoder.getOutputFormat();
                        } else if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            break;
                        }
                    }
                }

                // A cancel skips end of stream for both codecs; run() then goes straight to
                // setting mEndOfStream and joining the drain thread.
                if (mCanceled.get()){
                    break;
                }

                // The pass ended early. With a sound uri the track is rewound for another pass;
                // otherwise end of stream is queued to the decoder, and if no input buffer frees
                // up within 1 ms the outer loop repeats and tries again.
                if (sampleOffset < mDurationUs) {
                    if (this.mSoundUri!=null) {
                        // loop the sound from its start
                        mSoundExtractor.seekTo(mSoundStartTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        loopCount++;
                        continue;
                    }

                    if ((inputBufferIndex = this.mSoundDecoder.dequeueInputBuffer(timeoutInputQueueGetUs)) >= 0) {
                        this.mSoundDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    }

                } else {
                    // A timeout of -1 blocks until a decoder input buffer becomes free.
                    if ((inputBufferIndex = this.mSoundDecoder.dequeueInputBuffer(-1)) >= 0) {
                        this.mSoundDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    }

                }
            }

            Log.d("", "***** AudioDecodeEncodeTask complete 1 *****");
            // End of stream goes to the encoder too, so the drain thread can write the tail.
            while (!this.mCanceled.get()) {
                // Retries every 1 ms until a buffer is free or the task is canceled.
                if ((inputBufferIndex = this.mSoundEncoder.dequeueInputBuffer(timeoutInputQueueGetUs)) >= 0) {
                    this.mSoundEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                }
            }
            // Tells the drain thread to drain to the encoder's end of stream and exit. An
            // interrupt during join leaves mIsCompleted false.
            this.mEndOfStream = true;
            try {
                this.mAudioEncodeThread.join();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                return;
            }
            Log.d("", "***** AudioDecodeEncodeTask complete 2 *****");


        } else {
            Log.e("EncodeSphericalVideoAT",
                    "Sound not found: " + this.mSoundTrack);
        }
        // Also reached when there is no sound track, and after a canceled run, but not when the
        // join is interrupted.
        this.mIsCompleted = true;

    }

    /**
     * Writes ready encoder output to the muxer. Returns on try-again-later after a 10 ms wait (unless
     * drainAll), on
     * end of stream, on cancel, or on any other negative code.
     */
    private void drainAudioEncoder(MediaCodec audioEncoder, boolean drainAll) {
        MediaCodec.BufferInfo sndEncoderBufferInfo;
        ByteBuffer outputBuffer;

        // The audioEncoder argument is not read; the field is used instead. mEncoderEnded makes
        // every call after the end of stream return immediately.
        while (this.mSoundEncoder != null && !this.mCanceled.get() && !this.mEncoderEnded) {

            sndEncoderBufferInfo = new MediaCodec.BufferInfo();
            int result = this.mSoundEncoder.dequeueOutputBuffer(
                    sndEncoderBufferInfo, 10000L);

            if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (drainAll) {
                    continue;
                }
                break;
            }

            else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat =
                        this.mSoundEncoder.getOutputFormat();
                Log.d("", "***** AUDIO:OutFormat: " + outputFormat + " *****");

                // The track is added on the first format change. The index is kept for every later
                // writeSampleData call.
                this.mSoundTrackIndex =
                        this.mMuxer.addTrack(outputFormat);
                if (this.mMuxer.start() == false) {
                    // wait until the muxer has been started by the other track
                    synchronized (this.mMuxer) {
                        // Waits in 100 ms slices so that a cancel is noticed; an interrupt returns
                        // without writing anything.
                        while ((!this.mMuxer.isStarted()) && (!this.mCanceled.get())) {
                            try {
                                this.mMuxer.wait(100);
                            } catch (InterruptedException i) {
                                return;
                            }
                        }
                    }
                }
                if (this.mCanceled.get()) {
                    return;
                }
            }
            else if (result >= 0) {
                outputBuffer = this.mSoundEncoder.getOutputBuffer(result);
                if (outputBuffer == null)
                    throw new RuntimeException(
                            "sndEncoderOutputBuffer " + result + " was null");

                // Codec-config buffers get their size zeroed, so the size check below skips them
                // and they are never written as samples.
                if ((sndEncoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    sndEncoderBufferInfo.size = 0;


                // Position and limit are narrowed to the valid bytes before the buffer goes to the
                // muxer.
                if (sndEncoderBufferInfo.size != 0) {
                    ((Buffer) outputBuffer).position(sndEncoderBufferInfo.offset);
                    ((Buffer) outputBuffer).limit(sndEncoderBufferInfo.offset + sndEncoderBufferInfo.size);
                    this.mMuxer.writeSampleData(this.mSoundTrackIndex, outputBuffer, sndEncoderBufferInfo);
                }

                this.mSoundEncoder.releaseOutputBuffer(result, false);

                if ((sndEncoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // a later drain to the end of stream must not wait for a second one
                    this.mEncoderEnded = true;
                    break;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Only sets the flag; each loop notices it the next time it checks, and run() still joins the
     * drain thread before returning.
     */
    public void cancel() {
        this.mCanceled.set(true);
    }

    /**
     * Stops only the drain thread's polling, and does nothing if run() has not yet created the
     * runnable. run() continues feeding the codecs.
     */
    public void shutdown() {
        Log.d("", "***** AudioDecodeEncodeTask shutdown called");
        if (this.mAudioEncoderRunnable != null) {
            this.mAudioEncoderRunnable.shutdown();
        }
    }

    /**
     * Not volatile, so a reader on another thread relies on its own synchronization to see the
     * update.
     */
    public boolean isCompleted() {
        return this.mIsCompleted;
    }

    private class AudioEncoderRunnable implements Runnable {

        /**
         * Cleared only by shutdown(); the polling loop checks it on every pass.
         */
        private AtomicBoolean keepAlife = new AtomicBoolean(true);

        @Override
        public void run() {
            // Polls every 50 ms. Once a sleep finds mEndOfStream set, it drains to the end of stream and exits.
            // An interrupt during sleep is printed and polling continues.
            while (keepAlife.get() && !AudioDecodeEncodeTask.this.mCanceled.get()) {

                // A non-blocking pass that returns on the first INFO_TRY_AGAIN_LATER, after a wait
                // of up to 10 ms.
                AudioDecodeEncodeTask.this.drainAudioEncoder(AudioDecodeEncodeTask.this.mSoundEncoder, false);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException i) {
                    i.printStackTrace();
                }
                if (mEndOfStream) {
                    // drainAll true keeps dequeuing through try-again results until the encoder's
                    // end of stream, a cancel, or an unexpected negative code.
                    AudioDecodeEncodeTask.this.drainAudioEncoder(AudioDecodeEncodeTask.this.mSoundEncoder, true);
                    break;
                }
            }
            Log.d("", "***** AudioEncoderRunnable complete keepAlife: " + this.keepAlife.get() + " mCanceled: " +
                    mCanceled.get() + " mEndOfStream: " + mEndOfStream + " *****");
        }

        public void shutdown() {
            this.keepAlife.set(false);
        }
    }
}
