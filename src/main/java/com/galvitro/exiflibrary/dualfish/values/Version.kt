package com.galvitro.exiflibrary.dualfish.values

/** The camera generation that wrote a dual-fisheye clip's affine tables. */
enum class Version {
    S,
    M15,
    UNKNOWN
}
