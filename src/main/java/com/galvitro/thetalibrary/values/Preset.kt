package com.galvitro.thetalibrary.values

/** The preset shooting modes a camera records in its maker note. */
enum class Preset(val value: String) {
    FACE("face"),
    NIGHT_VIEW("nightView"),
    DUAL("lensbylensExposure"),
    ROOM("room")
}
