/*
 * Decodes little-endian integers from a byte array at a given index. Each reader needs its index
 * plus the following bytes to lie inside the array. The two extension functions forward to the
 * plain functions, and their JVM names keep them from clashing with the plain functions.
 */
package com.galvitro.exiflibrary.dualfish.accelsensor

/** Little-endian readers for the camera's embedded sensor and affine-table data. */

fun byteToSInt(bytes: ByteArray, index: Int): Int {
    // The low three bytes are masked to 0..255. The top byte keeps its sign, so the result is
    // signed: the bytes FF FF FF FF give -1.
    return (bytes[index].toInt() and 0xFF) or
            ((bytes[index + 1].toInt() and 0xFF) shl 8) or
            ((bytes[index + 2].toInt() and 0xFF) shl 16) or
            (bytes[index + 3].toInt() shl 24)
}

/**
 * Returns a signed 16-bit value: the bytes 34 12 give 0x1234, and FF FF give -1.
 */
fun byteToSShort(bytes: ByteArray, index: Int): Short {
    return ((bytes[index].toInt() and 0xFF) or (bytes[index + 1].toInt() shl 8)).toShort()
}

/**
 * Both bytes are masked, so the result stays in 0..65535: the bytes FF FF give 65535, not -1.
 */
fun byteToUShort(bytes: ByteArray, index: Int): Int {
    return (bytes[index].toInt() and 0xFF) or ((bytes[index + 1].toInt() and 0xFF) shl 8)
}

@JvmName("byteArrayToSInt")
fun ByteArray.byteToSInt(index: Int): Int = byteToSInt(this, index)

@JvmName("byteArrayToSShort")
fun ByteArray.byteToSShort(index: Int): Short = byteToSShort(this, index)
