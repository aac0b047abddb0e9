package com.pelvilia.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import com.calnotor.model.Projection;
import com.calnotor.utils.FileUtil;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Video export: how it reports a failure, and the name it saves under. */
@RunWith(RobolectricTestRunner.class)
public class ExporterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Exporter.Parameters sphere(long startUs, long endUs) {
        return new Exporter.Parameters(EditType.SPHERE, startUs, endUs, Projection.ProjectionType.EQUIRECTANGULAR,
                null, BgmType.NONE, null, 0, true, Projection.BackgroundType.NONE, 0, null,
                0, false, new ImageCorrectionItems(), false, endUs - startUs);
    }

    private static class Recorder implements Exporter.Listener {
        final List<String> events = new ArrayList<>();
        @Override public void headComplete() { events.add("head"); }
        @Override public void progressExport(long total, long current) { events.add("export"); }
        @Override public void progressAnalyze() { events.add("analyze"); }
        @Override public void progressWrite(long total, long current) { events.add("write"); }
        @Override public void complete() { events.add("complete"); }
        @Override public void failed(Exporter.REASON_CODE reason) { events.add("failed " + reason); }
    }

    @Test
    public void failedExportReportsTheExceptionAndLeavesNoTemporaryFile() {
        Uri movie = Uri.parse("file:///sdcard/R0010001.MP4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, movie), video, new byte[512]);
        Recorder listener = new Recorder();

        // the host has no encoder input surface, so the pipeline cannot start
        Uri result = new Exporter().export(context, movie, 64, 32, sphere(0, 1_000_000L), listener,
                null, 0, null, null, null, null, null);

        assertNull(result);
        assertEquals(List.of("failed EXCEPTION_OCCUR"), listener.events);
        File[] left = FileUtil.getCacheTempDir(context).listFiles();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void cancelledExportReturnsNothingAndReportsNoFailure() {
        Recorder listener = new Recorder();
        Exporter exporter = new Exporter();
        exporter.cancel();
        Uri result = exporter.export(context, Uri.parse("file:///sdcard/missing.MP4"), 64, 32, sphere(0, 1_000_000L),
                listener, null, 0, null, null, null, null, null);
        assertNull(result);
        assertEquals(List.of(), listener.events);
    }

    @Test
    public void savedNameIsTheSourceNameWithTheTime() {
        String name = Exporter.getExporterFileName(context, Uri.parse("file:///sdcard/DCIM/R0010001.MP4"));
        assertTrue(name, name.matches("R0010001_\\d{14}\\.MP4"));
    }
}
