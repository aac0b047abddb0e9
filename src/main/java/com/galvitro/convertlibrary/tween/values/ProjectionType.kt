package com.galvitro.convertlibrary.tween.values

/** The projection an animation preset is played in, as the animation file names it. */
enum class ProjectionType(val value: String) {
    MIRROR_BALL("mirror_ball"),
    LITTLE_PLANET("little_planet"),
    FLAT("flat"),
    STRAIGHT("straight");

    companion object {
        /** Unknown names fall back to MIRROR_BALL. */
        fun getFromValue(value: String): ProjectionType = values().firstOrNull { it.value == value } ?: MIRROR_BALL
    }
}
