/*
 * Writes a file holding one box: an 8-byte box header, a 16-byte big-endian table header that
 * declares two 16-byte records, and both records. The test then reads it through a reader built
 * for that box. The first read must give the first record's three shorts as x, y and z. After
 * close, the next read must fail with the stream's own closed message, so the reader keeps the
 * file open between reads and close releases it.
 */
package com.galvitro.thetaexiflibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvitro.thetaexiflibrary.entity.Mp4Box;
import com.galvitro.thetaexiflibrary.entity.TopBottomCorrection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** Top/bottom correction records read in order from a movie's RDTD box. */
public class MovieTopBottomCorrectionReaderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void closeReleasesTheFileAfterReading() throws Exception {
        // RDTD box: 8-byte box header, 16-byte big-endian header (2 entries at 50 Hz), two 16-byte records.
        ByteBuffer b = ByteBuffer.allocate(8 + 16 + 2 * 16);
        // The box size is the whole buffer, 56 bytes (8 + 16 + 2 * 16), and the type written after
        // it is the same one passed to Mp4Box below.
        b.putInt(b.capacity()).putInt(0x52445444);
        b.putInt(2).putShort((short) 50).putShort((short) 16).putShort((short) 0x1032).put(new byte[6]);
        b.putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 0).putLong(100);
        b.putShort((short) 4).putShort((short) 5).putShort((short) 6).putShort((short) 0).putLong(200);
        File file = tmp.newFile("movie.mp4");
        Files.write(file.toPath(), b.array());

        MovieTopBottomCorrectionReader reader =
                new MovieTopBottomCorrectionReader(file, new Mp4Box(0, b.capacity(), 0x52445444));
        TopBottomCorrection first = reader.getTopBottomCorrection();
        assertEquals(1, first.getX());
        assertEquals(2, first.getY());
        assertEquals(3, first.getZ());

        reader.close();
        try {
            reader.getTopBottomCorrection();
            fail("the second record was read from a closed reader");
        } catch (IOException e) {
            assertEquals("Stream closed", e.getMessage());
        }
    }
}
