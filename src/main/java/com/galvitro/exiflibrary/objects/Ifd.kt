/*
 * Holds one image file directory's entries in insertion order and answers each tag lookup by a
 * linear scan, where the first matching entry wins.
 */
package com.galvitro.exiflibrary.objects

import com.galvitro.exiflibrary.values.Tag
import java.nio.ByteBuffer

class Ifd() {

    var nextIfdPointer = 0L
    private val ifdEntryList = mutableListOf<IfdEntry>()

    fun addEntry(ifdEntry: IfdEntry) {
        ifdEntryList.add(ifdEntry)
    }

    fun getIfdEntry(tag: Tag): IfdEntry? {
        ifdEntryList.forEach {
            if (it.tag == tag.getValue()) {
                return it
            }
        }
        return null
    }

    fun getTagValue(tag: Tag): ByteBuffer? {
        ifdEntryList.forEach {
            if (it.tag == tag.getValue()) {
                // A match whose value is null is skipped, so a later entry with the same tag can
                // still answer.
                return it.value ?: return@forEach
            }
        }
        return null
    }

    fun getString(tag: Tag): String? {
        ifdEntryList.forEach {
            if (it.tag == tag.getValue()) {
                // Null values are skipped as above; the text is then decoded from the buffer's
                // whole backing array.
                val value = it.value ?: return@forEach
                // Drop NUL terminators/padding from the raw tag bytes
                return String(value.array()).replace("\u0000", "")
            }
        }
        return null
    }
}
