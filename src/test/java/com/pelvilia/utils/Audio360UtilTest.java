/*
 * Builds a small camera-style 360 movie byte by byte: a four-channel PCM sound track, plus model,
 * maker-note and two sensor-record boxes in udta. It checks that Audio360Util reads these back and
 * exports the PCM as WAV, and that an export of the app's blank movie gains spherical XMP and the
 * camera data. A third test writes a four-channel WAV, injects it into that movie as spatial audio
 * and exports it again. It then checks that the cut variant trims the audio and deletes the WAV.
 * box, be and records are the byte builders every fixture is made from.
 */
package com.pelvilia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.calnotor.R;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 360 movie audio and metadata: MyLib reads the spatial track, camera model and sensor records, exports the PCM as
 * WAV, and injects the spherical XMP, the camera's boxes and a spatial sound track into an export.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
public class Audio360UtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes an MP4 box: a 4-byte big-endian size counting the 8-byte header plus all parts, then
     * the 4-character type, then the parts in order. For example, box("mdat", pcm) is 8 + 24 = 32
     * bytes.
     */
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] p : parts) size += p.length;
        out.write(ByteBuffer.allocate(4).putInt(size).array(), 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Packs ints as big-endian 4-byte words, the ByteBuffer default, as the box fields need.
     */
    private static byte[] be(int... words) {
        ByteBuffer b = ByteBuffer.allocate(words.length * 4);
        for (int w : words) b.putInt(w);
        return b.array();
    }

    /** A sensor record box: little-endian header (count, rate, unit size, marker) and the records. */
    private static byte[] records(String type, int rate, int unit, ByteBuffer data) {
        ByteBuffer h = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The header fills 10 of its 16 bytes and the rest stays zero. The count is data size over
        // unit size, so 48 bytes of 24-byte quaternion records give 2.
        h.putInt(data.capacity() / unit).putShort((short) rate).putShort((short) unit).put((byte) 0x23).put((byte) 0x01);
        return box(type, h.array(), data.array());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by cameraMovie and later compared with the data of the exported WAV.
     */
    private final byte[] pcm = new byte[24]; // 3 frames of 4 channels, 16-bit little-endian

    /** A camera's 360 movie: a spatial PCM track, the camera model, the zenith flag and sensor records. */
    private File cameraMovie() throws Exception {
        // The bytes run 0 to 23, so any reordering or loss shows up in the WAV comparison.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        // ftyp is 8 + 4 + 4 = 16 bytes, which fixes where the PCM starts.
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), be(0));
        byte[] mdat = box("mdat", pcm);
        // The entry's fields give 4 channels of 16 bits at a rate of 48000, stored as a 16.16
        // fixed-point word; the WAV header checks read these values back.
        byte[] entry = box("sowt", new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, be(0, 0), new byte[] {0, 4, 0, 16}, be(0, 48000 << 16));
        // stsc puts 3 samples in chunk 1, stsz declares a count of 3, and stco points that one
        // chunk at ftyp.length + 8 = 24, the first PCM byte just past the mdat header.
        byte[] stbl = box("stbl", box("stsd", be(0, 1), entry), box("stsc", be(0, 1, 1, 3, 1)),
                box("stsz", be(0, 1, 3)), box("stco", be(0, 1, ftyp.length + 8)));
        byte[] trak = box("trak", box("mdia", box("hdlr", be(0, 0), "soun".getBytes(StandardCharsets.US_ASCII), be(0, 0, 0)),
                box("minf", stbl)));
        ByteBuffer quaternions = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        // Each 24-byte quaternion record is four floats and an 8-byte time, here 0 and 100.
        quaternions.putFloat(1).putFloat(0).putFloat(0).putFloat(0).putLong(0);
        quaternions.putFloat(0.5f).putFloat(0.5f).putFloat(0.5f).putFloat(0.5f).putLong(100);
        ByteBuffer tilt = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // Each 16-byte tilt record is four shorts and an 8-byte time. The fourth short is 0 and
        // does not appear in the results.
        tilt.putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 0).putLong(0);
        tilt.putShort((short) 4).putShort((short) 5).putShort((short) 6).putShort((short) 0).putLong(100);
        // RMKN: a TIFF whose EXIF IFD leads to the maker note, its receptor IFD and the zenith flag (tag 7) set
        ByteBuffer rmkn = ByteBuffer.allocate(88);
        // The offsets chain through all 88 bytes. The 8-byte header points to the first IFD at 8,
        // whose entry points to 26, where it ends. That IFD ends at 44, the maker note's offset.
        // After the 8-byte label, an IFD at 52 points to 70, where the last IFD holds tag 7 with
        // value 1 and ends at 88.
        rmkn.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
        rmkn.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        rmkn.putShort((short) 1).putShort((short) 0x927c).putShort((short) 7).putInt(44).putInt(44).putInt(0);
        rmkn.put("MAKERNOT".getBytes(StandardCharsets.US_ASCII));
        rmkn.putShort((short) 1).putShort((short) 0x4001).putShort((short) 4).putInt(1).putInt(70).putInt(0);
        rmkn.putShort((short) 1).putShort((short) 7).putShort((short) 3).putInt(1).putShort((short) 1).putShort((short) 0).putInt(0);
        // The model string ends in a zero byte, yet it is read back as "CAM-1" without it.
        byte[] udta = box("udta", box("MODL", "CAM-1\0".getBytes(StandardCharsets.US_ASCII)), box("RMKN", rmkn.array()),
                records("RDTH", 10, 24, quaternions), records("RDTD", 10, 16, tilt));
        File mp4 = tmp.newFile("movie.mp4");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The boxes are written as ftyp, mdat, then moov, so the movie box follows the data; the
        // chunk offset of 24 depends on ftyp and mdat coming first.
        for (byte[] b : new byte[][] {ftyp, mdat, box("moov", trak, udta)}) file.write(b, 0, b.length);
        Files.write(mp4.toPath(), file.toByteArray());
        return mp4;
    }

    @Test
    public void readsSpatialTrackAndSensorsAndExportsWav() throws Exception {
        File mp4 = cameraMovie();
        Mp4Audio360Info info = new Mp4Audio360Info();
        assertTrue(Audio360Util.get360AudioInfo(app, Uri.fromFile(mp4), info));
        assertTrue(info.hasAudio360);
        assertEquals("CAM-1", info.mModel);
        assertTrue(info.mIsAdjZenith);
        // These are the four floats of each of the two records, without their times.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0.5f, 0.5f, 0.5f, 0.5f}, info.mQuaternion, 0);
        // 2 records at 10 a second become 6 frames at 30 a second
        assertArrayEquals(new short[] {1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6}, info.mTopBottomCorrection);
        // The reader taking a file path must give the same array as the one taking a uri.
        assertArrayEquals(info.mTopBottomCorrection, Audio360Util.get360AudioTopBottomCorrection(mp4.getPath()));

        File wav = new File(tmp.getRoot(), "out.wav");
        // The WAV uses the 44-byte header: channels at 22, sample rate at 24 and data size at 40.
        // The data size is 24, followed by the PCM bytes unchanged.
        assertTrue(Audio360Util.exortWavFrom360Mp4(app, Uri.fromFile(mp4), wav.getPath()));
        byte[] w = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4, h.getShort(22));
        assertEquals(48000, h.getInt(24));
        assertEquals(24, h.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(w, 44, w.length));
    }

    /** The app's own blank movie: a real 320x160 MP4 with a video and an AAC track, its movie box first. */
    private File clip() throws Exception {
        File file = tmp.newFile("clip.mp4");
        // REPLACE_EXISTING is needed because newFile already created the file.
        try (InputStream in = app.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Collects the samples of every track, track by track. Two files compare equal only with the
     * same tracks in the same order and identical sample bytes.
     */
    private static List<ByteBuffer> samples(File mp4) throws Exception {
        List<ByteBuffer> all = new ArrayList<>();
        for (Track track : MovieCreator.build(mp4.getPath()).getTracks()) {
            for (Sample sample : track.getSamples()) all.add(sample.asByteBuffer());
        }
        return all;
    }

    @Test
    public void exportGetsSphericalXmpAndTheSourceCameraWithItsSamplesKept() throws Exception {
        File clip = clip(), source = cameraMovie(), out = new File(tmp.getRoot(), "out.mp4");

        // The last two arguments reappear in the XMP as the timestamp and the stitching software;
        // the pano width of 320 is taken from the clip.
        assertTrue(Audio360Util.injectionXmp(app, Uri.fromFile(source), clip.getPath(), out.getPath(), 1700000000L, "1.2.3"));
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("<GSpherical:StitchingSoftware>1.2.3</GSpherical:StitchingSoftware>"));
        assertTrue(text.contains("<GSpherical:Timestamp>1700000000</GSpherical:Timestamp>"));
        assertTrue(text.contains("<GSpherical:FullPanoWidthPixels>320</GSpherical:FullPanoWidthPixels>"));
        Mp4Audio360Info info = new Mp4Audio360Info();
        assertTrue(Audio360Util.get360AudioInfo(app, Uri.fromFile(out), info));
        assertEquals("CAM-1", info.mModel);
        assertTrue(info.mIsAdjZenith);
        assertFalse(info.hasAudio360); // the export's sound is stereo AAC: no spatial marker
        assertNull(info.mQuaternion);
        // the movie box moved behind the data: every sample still reads the same
        assertEquals(samples(clip), samples(out));

        // stitched in the camera, with its attitude records but no gravity records
        File ex = new File(tmp.getRoot(), "ex.mp4");
        // With injectionXmpEx, the stitching-software field holds the source's model instead of
        // the version string, and the pano width is the given 3840.
        assertTrue(Audio360Util.injectionXmpEx(true, true, source.getPath(), clip.getPath(), ex.getPath(),
                3840, 1920, 1700000000L, "1.2.3", false));
        text = new String(Files.readAllBytes(ex.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("<GSpherical:StitchingSoftware>CAM-1</GSpherical:StitchingSoftware>"));
        assertTrue(text.contains("<GSpherical:FullPanoWidthPixels>3840</GSpherical:FullPanoWidthPixels>"));
        assertTrue(Audio360Util.get360AudioInfo(app, Uri.fromFile(ex), info));
        // All 8 floats of both quaternion records are carried over. The tilt records are not, so
        // mTopBottomCorrection is null.
        assertEquals(8, info.mQuaternion.length);
        assertNull(info.mTopBottomCorrection);
    }

    @Test
    public void spatialAudioFromWavIsAddedAndCutToTheMovie() throws Exception {
        File clip = clip(), wav = new File(tmp.getRoot(), "360.wav"), out = new File(tmp.getRoot(), "out.mp4");
        // 8000 frames a second times 8 bytes a frame (4 channels of 2 bytes) times 2 s is 128000
        // bytes. The seeded Random makes the data the same on each run.
        byte[] data = new byte[8000 * 8 * 2]; // 2 s of 4 channels, 16-bit, 8 kHz: longer than the 1 s movie
        new java.util.Random(1).nextBytes(data);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: RIFF size is 36 plus the data, format 1 (PCM), 4 channels, 8000 Hz,
        // byte rate 8000 × 8 = 64000, block align 8, 16 bits, then the data size.
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 4).putInt(8000).putInt(64000).putShort((short) 8)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length);
        Files.write(wav.toPath(), h.array());
        Files.write(wav.toPath(), data, java.nio.file.StandardOpenOption.APPEND);

        // A channel count of 2 does not match the WAV's 4, so the call returns false; the same
        // call with 4 succeeds.
        assertFalse(Audio360Util.injection360Audio(clip.getPath(), wav.getPath(), out.getPath(), 2, 8000, 0, "v", false));
        assertTrue(Audio360Util.injection360Audio(clip.getPath(), wav.getPath(), out.getPath(), 4, 8000, 0, "v", false));
        Mp4Audio360Info info = new Mp4Audio360Info();
        assertTrue(Audio360Util.get360AudioInfo(app, Uri.fromFile(out), info));
        assertTrue(info.hasAudio360);
        File back = new File(tmp.getRoot(), "back.wav");
        assertTrue(Audio360Util.exortWavFrom360Mp4(app, Uri.fromFile(out), back.getPath()));
        byte[] w = Files.readAllBytes(back.toPath());
        // Without the cut, the full 2 s of data comes back byte for byte, even though it is longer
        // than the movie.
        assertArrayEquals(data, Arrays.copyOfRange(w, 44, w.length));

        // With true as the last argument, the WAV no longer exists afterwards.
        assertTrue(Audio360Util.injection360AudioForCut(clip.getPath(), wav.getPath(), out.getPath(), 4, 8000, 0, "v", true));
        assertFalse(wav.exists());
        assertTrue(Audio360Util.exortWavFrom360Mp4(app, Uri.fromFile(out), back.getPath()));
        w = Files.readAllBytes(back.toPath());
        int length = w.length - 44;
        // The cut keeps only a prefix of the data: more than a quarter of it and less than all of
        // it. The bytes kept must match the start of the input.
        assertTrue(length > data.length / 4 && length < data.length);
        assertArrayEquals(Arrays.copyOf(data, length), Arrays.copyOfRange(w, 44, w.length));
    }
}
