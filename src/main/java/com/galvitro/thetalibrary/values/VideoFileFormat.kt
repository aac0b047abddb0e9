package com.galvitro.thetalibrary.values

/** Video file formats: frame size and codec. */
enum class VideoFileFormat(val size: Size, val codec: Codec) {
    MP4_1920_960_264(Size.FORMAT_2K, Codec.H264),
    MP4_3840_1920_264(Size.FORMAT_4K, Codec.H264),
    MP4_3840_1920_265(Size.FORMAT_4K, Codec.H265),
    MP4_5760_2880_264(Size.FORMAT_5K, Codec.H264),
    MP4_5760_2880_265(Size.FORMAT_5K, Codec.H265),
    MP4_7680_3840_265(Size.FORMAT_7K, Codec.H265);

    companion object {
        /** Returns null for a size and codec pair no format has. */
        fun getFromValue(size: Size, codec: Codec): VideoFileFormat? {
            return values().firstOrNull { it.size == size && it.codec == codec }
        }
    }
}
