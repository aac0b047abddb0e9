/*
 * Drives Exporter.export four ways: a real export of the bundled clip with a span cut out, a movie
 * with no video track, an export cancelled before it starts, and the saved file name. Recorder
 * logs each listener callback as a string, so tests compare both order and counts of events. The
 * real export is read back as an MP4 to check its track lengths.
 */
package com.pelvilia.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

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

import com.calnotor.R;
import com.calnotor.utils.UriUtil;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;

/** Video export: an edited clip to a saved MP4, how it reports a failure, and the name it saves under. */
@RunWith(RobolectricTestRunner.class)
public class ExporterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Exporter.Parameters sphere(long startUs, long endUs) {
        // The final argument is endUs - startUs, e.g. 1_000_000 for 0..1 s; shared by the failure
        // and cancel tests.
        return new Exporter.Parameters(EditType.SPHERE, startUs, endUs, Projection.ProjectionType.EQUIRECTANGULAR,
                null, BgmType.NONE, null, 0, true, Projection.BackgroundType.NONE, 0, null,
                0, false, new ImageCorrectionItems(), false, endUs - startUs);
    }

    /**
     * Each callback appends one entry; a failure includes the reason's name, e.g. "failed
     * EXCEPTION_OCCUR".
     */
    private static class Recorder implements Exporter.Listener {
        final List<String> events = new ArrayList<>();
        @Override public void headComplete() { events.add("head"); }
        @Override public void progressExport(long total, long current) { events.add("export"); }
        @Override public void progressAnalyze() { events.add("analyze"); }
        @Override public void progressWrite(long total, long current) { events.add("write"); }
        @Override public void complete() { events.add("complete"); }
        @Override public void failed(Exporter.REASON_CODE reason) { events.add("failed " + reason); }
    }

    /** The app's own small clip (1 s of video at 15 fps and AAC sound) as a file to export. */
    public static Uri clip(Context context, String name) throws Exception {
        // REPLACE_EXISTING lets repeated calls with one name overwrite the earlier copy.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void exportsTheClipWithTheCutClosedAndItsSound() throws Exception {
        Recorder listener = new Recorder();
        // 0.3 s .. 0.6 s cut out of the 1 s clip, its sound kept
        Exporter.Parameters cut = new Exporter.Parameters(EditType.SPHERE, 300_000L, 600_000L,
                Projection.ProjectionType.EQUIRECTANGULAR, null, BgmType.NONE, null, 0, false,
                Projection.BackgroundType.NONE, 0, null, 0, false, new ImageCorrectionItems(), true, 1_000_000L);

        // Output is 320 × 160, the same 2:1 shape as the source.
        Uri result = new Exporter().export(context, clip(context, "R0010001.MP4"), 320, 160, cut, listener,
                null, 0, null, null, null, null, null);

        // 11 of the 15 frames kept, each drawn and encoded, then the file saved
        assertEquals("head", listener.events.get(0));
        // At 15 fps the frames at 5/15 to 8/15 s fall in 0.3 to 0.6 s; the frame at 0.6 s stays,
        // so 15 - 4 = 11.
        assertEquals(11, Collections.frequency(listener.events, "export"));
        // Index 0 is head and 1 to 11 are export, so the tail starts at 12.
        assertEquals(List.of("analyze", "write", "write", "complete"), listener.events.subList(12, listener.events.size()));
        // The result is the content URI of the saved video, row 1 of the video collection.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), result);
        try (IsoFile mp4 = new IsoFile(UriUtil.getPath(context, result))) {
            // the 1 s video and its 1.02 s sound, each 0.3 s shorter
            Map<String, Long> lengths = new HashMap<>();
            for (TrackBox track : mp4.getMovieBox().getBoxes(TrackBox.class)) {
                MediaHeaderBox header = track.getMediaBox().getMediaHeaderBox();
                // Duration in timescale units times 1000 over the timescale gives milliseconds per
                // handler type.
                lengths.put(track.getMediaBox().getHandlerBox().getHandlerType(), header.getDuration() * 1000 / header.getTimescale());
            }
            assertEquals(Set.of("vide", "soun"), lengths.keySet());
            // 1000 ms minus the 300 ms cut gives 700, within 10 ms.
            assertEquals(700, lengths.get("vide"), 10);
            // Sound runs about 1020 ms, so about 720 remain; 30 ms of slack covers audio frame
            // rounding.
            assertEquals(723, lengths.get("soun"), 30);
        }
    }

    @Test
    public void failedExportReportsTheExceptionAndLeavesNoTemporaryFile() {
        // No file exists at this URI; the extractor shadow alone supplies its tracks.
        Uri movie = Uri.parse("file:///sdcard/R0010001.MP4");
        MediaFormat sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        // A single AAC track, 48 kHz stereo, so the source has sound but no video.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, movie), sound, new byte[512]);
        Recorder listener = new Recorder();

        // a movie without a video track cannot be exported
        Uri result = new Exporter().export(context, movie, 64, 32, sphere(0, 1_000_000L), listener,
                null, 0, null, null, null, null, null);

        assertNull(result);
        // Only the failure is reported; head never fires.
        assertEquals(List.of("failed EXCEPTION_OCCUR"), listener.events);
        File[] left = FileUtil.getCacheTempDir(context).listFiles();
        // A temp directory that does not exist lists as null and counts as empty.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void cancelledExportReturnsNothingAndReportsNoFailure() {
        Recorder listener = new Recorder();
        Exporter exporter = new Exporter();
        // Cancelling before export starts makes it return null without opening the missing file or
        // calling the listener.
        exporter.cancel();
        Uri result = exporter.export(context, Uri.parse("file:///sdcard/missing.MP4"), 64, 32, sphere(0, 1_000_000L),
                listener, null, 0, null, null, null, null, null);
        assertNull(result);
        assertEquals(List.of(), listener.events);
    }

    @Test
    public void savedNameIsTheSourceNameWithTheTime() {
        String name = Exporter.getExporterFileName(context, Uri.parse("file:///sdcard/DCIM/R0010001.MP4"));
        // The source's stem, an underscore, 14 digits, then the source's extension.
        assertTrue(name, name.matches("R0010001_\\d{14}\\.MP4"));
    }
}
