package com.galvitro.exiflibrary.objects

import java.nio.ByteOrder

/** The TIFF header of an Exif segment: byte order, identifier (42) and the first IFD's offset. */
class TiffHeader(val byteOrder: ByteOrder, val identifier: Short, val ifdPointer: Int)
