/*
 * Copies one compressed audio track from a MediaExtractor into a MuxerWriter without decoding it.
 * getFixedBeginTimeUsEndTimeUs is called first and widens the requested range outward to sync
 * samples. clip then writes the samples from that widened start, shifting their timestamps so the
 * first sample lands at zero. Both methods select the track and unselect it again, so the
 * extractor has no selected track between calls.
 */
package com.dorritix.dualfisheye.mp4;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Pair;

import java.nio.ByteBuffer;

/**
 * 音声の切り抜き
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class AudioClipper {

    private MediaExtractor mediaExtractor;
    private int trackIndex;

    public AudioClipper(MediaExtractor mediaExtractor, int trackIndex) {
        this.mediaExtractor = mediaExtractor;
        this.trackIndex = trackIndex;
    }

    /**
     * 切り抜き後の MediaFormat
     * @return 切り抜き後の MediaFormat
     */
    public MediaFormat getClippedFormat() {
        // Returns the source track format unchanged, because samples are copied as they are and
        // the compressed format stays valid for the muxer.
        return mediaExtractor.getTrackFormat(trackIndex);
    }

    /**
     * 切り抜き後の開始時刻と終了時刻を取得する
     * @param beginTimeUs 開始時刻[マイクロ秒]
     * @param endTimeUs 終了時刻[マイクロ秒]
     * @param defaultEndTimeUs 終了時刻がない時の代替終了時刻[マイクロ秒]
     * @return 切り抜き後の開始時刻と終了時刻
     */
    public Pair<Long, Long> getFixedBeginTimeUsEndTimeUs(long beginTimeUs, long endTimeUs, long defaultEndTimeUs) {
        mediaExtractor.selectTrack(trackIndex);

        // The begin moves back to the sync sample at or before beginTimeUs, and the end moves
        // forward to the one at or after endTimeUs, so the range only grows. Example: a begin of
        // 1_000_000 with sync samples at 980_000 and 1_003_000 becomes 980_000.
        mediaExtractor.seekTo(beginTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long fixedBeginTimeUs = mediaExtractor.getSampleTime();

        mediaExtractor.seekTo(endTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
        // getSampleTime returns -1 when the seek ran past the last sample; that is the case the
        // check below replaces with defaultEndTimeUs.
        long fixedEndTimeUs = mediaExtractor.getSampleTime();
        mediaExtractor.unselectTrack(trackIndex);

        if (fixedEndTimeUs < 0) { // 終了がない場合がある
            fixedEndTimeUs = defaultEndTimeUs; // 代替終了時刻としておく
        }
        return Pair.create(fixedBeginTimeUs, fixedEndTimeUs);
    }

    /**
     * オーディオトラック切り抜き
     * @param fixedBeginTimeUs 開始時刻[マイクロ秒]
     * @param fixedEndTimeUs 終了時刻[マイクロ秒]
     * @param muxerWriter muxer
     */
    public void clip(long fixedBeginTimeUs, long fixedEndTimeUs, MuxerWriter muxerWriter) {
        mediaExtractor.selectTrack(trackIndex);
        MediaFormat audioTrackFormat = mediaExtractor.getTrackFormat(trackIndex);
        losslesslyClip(mediaExtractor, audioTrackFormat, fixedBeginTimeUs, fixedEndTimeUs, muxerWriter);
        mediaExtractor.unselectTrack(trackIndex);
    }

    private static void losslesslyClip(
            MediaExtractor mediaExtractor,
            MediaFormat audioTrackFormat,
            long fixedBeginTimeUs,
            long fixedEndTimeUs,
            MuxerWriter muxerWriter) {
        // fixedBeginTimeUs is normally a sync sample time taken from getFixedBeginTimeUsEndTimeUs,
        // so this seek lands on it exactly.
        mediaExtractor.seekTo(fixedBeginTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        // The buffer is sized from the track's max input size and reused for every sample;
        // readSampleData overwrites it from offset 0 on each pass.
        int maxChunkSize = audioTrackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        ByteBuffer byteBuffer = ByteBuffer.allocate(maxChunkSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            int readSampleSize = mediaExtractor.readSampleData(byteBuffer, 0);
            // readSampleData returns -1 at end of stream, which ends the copy even if
            // fixedEndTimeUs was never reached.
            if (readSampleSize <= 0) {
                break;
            }

            long presentationTimeUs = mediaExtractor.getSampleTime();
            // Timestamps are shifted by the widened begin. Example: a sample at 1_500_000 with a
            // begin of 980_000 is written at 520_000.
            bufferInfo.set(0, readSampleSize, presentationTimeUs - fixedBeginTimeUs, mediaExtractor.getSampleFlags());
            muxerWriter.writeAudio(byteBuffer, bufferInfo);

            mediaExtractor.advance();
            // The check comes after the write, so the first sample at or past fixedEndTimeUs is
            // included and is the last one written.
            if (presentationTimeUs >= fixedEndTimeUs) {
                break;
            }
        }
    }


}
