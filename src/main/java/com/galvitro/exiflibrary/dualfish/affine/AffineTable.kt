/*
 * Parses a byte array into a grid of 2D points. The array starts with an 8-byte header whose bytes
 * 4–5 and 6–7 give the column and row counts. After it come 8-byte entries, each holding two
 * 4-byte values for u and v. Callers read entries by flat index y * cols + x.
 */
package com.galvitro.exiflibrary.dualfish.affine

import com.galvitro.exiflibrary.dualfish.accelsensor.byteToSInt
import com.galvitro.exiflibrary.dualfish.accelsensor.byteToSShort
import com.galvitro.mathlibrary.math.Vector2
import java.io.IOException

class AffineTable(val cols: Int, val rows: Int, private val table: Array<Vector2?>) {
    operator fun get(index: Int): Vector2? {
        return table[index]
    }

    companion object {
        private const val HEADER_LENGTH = Int.SIZE_BYTES * 2
        private const val UV_LENGTH = Int.SIZE_BYTES * 2

        @Throws(IOException::class)
        fun fromRowData(bs: ByteArray): AffineTable {
            if (bs.size < HEADER_LENGTH) {
                throw IOException("affine table header is truncated")
            }
            val cols = bs.byteToSShort(Int.SIZE_BYTES)
            val rows = bs.byteToSShort(Int.SIZE_BYTES + Short.SIZE_BYTES)
            val count: Int = (bs.size - HEADER_LENGTH) / UV_LENGTH
            // Rejects negative counts and any grid larger than the entries present, and the Long
            // product cannot overflow. Entries beyond cols*rows are still kept in the table.
            if (cols < 0 || rows < 0 || cols.toLong() * rows.toLong() > count.toLong()) {
                throw IOException("affine table size does not match its data")
            }
            val vectors = mutableListOf<Vector2?>()
            if (count <= 0) {
                return AffineTable(cols.toInt(), rows.toInt(), vectors.toTypedArray())
            }

            for (i in 0 until count) {
                val pos = i * UV_LENGTH + HEADER_LENGTH
                // Each raw value is divided by 256 and truncated toward zero, so 1000 gives 3 and
                // -1000 gives -3.
                val u = (bs.byteToSInt(pos).toDouble() / 256.0f).toInt()
                val v = (bs.byteToSInt(pos + Int.SIZE_BYTES).toDouble() / 256.0f).toInt()
                vectors.add(Vector2(u.toDouble(), v.toDouble()))
            }

            return AffineTable(cols.toInt(), rows.toInt(), vectors.toTypedArray())
        }
    }
}
