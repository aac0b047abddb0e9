/*
 * Precomputes sine and cosine over one full turn in 1,000,000 steps, filled once when the class
 * loads. sin and cos map an angle to the nearest lower table index and return the stored value.
 */
package com.calnotor.utils.stamp;

public class CacheMath {
    /**
     * Each step is 2π/1,000,000, about 6.3e-6 rad. Each table holds a million doubles, about 8 MB.
     */
    private static final int SIN_RESOLUTION = 1000000;
    private static final int COS_RESOLUTION = 1000000;

    static double[] sin = new double[SIN_RESOLUTION];
    static double[] cos = new double[COS_RESOLUTION];

    static {
        for (int i = 0; i < SIN_RESOLUTION; i++) {
            sin[i] = Math.sin(i * (Math.PI * 2 / SIN_RESOLUTION));
        }
        for (int i = 0; i < COS_RESOLUTION; i++) {
            cos[i] = Math.cos(i * (Math.PI * 2 / COS_RESOLUTION));
        }
    }

    public static double sin(double radian) {
        int idx = radToIdx(radian, SIN_RESOLUTION);
        return sin[idx];
    }

    public static double cos(double radian) {
        int idx = radToIdx(radian, COS_RESOLUTION);
        return cos[idx];
    }

    private static int radToIdx(double radian, int resolution) {
        // The cast truncates toward zero, and the wrap adds or subtracts only one resolution.
        // Callers must therefore pass angles between about -2π and 4π; for example, -π/2 gives
        // -250000, which wraps to 750000.
        int idx = (int)(radian / (Math.PI * 2) * resolution);
        if (idx < 0) {
            idx += resolution;
        }
        if (idx >= resolution) {
            idx -= resolution;
        }
        return idx;
    }
}
