/*
 * Builds a list of QuaternionData from either a header-prefixed binary block or a flat float
 * array, and returns entries by index. On the binary path SensorDataHeader supplies the unit size,
 * count and byte order, and fixed-size units are cut from the bytes after a 16-byte header.
 */
package com.galvitro.exiflibrary.correction

import com.galvitro.lib.rexif.entity.SensorDataHeader
import java.nio.ByteBuffer

import timber.log.Timber

class QuaternionSensorData {
    private val header: SensorDataHeader?
    private val quaternionDataList : MutableList<QuaternionData>

    constructor(rawData: ByteArray) {
        quaternionDataList = ArrayList()
        Timber.d("rawData size = " + rawData.size)
        header = SensorDataHeader(rawData)
        val wrap = ByteBuffer.wrap(rawData)
        val unitSize = header!!.unitSize
        val count = header!!.count
        // Counts the whole units that fit after the header; the loop reads the smaller of this and
        // count. Example: 88 bytes with unitSize 24 gives (88-16)/24 = 3, so a count of 5 still
        // yields 3 entries. A non-positive unitSize reads nothing.
        val available = if (unitSize.toInt() > 0) (rawData.size - SENSOR_DATA_HEADER_SIZE) / unitSize.toInt() else 0

        var i = 0
        while (i < count && i < available) {
            val data = ByteArray(unitSize.toInt())
            // Units sit back to back from offset 16, and each one is decoded with the header's
            // byte order.
            wrap.position(i * unitSize + SENSOR_DATA_HEADER_SIZE)
            wrap[data]
            val quaternionData = QuaternionData(data, header!!.byteOrder)
            quaternionDataList.add(quaternionData)
            i++;
        }
    }

    constructor(floatArray: FloatArray) {
        quaternionDataList = ArrayList()
        Timber.d("floatArray size = " + floatArray.size)
        header = null
        // Floats are taken four at a time as w, x, y, z with timestamp 0. Leftover floats are
        // dropped, so 10 floats give 2 entries.
        val count = floatArray.size / 4
        var i = 0
        while (i < count) {
            val quaternionData = QuaternionData(
                floatArray[i * 4],
                floatArray[i * 4 + 1],
                floatArray[i * 4 + 2],
                floatArray[i * 4 + 3],
                0
            )
            quaternionDataList.add(quaternionData)
            i++
        }
    }

    fun getData(index: Int): QuaternionData? {
        // An index past the end returns null, but a negative index still reaches the list and
        // throws.
        return if (index < quaternionDataList.size) quaternionDataList[index] else null
    }

    companion object {
        private const val SENSOR_DATA_HEADER_SIZE = 16
    }
}
