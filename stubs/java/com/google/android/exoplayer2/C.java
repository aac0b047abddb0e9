// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.C (not on Maven Central): the constants the app uses.
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
