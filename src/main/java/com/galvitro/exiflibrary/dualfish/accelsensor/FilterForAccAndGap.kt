package com.galvitro.exiflibrary.dualfish.accelsensor

/** Smooths accelerometer samples before tilt is computed from them. */
object FilterForAccAndGap {
    /** Samples averaged on each side of a sample. */
    private const val HALF_WINDOW = 2

    /** Centred moving average; the window shrinks at both ends, so the result has the input's length. */
    fun filterForAcc(raw: ShortArray): FloatArray {
        val out = FloatArray(raw.size)
        for (i in raw.indices) {
            val from = maxOf(0, i - HALF_WINDOW)
            val to = minOf(raw.size - 1, i + HALF_WINDOW)
            var sum = 0f
            for (j in from..to) sum += raw[j]
            out[i] = sum / (to - from + 1)
        }
        return out
    }
}
