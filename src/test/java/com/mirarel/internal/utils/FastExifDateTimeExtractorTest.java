/*
 * Builds JPEG bytes by hand with an APP1 Exif segment whose IFD0 carries a DateTime string, and
 * checks FastExifDateTimeExtractor against them. It does this directly from a stream or a path,
 * and through FileUtil.saveGalleryFromLocalFile, whose media store row must take its DATE_TAKEN
 * from that time. The helpers stack up: exif gives a payload, segment wraps it with a marker and
 * length, and jpeg or photo place the segments in a file. The cases cover other segments before
 * the Exif one, both byte orders, a long segment to skip, and input that is not a JPEG, is cut
 * short or is missing.
 */
package com.mirarel.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.calnotor.utils.FileUtil;
import com.calnotor.utils.UriUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.imageio.ImageIO;

/** The shot time a photo saved to the gallery carries: read from its EXIF DateTime. */
@RunWith(RobolectricTestRunner.class)
public class FastExifDateTimeExtractorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A marker segment is two marker bytes, then a big-endian length that counts its own two bytes
     * and the payload but not the marker, so a 14-byte payload gives a length of 16.
     */
    private static byte[] segment(int marker, byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).putShort((short) marker)
                .putShort((short) (payload.length + 2)).put(payload).array();
    }

    /** An APP1 Exif payload whose IFD0 holds Orientation, then DateTime pointing past the IFD. */
    private static byte[] exif(ByteOrder order, String dateTime) {
        // The sizes are 6 for the Exif header, 8 for the TIFF header, 2 for the entry count, 24
        // for two 12-byte entries, 4 for the next-IFD offset and 20 for the 19-character date plus
        // its NUL.
        ByteBuffer b = ByteBuffer.allocate(6 + 8 + 2 + 24 + 4 + 20).order(order);
        b.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        b.put(order == ByteOrder.LITTLE_ENDIAN ? new byte[]{'I', 'I'} : new byte[]{'M', 'M'});
        // This writes the magic number 42, IFD0 at offset 8 from the start of the TIFF header, and
        // then an entry count of two.
        b.putShort((short) 0x2A).putInt(8).putShort((short) 2);
        // Orientation is written as one SHORT with value 1, padded to four value bytes.
        b.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 1).putShort((short) 0);
        // DateTime is 20 ASCII bytes, too many to fit inline, so its value field is an offset: 8 +
        // 2 + 24 + 4 = 38, just past the IFD, where the string is written.
        b.putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(8 + 2 + 24 + 4);
        // A next-IFD offset of 0 ends the IFD chain.
        b.putInt(0);
        b.put((dateTime + "\0").getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private static byte[] jpeg(byte[]... segments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        for (byte[] s : segments) out.write(s);
        // A start-of-scan segment with ten zero bytes closes the header part, and no image data
        // follows.
        out.write(segment(0xFFDA, new byte[10]));
        return out.toByteArray();
    }

    /** A real small JPEG (APP0 first), with the given segments put in after its APP0. */
    private static byte[] photo(byte[]... segments) throws Exception {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", encoded);
        byte[] jpg = encoded.toByteArray();
        // Bytes 0-1 are SOI, bytes 2-3 the APP0 marker and bytes 4-5 its length, which counts from
        // byte 4, so a length of 16 puts the end of APP0 at byte 20.
        int afterApp0 = 4 + (((jpg[4] & 0xFF) << 8) | (jpg[5] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpg, 0, afterApp0);
        for (byte[] s : segments) out.write(s);
        out.write(jpg, afterApp0, jpg.length - afterApp0);
        return out.toByteArray();
    }

    @Test
    public void savedPhotoIsDatedByItsExifTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File edited = tmp.newFile("R0010001_edit.JPG");
        byte[] bytes = photo(segment(0xFFE1, exif(ByteOrder.LITTLE_ENDIAN, "2026:12:16 08:30:05")));
        Files.write(edited.toPath(), bytes);

        Uri saved = FileUtil.saveGalleryFromLocalFile(context, edited, "R0010001_edit.JPG", "EDITED");
        // The format has no zone, so this parses in the JVM's default zone, giving the
        // milliseconds DATE_TAKEN must hold.
        long expected = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2026:12:16 08:30:05").getTime();
        try (Cursor row = context.getContentResolver().query(saved, new String[]{MediaStore.Images.Media.DATE_TAKEN}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(expected, row.getLong(0));
        }
        // The gallery copy must have the same length as the bytes written.
        assertEquals(bytes.length, new File(UriUtil.getPath(context, saved)).length());

        // a photo with no EXIF is saved without a shot time
        Files.write(edited.toPath(), photo());
        assertNotNull(FileUtil.saveGalleryFromLocalFile(context, edited, "plain.JPG", null));
        // Index 1 is the second insert, the one for plain.JPG, and its values must have no
        // DATE_TAKEN key at all.
        assertFalse(shadowOf(context.getContentResolver()).getInsertStatements().get(1).getContentValues()
                .containsKey(MediaStore.Images.Media.DATE_TAKEN));
    }

    @Test
    public void exifIsFoundPastOtherSegmentsInEitherByteOrder() throws Exception {
        byte[] xmp = segment(0xFFE1, "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta/>".getBytes(StandardCharsets.US_ASCII));
        byte[] jfif = segment(0xFFE0, "JFIF\0\1\1\0\0\1\0\1\0\0".getBytes(StandardCharsets.US_ASCII));
        // A JFIF APP0 and an XMP APP1 come before the Exif APP1, so the extractor must pass over
        // an APP1 whose header is not Exif; this Exif data is big-endian (MM).
        byte[] file = jpeg(jfif, xmp, segment(0xFFE1, exif(ByteOrder.BIG_ENDIAN, "2025:01:02 03:04:05")));
        assertEquals("2025:01:02 03:04:05", FastExifDateTimeExtractor.extract(new ByteArrayInputStream(file)));

        // not a JPEG, a file cut short inside the Exif segment, no file at all
        assertNull(FastExifDateTimeExtractor.extract(new ByteArrayInputStream("GIF89a".getBytes(StandardCharsets.US_ASCII))));
        // Dropping the last 40 bytes removes the 14-byte scan segment and 26 bytes of the Exif
        // payload: the DateTime string, the next-IFD offset and two bytes of the last entry.
        assertNull(FastExifDateTimeExtractor.extract(new ByteArrayInputStream(java.util.Arrays.copyOf(file, file.length - 40))));
        assertNull(FastExifDateTimeExtractor.extract(new File(tmp.getRoot(), "none.jpg").getPath()));
    }

    @Test
    public void exifIsFoundPastASegmentLongerThanTheReadBuffer() throws Exception {
        File file = tmp.newFile("icc.jpg");
        // A 5000-byte APP2 segment comes first, so the Exif segment is reached only by skipping
        // that whole length.
        Files.write(file.toPath(), jpeg(segment(0xFFE2, new byte[5000]),
                segment(0xFFE1, exif(ByteOrder.LITTLE_ENDIAN, "2025:01:02 03:04:05"))));
        assertEquals("2025:01:02 03:04:05", FastExifDateTimeExtractor.extract(file.getPath()));
    }
}
