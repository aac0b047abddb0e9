/*
 * Static pump loops around a MediaCodec using the buffer-array API. enqueue repeatedly takes input
 * buffers, lets an InputBufferListener fill them, and queues them until the listener ends input.
 * dequeue drains output and reports format changes and each buffer to an OutputBufferListener
 * until end of stream, a refusal from the listener, or a stall. Both loops check the thread's
 * interrupt flag on every pass and throw InterruptedException.
 */
package com.dorritix.dualfisheye.mp4;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * MediaCodec
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("deprecation")
class MediaCodecs {

    /**
     * タイムアウト時間 [マイクロ秒] 一秒
     */
    private static final int TIMEOUT = 1_000_000;

    /**
     * INFO_TRY_AGAIN_LATER が続いた時の再試行回数と待ち時間 [ミリ秒]
     */
    private static final int TRY_AGAIN_COUNT = 10;
    private static final int TRY_AGAIN_SLEEP_TIME = 500;


    public static void dequeue(MediaCodec mediaCodec, boolean render, OutputBufferListener listener) throws InterruptedException {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // とりあえず ByteBuffer の配列を取り出しておく
        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

        outer:
        while (true) {
            // 再試行回数は INFO_TRY_AGAIN_LATER 以外の結果を受けるとリセットされる
            int tryAgain = 0;
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // Each wait lasts up to TIMEOUT, one second.
                int index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
                switch (index) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER: // ret が -1
                        // On API 29 and later, consecutive empty waits are counted. tryAgain is
                        // declared in the outer loop, so only a non-empty result resets it. Giving
                        // up takes 12 timeouts and 11 sleeps, about 17.5 s in all; earlier
                        // versions keep waiting until interrupted.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // API 29 以降は待っても出力がない場合に打ち切る
                            if (tryAgain > TRY_AGAIN_COUNT) {
                                break outer;
                            }
                            Thread.sleep(TRY_AGAIN_SLEEP_TIME);
                            tryAgain++;
                        }
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: // ret が -2
                        // The new output format is handed over before any buffer in that format.
                        listener.onFormatChanged(mediaCodec.getOutputFormat());
                        continue outer;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: // ret が -3
                        // Refreshing the array keeps later indices pointing at the current
                        // buffers.
                        outputBuffers = mediaCodec.getOutputBuffers();
                        continue outer;
                    default:
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec config data is passed on with size 0, so a listener that
                            // writes the buffer writes an empty range.
                            bufferInfo.size = 0;
                        }
                        ByteBuffer byteBuffer = outputBuffers[index];
                        if (byteBuffer != null) {
                            ((Buffer) byteBuffer).position(bufferInfo.offset);
                            ((Buffer) byteBuffer).limit(bufferInfo.offset + bufferInfo.size);
                        }

                        // デコード結果をここで受け取る
                        boolean continueOutput;
                        // With render, the buffer is released to the surface first and the
                        // listener gets it afterwards, so the listener should rely only on
                        // bufferInfo. Without render, the listener reads the bytes before the
                        // buffer is returned to the codec.
                        if (render) {
                            mediaCodec.releaseOutputBuffer(index, true);
                            continueOutput = listener.onBuffered(byteBuffer, bufferInfo);
                        }
                        else {
                            continueOutput = listener.onBuffered(byteBuffer, bufferInfo);
                            mediaCodec.releaseOutputBuffer(index, false);
                        }

                        // End of stream stops the loop even if the listener returned true.
                        if (!continueOutput || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break outer;
                        }
                        continue outer;
                }
            }
        }
        return;

    }

    /**
     * 入力バッファを投入する。
     */
    public static void enqueue(MediaCodec mediaCodec, InputBufferListener listener) throws InterruptedException {
        // とりあえず ByteBuffer の配列を取り出しておく
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT);
            // Any negative index, including INFO_TRY_AGAIN_LATER, just retries; this loop has no
            // retry limit.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                continue;
            }
            else if (index < 0) {
                continue;
            }

            // When the listener returns false or sets end-of-stream, the buffer is queued empty
            // with the listener's flags and timestamp and the loop ends; data written into the
            // buffer on that pass is not sent.
            if (!listener.onBuffering(inputBuffers[index], bufferInfo) || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mediaCodec.queueInputBuffer(index, 0, 0, bufferInfo.presentationTimeUs, bufferInfo.flags);
                break;
            }
            mediaCodec.queueInputBuffer(index, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }

    /**
     * onBuffering fills the buffer and bufferInfo; returning false ends input.
     */
    public interface InputBufferListener {
        boolean onBuffering(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
    }

    /**
     * onFormatChanged is called before the buffers in that format arrive; onBuffered returns false
     * to stop draining.
     */
    public interface OutputBufferListener {
        void onFormatChanged(MediaFormat mediaFormat);

        boolean onBuffered(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
    }

}
