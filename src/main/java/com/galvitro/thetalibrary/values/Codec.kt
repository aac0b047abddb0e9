package com.galvitro.thetalibrary.values

/** Video codecs: H.264/AVC and H.265/HEVC. */
enum class Codec(val value: String) {
    H264("H.264/MPEG-4 AVC"),
    H265("H.265/HEVC")
}
