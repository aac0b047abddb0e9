/*
 * Resamples a fisheye table under a rotation of the sphere. rotate treats each grid cell as a
 * point on a unit sphere, with columns spanning 0..2π and rows 0..π. It rotates that point and
 * converts it back to normalized (u, v) in [0, 1]. transrateAffineTable then looks up the source
 * table at those coordinates with bilinearFromTable. As a result, each output cell holds the
 * source entry seen from the rotated direction, and the grid size is unchanged.
 */
package com.galvitro.exiflibrary.dualfish.affine

import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.mathlibrary.math.Vector2
import com.galvitro.mathlibrary.math.Vector3
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

internal object AffineTableRotator {
    private const val PI = 3.1415927f
    private const val PI2 = PI * 2
    fun rotate(source: AffineTable, tilt: Vector3): AffineTable {
        // combined rotation matrix built from tilt[1] and tilt[2]
        val rotation = run {
            // Component 0 of tilt is not read, so only components 1 and 2 enter the matrix.
            val angleY = tilt.toFloat()[1].toDouble()
            val angleZ = tilt.toFloat()[2].toDouble()
            val cy = cos(angleY)
            val sy = sin(angleY)
            val cz = cos(angleZ)
            val sz = sin(angleZ)
            Matrix3(cy, sy * sz, sy * cz, 0.0, cz, -sz, -sy, sz * cy, cy * cz)
        }
        val uvList = arrayOfNulls<Vector2>(source.rows * source.cols)
        // These steps make column cols-1 reach u = 2π and row rows-1 reach v = π, so the first and
        // last columns map to the same sphere points.
        val uStep = 1.0f / (source.cols - 1).toFloat()
        val vStep = 1.0f / (source.rows - 1).toFloat()

        for (j in 0 until source.rows) {
            for (i in 0 until source.cols) {
                val u = uStep * PI2 * i.toFloat()
                val v = j.toFloat() * (vStep * PI)
                val sx = sin(v.toDouble()) * cos(u.toDouble())
                val sy = sin(v.toDouble()) * sin(u.toDouble())
                val sz = cos(v.toDouble())
                val p3 = rotation.multi(Vector3(sx.toFloat().toDouble(), sy.toFloat().toDouble(), sz.toFloat().toDouble()))
                var rotU = atan2(p3.y, p3.x).toFloat()
                // Rounding can push z slightly outside [-1, 1], where acos returns NaN.
                var rotV = acos(p3.z.coerceIn(-1.0, 1.0)).toFloat()
                // atan2 returns values in (-π, π], and these loops wrap rotU into [0, 2π) so that
                // u ends in [0, 1). acos already returns [0, π], so rotV ends in [0, 1].
                while (rotU < 0.0f) rotU += PI2
                while (rotU >= PI2) rotU -= PI2
                rotU /= PI2
                while (rotV < 0.0f) rotV += PI
                while (rotV > PI) rotV -= PI
                rotV /= PI
                uvList[j * source.cols + i] = Vector2(rotU.toDouble(), rotV.toDouble())
            }
        }

        val newSource = AffineTable(source.cols, source.rows, uvList)

        return transrateAffineTable(newSource, source)
    }

    private fun transrateAffineTable(
        rotationTable: AffineTable,
        fisheyeAffineTbl: AffineTable
    ): AffineTable {
        val tmpAry = arrayOfNulls<Vector2>(fisheyeAffineTbl.rows * fisheyeAffineTbl.cols)
        for (y in 0 until fisheyeAffineTbl.rows) {
            for (x in 0 until fisheyeAffineTbl.cols) {
                // The rotated (u, v) is a normalized position in the source grid, not an entry
                // index.
                val getPosX = rotationTable[rotationTable.cols * y + x]!!.x
                val getPosY = rotationTable[rotationTable.cols * y + x]!!.y
                val pos = bilinearFromTable(
                    fisheyeAffineTbl,
                    getPosX.toFloat(),
                    getPosY.toFloat()
                )
                tmpAry[rotationTable.cols * y + x] = pos
            }
        }

        return AffineTable(fisheyeAffineTbl.cols, fisheyeAffineTbl.rows, tmpAry)
    }

    private fun bilinearFromTable(afnTbl: AffineTable, xPix: Float, yPix: Float): Vector2 {
        val lastColIndex = afnTbl.cols - 1
        val lastRowIndex = afnTbl.rows - 1
        // Dividing by 1/lastColIndex scales a normalized coordinate to lattice units. With 5
        // columns, 0.6 gives 2.4, so x0 = 2, x1 = 3 and weight_x = 0.4.
        val lattice_x = xPix / (1.0f / lastColIndex)
        val lattice_y = yPix / (1.0f / lastRowIndex)
        val x0 = lattice_x.toInt()
        val y0 = lattice_y.toInt()
        var x1 = x0 + 1
        val y1: Int
        // x1 wraps by lastColIndex rather than cols, so in a 5-column table x0 = 4 pairs with
        // column 1.
        while (lastColIndex < x1) {
            x1 -= lastColIndex
        }
        while (x1 < 0) {
            x1 += lastColIndex
        }
        y1 = y0 + 1
        // When v = 1, y0 is the last row and y1 would fall outside the grid, so y1 is clamped to
        // the last row.
        val y1_adjustedIndex = if (y1 == lastRowIndex + 1) lastRowIndex else y1
        val weight_x = lattice_x - x0
        val weight_y = lattice_y - y0
        val p00 = afnTbl[y0 * afnTbl.cols + x0]!!
        val p01 = afnTbl[y0 * afnTbl.cols + x1]!!
        val p10 = afnTbl[y1_adjustedIndex * afnTbl.cols + x0]!!
        val p11 = afnTbl[y1_adjustedIndex * afnTbl.cols + x1]!!
        val value1 = linearInterpolation(
            p00.x.toFloat(),
            p01.x.toFloat(),
            p10.x.toFloat(),
            p11.x.toFloat(),
            weight_x,
            weight_y
        )
        val value2 = linearInterpolation(
            p00.y.toFloat(),
            p01.y.toFloat(),
            p10.y.toFloat(),
            p11.y.toFloat(),
            weight_x,
            weight_y
        )
        return Vector2(value1.toDouble(), value2.toDouble())
    }

    private fun linearInterpolation(
        value00: Float,
        value01: Float,
        value10: Float,
        value11: Float,
        weight_x: Float,
        weight_y: Float
    ): Float {
        // Blends along x within each row first, then between the two rows by weight_y. For
        // example, corners 0, 10, 20, 30 with weights 0.4 and 0.5 give 4 and 24, then 14.
        val value0 = 1.0f - weight_x
        val value1 = weight_x
        val value2 = value0 * value00 + value1 * value01
        val value3 = value0 * value10 + value1 * value11
        val value = 1.0f - weight_y
        return value * value2 + weight_y * value3
    }
}
