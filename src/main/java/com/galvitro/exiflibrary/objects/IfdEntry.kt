package com.galvitro.exiflibrary.objects

import com.galvitro.exiflibrary.values.DataType
import java.nio.ByteBuffer

/**
 * One IFD entry: where it sits, its tag, type and count, the offset of its value when that does
 * not fit in four bytes, and the value.
 */
class IfdEntry(
    var position: Long,
    var tag: Short,
    var type: DataType,
    var count: Int,
    var offset: Long? = null,
    var value: ByteBuffer? = null
)
