/*
 * Registers a fake video-only track with Robolectric's extractor shadow, starts a
 * MediaExtractDecoder on its own handler thread and cancels it at once. It then checks through the
 * listener that the decode ended and that no audio reached onAudioDecode. The listener runs off
 * the test thread, so its counters are atomic and a latch carries the end signal back.
 */
package com.pelvilia.export.videojoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Video join decoding: a cancelled clip ends its decode at once, with no silence filled in. */
@RunWith(RobolectricTestRunner.class)
public class MediaExtractDecoderTest {

    @Test
    public void cancelledClipEndsWithoutFillingSilence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri clip = Uri.parse("file:///sdcard/silent_clip.MP4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        // The track is keyed by the data source built from the same uri the decoder is given. No
        // audio track is registered, so any byte counted in onAudioDecode would be audio the clip
        // does not contain.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, clip), video, new byte[512 * 20000]);

        HandlerThread thread = new HandlerThread("decoder");
        thread.start();
        AtomicInteger samples = new AtomicInteger();
        AtomicInteger endOfStreamChunks = new AtomicInteger();
        CountDownLatch ended = new CountDownLatch(1);
        MediaExtractDecoder decoder = new MediaExtractDecoder(context, clip, null, null, new Object(),
                new MediaExtractDecoder.MediaExtractDecoderListener() {
                    @Override
                    public void onRenderBuffer(MediaExtractDecoder d, long time) {
                    }

                    @Override
                    public void onAudioDecode(MediaExtractDecoder d, MediaExtractDecoder.AudioDecodeDataInfo info) {
                        samples.addAndGet(info.buffer.length);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) endOfStreamChunks.incrementAndGet();
                    }

                    @Override
                    public void onEndDecode(MediaExtractDecoder d) {
                        ended.countDown();
                    }
                }, null, thread.getLooper());
        decoder.start();
        // Nothing runs between start and cancel, so the decode is stopped at its very beginning
        // and must still call onEndDecode.
        decoder.cancel();
        try {
            assertTrue(ended.await(20, TimeUnit.SECONDS));
        } finally {
            // Release and quitSafely sit in finally, so a timed-out wait does not leave the
            // decoder or its thread running.
            decoder.release();
            thread.quitSafely();
        }
        // These run after teardown. Not even a final chunk flagged end-of-stream may arrive,
        // whether or not it carries data.
        assertEquals(0, endOfStreamChunks.get());
        assertEquals(0, samples.get());
    }
}
