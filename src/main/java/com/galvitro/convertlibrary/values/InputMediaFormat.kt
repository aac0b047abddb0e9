package com.galvitro.convertlibrary.values

/** Encoder settings taken from the source clip: bit rate (bit/s) and frame rate (fps). */
class InputMediaFormat(val bitRate: Int, val framerate: Int)
