/*
 * Builds a JPEG with a minimal Exif APP1 segment spliced in after its start-of-image marker,
 * writes an XMP packet through XMPUtil, then searches the raw file for the pitch element. The file
 * is decoded as ISO-8859-1, which maps every byte to one char, so the XML text is found whatever
 * binary data surrounds it.
 */
package com.bellatra.theta.util;

import static org.junit.Assert.assertTrue;

import com.jalnevo.entity.Xmp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** XMP written into a JPEG that carries Exif: the packet holds the values it was given. */
@RunWith(RobolectricTestRunner.class)
public class XMPUtilTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A gallery JPEG with an empty big-endian Exif APP1 segment after its SOI. */
    private File jpegWithExif() throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/gallery/R0010001.JPG"));
        // The length field 22 counts itself and the payload but not the 2-byte marker, giving 24
        // bytes in all; the TIFF part ends in an IFD with no entries.
        ByteBuffer exif = ByteBuffer.allocate(24);
        exif.putShort((short) 0xFFE1).putShort((short) 22).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        exif.put(new byte[]{'M', 'M', 0, 42}).putInt(8).putShort((short) 0).putInt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are the SOI marker; the new segment goes right after them, and the
        // rest of the original follows unchanged.
        out.write(jpeg, 0, 2);
        out.write(exif.array(), 0, 24);
        out.write(jpeg, 2, jpeg.length - 2);
        File file = tmp.newFile("R0010001.JPG");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void writeXmpWritesTheGivenValues() throws Exception {
        File file = jpegWithExif();
        Xmp xmp = new Xmp();
        xmp.setPitchDegrees(12.5);

        new XMPUtil(file).writeXMP(file, xmp, "1.0");

        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(written.contains("<GPano:PosePitchDegrees>12.5</GPano:PosePitchDegrees>"));
    }
}
