package com.galvitro.exiflibrary.objects

/**
 * Where one MP4 box sits: its offset, type, the 32-bit size field (1 when a 64-bit largeSize
 * follows) and its real size.
 */
class BoxSpec(val offset: Long, val type: String, val size: Int, val largeSize: Long)
