/*
 * Builds small MP4 files byte by byte and reads them back through Box. Nested calls to box frame
 * payloads from the table, stream and maker-note helpers. clip lays out ftyp, then a moov holding
 * mvhd and a udta with RDT1, RDT2 and RDT5, then mdat. Box is checked on the dual-fisheye
 * parameters, on the model and bitrate, and on the copy of a source's spherical uuid box into a
 * trimmed file. It is also checked on what it returns for an unknown marker and for missing boxes.
 */
package com.galvitro.exiflibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import com.galvitro.exiflibrary.dualfish.common.DualFishParameters;
import com.galvitro.exiflibrary.dualfish.values.Version;
import com.galvitro.exiflibrary.objects.ExifSegment;
import com.galvitro.exiflibrary.values.BoxType;
import com.galvitro.exiflibrary.values.IfdType;
import com.galvitro.exiflibrary.values.Tag;
import com.galvitro.thetalibrary.values.Bitrate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** MP4 boxes: a dual-fisheye clip's camera boxes inside moov/udta give its stitching parameters. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size field counts the 8-byte header plus every payload, big-endian by ByteBuffer's
        // default; box("mdat", new byte[16]) is 24 bytes. Only four type bytes are written, and a
        // shorter type would throw.
        int size = 8;
        for (byte[] p : parts) size += p.length;
        out.write(ByteBuffer.allocate(4).putInt(size).array(), 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** An affine table: version marker, 2 x 2 grid, (u, v) in 24.8 fixed point, little-endian. */
    static byte[] affineTable(byte[] marker, int... uv) {
        // Eight header bytes (four-byte marker, two shorts for the 2 x 2 grid), then four bytes
        // per value. Eight values give 40 bytes, and 300 is stored as 300 × 256 = 76800.
        ByteBuffer b = ByteBuffer.allocate(8 + uv.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put(marker).putShort((short) 2).putShort((short) 2);
        for (int v : uv) b.putInt(v * 256);
        return b.array();
    }

    /** An accelerometer stream: 48-byte header (entries, base rate 33, oversample 1) and level samples. */
    static byte[] accelStream(int entries) {
        ByteBuffer b = ByteBuffer.allocate(48 + entries * 12).order(ByteOrder.LITTLE_ENDIAN);
        // Absolute puts fill the header at offsets 0, 40 and 44 without moving the position. Each
        // 12-byte sample gets −1000 in its second 16-bit value only.
        b.putInt(0, entries).putInt(40, 33).putInt(44, 1);
        for (int i = 0; i < entries; i++) b.putShort(48 + i * 12 + 2, (short) -1000);
        return b.array();
    }

    static File clip(File file, byte[] rdt1) throws Exception {
        // RDT2 holds a fixed table starting at (9, 9) and RDT5 holds four samples; the first test
        // reads these back as the B table, a count of 4 and a base rate of 33.
        byte[] udta = box("udta",
                box("RDT1", rdt1),
                box("RDT2", affineTable(new byte[]{(byte) 0xA8, 0x54, 0x20, 0x20}, 9, 9, 8, 8, 7, 7, 6, 6)),
                box("RDT5", accelStream(4)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[][] parts = {box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII)),
                box("moov", box("mvhd", new byte[8]), udta), box("mdat", new byte[16])};
        for (byte[] p : parts) out.write(p, 0, p.length);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void dualFishParametersComeFromTheCameraBoxes() throws Exception {
        // Values pair up as (u, v), so index 3 of the table is (300, 400).
        byte[] rdt1 = affineTable(new byte[]{(byte) 0xA8, 0x54, 0x20, 0x20}, 1, 2, 3, 4, 5, 6, 300, 400);
        File file = clip(tmp.newFile("R0010001.MP4"), rdt1);
        Box box = new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(file));

        // getBoxData gives back the payload without the 8-byte box header.
        assertArrayEquals(rdt1, box.getBoxData(BoxType.RDT1));
        DualFishParameters params = box.getDualFishParameters();
        // This marker maps to Version.S, while the marker 1, 2, 3, 4 in the last test gives
        // UNKNOWN.
        assertEquals(Version.S, params.getVersion());
        assertEquals(2, params.getAAffineTable().getCols());
        assertEquals(300.0, params.getAAffineTable().get(3).getX(), 0);
        assertEquals(400.0, params.getAAffineTable().get(3).getY(), 0);
        assertEquals(9.0, params.getBAffineTable().get(0).getX(), 0);
        assertEquals(4, params.getAccelSensorStreamEmbedded().count());
        assertEquals(33, params.getAccelSensorStreamEmbedded().getBaseRate());
    }

    /** The camera's maker-note box: a big-endian TIFF with the model, and the quality in the receptor IFD. */
    static byte[] rmkn(byte quality) {
        // Offsets count from the start of the TIFF header. The model string fills 38 to 51, the
        // Exif IFD at 52 ends at 70, and the maker note's 26 bytes run from 70 to 95. After its
        // eight-byte prefix, the maker note's IFD at 78 points (type 4, LONG) to the IFD at 96.
        // That IFD's single BYTE entry holds the quality inline and ends at 114, so copyOf drops
        // the rest of the 128-byte buffer.
        ByteBuffer t = ByteBuffer.allocate(128);
        t.put(new byte[]{'M', 'M', 0, 42}).putInt(8);
        t.putShort((short) 2);
        t.putShort((short) 0x0110).putShort((short) 2).putInt(14).putInt(38);   // Model -> 38
        t.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(52);    // Exif IFD -> 52
        t.putInt(0);
        t.put("RICOH THETA V\0".getBytes(StandardCharsets.US_ASCII));          // 38..51
        t.putShort((short) 1).putShort((short) 0x927c).putShort((short) 7).putInt(26).putInt(70).putInt(0); // 52..69
        t.put("Ricoh\0\0\0".getBytes(StandardCharsets.US_ASCII));              // maker note 70..95
        t.putShort((short) 1).putShort((short) 0x4001).putShort((short) 4).putInt(1).putInt(96).putInt(0);
        t.putShort((short) 1).putShort((short) 0x1000).putShort((short) 1).putInt(1).put(quality).put(new byte[3]).putInt(0);
        return java.util.Arrays.copyOf(t.array(), t.position());
    }

    @Test
    public void modelAndBitrateComeFromTheMakerNoteBox() throws Exception {
        File file = tmp.newFile("R0010002.MP4");
        byte[][] parts = {box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII)),
                box("moov", box("udta", box("RMKN", rmkn((byte) 1))))};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        Files.write(file.toPath(), out.toByteArray());
        Box box = new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        assertEquals("RICOH THETA V", box.getModel());
        assertEquals(Bitrate.NORMAL, box.getBitrate());
    }

    @Test
    public void makerNoteBoxWithoutInteropIfdIsParsed() {
        // The Exif IFD holds only the maker-note entry, with no interoperability pointer, yet the
        // quality is still found under IfdType.RECEPTOR.
        ExifSegment rmkn = Exif.Companion.parserRmkn(ByteBuffer.wrap(rmkn((byte) 1)));
        assertEquals(1, rmkn.getTagValue(IfdType.RECEPTOR, Tag.IMAGEQUALITY).get());
    }

    @Test
    public void trimmedClipGetsTheSourceSphericalBoxBack() throws Exception {
        byte[] spherical = box("uuid", "<rdf:SphericalVideo/>".getBytes(StandardCharsets.US_ASCII));
        File source = tmp.newFile("source.MP4");
        byte[][] src = {box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII)),
                box("moov", box("trak", box("tkhd", new byte[4]), spherical, box("mdia", new byte[4])))};
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (byte[] p : src) s.write(p, 0, p.length);
        Files.write(source.toPath(), s.toByteArray());

        // what the muxer wrote: no spherical box in the video track
        byte[] videoTrak = box("trak", box("tkhd", new byte[4]), box("mdia", new byte[4]));
        byte[] audioTrak = box("trak", box("tkhd", new byte[4]), box("mdia", new byte[2]));
        File trimmed = tmp.newFile("trimmed.MP4");
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII));
        byte[] mdat = box("mdat", new byte[8]);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (byte[] p : new byte[][]{ftyp, mdat, box("moov", videoTrak, audioTrak)}) t.write(p, 0, p.length);
        Files.write(trimmed.toPath(), t.toByteArray());

        // The five-argument constructor rewrites the trimmed file in place. The expected bytes put
        // the spherical box at the end of the first trak only, with trak and moov sizes recomputed
        // by box. ftyp, mdat and the audio trak stay unchanged.
        new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(source), trimmed, new byte[0], false);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        byte[] videoWithSpherical = box("trak", box("tkhd", new byte[4]), box("mdia", new byte[4]), spherical);
        for (byte[] p : new byte[][]{ftyp, mdat, box("moov", videoWithSpherical, audioTrak)}) expected.write(p, 0, p.length);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(trimmed.toPath()));
    }

    @Test
    public void unknownMarkerAndMissingBoxes() throws Exception {
        File file = clip(tmp.newFile("other.MP4"), affineTable(new byte[]{1, 2, 3, 4}, 1, 1, 1, 1, 1, 1, 1, 1));
        Box box = new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        // No RDTH box was written, so getBoxData returns null. A file holding only ftyp has no
        // moov, and getDualFishParameters returns null there.
        assertEquals(Version.UNKNOWN, box.getDualFishParameters().getVersion());
        assertNull(box.getBoxData(BoxType.RDTH));

        File plain = tmp.newFile("plain.MP4");
        Files.write(plain.toPath(), box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII)));
        assertNull(new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(plain)).getDualFishParameters());
    }
}
