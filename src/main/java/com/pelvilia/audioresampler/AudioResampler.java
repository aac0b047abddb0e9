/*
 * Provides 16-bit PCM helpers around a native resampler. Byte buffers are converted to and from
 * little-endian short samples, and interleaved multi-channel frames are averaged down to mono.
 * Resampling itself is done in the native library, which the class loads once on first use.
 */
package com.pelvilia.audioresampler;

import java.nio.ByteBuffer;

public class AudioResampler {
    static {
        // The native library must be loaded before nativeProcess is called, and doing it in the
        // static block guarantees that for every caller.
        System.loadLibrary("audio_resampler");
    }

    private static native short[] nativeProcess(int inputSampleRate, int outputSampleRate, short[] inputSamples);

    public static short[] process(int inputSampleRate, int outputSampleRate, short[] inputSamples) {
        return nativeProcess(inputSampleRate, outputSampleRate, inputSamples);
    }

    public static short[] byteBuffer2ShortArray(ByteBuffer byteBuffer) {
        // Only the bytes between position and limit are read, and get() advances the buffer's
        // position to its limit.
        int size = byteBuffer.limit() - byteBuffer.position();
        final byte[] bytes = new byte[size];
        byteBuffer.get(bytes);
        final short[] shorts = new short[size / 2];
        for (int i=0; i+1<size; i+=2) {
            // Each pair is little-endian, so bytes 0x34, 0x12 become 0x1234; an odd trailing byte
            // is dropped.
            shorts[i/2] = (short)(((bytes[i + 1] << 8) | (bytes[i] & 0xff)) & 0xffff);
        }
        return shorts;
    }

    public static ByteBuffer shortArray2ByteBuffer(short[] shorts) {
        final byte[] bytes = new byte[shorts.length*2];
        for (int i=0; i<shorts.length; i+=1) {
            // Writes the low byte first, which mirrors byteBuffer2ShortArray.
            bytes[i * 2] = (byte)(shorts[i] & 0xff);
            bytes[i * 2 + 1] = (byte)((shorts[i] >> 8) & 0xff);
        }
        return ByteBuffer.wrap(bytes);
    }

    public static short[] convertMono(short[] input, int channel) {
        short[] mono = new short[input.length / channel];
        // Each step consumes one frame of channel samples, and a trailing partial frame is
        // ignored; stereo (1, -2) sums to -1, and integer division gives 0.
        for (int i= 0; i+ channel <= input.length; i+= channel) {
            int sum = input[i];
            for (int ch=1; ch< channel; ch++) {
                sum += input[i+ch];
            }
            int avg = sum /channel;
            avg = Integer.max(Integer.min(avg, Short.MAX_VALUE), Short.MIN_VALUE);
            mono[i/channel] = (short)(avg);
        }
        return mono;
    }
}
