package com.galvitro.mathlibrary.math

/** A 4x4 matrix holding a 3x3 rotation in its upper-left part. */
class Matrix4(private val m: FloatArray) {

    /** Embeds the rotation: row-major m3 becomes the upper-left 3x3, the rest is identity. */
    constructor(m3: Matrix3) : this(m3.toFloat().let {
        floatArrayOf(
            it[0], it[1], it[2], 0f,
            it[3], it[4], it[5], 0f,
            it[6], it[7], it[8], 0f,
            0f, 0f, 0f, 1f
        )
    })

    /** Column-major, as glUniformMatrix4fv expects without transposing. */
    fun toFloatForUniform(): FloatArray {
        val out = FloatArray(16)
        for (row in 0..3) for (col in 0..3) out[col * 4 + row] = m[row * 4 + col]
        return out
    }
}
