/*
 * Turns the A and B fisheye tables of DualFishParameters into mesh buffers. First, normalize moves
 * every entry from photo pixels into a 960-pixel movie space with a version-specific transform,
 * then divides it by 960. For M15, the A table is also resampled through AffineTableRotator.
 * toUVMappingBuffers then lays the grid out as vertices from -1 to 1 and squeezes texture x into
 * one half, with A and B in opposite halves. It also builds row-strip indices and packs everything
 * into buffers.
 */
package com.galvitro.exiflibrary.dualfish.affine

import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.exiflibrary.dualfish.common.UVMappingBuffers
import com.galvitro.exiflibrary.dualfish.values.Version
import com.galvitro.converterlibrary.utils.GLESUtils
import com.galvitro.mathlibrary.math.Vector2
import com.galvitro.mathlibrary.math.Vector3

object AffineTableConverter {
    private const val DUALFISHEYE_MOVIE_X_SCALE = 1.0062893081761006 // 960/(960-6.0)
    /**
     * For M15, A passes true and keeps the unshifted half of the texture. For other versions it
     * passes false and gets the half shifted by 0.5.
     */
    fun getAUVMappingBuffers(params: DualFishParameters): UVMappingBuffers {
        val normalAffineA = normalize(params.aAffineTable, params.version, true)
        return toUVMappingBuffers(
            // M15 tables are rotated before mapping
            if (params.version == Version.M15) {
                AffineTableRotator.rotate(normalAffineA, Vector3(0.0, -1.5707963267948966, 0.0))
            } else {
                normalAffineA
            },
            params.version == Version.M15
        )
    }

    /**
     * The flag is always the inverse of the one getAUVMappingBuffers passes for the same version,
     * so B lands in the other texture half from A.
     */
    fun getBUVMappingBuffers(params: DualFishParameters): UVMappingBuffers {
        return toUVMappingBuffers(
            this.normalize(params.bAffineTable, params.version, false),
            params.version != Version.M15
        )
    }

    /**
     * Needs at least cols*rows non-null entries, since each one is read with !!. The result drops
     * any entries beyond cols*rows.
     */
    private fun normalize(
        affineTable: AffineTable,
        version: Version,
        isAffineA: Boolean
    ): AffineTable {
        val movieMaxPixelLength = 960.0f
        val tmpAry = arrayOfNulls<Vector2>(affineTable.cols * affineTable.rows)
        var aPos = 0
        for (y in 0 until affineTable.rows) {
            for (x in 0 until affineTable.cols) {
                val fishPos = affineTable[aPos]!!
                tmpAry[aPos] = if (version == Version.M15) {
                    if (isAffineA) {
                        transformM15PhotoToMovieA(fishPos).divide(movieMaxPixelLength.toDouble())
                    } else {
                        transformM15PhotoToMovieB(fishPos).divide(movieMaxPixelLength.toDouble())
                    }
                } else {
                    transformSPhotoToMovie(fishPos).divide(movieMaxPixelLength.toDouble())
                }
                ++aPos
            }
        }

        return AffineTable(affineTable.cols, affineTable.rows, tmpAry)
    }

    private fun toUVMappingBuffers(
        normalAffine: AffineTable,
        isANormalTable: Boolean
    ): UVMappingBuffers {
        val colSize = normalAffine.cols - 1
        val rowSize = normalAffine.rows - 1
        val verticesList = mutableListOf<Vector2>()
        val textureList = mutableListOf<Vector2>()
        var posIndex = 0
        for (y in 0 until normalAffine.rows) {
            for (x in 0 until normalAffine.cols) {
                // Positions spread evenly from -1 at the first column or row to +1 at the last.
                // For example, with 5 columns, x = 2 gives 4/4 - 1 = 0.
                val pos = (x * 2).toFloat() / colSize.toFloat() + -1f
                val v = (y * 2).toFloat() / rowSize.toFloat() + -1f
                val fishPos = normalAffine[posIndex]!!
                verticesList.add(Vector2(pos.toDouble(), v.toDouble()))
                // Texture x is halved to fit in [0, 0.5], and when the flag is false it is shifted
                // by 0.5 into the other half.
                if (isANormalTable) {
                    textureList.add(Vector2(fishPos.x / 2, fishPos.y))
                } else {
                    textureList.add(Vector2(fishPos.x / 2 + 0.5, fishPos.y))
                }
                ++posIndex
            }
        }
        // Each row pair y, y+1 yields cols index pairs (lower vertex, upper vertex), plus a
        // repeated first and last index that link one strip to the next. With 3 columns, row 0
        // gives 3, 3,0, 4,1, 5,2, 2. Indices above 32767 wrap when cast to Short.
        val indicies = mutableListOf<Short>()
        val indiciesLength = normalAffine.rows - 1
        if (indiciesLength > 0) {
            for (y in 0 until indiciesLength) {
                val oneOffset = normalAffine.cols * (y + 1)
                indicies.add(oneOffset.toShort())
                val cols = normalAffine.cols
                if (cols > 0) {
                    for (x in 0 until cols) {
                        val pos0 = x + (y + 0) * normalAffine.cols
                        val pos1 = x + oneOffset
                        indicies.add(pos1.toShort())
                        indicies.add(pos0.toShort())
                    }
                }

                indicies.add((normalAffine.cols - 1 + (y + 0) * normalAffine.cols).toShort())
            }
        }

        return this.toUVMappingBuffers(verticesList, textureList, indicies)
    }

    /**
     * Scales by one third, then shifts by 1458/3 - 480 = 6, so a photo coordinate of 1458 maps to
     * 480.
     */
    private fun transformSPhotoToMovie(fishImgPos: Vector2): Vector2 {
        val pictureOrigin = Vector2(1458.0, 1458.0)
        val movieOrigin = Vector2(480.0, 480.0)
        val diff_P_M = pictureOrigin.divide(3.0).subtract(movieOrigin)
        return fishImgPos.divide(3.0).subtract(diff_P_M)
    }

    /**
     * Mirrors x about 1951 and halves both axes. It then subtracts the origin offset
     * ((1952,1932)/2 - 960)/2 = (8,3) and shift1. Finally it subtracts shift2X from x and
     * stretches x by 960/954. For the A side, a photo x of 3 gives 1948/2 - 8 - 6 - 6 = 954, which
     * scales to 960.
     */
    private fun transformM15PhotoToMovie(
        vertex: Vector2,
        shift1: Vector2,
        shift2X: Float
    ): Vector2 {
        val pictureOrigin = Vector2(1952.0, 1932.0)
        val movieOrigin = Vector2(960.0, 960.0)
        val diff_P_M = pictureOrigin.divide(2.0).subtract(movieOrigin).divide(2.0)
        val z_front_center =
            Vector2(pictureOrigin.x - 1.0f - vertex.x, vertex.y)
                .divide(2.0)
                .subtract(diff_P_M)
                .subtract(shift1)
        return Vector2(
            (z_front_center.x - shift2X) * DUALFISHEYE_MOVIE_X_SCALE,
            z_front_center.y
        )
    }

    private fun transformM15PhotoToMovieA(vertex: Vector2): Vector2 {
        val aShift1 = Vector2(6.0, 1.0)
        return transformM15PhotoToMovie(vertex, aShift1, 6.0f)
    }

    private fun transformM15PhotoToMovieB(vertex: Vector2): Vector2 {
        val bShift1 = Vector2(5.0, 1.0)
        return transformM15PhotoToMovie(vertex, bShift1, 0.0f)
    }

    private fun toUVMappingBuffers(
        vertexList: List<Vector2>,
        texcoordList: List<Vector2>,
        indexList: List<Short>
    ): UVMappingBuffers {
        // vertexArray
        val vertexArrayData = FloatArray(vertexList.size * 3)
        // Each vertex gets z = 0, so this array holds three floats per point while the texture
        // array holds two.
        var index = 0
        for (vertex in vertexList) {
            vertexArrayData[index++] = vertex.x.toFloat()
            vertexArrayData[index++] = vertex.y.toFloat()
            vertexArrayData[index++] = 0.0f
        }

        // texCoordArray
        val texCoordArrayData = FloatArray(texcoordList.size * 2)
        index = 0
        for (texCoord in texcoordList) {
            texCoordArrayData[index++] = texCoord.x.toFloat()
            texCoordArrayData[index++] = texCoord.y.toFloat()
        }

        // indexBuffer
        val indexBufferData = ShortArray(indexList.size)
        for (i in indexList.indices) {
            indexBufferData[i] = indexList[i]
        }

        return UVMappingBuffers(
            GLESUtils.makeFloatBuffer(vertexArrayData),
            GLESUtils.makeFloatBuffer(texCoordArrayData),
            GLESUtils.makeShortBuffer(indexBufferData)
        )
    }
}
