/*
 * Holds one orientation quaternion with a timestamp, taken from a byte record or given directly,
 * and turns it into a 3×3 rotation matrix. The public toMatrixf allocates nine floats and has the
 * private overload fill them. That overload first normalizes the stored components, so check
 * compares the normalized values once a matrix has been produced.
 */
package com.galvitro.exiflibrary.correction

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import kotlin.math.sqrt

class QuaternionData {
    private var w : Float
    private var x : Float
    private var y : Float
    private var z : Float
    private var timestamp : Long

    /**
     * Reads w, x, y and z as floats, then a long timestamp, in the given byte order. rawData needs
     * at least 24 bytes or ByteBuffer throws BufferUnderflowException; any extra bytes are
     * ignored.
     */
    constructor(rawData: ByteArray, byteOrder: ByteOrder) {
        val wrap = ByteBuffer.wrap(rawData)
        wrap.order(byteOrder)
        w = wrap.float
        x = wrap.float
        y = wrap.float
        z = wrap.float
        timestamp = wrap.long
    }

    constructor(w: Float, x: Float, y: Float, z: Float, timestamp: Long) {
        this.w = w
        this.x = x
        this.y = y
        this.z = z
        this.timestamp = timestamp
    }

    /**
     * Uses exact float equality on the four components and ignores the timestamp.
     */
    fun check(q: QuaternionData): Boolean {
        return x == q.x && y == q.y && z == q.z && w == q.w
    }

    fun toMatrixf(): FloatArray {
        val tmpMatrix = FloatArray(9)
        toMatrixf(tmpMatrix)
        return tmpMatrix
    }

    private fun toMatrixf(matrixs: FloatArray) {
        // The fields themselves are divided, not a copy. A zero quaternion skips normalization and
        // yields an all-zero matrix. Example: w=2, x=y=z=0 normalizes to w=1 and fills the
        // identity.
        val sqrt = sqrt((w * w + x * x + y * y).toDouble() + z * z)
        if (sqrt != 0.0) {
            w /= sqrt.toFloat()
            x /= sqrt.toFloat()
            y /= sqrt.toFloat()
            z /= sqrt.toFloat()
        }
        // Elements are stored row by row at index row*3+column, using the unit-quaternion rotation
        // formulas.
        matrixs[0] =
            (x.toDouble().pow(2.0) + w.toDouble().pow(2.0) - y.toDouble().pow(2.0) - z.toDouble()
                .pow(
                    2.0
                )).toFloat()
        matrixs[1] = (2.0 * (x * y - w * z)).toFloat()
        matrixs[2] = (2.0 * (x * z + w * y)).toFloat()
        matrixs[3] = (2.0 * (w * z + x * y)).toFloat()
        matrixs[4] =
            (w.toDouble().pow(2.0) - x.toDouble().pow(2.0) + y.toDouble().pow(2.0) - z.toDouble()
                .pow(
                    2.0
                )).toFloat()
        matrixs[5] = (2.0 * (y * z - w * x)).toFloat()
        matrixs[6] = (2.0 * (x * z - w * y)).toFloat()
        matrixs[7] = (2.0 * (w * x + y * z)).toFloat()
        matrixs[8] =
            (w.toDouble().pow(2.0) - x.toDouble().pow(2.0) - y.toDouble().pow(2.0) + z.toDouble()
                .pow(
                    2.0
                )).toFloat()
    }
}
