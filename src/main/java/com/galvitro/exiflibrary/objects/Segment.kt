package com.galvitro.exiflibrary.objects

import com.galvitro.exiflibrary.values.IfdType

/** One IFD of an Exif segment and which IFD it is. */
class Segment(val ifdType: IfdType, val ifd: Ifd)
