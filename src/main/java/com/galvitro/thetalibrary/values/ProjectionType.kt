package com.galvitro.thetalibrary.values

/** Projection of a video frame. */
enum class ProjectionType(val value: String) {
    EQUIRECTANGULAR("Equirectangular"),
    DUAL_FISHEYE("Dual-Fisheye")
}
