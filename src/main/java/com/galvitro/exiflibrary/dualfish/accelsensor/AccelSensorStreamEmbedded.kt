/*
 * Parses a block of accelerometer records, smooths them, and turns an averaged gravity reading
 * into a tilt-correction rotation matrix. load must run first: it decodes the 48-byte header and
 * 12-byte records through the inner classes, replaces each axis with its smoothed value, and
 * scores the samples to set reverseVdst. acquireTiltMatrix then maps a frame to a window of raw
 * samples and averages their corrected vectors from axis. It rotates that vector onto a vertical
 * target and adds a fixed roll of -π/2. Except in the -3 and -2 cases, these calls dereference
 * header and throw if load has not run.
 */
package com.galvitro.exiflibrary.dualfish.accelsensor

import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.mathlibrary.math.Vector3
import kotlin.math.PI
import kotlin.math.sqrt

class AccelSensorStreamEmbedded {
    /**
     * Holds the records from the last load; once load finishes, their x, y and z are the smoothed
     * values, not the raw ones.
     */
    private var rawData : MutableList<TAccelSensorInfo> = mutableListOf()
    /**
     * Shifts both ends of the averaging window in axisWithOversampleRatio; nothing in this class
     * changes it from 0.
     */
    private var offset = 0
    private var header: TISPAccelSensorInfoHead? = null
    /**
     * Sums of sideRate over near-vertical samples whose y is positive or negative. load compares
     * them to set reverseVdst, which picks +Y instead of -Y as the rotation target.
     */
    private var positiveScore = 0f
    private var negativeScore = 0f
    private var reverseVdst = false

    fun count(): Int {
        return rawData.size
    }

    fun load(data: ByteArray): Boolean {
        header = TISPAccelSensorInfoHead(data)
        if (header == null) return false

        // Caps the record count at the number of whole 12-byte records in the body and floors it
        // at 0. For example, a 100-byte body allows 8 records even if the header claims 10.
        val entries = header!!.entries.coerceIn(0, header!!.body.size / 12)

        val xRaw = ShortArray(entries)
        val yRaw = ShortArray(entries)
        val zRaw = ShortArray(entries)

        rawData.clear()

        for (i in 0 until entries) {
            val subi = ByteArray(12)
            System.arraycopy(header!!.body, i * 12, subi, 0, subi.size)
            val accel = TAccelSensorInfo(subi)
            rawData.add(accel)

            // take intermediate values for smoothing
            xRaw[i] = accel.x
            yRaw[i] = accel.y
            zRaw[i] = accel.z
        }

        // perform smoothing
        val xSmooth = FilterForAccAndGap.filterForAcc(xRaw)
        val ySmooth = FilterForAccAndGap.filterForAcc(yRaw)
        val zSmooth = FilterForAccAndGap.filterForAcc(zRaw)

        for (i in 0 until entries) {
            // Smoothed values overwrite the record fields after narrowing through
            // toInt().toShort(); an Int outside the Short range wraps.
            rawData[i].x = xSmooth[i].toInt().toShort()
            rawData[i].y = ySmooth[i].toInt().toShort()
            rawData[i].z = zSmooth[i].toInt().toShort()
        }

        // Reset here so that a second load does not add to the previous stream's scores.
        positiveScore = 0f
        negativeScore = 0f
        reverseVdst = false

        if (rawData.isNotEmpty()) {
            for (i in rawData.indices) {
                val vSrc = axis(i)
                val score = sideRate(vSrc)
                // A score above 2 means the horizontal (x, z) share of the unit vector is below
                // 0.5, so only samples within 30° of the y axis count. Example: (0, 10, 0) adds
                // 100000 to positiveScore, while (3, 4, 0) scores 1/0.6 ≈ 1.67 and is skipped.
                if (score > 2) {
                    if (vSrc.y > 0) {
                        positiveScore += score
                    }
                    if (vSrc.y < 0) {
                        negativeScore += score
                    }
                }
            }
        }

        // possible upside down
        if (positiveScore > negativeScore)
            // When +y carries more weight, tiltMatrix0WithAxis targets +Y and then adds a roll of
            // π.
            reverseVdst = true

        // True only when every record the header claimed was present. The records are kept even
        // when this is false, for example with a truncated body or a negative count.
        return header!!.entries == rawData.size
    }

    fun getBaseRate(): Int {
        // Throws NullPointerException if load has not run.
        return header!!.baseRate
    }

    /**
     * Rearranges the elements of acquireTiltMatrix's result into another axis order, negating
     * those taken from tilt[6], tilt[0] and tilt[3].
     */
    fun acquireTiltMatrixForPlay(frameIndex: Int, tiltAdjustFrameIndex: Int, smoothRange: Int): Matrix3 {
        // Built from the same matrix acquireTiltMatrix returns, so its -3 and -2 cases also apply
        // here.
        val tilt = acquireTiltMatrix(frameIndex, tiltAdjustFrameIndex, smoothRange).toFloat()
        return Matrix3(floatArrayOf(tilt[8], tilt[2], tilt[5], tilt[7], tilt[1], tilt[4], -tilt[6], -tilt[0], -tilt[3]))
    }

    fun acquireTiltMatrix(frameIndex: Int, tiltAdjustFrameIndex: Int, smoothRange: Int): Matrix3 {
        // -3 gives the identity and -2 gives only the fixed -π/2 roll; neither reads any samples.
        // Any other negative value tracks the current frameIndex, while a value of 0 or more pins
        // the tilt to that one frame.
        return if (tiltAdjustFrameIndex == -3) { // no tilt correction
            Matrix3.identity()
        } else if (tiltAdjustFrameIndex == -2) {
            identityShiftedN180()
        } else {
            // smoothRange is the half-width, in raw samples, of the window averaged around the
            // mapped frame.
            tiltMatrix0WithAxisShiftedN180(axisWithOversampleRatio(if (tiltAdjustFrameIndex >= 0) tiltAdjustFrameIndex else frameIndex, smoothRange))
        }
    }

    private fun sideRate(vSrc: Vector3): Float {
        val vn = vSrc.divide(vSrc.length())
        val cc = sqrt(vn.x * vn.x + vn.z * vn.z).toFloat()
        // The horizontal part is floored at 1e-5, so a vector lying exactly along y scores 100000
        // instead of dividing by zero.
        return 1.0f / when {
            cc < 1e-5f -> {
                1e-5f
            }
            else -> {
                cc
            }
        }
    }

    private fun axis(rawIndex: Int): Vector3 {
        var frameIndex = rawIndex

        var vOut = Vector3(0.0, 0.0, 0.0)
        // With no records this returns the zero vector, which tiltMatrix0WithAxis turns into the
        // identity.
        if (rawData.size == 0) {
            return vOut
        }
        // Out-of-range indices clamp to the first or last record instead of throwing.
        if (frameIndex < 0) {
            frameIndex = 0
        } else if (frameIndex >= rawData.size) {
            frameIndex = rawData.size - 1
        }

        // Header offsets are added to every axis before any other correction.
        val x = (rawData[frameIndex].x.toFloat() + header!!.offsetX).toDouble()
        val y = (rawData[frameIndex].y.toFloat() + header!!.offsetY).toDouble()
        var z = (rawData[frameIndex].z.toFloat() + header!!.offsetZ).toDouble()
        vOut = when (header!!.flgZeroG > 0) {
            true -> {
                // zero-g correction by temperature
                val temp = rawData[frameIndex].thermo * header!!.revisionScale
                // Every term is an Int, so both divisions by ADJ_COEFFICIENT (100) truncate.
                // Example: thermo 300, revisionScale 10 and revisionOffset 500 give zerog 3500/100
                // = 35. With zAxisScale 200, z then changes by 200*(25-35)/100*16 = -320.
                val zerog = (temp + header!!.revisionOffset) / ADJ_COEFFICIENT
                z += (header!!.zAxisScale * (25 - zerog) / ADJ_COEFFICIENT * 16).toFloat()
                Vector3(x, y, z)
            }
            else -> {
                Vector3(x, y, z)
            }
        }
        return vOut
    }

    private fun tiltMatrix0WithAxis(vSrc: Vector3): Matrix3 {
        // Normally rotates onto (0, -1, 0). A stream judged upside down targets (0, 1, 0) instead
        // and is then multiplied by a roll of π.
        return if(!reverseVdst) {
            tiltMatrix0WithAxis(vSrc, Vector3(0.0, -1.0, 0.0))
        } else {
            tiltMatrix0WithAxis(vSrc, Vector3(0.0, 1.0, 0.0)).multi(Matrix3.rotateRoll(PI))
        }
    }

    // vSrcOrg : SRC Vector (xz Axis exchanged before use)
    // vDst : DST Vector
    private fun tiltMatrix0WithAxis(vSrcOrg: Vector3, vDst: Vector3): Matrix3 {
        var rotation = Matrix3.identity()

        // A source shorter than 0.0001 has no usable direction, so the identity is returned.
        if (vSrcOrg.length() < 0.0001) {
            return rotation
        }

        val v0 = Vector3(vSrcOrg.z, vSrcOrg.y, vSrcOrg.x) // Must exchange xz
        val vSrc = v0.divide(v0.length())

        val v1 = vSrc.cross(vDst)
        // Parallel or opposite vectors have a near-zero cross product and also return the
        // identity, so an exactly opposite source is not flipped.
        if (v1.length() < 0.0001) {
            return rotation
        }
        val vn = v1.divide(v1.length())
        // Every shown call passes unit vectors, so cc is 1 here.
        val cc = (vSrc.length() * vDst.length()).toFloat()
        val cosT = vSrc.dot(vDst).toFloat() / cc        // cos
        val sinT = vSrc.cross(vDst).length().toFloat() / cc  // sin
        // Applies Rodrigues' formula cos·I + sin·[n]× + (1−cos)·n·nᵀ, listed row by row. Example:
        // v0 (1, 0, 0) to (0, -1, 0) gives n (0, 0, -1), cos 0 and sin 1, and so rows (0, 1, 0),
        // (-1, 0, 0), (0, 0, 1), which map (1, 0, 0) to (0, -1, 0).
        rotation = Matrix3(
                vn.x * vn.x * (1.0f - cosT) + cosT,
                vn.x * vn.y * (1.0f - cosT) - vn.z * sinT, vn.z * vn.x * (1.0f - cosT) + vn.y * sinT,
                vn.x * vn.y * (1.0f - cosT) + vn.z * sinT, vn.y * vn.y * (1.0f - cosT) + cosT, vn.y * vn.z * (1.0f - cosT) - vn.x * sinT,
                vn.z * vn.x * (1.0f - cosT) - vn.y * sinT, vn.y * vn.z * (1.0f - cosT) + vn.x * sinT, vn.z * vn.z * (1.0f - cosT) + cosT
        )

        return rotation
    }

    private fun tiltMatrix0WithAxisShiftedN180(srcX: Vector3): Matrix3 {
        val dd = tiltMatrix0WithAxis(srcX)
        // PI * -0.5f is -π/2, the same roll that identityShiftedN180 returns on its own.
        val rr = Matrix3.rotateRoll(PI * -0.5f)
        return rr.multi(dd)
    }

    private fun identityShiftedN180(): Matrix3 {
        return Matrix3.rotateRoll(PI * -0.5f)
    }

    private fun axisWithOversampleRatio(dstFrameIndex: Int, range: Int): Vector3 {
        // Frames map to raw samples through oversampleRatio. Example: ratio 4, frame 10, range 2
        // and offset 0 average samples 38..42. With 100 samples, frame 30 maps to 120 and clamps
        // to sample 99 alone.
        val srcFrameIndex = dstFrameIndex * header!!.oversampleRatio
        var chX = Vector3(0.0, 0.0, 0.0)
        var start = srcFrameIndex - range + offset
        if (start < 0) {
            start = 0
        }
        if (start >= rawData.size) {
            start = rawData.size - 1
        }

        var end: Int
        end = srcFrameIndex + range + offset
        if (end >= rawData.size) {
            end = rawData.size - 1
        }
        // Reached only with no records or a window lying wholly before the first sample; the zero
        // vector then yields the identity downstream.
        if (end < 0) {
            return chX
        }

        for (s in start..end) {
            val chL = axis(s)
            chX = chX.add(chL)
        }
        // Divides by the clamped sample count, so windows at the edges are not scaled down by the
        // samples they lack.
        chX = chX.divide((end - start + 1).toDouble())

        return chX
    }

    private fun toRad(i: Float): Float {
        val ret = when {
            i > 1800 -> i - 3600
            else -> i
        } / 1800 * PI.toFloat()
        return ret
    }

    /**
     * A fixed 48-byte header of twelve 4-byte integers, of which those at offsets 4 and 20 are not
     * decoded, followed by the record body. data must be at least 48 bytes for the body size to be
     * non-negative.
     */
    inner class TISPAccelSensorInfoHead(data: ByteArray) {
        var entries = 0
        var revisionScale = 0
        var revisionOffset = 0
        var zAxisScale = 0
        var offsetX = 0
        var offsetY = 0
        var offsetZ = 0
        var flgZeroG = 0
        var baseRate = 0
        var oversampleRatio = 0
        var body: ByteArray

        init {
            val entriesBytes = ByteArray(4)
            val unusedBytesAt4 = ByteArray(4)
            val revisionScaleBytes = ByteArray(4)
            val revisionOffsetBytes = ByteArray(4)
            val zAxisScaleBytes = ByteArray(4)
            val unusedBytesAt20 = ByteArray(4)
            val offsetXBytes = ByteArray(4)
            val offsetYBytes = ByteArray(4)
            val offsetZBytes = ByteArray(4)
            val flgZeroGBytes = ByteArray(4)
            val baseRateBytes = ByteArray(4)
            val oversampleRatioBytes = ByteArray(4)
            body = ByteArray(data.size - (entriesBytes.size + unusedBytesAt4.size + revisionScaleBytes.size
                            + revisionOffsetBytes.size + zAxisScaleBytes.size + unusedBytesAt20.size
                            + offsetXBytes.size + offsetYBytes.size + offsetZBytes.size + flgZeroGBytes.size
                            + baseRateBytes.size + oversampleRatioBytes.size))
            System.arraycopy(data, 0, entriesBytes, 0, entriesBytes.size)
            System.arraycopy(data, 4, unusedBytesAt4, 0, unusedBytesAt4.size)
            System.arraycopy(data, 8, revisionScaleBytes, 0, revisionScaleBytes.size)
            System.arraycopy(data, 12, revisionOffsetBytes, 0, revisionOffsetBytes.size)
            System.arraycopy(data, 16, zAxisScaleBytes, 0, zAxisScaleBytes.size)
            System.arraycopy(data, 20, unusedBytesAt20, 0, unusedBytesAt20.size)
            System.arraycopy(data, 24, offsetXBytes, 0, offsetXBytes.size)
            System.arraycopy(data, 28, offsetYBytes, 0, offsetYBytes.size)
            System.arraycopy(data, 32, offsetZBytes, 0, offsetZBytes.size)
            System.arraycopy(data, 36, flgZeroGBytes, 0, flgZeroGBytes.size)
            System.arraycopy(data, 40, baseRateBytes, 0, baseRateBytes.size)
            System.arraycopy(data, 44, oversampleRatioBytes, 0, oversampleRatioBytes.size)
            System.arraycopy(data, 48, body, 0, body.size)
            entries = byteToSInt(entriesBytes, 0)
            revisionScale = byteToSInt(revisionScaleBytes, 0)
            revisionOffset = byteToSInt(revisionOffsetBytes, 0)
            zAxisScale = byteToSInt(zAxisScaleBytes, 0)
            offsetX = byteToSInt(offsetXBytes, 0)
            offsetY = byteToSInt(offsetYBytes, 0)
            offsetZ = byteToSInt(offsetZBytes, 0)
            flgZeroG = byteToSInt(flgZeroGBytes, 0)
            baseRate = byteToSInt(baseRateBytes, 0)
            oversampleRatio = byteToSInt(oversampleRatioBytes, 0)
        }
    }

    /**
     * One 12-byte record: signed x, y and z at offsets 0, 2 and 4, unsigned geom at 6 and signed
     * thermo at 8. Bytes 10 and 11 are copied but not decoded.
     */
    inner class TAccelSensorInfo(body: ByteArray) {
        var x: Short
        var y: Short
        var z: Short
        private var reserve: Short
        var geom: Int
        var thermo: Short

        init {
            val xBytes = ByteArray(2)
            val yBytes = ByteArray(2)
            val zBytes = ByteArray(2)
            val geomBytes = ByteArray(2) // Accelerometer data geom
            val thermoBytes = ByteArray(2) // Thermometer data
            val reservedBytes = ByteArray(2)
            System.arraycopy(body, 0, xBytes, 0, xBytes.size)
            System.arraycopy(body, 2, yBytes, 0, yBytes.size)
            System.arraycopy(body, 4, zBytes, 0, zBytes.size)
            System.arraycopy(body, 6, geomBytes, 0, geomBytes.size)
            System.arraycopy(body, 8, thermoBytes, 0, thermoBytes.size)
            System.arraycopy(body, 10, reservedBytes, 0, reservedBytes.size)
            reserve = 0
            x = byteToSShort(xBytes, 0)
            y = byteToSShort(yBytes, 0)
            z = byteToSShort(zBytes, 0)
            geom = byteToUShort(geomBytes, 0)
            thermo = byteToSShort(thermoBytes, 0)
        }
    }

    companion object {
        var COEFFICIENT = 10
        /**
         * Computed once, when the companion initializes, giving 100; changing COEFFICIENT later
         * does not update it.
         */
        var ADJ_COEFFICIENT = 1000 / COEFFICIENT
    }
}
