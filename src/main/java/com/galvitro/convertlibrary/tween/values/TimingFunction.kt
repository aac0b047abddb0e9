/*
 * Maps the easing names of the animation file to curves and evaluates them. run turns time into
 * progress p in 0..1, and ease picks the curve for the constant. Each OUT curve is the mirror of
 * its IN curve, out(p) = 1 - in(1 - p), with BOUNCE_IN built as the mirror of BOUNCE_OUT. Every
 * IN_OUT curve except SINE_IN_OUT goes through inOut.
 */
package com.galvitro.convertlibrary.tween.values

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Easing curves as the animation file names them. run(t, b, c, d) gives the value at time t of a
 * change from b by c over duration d: b at t = 0, b + c at t = d.
 */
enum class TimingFunction(val value: String) {
    LINEAR("linear"),
    QUAD_IN("quad_in"),
    QUAD_OUT("quad_out"),
    QUAD_IN_OUT("quad_in_out"),
    CUBIC_IN("cubic_in"),
    CUBIC_OUT("cubic_out"),
    CUBIC_IN_OUT("cubic_in_out"),
    QUART_IN("quart_in"),
    QUART_OUT("quart_out"),
    QUART_IN_OUT("quart_in_out"),
    QUINT_IN("quint_in"),
    QUINT_OUT("quint_out"),
    QUINT_IN_OUT("quint_in_out"),
    EXPO_IN("expo_in"),
    EXPO_OUT("expo_out"),
    EXPO_IN_OUT("expo_in_out"),
    CIRC_IN("circ_in"),
    CIRC_OUT("circ_out"),
    CIRC_IN_OUT("circ_in_out"),
    SINE_IN("sine_in"),
    SINE_OUT("sine_out"),
    SINE_IN_OUT("sine_in_out"),
    ELASTIC_IN("elastic_in"),
    ELASTIC_OUT("elastic_out"),
    ELASTIC_IN_OUT("elastic_in_out"),
    BOUNCE_IN("bounce_in"),
    BOUNCE_OUT("bounce_out"),
    BOUNCE_IN_OUT("bounce_in_out"),
    BACK_IN("back_in"),
    BACK_OUT("back_out"),
    BACK_IN_OUT("back_in_out");

    fun run(t: Double, b: Double, c: Double, d: Double): Double {
        // A zero or negative duration jumps straight to the end value.
        if (d <= 0.0) return b + c
        // Times before 0 or past d are clamped, so the value holds at b or b + c. Example: t 0.5,
        // d 2, QUAD_IN gives p 0.25, ease 0.0625 and result b + 0.0625c.
        val p = (t / d).coerceIn(0.0, 1.0)
        return b + c * ease(p)
    }

    /** The curve on 0..1. */
    private fun ease(p: Double): Double = when (this) {
        LINEAR -> p
        QUAD_IN -> p.pow(2)
        QUAD_OUT -> 1 - (1 - p).pow(2)
        QUAD_IN_OUT -> inOut(p) { it.pow(2) }
        CUBIC_IN -> p.pow(3)
        CUBIC_OUT -> 1 - (1 - p).pow(3)
        CUBIC_IN_OUT -> inOut(p) { it.pow(3) }
        QUART_IN -> p.pow(4)
        QUART_OUT -> 1 - (1 - p).pow(4)
        QUART_IN_OUT -> inOut(p) { it.pow(4) }
        QUINT_IN -> p.pow(5)
        QUINT_OUT -> 1 - (1 - p).pow(5)
        QUINT_IN_OUT -> inOut(p) { it.pow(5) }
        EXPO_IN -> expoIn(p)
        EXPO_OUT -> 1 - expoIn(1 - p)
        EXPO_IN_OUT -> inOut(p) { expoIn(it) }
        CIRC_IN -> 1 - sqrt(1 - p * p)
        CIRC_OUT -> sqrt(1 - (1 - p).pow(2))
        CIRC_IN_OUT -> inOut(p) { 1 - sqrt(1 - it * it) }
        SINE_IN -> 1 - cos(p * PI / 2)
        SINE_OUT -> sin(p * PI / 2)
        SINE_IN_OUT -> (1 - cos(p * PI)) / 2
        ELASTIC_IN -> elasticIn(p)
        ELASTIC_OUT -> 1 - elasticIn(1 - p)
        ELASTIC_IN_OUT -> inOut(p) { elasticIn(it) }
        BOUNCE_IN -> 1 - bounceOut(1 - p)
        BOUNCE_OUT -> bounceOut(p)
        BOUNCE_IN_OUT -> inOut(p) { 1 - bounceOut(1 - it) }
        BACK_IN -> backIn(p)
        BACK_OUT -> 1 - backIn(1 - p)
        BACK_IN_OUT -> inOut(p) { backIn(it) }
    }

    companion object {
        private const val BACK_OVERSHOOT = 1.70158

        /** Null, empty or unknown names give LINEAR. */
        fun getFromValue(value: String?): TimingFunction = values().firstOrNull { it.value == value } ?: LINEAR

        /** Runs the in-curve over the first half and its mirror over the second. */
        private inline fun inOut(p: Double, curveIn: (Double) -> Double): Double =
            if (p < 0.5) curveIn(p * 2) / 2 else 1 - curveIn((1 - p) * 2) / 2

        /**
         * 2^(10(p - 1)) is still 2^-10 at p = 0, so 0 is returned there to start exactly at 0; at
         * p = 1 it is 1.
         */
        private fun expoIn(p: Double): Double = if (p == 0.0) 0.0 else 2.0.pow(10 * (p - 1))

        private fun elasticIn(p: Double): Double {
            // The ends are returned as they are, so the curve starts and ends exactly on 0 and 1.
            if (p == 0.0 || p == 1.0) return p
            val period = 0.3
            // asin(1) is PI/2, so s = period / 4 = 0.075. At p = 1 the sine argument is -PI/2, and
            // the result is -(1 * -1) = 1.
            val s = period / (2 * PI) * asin(1.0)
            return -(2.0.pow(10 * (p - 1)) * sin(((p - 1) - s) * (2 * PI) / period))
        }

        private fun bounceOut(p: Double): Double = when {
            // 7.5625 is 2.75 squared, so the first parabola reaches 1 at p = 1/2.75. Each later
            // piece dips from 1 to 0.75, then 0.9375, then 0.984375, and climbs back to 1 at its
            // boundary.
            p < 1 / 2.75 -> 7.5625 * p * p
            p < 2 / 2.75 -> (p - 1.5 / 2.75).let { 7.5625 * it * it + 0.75 }
            p < 2.5 / 2.75 -> (p - 2.25 / 2.75).let { 7.5625 * it * it + 0.9375 }
            else -> (p - 2.625 / 2.75).let { 7.5625 * it * it + 0.984375 }
        }

        /**
         * Example: p 0.5 gives 0.25 * (2.70158 * 0.5 - 1.70158) ≈ -0.0877, a dip below the start
         * before reaching 1 at p = 1.
         */
        private fun backIn(p: Double): Double = p * p * ((BACK_OVERSHOOT + 1) * p - BACK_OVERSHOOT)

    }
}
