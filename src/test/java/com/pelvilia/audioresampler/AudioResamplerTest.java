/*
 * Checks AudioResampler on synthesized sine tones: output length scales as count times new rate
 * over old rate, the tone survives upsampling, and content above the new limit is filtered out
 * when downsampling. Two helpers are checked for dropping incomplete input.
 */
package com.pelvilia.audioresampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;

/** Video join audio: decoded PCM to the encoder's 48 kHz through audio_resampler. */
public class AudioResamplerTest {

    private static short[] sine(double freq, int rate, int count, double amp) {
        short[] s = new short[count];
        // Sample i is amp times sin(2π·freq·i/rate), rounded to a short.
        for (int i = 0; i < count; i++) s[i] = (short) Math.round(amp * Math.sin(2 * Math.PI * freq * i / rate));
        return s;
    }

    @Test
    public void upsamplingKeepsTheTone() {
        short[] out = AudioResampler.process(44100, 48000, sine(1000, 44100, 4410, 10000));
        // 4410 samples at 44.1 kHz give 4410 × 48000 / 44100 = 4800.
        assertEquals(4800, out.length);
        short[] expected = sine(1000, 48000, 4800, 10000);
        // The first and last 100 samples are skipped, leaving edge effects out of the 150
        // tolerance.
        for (int i = 100; i < 4700; i++) {
            assertEquals("sample " + i, expected[i], out[i], 150);
        }
    }

    @Test
    public void downsamplingFiltersWhatTheNewRateCannotHold() {
        // 20 kHz fits 48 kHz but not 16 kHz: it must not fold back as an 4 kHz tone
        short[] out = AudioResampler.process(48000, 16000, sine(20000, 48000, 4800, 10000));
        // 4800 × 16000 / 48000 = 1600.
        assertEquals(1600, out.length);
        double peak = 0;
        for (int i = 100; i < 1500; i++) peak = Math.max(peak, Math.abs(out[i]));
        // The limit 500 is 5 % of the 10000 amplitude.
        assertTrue("alias level " + peak, peak < 500);
        // Equal rates keep the length: 3 in, 3 out.
        assertEquals(3, AudioResampler.process(48000, 48000, new short[] {1, -2, 3}).length);
    }

    @Test
    public void aTrailingPartialSampleOrFrameIsDropped() {
        // Bytes are read low first, so 0x34, 0x12 make 0x1234; the odd byte 7 forms no sample.
        assertEquals(0x1234, AudioResampler.byteBuffer2ShortArray(ByteBuffer.wrap(new byte[] {0x34, 0x12, 7}))[0]);
        // Stereo pairs are averaged, (100 + -50) / 2 = 25; the lone third value is dropped.
        assertEquals(25, AudioResampler.convertMono(new short[] {100, -50, 3}, 2)[0]);
    }
}
