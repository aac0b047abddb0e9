/*
 * Builds accelerometer streams in which every 12-byte sample holds the same x, y and z shorts. It
 * checks the tilt matrices AccelSensorStreamEmbedded derives from them against the identity and a
 * −90° roll. A level stream reads (0, −1000, 0) and a tilted one sets x to 500. A header claiming
 * more entries than the data holds must fail to load.
 */
package com.galvitro.exiflibrary.dualfish.accelsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitro.mathlibrary.math.Matrix3;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Tilt of a dual-fisheye clip from its accelerometer stream: the special frame indices and the levelling. */
public class AccelSensorStreamEmbeddedTest {

    private static byte[] stream(int entries, int x, int y, int z) {
        ByteBuffer b = ByteBuffer.allocate(48 + entries * 12).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, entries).putInt(40, 33).putInt(44, 1);
        for (int i = 0; i < entries; i++) {
            b.putShort(48 + i * 12, (short) x).putShort(50 + i * 12, (short) y).putShort(52 + i * 12, (short) z);
        }
        return b.array();
    }

    /**
     * Expected matrix for index −2 and for a level camera: a fixed roll of −90°.
     */
    private static final float[] ROLL_MINUS_90 = Matrix3.Companion.rotateRoll(-Math.PI / 2).toFloat();

    @Test
    public void specialIndicesAndLevelFrames() {
        AccelSensorStreamEmbedded level = new AccelSensorStreamEmbedded();
        assertTrue(level.load(stream(5, 0, -1000, 0)));
        assertArrayEquals(Matrix3.Companion.identity().toFloat(), level.acquireTiltMatrix(2, -3, 0).toFloat(), 1e-6f);
        assertArrayEquals(ROLL_MINUS_90, level.acquireTiltMatrix(2, -2, 0).toFloat(), 1e-6f);
        // a level camera needs no tilt beyond the fixed axis shift
        assertArrayEquals(ROLL_MINUS_90, level.acquireTiltMatrix(2, -1, 1).toFloat(), 1e-5f);

        AccelSensorStreamEmbedded tilted = new AccelSensorStreamEmbedded();
        tilted.load(stream(5, 500, -1000, 0));
        float[] m = tilted.acquireTiltMatrix(2, -1, 0).toFloat();
        boolean differs = false;
        // Any of the nine elements differing by more than 0.001 counts as a real tilt.
        for (int i = 0; i < 9; i++) differs |= Math.abs(m[i] - ROLL_MINUS_90[i]) > 1e-3;
        assertTrue(differs);
    }

    @Test
    public void streamShorterThanItsHeaderSaysIsNotComplete() {
        byte[] data = stream(5, 0, -1000, 0);
        // The header now claims nine entries, 48 + 9 × 12 = 156 bytes, but the data holds only
        // five, 108 bytes.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 9);
        AccelSensorStreamEmbedded partial = new AccelSensorStreamEmbedded();
        assertFalse(partial.load(data));
    }
}
