package com.galvitro.exiflibrary.values

/** The IFDs of an Exif segment. */
enum class IfdType {
    PRIMARY,
    THUMBNAIL,
    EXIF,
    MAKER_NOTE,
    RECEPTOR,
    INTEROP,
    GPS
}
