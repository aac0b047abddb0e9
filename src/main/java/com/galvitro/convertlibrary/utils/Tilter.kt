package com.galvitro.convertlibrary.utils

/**
 * Tilt helpers for movie frames.
 */
class Tilter {
    companion object {
        /**
         * Interpolates between two Euler angles (radians) at ratio t (0 gives from, 1 gives to)
         * along the shorter way round, so -179° to 179° passes through 180°, not 0°. The result
         * is brought back into (-π, π].
         */
        @JvmStatic
        fun interpolationByEulerAng(from: Double, to: Double, t: Double): Double {
            var diff = to - from
            while (diff > Math.PI) diff -= 2 * Math.PI
            while (diff <= -Math.PI) diff += 2 * Math.PI
            var result = from + diff * t
            while (result > Math.PI) result -= 2 * Math.PI
            while (result <= -Math.PI) result += 2 * Math.PI
            return result
        }
    }
}
