/*
 * A three-component double vector whose arithmetic always returns new instances. Its components
 * can be set only inside the class, and cross uses this to fill its fresh result.
 */
package com.galvitro.mathlibrary.math

import kotlin.math.sqrt

class Vector3(x: Double, y: Double, z: Double) {

    var x: Double = x
        private set
    var y: Double = y
        private set
    var z: Double = z
        private set

    fun length(): Double {
        return sqrt(length2())
    }

    private fun length2(): Double {
        return x * x + y * y + z * z
    }

    fun add(right: Vector3): Vector3 {
        return Vector3(
            x + right.x,
            y + right.y,
            z + right.z
        )
    }

    fun subtract(right: Vector3): Vector3 {
        return Vector3(
            x - right.x,
            y - right.y,
            z - right.z
        )
    }

    fun divide(right: Double): Vector3 {
        return Vector3(x / right, y / right, z / right)
    }

    fun multi(right: Double): Vector3 {
        return Vector3(
            x * right,
            y * right,
            z * right
        )
    }

    /**
     * Computes the right-handed cross product. For (1,0,0) × (0,1,0): x = 0·0 − 0·1 = 0, y = 0·0 −
     * 1·0 = 0 and z = 1·1 − 0·0 = 1.
     */
    fun cross(right: Vector3): Vector3 {
        val result = Vector3(0.0, 0.0, 0.0)

        result.x = y * right.z - z * right.y
        result.y = z * right.x - x * right.z
        result.z = x * right.y - y * right.x

        return result
    }


    fun dot(right: Vector3): Double {
        return x * right.x + y * right.y + z * right.z
    }

    /**
     * Divides by the length, so (3, 4, 0) becomes (0.6, 0.8, 0), while a zero vector gives 0/0 =
     * NaN in every component.
     */
    fun normalize(): Vector3 {
        return divide(length())
    }

    fun toFloat(): FloatArray {
        return floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat())
    }
}
