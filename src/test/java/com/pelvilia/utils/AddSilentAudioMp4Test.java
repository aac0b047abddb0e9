/*
 * Tests AddSilentAudioMp4.convert. A video-only MP4, embedded as Base64 and written to a temporary
 * file, must come out with a sound track whose length matches the video within 50 ms. A clip that
 * already has audio makes convert return false and write no output. Outputs are parsed with
 * mp4parser's MovieCreator, and tracks are picked by handler type. The TemporaryFolder rule gives
 * each test fresh files and removes them afterwards.
 */
package com.pelvilia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;

/** Clip preparation: a video-only MP4 gets a silent audio track as long as its video. */
@RunWith(RobolectricTestRunner.class)
public class AddSilentAudioMp4Test {
    /** 2 s of 16x16 H.264 at 5 fps, no audio. */
    private static final String VIDEO_ONLY_MP4 =
            "AAAAIGZ0eXBpc29tAAACAGlzb21pc28yYXZjMW1wNDEAAANJbW9vdgAAAGxtdmhkAAAAAAAAAAAAAAAAAAAD6AAAB9AAAQAAAQAA" +
            "AAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgAA" +
            "AnN0cmFrAAAAXHRraGQAAAADAAAAAAAAAAAAAAABAAAAAAAAB9AAAAAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAABAAAA" +
            "AAAAAAAAAAAAAABAAAAAABAAAAAQAAAAAAAkZWR0cwAAABxlbHN0AAAAAAAAAAEAAAfQAAAAAAABAAAAAAHrbWRpYQAAACBtZGhk" +
            "AAAAAAAAAAAAAAAAAAAoAAAAUABVxAAAAAAALWhkbHIAAAAAAAAAAHZpZGUAAAAAAAAAAAAAAABWaWRlb0hhbmRsZXIAAAABlm1p" +
            "bmYAAAAUdm1oZAAAAAEAAAAAAAAAAAAAACRkaW5mAAAAHGRyZWYAAAAAAAAAAQAAAAx1cmwgAAAAAQAAAVZzdGJsAAAAtnN0c2QA" +
            "AAAAAAAAAQAAAKZhdmMxAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAABAAEABIAAAASAAAAAAAAAABFUxhdmM1OS4zNy4xMDAgbGli" +
            "eDI2NAAAAAAAAAAAAAAAGP//AAAALGF2Y0MBQsAK/+EAFWdCwAraewEQAAADABAAAAMAoPEiagEABGjOD8gAAAAQcGFzcAAAAAEA" +
            "AAABAAAAFGJ0cnQAAAAAAAAK+AAACvgAAAAYc3R0cwAAAAAAAAABAAAACgAACAAAAAAUc3RzcwAAAAAAAAABAAAAAQAAABxzdHNj" +
            "AAAAAAAAAAEAAAABAAAACgAAAAEAAAA8c3RzegAAAAAAAAAAAAAACgAAAm0AAAAJAAAACQAAAAkAAAAJAAAACQAAAAkAAAAJAAAA" +
            "CQAAAAkAAAAUc3RjbwAAAAAAAAABAAADeQAAAGJ1ZHRhAAAAWm1ldGEAAAAAAAAAIWhkbHIAAAAAAAAAAG1kaXJhcHBsAAAAAAAA" +
            "AAAAAAAALWlsc3QAAAAlqXRvbwAAAB1kYXRhAAAAAQAAAABMYXZmNTkuMjcuMTAwAAAACGZyZWUAAALGbWRhdAAAAlIGBf//TtxF" +
            "6b3m2Ui3lizYINkj7u94MjY0IC0gY29yZSAxNjQgcjMwOTUgYmFlZTQwMCAtIEguMjY0L01QRUctNCBBVkMgY29kZWMgLSBDb3B5" +
            "bGVmdCAyMDAzLTIwMjIgLSBodHRwOi8vd3d3LnZpZGVvbGFuLm9yZy94MjY0Lmh0bWwgLSBvcHRpb25zOiBjYWJhYz0wIHJlZj0x" +
            "IGRlYmxvY2s9MDowOjAgYW5hbHlzZT0wOjAgbWU9ZGlhIHN1Ym1lPTAgcHN5PTEgcHN5X3JkPTEuMDA6MC4wMCBtaXhlZF9yZWY9" +
            "MCBtZV9yYW5nZT0xNiBjaHJvbWFfbWU9MSB0cmVsbGlzPTAgOHg4ZGN0PTAgY3FtPTAgZGVhZHpvbmU9MjEsMTEgZmFzdF9wc2tp" +
            "cD0xIGNocm9tYV9xcF9vZmZzZXQ9MCB0aHJlYWRzPTEgbG9va2FoZWFkX3RocmVhZHM9MSBzbGljZWRfdGhyZWFkcz0wIG5yPTAg" +
            "ZGVjaW1hdGU9MSBpbnRlcmxhY2VkPTAgYmx1cmF5X2NvbXBhdD0wIGNvbnN0cmFpbmVkX2ludHJhPTAgYmZyYW1lcz0wIHdlaWdo" +
            "dHA9MCBrZXlpbnQ9MTAga2V5aW50X21pbj0xIHNjZW5lY3V0PTAgaW50cmFfcmVmcmVzaD0wIHJjPWNyZiBtYnRyZWU9MCBjcmY9" +
            "MjMuMCBxY29tcD0wLjYwIHFwbWluPTAgcXBtYXg9NjkgcXBzdGVwPTQgaXBfcmF0aW89MS40MCBhcT0wAIAAAAATZYiEOhGKAAIY" +
            "8cAAQPY4AAh5YAAAAAVBmiA+lAAAAAVBmkA+lAAAAAVBmmAQpQAAAAVBmoAQpQAAAAVBmqAQpQAAAAVBmsAQpQAAAAVBmuAQpQAA" +
            "AAVBmwAQpQAAAAVBmyAQpQ==";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first track with the given handler type, such as "vide" or "soun", or null when
     * there is none; the caller asserts the audio track is non-null.
     */
    private static Track track(Movie movie, String handler) {
        for (Track t : movie.getTracks()) {
            if (handler.equals(t.getHandler())) return t;
        }
        return null;
    }

    /**
     * Converts a duration from timescale units to milliseconds, multiplying before the long
     * division so less is lost. For example, 10000 units at a timescale of 5000 give 2000 ms.
     */
    private static long durationMs(Track t) {
        return t.getDuration() * 1000 / t.getTrackMetaData().getTimescale();
    }

    @Test
    public void videoOnlyClipGetsSilenceAsLongAsTheVideo() throws Exception {
        File input = folder.newFile("clip.mp4");
        // The Base64 text is decoded in memory and written as the raw clip, which convert then
        // reads through a file uri.
        Files.write(input.toPath(), Base64.getDecoder().decode(VIDEO_ONLY_MP4));
        File output = new File(folder.getRoot(), "clip_audio.mp4");

        // true means convert wrote a new file with audio added.
        assertTrue(AddSilentAudioMp4.convert(context, Uri.fromFile(input), output));

        Movie result = MovieCreator.build(output.getAbsolutePath());
        Track audio = track(result, "soun");
        assertNotNull(audio);
        // Both lengths come from the output file, so the check compares its two tracks with each
        // other, allowing 50 ms.
        assertEquals(durationMs(track(result, "vide")), durationMs(audio), 50);
    }

    @Test
    public void clipWithAudioIsLeftAlone() throws Exception {
        File input = folder.newFile("with_audio.mp4");
        try (InputStream in = context.getAssets().open("blank.mp4")) {
            // REPLACE_EXISTING is needed because newFile already created the file; without it,
            // Files.copy throws FileAlreadyExistsException.
            Files.copy(in, input.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        File output = new File(folder.getRoot(), "out.mp4");
        // false reports that nothing was done, and the output file must not even be created.
        assertFalse(AddSilentAudioMp4.convert(context, Uri.fromFile(input), output));
        assertFalse(output.exists());
    }
}
