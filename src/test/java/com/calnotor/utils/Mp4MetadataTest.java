/*
 * Tests that Mp4Metadata.InjectMpeg4 copies an MP4 with a spherical XML tag added, and writes no
 * output for input that is not an MP4. The first test checks the tag text in the output. Through
 * firstChunk it also checks that the first chunk offset of the first track still points at
 * identical bytes in the input and the output.
 */
package com.calnotor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.googlecode.mp4parser.util.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The spherical tag the timelapse export writes into its MP4 (EncodeFlipBookAsyncTask). */
@RunWith(RobolectricTestRunner.class)
public class Mp4MetadataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void injectsSphericalTagAndKeepsSampleOffsets() throws Exception {
        // The input is read by a path relative to the working directory, so the test must run from
        // the module root.
        File in = new File("src/main/res/raw/tutorial_1.mp4");
        File out = tmp.newFile("out.mp4");
        Mp4Metadata meta = new Mp4Metadata();
        meta.InjectMpeg4(in.getAbsolutePath(), out.getAbsolutePath(), meta.getSpherical_xml(0L, "1.0"));

        // ISO-8859-1 maps each byte to exactly one char, so the binary file decodes without loss
        // and the XML can be found as a plain substring.
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("<GSpherical:Spherical>true</GSpherical:Spherical>"));
        assertTrue(text.contains("<GSpherical:Timestamp>2080198800</GSpherical:Timestamp>"));
        // The tag sits in a uuid box of the video track, so moov grew and mdat moved: the chunk
        // offsets must still point at the same sample bytes.
        assertArrayEquals(firstChunk(in), firstChunk(out));
    }

    @Test
    public void notAnMp4GivesNoOutput() throws Exception {
        File in = tmp.newFile("in.mp4");
        Files.write(in.toPath(), "not a movie".getBytes(StandardCharsets.US_ASCII));
        // The output is only a File object and is never created by the test, so exists() being
        // false shows the injector wrote nothing.
        File out = new File(tmp.getRoot(), "out.mp4");
        new Mp4Metadata().InjectMpeg4(in.getAbsolutePath(), out.getAbsolutePath(), new byte[0]);
        assertFalse(out.exists());
    }

    /**
     * Reads the first entry of the first track's stco box with mp4parser and closes the IsoFile,
     * then reads 16 bytes at that offset; readFully throws EOFException if fewer bytes remain.
     */
    private static byte[] firstChunk(File mp4) throws Exception {
        IsoFile iso = new IsoFile(mp4.getAbsolutePath());
        ChunkOffsetBox stco = Path.getPath(iso, "moov[0]/trak[0]/mdia[0]/minf[0]/stbl[0]/stco[0]");
        long offset = stco.getChunkOffsets()[0];
        iso.close();
        byte[] bytes = new byte[16];
        try (RandomAccessFile f = new RandomAccessFile(mp4, "r")) {
            f.seek(offset);
            f.readFully(bytes);
        }
        assertEquals(16, bytes.length);
        return bytes;
    }
}
