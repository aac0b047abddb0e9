package api.ricoh.sv_glcore.util;

import static org.junit.Assert.assertArrayEquals;

import api.ricoh.sv_glcore.entity.Xmp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** XMP written into a JPEG: the new packet goes in, the picture's own bytes stay as they were. */
@RunWith(RobolectricTestRunner.class)
public class XMPUtilTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenFileEndsWithTheSourceImageData() throws Exception {
        byte[] source = Files.readAllBytes(Paths.get("stubs/gallery/R0010001.JPG"));
        File file = tmp.newFile("R0010001.JPG");
        Files.write(file.toPath(), source);
        File out = tmp.newFile("out.JPG");

        new XMPUtil(file).writeXMP(RuntimeEnvironment.getApplication(), out, new Xmp());

        // the source plus one APP1 segment: marker, length and 4096 bytes of packet
        byte[] written = Files.readAllBytes(out.toPath());
        assertArrayEquals(Arrays.copyOfRange(source, 2, source.length),
                Arrays.copyOfRange(written, 2 + 4 + 4096, written.length));
    }
}
