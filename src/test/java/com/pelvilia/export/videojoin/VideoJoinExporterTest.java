package com.pelvilia.export.videojoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Size;

import com.bellatra.theta.movie.PrimeRenderer;
import com.galvitro.convertlibrary.values.ConvertResult;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Video join of two clips: the host's encoders take no input surface, so the join must end with ERROR, once,
 * after releasing what it had built, instead of waiting for frames.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinExporterTest {

    private static void addEncoder(String name, MediaFormat format, int... colorFormats) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (colorFormats.length > 0) capabilities.setColorFormats(colorFormats);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities.build()).build());
    }

    @Test
    public void joinThatCannotEncodeEndsWithOneError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addEncoder("host.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 160),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        addEncoder("host.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
        VideoJoinInfo info = new VideoJoinInfo();
        for (String clip : new String[]{"a.MP4", "b.MP4"}) {
            info.addVideoJoinItem(new VideoJoinItem(context, Uri.parse("file:///sdcard/DCIM/" + clip), 1000, new Size(320, 160)));
        }
        List<Object> events = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);

        new VideoJoinExporter(context, info, new File(context.getCacheDir(), "video_join.mp4"), new Size(320, 160),
                new PrimeRenderer(null, null), new VideoJoinExporter.OnConvertListener() {
                    @Override
                    public void onComplete(ConvertResult result) {
                        events.add(result);
                        done.countDown();
                    }

                    @Override
                    public void onProgress(double progress) {
                        events.add(progress);
                    }
                });

        assertTrue(done.await(20, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(List.of(ConvertResult.ERROR), events);
    }
}
