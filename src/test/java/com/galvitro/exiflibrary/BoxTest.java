package com.galvitro.exiflibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import com.galvitro.exiflibrary.dualfish.common.DualFishParameters;
import com.galvitro.exiflibrary.dualfish.values.Version;
import com.galvitro.exiflibrary.values.BoxType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** MP4 boxes: a dual-fisheye clip's camera boxes inside moov/udta give its stitching parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] p : parts) size += p.length;
        out.write(ByteBuffer.allocate(4).putInt(size).array(), 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** An affine table: version marker, 2 x 2 grid, (u, v) in 24.8 fixed point, little-endian. */
    static byte[] affineTable(byte[] marker, int... uv) {
        ByteBuffer b = ByteBuffer.allocate(8 + uv.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put(marker).putShort((short) 2).putShort((short) 2);
        for (int v : uv) b.putInt(v * 256);
        return b.array();
    }

    /** An accelerometer stream: 48-byte header (entries, base rate 33, oversample 1) and level samples. */
    static byte[] accelStream(int entries) {
        ByteBuffer b = ByteBuffer.allocate(48 + entries * 12).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, entries).putInt(40, 33).putInt(44, 1);
        for (int i = 0; i < entries; i++) b.putShort(48 + i * 12 + 2, (short) -1000);
        return b.array();
    }

    static File clip(File file, byte[] rdt1) throws Exception {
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
        byte[] rdt1 = affineTable(new byte[]{(byte) 0xA8, 0x54, 0x20, 0x20}, 1, 2, 3, 4, 5, 6, 300, 400);
        File file = clip(tmp.newFile("R0010001.MP4"), rdt1);
        Box box = new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(file));

        assertArrayEquals(rdt1, box.getBoxData(BoxType.RDT1));
        DualFishParameters params = box.getDualFishParameters();
        assertEquals(Version.S, params.getVersion());
        assertEquals(2, params.getAAffineTable().getCols());
        assertEquals(300.0, params.getAAffineTable().get(3).getX(), 0);
        assertEquals(400.0, params.getAAffineTable().get(3).getY(), 0);
        assertEquals(9.0, params.getBAffineTable().get(0).getX(), 0);
        assertEquals(4, params.getAccelSensorStreamEmbedded().count());
        assertEquals(33, params.getAccelSensorStreamEmbedded().getBaseRate());
    }

    @Test
    public void unknownMarkerAndMissingBoxes() throws Exception {
        File file = clip(tmp.newFile("other.MP4"), affineTable(new byte[]{1, 2, 3, 4}, 1, 1, 1, 1, 1, 1, 1, 1));
        Box box = new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        assertEquals(Version.UNKNOWN, box.getDualFishParameters().getVersion());
        assertNull(box.getBoxData(BoxType.RDTH));

        File plain = tmp.newFile("plain.MP4");
        Files.write(plain.toPath(), box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII)));
        assertNull(new Box(RuntimeEnvironment.getApplication(), Uri.fromFile(plain)).getDualFishParameters());
    }
}
