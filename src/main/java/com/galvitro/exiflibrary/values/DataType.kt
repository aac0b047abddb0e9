/*
 * Lists the EXIF field types, each with its numeric code and the byte size of one value;
 * getFromValue maps a code read from a file back to its entry, returning null for a null or
 * unknown code.
 */
package com.galvitro.exiflibrary.values

/**
 * EXIF data type
 */
enum class DataType(private val type: Short, private val length: Int) {
    BYTE(1, 1),
    ASCII(2, 1),
    SHORT(3, 2),
    LONG(4, 4),
    RATIONAL(5, 8),
    SBYTE(6, 1),
    UNDEFINED(7, 1),
    SSHORT(8, 2),
    SLONG(9, 4),
    SRATIONAL(10, 8),
    FLOAT(11, 4),
    DFLOAT(12, 8);

    fun getLength() : Int = length
    fun getType() : Short = type

    /**
     * Byte size of count values, e.g. 3 RATIONAL values take 24 bytes.
     */
    fun getLength(count: Int): Int {
        return when (this) {
            BYTE, ASCII, SBYTE, UNDEFINED -> count
            SHORT, SSHORT -> count * 2
            LONG, SLONG, FLOAT -> count * 4
            RATIONAL, SRATIONAL, DFLOAT -> count * 8
        }
    }

    companion object {
        fun getFromValue(value: Short?): DataType? {
            for (dataType in values()) {
                if (value != null) {
                    if (dataType.getType() == value) return dataType
                }
            }
            return null
        }
    }
}
