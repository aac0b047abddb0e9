/*
 * Holds a 3×3 matrix of doubles in row-major fields m11..m33 and builds new matrices or vectors
 * from it: products, transpose, an adjugate-based inverse, axis rotations, Euler-angle extraction
 * and float arrays. Every operation returns a fresh Matrix3 or Vector3. Fields are written only on
 * the freshly built results inside toInverted and multi, so no matrix passed in is ever altered.
 * The companion's three rotation builders feed multi2 and multi4, which both start from the
 * inverse, and the angle extraction in toVector and multi5 also works on the inverse.
 */
package com.galvitro.mathlibrary.math

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Row index comes first and column second: m23 is row 2, column 3. toFloat writes this layout and
 * the FloatArray constructor reads it back.
 */
class Matrix3(
    private var m11: Double,
    private var m12: Double,
    private var m13: Double,
    private var m21: Double,
    private var m22: Double,
    private var m23: Double,
    private var m31: Double,
    private var m32: Double,
    private var m33: Double
) {

    /**
     * The no-argument form is the identity. toInverted and multi use it as a blank and overwrite
     * all nine fields.
     */
    constructor() : this(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)

    /**
     * Reads array[0..8] in row-major order, matching toFloat, so m.toFloat() round-trips through
     * this constructor up to Float precision. An array of fewer than nine elements throws
     * ArrayIndexOutOfBoundsException.
     */
    constructor(array: FloatArray) : this(
        array[0].toDouble(), array[1].toDouble(), array[2].toDouble(),
        array[3].toDouble(), array[4].toDouble(), array[5].toDouble(),
        array[6].toDouble(), array[7].toDouble(), array[8].toDouble()
    )

    /**
     * Conjugates the inverse by P = rotateRoll(π/2)·rotatePitch(π/2). The two left factors
     * multiply to P's inverse, so the result is P⁻¹·M⁻¹·P, the inverse expressed in the frame
     * rotated by P. The chain is evaluated left to right, and because matrix products do not
     * commute, the order of the factors matters.
     */
    fun multi2(): Matrix3 {
        val mat = toInverted()

        // rotX(-90) * rotZ(-90) * inverse * rotZ(90) * rotX(90)
        val rotH90pitch = rotatePitch(Math.PI / 2.0)
        val rotH90roll = rotateRoll(Math.PI / 2.0)

        val rotM90roll = rotateRoll(-Math.PI / 2.0)
        val rotM90pitch = rotatePitch(-Math.PI / 2.0)

        return rotM90pitch.multi(rotM90roll).multi(mat).multi(rotH90roll).multi(rotH90pitch)
    }

    /**
     * Builds the adjugate (the transposed cofactors) first, then divides every entry by the
     * determinant. For rotateRoll(θ), det = cos²θ + sin²θ = 1, so the result equals the transpose.
     */
    private fun toInverted(): Matrix3 {
        val mat = Matrix3()

        // (m, n) : m ... row / n ... line
        // ( 1, 1) : _m00
        mat.m11 = (m22 * m33 - m23 * m32)
        // ( 1, 2) : _m10
        mat.m12 = -(m12 * m33 - m13 * m32)
        // ( 1, 3) : _m20
        mat.m13 = (m12 * m23 - m13 * m22)
        // ( 2, 1) : _m01
        mat.m21 = -(m21 * m33 - m23 * m31)
        // ( 2, 2) : _m11
        mat.m22 = (m11 * m33 - m13 * m31)
        // ( 2, 3) : _m21
        mat.m23 = -(m11 * m23 - m13 * m21)
        // ( 3, 1) : _m02
        mat.m31 = (m21 * m32 - m22 * m31)
        // ( 3, 2) : _m12
        mat.m32 = -(m11 * m32 - m12 * m31)
        // ( 3, 3) : _m22
        mat.m33 = (m11 * m22 - m12 * m21)

        // This is the rule-of-Sarrus expansion, taken from this matrix's own fields and not from
        // the adjugate already stored in mat.
        val det = m11 * m22 * m33 + m12 * m23 * m31 + m13 * m21 * m32 - m13 * m22 * m31 - m12 * m21 * m33 - m11 * m23 * m32

        // The comparison is exact, so only a determinant of exactly 0.0 skips the division, and
        // then the unscaled adjugate is returned. A nearly singular matrix is still divided.
        if (det == 0.0) {
            // can not be inverted
        } else {
            mat.m11 = mat.m11 / det
            mat.m12 = mat.m12 / det
            mat.m13 = mat.m13 / det

            mat.m21 = mat.m21 / det
            mat.m22 = mat.m22 / det
            mat.m23 = mat.m23 / det

            mat.m31 = mat.m31 / det
            mat.m32 = mat.m32 / det
            mat.m33 = mat.m33 / det
        }

        return mat
    }

    /**
     * Returns this × mat, with this on the left: entry (i, j) is row i of this dotted with column
     * j of mat. Neither operand is changed.
     */
    fun multi(mat: Matrix3): Matrix3 {
        val result = Matrix3()

        // (m, n) : m ... row / n ... line
        // ( 1, 1) : m00
        result.m11 = (m11 * mat.m11 + m12 * mat.m21 + m13 * mat.m31)
        // ( 1, 2) : m10
        result.m12 = (m11 * mat.m12 + m12 * mat.m22 + m13 * mat.m32)
        // ( 1, 3) : m20
        result.m13 = (m11 * mat.m13 + m12 * mat.m23 + m13 * mat.m33)
        // ( 2, 1) : m01
        result.m21 = (m21 * mat.m11 + m22 * mat.m21 + m23 * mat.m31)
        // ( 2, 2) : m11
        result.m22 = (m21 * mat.m12 + m22 * mat.m22 + m23 * mat.m32)
        // ( 2, 3) : m21
        result.m23 = (m21 * mat.m13 + m22 * mat.m23 + m23 * mat.m33)
        // ( 3, 1) : m02
        result.m31 = (m31 * mat.m11 + m32 * mat.m21 + m33 * mat.m31)
        // ( 3, 2) : m12
        result.m32 = (m31 * mat.m12 + m32 * mat.m22 + m33 * mat.m32)
        // ( 3, 3) : m22
        result.m33 = (m31 * mat.m13 + m32 * mat.m23 + m33 * mat.m33)

        return result
    }

    /**
     * Treats vec as a column vector and returns this × vec. For example, rotateRoll(π/2) maps (1,
     * 0, 0) to about (0, 1, 0).
     */
    fun multi(vec: Vector3): Vector3 {
        return Vector3(
            m11 * vec.x + m12 * vec.y + m13 * vec.z,
            m21 * vec.x + m22 * vec.y + m23 * vec.z,
            m31 * vec.x + m32 * vec.y + m33 * vec.z
        )
    }

    fun transpose(): Matrix3 {
        return Matrix3(m11, m21, m31, m12, m22, m32, m13, m23, m33)
    }

    fun toFloat(): FloatArray {
        return floatArrayOf(
            m11.toFloat(), m12.toFloat(), m13.toFloat(),
            m21.toFloat(), m22.toFloat(), m23.toFloat(),
            m31.toFloat(), m32.toFloat(), m33.toFloat()
        )
    }

    /**
     * Writes column-major order, the layout OpenGL ES uniform matrices take when uploaded without
     * transposition. toFloat gives row-major order instead.
     */
    fun toFloatForUniform(): FloatArray {
        return floatArrayOf(
            m11.toFloat(), m21.toFloat(), m31.toFloat(),
            m12.toFloat(), m22.toFloat(), m32.toFloat(),
            m13.toFloat(), m23.toFloat(), m33.toFloat()
        )
    }

    /**
     * Takes angles from the inverse with toVector and rebuilds a matrix as
     * rotatePitch(vec.x)·rotateRoll(vec.y)·rotateYaw(-vec.z). Here vec.y, which toVector takes
     * from asin(m31), drives the rotation about z.
     */
    fun multi4(): Matrix3 {
        val vec = toInverted().toVector()
        val z = rotateRoll(vec.y) // Z based
        val x = rotateYaw(-vec.z) // Y based

        return rotatePitch(vec.x).multi(z).multi(x)
    }

    /**
     * Reads Euler angles from the inverse: x from -m23, y from the m13/m33 pair and z from the
     * m21/m22 pair. For the identity, m23 = 0 gives x = asin(0) = 0, y = atan2(0, 1) = 0 and z =
     * atan2(0, 1) = 0.
     */
    fun multi5(): Vector3 {
        val mat = toInverted()

        val x: Double
        val y: Double
        val z: Double

        // When m23 is at or beyond ±1, cos x is 0 and y and z cannot be told apart, so z is fixed
        // at 0 and the combined angle goes into y from m12 and m11. Values slightly past ±1 from
        // rounding also land in these branches, which keeps asin's argument within [-1, 1].
        if (mat.m23 < 1.0) {
            if (mat.m23 > -1.0) {
                x = asin(-mat.m23)
                y = atan2(mat.m13, mat.m33)
                z = atan2(mat.m21, mat.m22)
            } else {
                // m23 == -1
                x = PI / 2
                y = -atan2(-mat.m12, mat.m11)
                z = 0.0
            }
        } else {
            // m23 == 1
            x = -PI / 2
            y = -atan2(-mat.m12, mat.m11)
            z = 0.0
        }

        return Vector3(x, y, z)
    }

    /**
     * Computes y = asin(m31) and the other two angles from m32/m33 and m21/m11, but returns them
     * as Vector3(z, y, x). The result's x therefore holds the m32/m33 angle and its z the m21/m11
     * angle. For rotateRoll(θ), m31 = 0 and cosY = 1, so the returned z is atan2(sin θ, cos θ) = θ
     * and the returned x is 0.
     */
    private fun toVector(): Vector3 {
        val north = m31.compareTo(1.0)
        val south = m31.compareTo(-1.0)

        val x: Double
        val y: Double
        val z: Double

        // north == south only when m31 is above 1 (both are 1) or below -1 (both are -1). This
        // branch therefore takes every m31 outside the open interval (-1, 1) and sets x to 0. Only
        // m31 == -1 exactly picks y = -π/2; every other case here gets +π/2.
        if (north == 0 || south == 0 || north == south) {
            x = 0.0
            if (south == 0) {
                y = -PI / 2
                z = atan2(m12, m13)
            } else {
                y = PI / 2
                z = atan2(-m12, -m13)
            }
        } else {
            y = asin(m31)
            // y comes from asin over (-1, 1), so it lies in (-π/2, π/2) and cosY > 0. Dividing
            // both atan2 arguments by cosY therefore rescales them without changing the angle.
            val cosY = cos(y)
            z = atan2(m32 / cosY, m33 / cosY)
            x = atan2(m21 / cosY, m11 / cosY)
        }

        return Vector3(z, y, x)
    }

    companion object {
        fun identity(): Matrix3 {
            return Matrix3()
        }

        /**
         * Rotates about the z axis by roll radians.
         */
        fun rotateRoll(roll: Double): Matrix3 {
            val cosRoll = cos(roll)
            val sinRoll = sin(roll)

            return Matrix3(
                cosRoll,
                -sinRoll,
                0.0,
                sinRoll,
                cosRoll,
                0.0,
                0.0,
                0.0,
                1.0
            )
        }

        /**
         * Rotates about the y axis, with sin at (1, 3) and -sin at (3, 1). For example,
         * rotateYaw(π/2) maps (0, 0, 1) to (1, 0, 0).
         */
        fun rotateYaw(yaw: Double): Matrix3 {
            val cosYaw = cos(yaw)
            val sinYaw = sin(yaw)

            return Matrix3(
                cosYaw,
                0.0,
                sinYaw,
                0.0,
                1.0,
                0.0,
                -sinYaw,
                0.0,
                cosYaw
            )
        }

        /**
         * Rotates about the x axis. For example, rotatePitch(π/2) maps (0, 1, 0) to (0, 0, 1).
         */
        fun rotatePitch(pitch: Double): Matrix3 {
            val cosPitch = cos(pitch)
            val sinPitch = sin(pitch)

            return Matrix3(
                1.0,
                0.0,
                0.0,
                0.0,
                cosPitch,
                -sinPitch,
                0.0,
                sinPitch,
                cosPitch
            )
        }
    }

}
