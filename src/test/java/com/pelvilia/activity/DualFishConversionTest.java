package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.calnotor.R;
import com.calnotor.fragment.AllFragmentTest;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.pelvilia.utils.MovieExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowDialog;

/**
 * A dual-fisheye clip opened for editing is first converted to equirectangular by Trimmer, saved to the gallery and
 * opened in the editor. With no encoder the failure must reach the screen as its error dialog, not end the conversion thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DualFishConversionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static AlertDialog shownAlert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    private static void addEncoder(MediaFormat format, int... colorFormats) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(format.getString(MediaFormat.KEY_MIME))
                .setIsEncoder(true).setCapabilities(capabilities.build()).build());
    }

    @Test
    public void dualFishClipIsConvertedAndOpensInTheEditor() throws Exception {
        AllFragmentTest.Media.ROWS.clear();
        Robolectric.buildContentProvider(AllFragmentTest.Media.class).create("media");
        addEncoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 960), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        addEncoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(new byte[in.hasRemaining() ? 1024 * 2 * 2 : 0])));
        Uri clip = Uri.fromFile(VideoTestClips.equirectangular(context));
        Intent intent = new Intent(context, SelectTypeActivity.class).setData(clip)
                .putExtra(MovieExtractor.MovieType.class.getName(), MovieExtractor.MovieType.DUAL_FISH);
        SelectTypeActivity activity = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();

        AlertDialog done = null;
        for (int i = 0; i < 600 && done == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            done = shownAlert();
        }
        assertEquals(context.getString(R.string.video_finish_converting), shadowOf(done).getMessage().toString());
        // the converted movie, saved to the gallery, made known to the media shadows as the editor reads it
        Object[] row = AllFragmentTest.Media.ROWS.get(0);
        Uri saved = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(row[0]));
        VideoTestClips.describe(context, saved, (String) row[2]);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(VideoEditMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(saved, started.getData());
        try (IsoFile mp4 = new IsoFile((String) row[2])) {
            TrackBox video = mp4.getMovieBox().getBoxes(TrackBox.class).get(0);
            assertEquals("vide", video.getMediaBox().getHandlerBox().getHandlerType());
            assertEquals(2.0, video.getTrackHeaderBox().getWidth() / video.getTrackHeaderBox().getHeight(), 0);   // equirectangular 2:1
        }
    }

    @Test
    public void conversionWithNoEncoderEndsInTheErrorDialog() throws Exception {
        Uri clip = Uri.fromFile(VideoTestClips.equirectangular(context));
        Intent intent = new Intent(context, SelectTypeActivity.class).setData(clip)
                .putExtra(MovieExtractor.MovieType.class.getName(), MovieExtractor.MovieType.DUAL_FISH);
        SelectTypeActivity activity = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();

        AlertDialog result = null;
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = shownAlert();
        }
        assertEquals(context.getString(R.string.video_error_converting),
                shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
