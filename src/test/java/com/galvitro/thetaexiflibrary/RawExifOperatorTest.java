/*
 * Builds JPEG files byte by byte, with an Exif TIFF whose maker note points to a pose IFD, and
 * checks them through ExifReader, RawExifOperator and FastExifDateTimeExtractor. One test reads
 * the pose, copies the EXIF into a JPEG that had none, and reads the pose and date back from the
 * copy. It then clears the maker note in place. Another test reads the same pose from a
 * little-endian TIFF. The last checks that non-JPEG, EXIF-less and truncated files raise
 * ExifReadException, and that a missing file yields a null date.
 */
package com.galvitro.thetaexiflibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.mirarel.internal.utils.FastExifDateTimeExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Raw JPEG EXIF: the camera pose read from the maker note, the EXIF copied to an edited JPEG, the maker note cleared. */
public class RawExifOperatorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String DATE = "2020:01:02 03:04:05";

    /** A big-endian Exif TIFF: IFD0 (DateTime, Exif pointer), Exif IFD (maker note), maker note IFD (pose pointer), pose IFD. */
    static byte[] exifTiff(int rollNum, int pitchNum, int compassNum) {
        return exifTiff(ByteOrder.BIG_ENDIAN, rollNum, pitchNum, compassNum);
    }

    /**
     * Offsets count from the TIFF header's first byte, and the blocks are laid out back to back:
     * IFD0 at 8, the 20-byte date at 38, the Exif IFD at 58, the 26-byte maker note at 76, the
     * pose IFD at 102 and its rationals at 132. The six ints at the end finish the TIFF at byte
     * 156 of the 256 allocated, and the return trims the array there.
     */
    static byte[] exifTiff(ByteOrder order, int rollNum, int pitchNum, int compassNum) {
        ByteBuffer t = ByteBuffer.allocate(256).order(order);
        t.put(order == ByteOrder.BIG_ENDIAN ? new byte[]{'M', 'M', 0, 42} : new byte[]{'I', 'I', 42, 0}).putInt(8);
        // The 8-byte TIFF header, IFD0's 2-byte entry count, its two 12-byte entries and a 4-byte
        // next-IFD link add up to 38.
        int dateOff = 8 + 2 + 2 * 12 + 4;            // 38
        int exifOff = dateOff + 20;                   // 58
        int makerOff = exifOff + 2 + 12 + 4;          // 76
        // The maker note is an 8-byte name followed by a one-entry IFD: 8 + 2 + 12 + 4.
        int makerLen = 8 + 2 + 12 + 4;                // 26
        int poseOff = makerOff + makerLen;            // 102
        int ratOff = poseOff + 2 + 2 * 12 + 4;        // 132
        t.putShort((short) 2);
        t.putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(dateOff);
        t.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(exifOff);
        t.putInt(0);
        t.put(Arrays.copyOf(DATE.getBytes(StandardCharsets.US_ASCII), 20));
        // The Exif IFD has one entry of type 7 (undefined bytes): its count is the maker note's
        // length and its value is the maker note's offset. The trailing zero ends the IFD chain.
        t.putShort((short) 1).putShort((short) 0x927c).putShort((short) 7).putInt(makerLen).putInt(makerOff).putInt(0);
        t.put("Ricoh\0\0\0".getBytes(StandardCharsets.US_ASCII));
        t.putShort((short) 1).putShort((short) 0x4001).putShort((short) 4).putInt(1).putInt(poseOff).putInt(0);
        t.putShort((short) 2);
        // Tag 3 holds two signed rationals (type 10), roll and pitch, at ratOff. Tag 4 holds one
        // unsigned rational (type 5), the compass, 16 bytes later. Every denominator is 10.
        t.putShort((short) 3).putShort((short) 10).putInt(2).putInt(ratOff);
        t.putShort((short) 4).putShort((short) 5).putInt(1).putInt(ratOff + 16);
        t.putInt(0);
        t.putInt(rollNum).putInt(10).putInt(pitchNum).putInt(10).putInt(compassNum).putInt(10);
        return Arrays.copyOf(t.array(), t.position());
    }

    /**
     * Writes SOI, an optional APP1 Exif segment, a DQT and an SOS segment, the raw image bytes and
     * EOI. A null tiff gives a file with no EXIF at all.
     */
    static byte[] jpeg(byte[] tiff, byte[] imageData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF); out.write(0xD8);
        if (tiff != null) {
            out.write(0xFF); out.write(0xE1);
            // The segment length counts its own 2 bytes and the 6-byte Exif header, so a 156-byte
            // TIFF gives 164, written high byte first.
            int len = 2 + 6 + tiff.length;
            out.write(len >> 8); out.write(len & 0xFF);
            out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII), 0, 6);
            out.write(tiff, 0, tiff.length);
        }
        out.write(new byte[]{(byte) 0xFF, (byte) 0xDB, 0, 4, 1, 2}, 0, 6); // a quantisation table
        out.write(new byte[]{(byte) 0xFF, (byte) 0xDA, 0, 4, 0, 0}, 0, 6); // start of scan
        out.write(imageData, 0, imageData.length);
        out.write(0xFF); out.write(0xD9);
        return out.toByteArray();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void poseIsReadCopiedToAnEditedJpegAndClearedWithTheMakerNote() throws Exception {
        File original = write("original.jpg", jpeg(exifTiff(-15, 25, 1800), new byte[]{9, 8, 7, 6, 5}));
        OmniInfo pose = new ExifReader(original).getOmniInfo();
        // Each value is its numerator over 10: roll -15 gives the horizontal angle -1.5, pitch 25
        // the elevation 2.5, and compass 1800 the orientation 180.0.
        assertEquals(-1.5, pose.getHorizontalAngle(), 1e-9);
        assertEquals(2.5, pose.getElevationAngle(), 1e-9);
        assertEquals(180.0, pose.getOrientationAngle(), 1e-9);

        byte[] edited = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        File saved = write("saved.jpg", jpeg(null, edited));
        new RawExifOperator(original).copyExifTo(saved);
        byte[] savedBytes = Files.readAllBytes(saved.toPath());
        assertEquals(2.5, new ExifReader(saved).getOmniInfo().getElevationAngle(), 1e-9);
        assertEquals(DATE, FastExifDateTimeExtractor.extract(saved.getPath()));
        // the edited picture stays the edited one
        byte[] tail = Arrays.copyOfRange(savedBytes, savedBytes.length - edited.length - 2, savedBytes.length - 2);
        assertArrayEquals(edited, tail);

        new RawExifOperator(saved).clearMakerNote();
        assertNull(new ExifReader(saved).getOmniInfo());
        // Clearing rewrites the maker note in place, so the file size stays what it was after the
        // copy.
        assertEquals(savedBytes.length, saved.length());
    }

    @Test
    public void poseIsReadFromAnIntelOrderJpeg() throws Exception {
        File photo = write("intel.jpg", jpeg(exifTiff(ByteOrder.LITTLE_ENDIAN, -15, 25, 1800), new byte[]{9, 8, 7}));
        OmniInfo pose = new ExifReader(photo).getOmniInfo();
        assertEquals(-1.5, pose.getHorizontalAngle(), 1e-9);
        assertEquals(2.5, pose.getElevationAngle(), 1e-9);
        assertEquals(180.0, pose.getOrientationAngle(), 1e-9);
    }

    @Test
    public void filesWithoutJpegOrExifAreRefused() throws Exception {
        try {
            new RawExifOperator(write("text.jpg", "not a jpeg".getBytes(StandardCharsets.US_ASCII)));
            fail();
        } catch (ExifReadException expected) {
        }
        try {
            new ExifReader(write("plain.jpg", jpeg(null, new byte[]{1})));
            fail();
        } catch (ExifReadException expected) {
        }
        // a truncated segment is a read error, not a crash
        byte[] cut = jpeg(exifTiff(1, 1, 1), new byte[]{1});
        // Bytes 4 and 5 hold the APP1 length. With the high byte 0, setting the low byte to 0x40
        // gives 64, so the segment would end at byte 68, past the 60 bytes kept below.
        cut[5] = (byte) 0x40; // the APP1 length now runs past the file
        try {
            new ExifReader(write("cut.jpg", Arrays.copyOf(cut, 60)));
            fail();
        } catch (ExifReadException expected) {
        }
        // A file that does not exist gives a null date rather than an exception.
        assertNull(FastExifDateTimeExtractor.extract(tmp.getRoot() + "/missing.jpg"));
    }
}
