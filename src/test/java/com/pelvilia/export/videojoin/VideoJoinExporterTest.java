/*
 * Drives VideoJoinExporter end to end under Robolectric. Two one-second clips are joined and the
 * output is parsed with mp4parser to check its track order and video length. A clip flagged to
 * start on its last frame is joined with no blank clip set. A join of unreadable clips must report
 * a single ERROR. The join helper idles the main looper while it waits; the error test only waits
 * on a latch. VideoJoinInfo.blankItem is static, so the test that depends on it sets it first.
 */
package com.pelvilia.export.videojoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;

import com.bellatra.theta.movie.PrimeRenderer;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.pelvilia.export.ExporterTest;
import com.galvitro.convertlibrary.values.ConvertResult;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Video join: two clips into one movie, and a join whose clips cannot be read ends with ERROR, once,
 * after releasing what it had built, instead of waiting for frames.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinExporterTest {

    @Test
    public void joinsTwoClipsIntoOneMovieOfTheirSummedLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File out = new File(context.getCacheDir(), "video_join.mp4");

        // join returns every result it heard, so comparing with a one-element list fails both on a
        // timeout (an empty list) and on a repeated callback.
        assertEquals(List.of(ConvertResult.SUCCESS), join(context, twoClips(context), out));
        try (IsoFile mp4 = new IsoFile(out.getAbsolutePath())) {
            List<String> handlers = new ArrayList<>();
            for (TrackBox track : mp4.getMovieBox().getBoxes(TrackBox.class)) {
                handlers.add(track.getMediaBox().getHandlerBox().getHandlerType());
                // Only the handler just added is checked, so the duration test runs for the video
                // track alone.
                if ("vide".equals(handlers.get(handlers.size() - 1))) {
                    MediaHeaderBox header = track.getMediaBox().getMediaHeaderBox();
                    // Duration is in timescale units, and times 1000 over the timescale gives
                    // milliseconds. For example, 60000 units at 30000 per second is 2000 ms: the
                    // two 1000 ms clips end to end, within 70 ms.
                    assertEquals(2000, header.getDuration() * 1000 / header.getTimescale(), 70);
                }
            }
            // Order matters too: the video track must come before the sound track.
            assertEquals(List.of("vide", "soun"), handlers);
        }
    }

    @Test
    public void aClipFlaggedToStartOnItsLastFrameJoinsWithNoBlankLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // blankItem is a static shared with other tests, so it is cleared before the join is
        // built; with it null, no blank clip is loaded for the flagged clip.
        VideoJoinInfo.blankItem = null;
        VideoJoinInfo info = twoClips(context);
        // Index 1 is the second clip, b.MP4.
        info.setStartLastFrame(1, true);
        assertEquals(List.of(ConvertResult.SUCCESS), join(context, info, new File(context.getCacheDir(), "video_join.mp4")));
    }

    /** The test clips a.MP4 and b.MP4, a second each. */
    private static VideoJoinInfo twoClips(Context context) throws Exception {
        VideoJoinInfo info = new VideoJoinInfo();
        for (String clip : new String[]{"a.MP4", "b.MP4"}) {
            info.addVideoJoinItem(new VideoJoinItem(context, ExporterTest.clip(context, clip), 1000, new Size(320, 160)));
        }
        return info;
    }

    /** Joins info into out and returns the results its listener heard, waiting up to 15 s for one. */
    private static List<Object> join(Context context, VideoJoinInfo info, File out) throws InterruptedException {
        // The listener may be called from another thread, so the list is copy-on-write.
        List<Object> results = new CopyOnWriteArrayList<>();
        new VideoJoinExporter(context, info, out, new Size(320, 160), new PrimeRenderer(null, null),
                new VideoJoinExporter.OnConvertListener() {
                    @Override
                    public void onComplete(ConvertResult result) {
                        results.add(result);
                    }

                    @Override
                    public void onProgress(double progress) {
                    }
                });
        // the decoded frames reach the renderer through the main looper
        for (int i = 0; i < 600 && results.isEmpty(); i++) {
            // 600 rounds of 25 ms set the 15 s limit, and the loop stops as soon as any result is
            // heard.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    @Test
    public void joinThatCannotEncodeEndsWithOneError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoJoinInfo info = new VideoJoinInfo();
        for (String clip : new String[]{"a.MP4", "b.MP4"}) {
            // Unlike twoClips, these uris do not come from ExporterTest.clip. They name files
            // under /sdcard/DCIM that this test never creates, so the clips cannot be read.
            info.addVideoJoinItem(new VideoJoinItem(context, Uri.parse("file:///sdcard/DCIM/" + clip), 1000, new Size(320, 160)));
        }
        // Progress values and results share one list, so the final check also proves that no
        // progress was reported.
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
        // The short pause after the latch gives a late second onComplete or onProgress time to
        // arrive, so the equality check below catches it.
        Thread.sleep(200);
        assertEquals(List.of(ConvertResult.ERROR), events);
    }
}
