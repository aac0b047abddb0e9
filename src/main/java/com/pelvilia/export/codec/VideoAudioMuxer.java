package com.pelvilia.export.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaMuxer shared by the video and the audio encoder threads. It starts once every expected
 * track has been added; a thread whose start() returns false waits on this object until
 * isStarted().
 */
public class VideoAudioMuxer {
    private final MediaMuxer mMuxer;
    private final int mTrackCount;
    private int mAddedTracks = 0;
    private boolean mStarted = false;
    private boolean mStopped = false;

    public VideoAudioMuxer(String path, int trackCount) throws IOException {
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackCount = trackCount;
    }

    public synchronized int addTrack(MediaFormat format) {
        if (mStarted) {
            throw new IllegalStateException("muxer already started");
        }
        int index = mMuxer.addTrack(format);
        mAddedTracks++;
        return index;
    }

    /** Starts the muxer when all tracks are added; returns whether it has started. */
    public synchronized boolean start() {
        if (!mStarted && mAddedTracks >= mTrackCount) {
            mMuxer.start();
            mStarted = true;
            notifyAll();
        }
        return mStarted;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (mStarted && !mStopped) {
            mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }

    public synchronized void setOrientationHint(int degrees) {
        mMuxer.setOrientationHint(degrees);
    }

    /** Stops (if started) and releases the muxer. */
    public synchronized void release() {
        try {
            if (mStarted && !mStopped) {
                mMuxer.stop();
            }
        } finally {
            mStopped = true;
            mMuxer.release();
            notifyAll();
        }
    }
}
