/*
 * Holds the IFDs read from one Exif segment in the order they were added, and answers lookups by
 * IFD type and tag. Each getter finds the IFD first, then asks it for the tag, and returns null
 * when either is missing. The byte order comes from the TIFF header and falls back to big-endian
 * when there is none.
 */
package com.galvitro.exiflibrary.objects

import com.galvitro.exiflibrary.values.IfdType
import com.galvitro.exiflibrary.values.Tag
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The IFDs read from one Exif segment, looked up by IFD type and tag. */
class ExifSegment(private val tiffHeader: TiffHeader? = null) {

    private val segmentList = mutableListOf<Segment>()

    val byteOrder: ByteOrder
        get() = tiffHeader?.byteOrder ?: ByteOrder.BIG_ENDIAN

    fun addSegment(segment: Segment) {
        segmentList.add(segment)
    }

    /**
     * The first segment of a type wins, so a later segment with the same IFD type is never
     * reached.
     */
    private fun getIfd(ifdType: IfdType): Ifd? = segmentList.firstOrNull { it.ifdType == ifdType }?.ifd

    fun getIfdEntry(ifdType: IfdType, tag: Tag): IfdEntry? = getIfd(ifdType)?.getIfdEntry(tag)

    fun getTagValue(ifdType: IfdType, tag: Tag): ByteBuffer? = getIfd(ifdType)?.getTagValue(tag)

    fun getString(ifdType: IfdType, tag: Tag): String? = getIfd(ifdType)?.getString(tag)
}
