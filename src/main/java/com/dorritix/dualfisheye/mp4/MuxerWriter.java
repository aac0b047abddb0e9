/*
 * Wraps a MediaMuxer that holds one video track and one audio track. Both track formats must be
 * set before start, samples may be written only between start and stop, and release comes last.
 * The track indices returned by addTrack are kept so that writeVideo and writeAudio route samples
 * to the right track.
 */
package com.dorritix.dualfisheye.mp4;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * VideoForamt と AudioFormat を Muxer にセットする
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MuxerWriter {

    private MediaMuxer muxer;

    /**
     * トラック番号
     */
    private int videoTrackIndex;
    /**
     * Both indices stay 0 until their set method runs.
     */
    private int audioTrackIndex;

    public MuxerWriter(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    /**
     * Muxerにビデオトラックを追加し、識別子(index)を保持する
     *
     * @param mediaFormat 動画用 media format
     */
    public void setVideoTrackFormat(MediaFormat mediaFormat) {
        videoTrackIndex = muxer.addTrack(mediaFormat);
    }

    /**
     * Muxerに音声トラックを追加し、識別子(index)を保持する
     *
     * @param mediaFormat 音声用 media format
     */
    public void setAudioTrackFormat(MediaFormat mediaFormat) {
        audioTrackIndex = muxer.addTrack(mediaFormat);
    }

    /**
     * Muxer を開始する
     */
    public void start() {
        muxer.start();
    }

    /**
     * 映像の書き込み
     * @param byteBuffer
     * @param bufferInfo
     */
    public void writeVideo(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        muxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo);
    }

    /**
     * 音の書き込み
     * @param byteBuffer
     * @param bufferInfo
     */
    public void writeAudio(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        muxer.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo);
    }

    public void stop() {
        muxer.stop();
    }

    public void release() {
        try {
            // An IllegalStateException from release is logged instead of thrown, so calling this
            // from a finally block does not replace an exception that is already propagating.
            muxer.release();
        } catch (IllegalStateException exception) {
            Log.w("MuxerWriter", "Failed to release.", exception);
        }
    }

}
