package com.galvitro.converterlibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitro.exiflibrary.correction.QuaternionSensorData;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Tilt data of a clip: zenith, gyro and orientation samples read from the camera's sensor boxes. */
public class TiltDatasTest {

    /** A sensor box: 16-byte header (count, rate, unit size, little-endian marker) and its units. */
    static ByteBuffer sensorBox(int count, int unitSize) {
        ByteBuffer b = ByteBuffer.allocate(16 + count * unitSize).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(count).putShort((short) 100).putShort((short) unitSize);
        b.order(ByteOrder.BIG_ENDIAN).putShort((short) 0x2301).order(ByteOrder.LITTLE_ENDIAN);
        b.position(16);
        return b;
    }

    static void xyzAt(ByteBuffer b, int x, int y, int z, long timestamp) {
        b.putShort((short) x).putShort((short) y).putShort((short) z).putShort((short) 0).putLong(timestamp);
    }

    @Test
    public void zenithAndGyroSamplesAreReadInTheirByteOrder() {
        ByteBuffer tilt = sensorBox(3, 16);
        xyzAt(tilt, 0, -16384, 0, 1000);
        xyzAt(tilt, 0, -16384, 10, 2000);
        xyzAt(tilt, 5, -16384, 0, 3000);
        TiltDatas tilts = new TiltDatas(tilt.array());
        assertEquals(3, tilts.getSize());
        assertEquals(-16384.0, tilts.getZenith(1).getY(), 0);
        assertEquals(10.0, tilts.getZenith(1).getZ(), 0);
        assertEquals(3000L, tilts.getZenith(2).getTimestamp());
        assertNull(tilts.getZenith(3));
        // samples near -y outscore those near +y: the destination is reversed
        assertTrue(tilts.isReverseVdst());

        ByteBuffer other = sensorBox(2, 16);
        xyzAt(other, 0, 16384, 0, 0);
        xyzAt(other, 16384, 16384, 0, 0); // 45 degrees off the axis: not counted
        assertFalse(new TiltDatas(other.array()).isReverseVdst());

        ByteBuffer gyro = sensorBox(2, 16);
        xyzAt(gyro, 1, 2, 3, 500);
        xyzAt(gyro, -4, 5, -6, 600);
        gyro.putInt(0, 9); // the header claims more units than the box holds
        GyroSensorDatas gyros = new GyroSensorDatas(gyro.array());
        assertEquals(2, gyros.getSize());
        assertEquals(-6.0, gyros.getData(1).getVec().getZ(), 0);
        assertEquals(600L, gyros.getData(1).getTimestamp());
    }

    @Test
    public void timestampCorrectionInterpolatesBetweenSamples() {
        ByteBuffer tilt = sensorBox(2, 16);
        xyzAt(tilt, 0, -16384, 0, 0);
        xyzAt(tilt, 16384, 0, 0, 1000);
        ByteBuffer frames = sensorBox(1, 8);
        frames.putLong(500 - 4000000L); // frame times carry a fixed offset
        TiltDatas corrected = new TiltDatas(new TiltDatas(tilt.array()), new FrameTimestampDatas(frames.array()));
        Zenith half = corrected.getZenith(0);
        // half way along the arc from -y to +x: 45 degrees
        assertEquals(16384 * Math.sqrt(0.5), half.getX(), 1);
        assertEquals(-16384 * Math.sqrt(0.5), half.getY(), 1);
        assertEquals(500L, half.getTimestamp());
    }

    @Test
    public void framesAfterTheLastSampleKeepTheLastTilt() {
        ByteBuffer tilt = sensorBox(2, 16);
        xyzAt(tilt, 0, -16384, 0, 0);
        xyzAt(tilt, 16384, 0, 0, 1000);
        ByteBuffer frames = sensorBox(1, 8);
        frames.putLong(2000 - 4000000L); // the clip's first frame comes after the last tilt sample
        TiltDatas corrected = new TiltDatas(new TiltDatas(tilt.array()), new FrameTimestampDatas(frames.array()));
        assertEquals(16384.0, corrected.getZenith(0).getX(), 0);
        assertEquals(0.0, corrected.getZenith(0).getY(), 0);
    }

    @Test
    public void quaternionsBecomeRotationMatrices() {
        ByteBuffer q = sensorBox(2, 24);
        q.putFloat(1f).putFloat(0f).putFloat(0f).putFloat(0f).putLong(0);
        float half = (float) Math.sqrt(0.5);
        q.putFloat(half).putFloat(0f).putFloat(0f).putFloat(half).putLong(33); // 90 degrees about z
        QuaternionSensorData data = new QuaternionSensorData(q.array());
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, data.getData(0).toMatrixf(), 1e-6f);
        float[] m = data.getData(1).toMatrixf();
        assertEquals(0f, m[0], 1e-6f);
        assertEquals(1f, Math.abs(m[1]), 1e-6f);
        assertNull(data.getData(2));
    }
}
