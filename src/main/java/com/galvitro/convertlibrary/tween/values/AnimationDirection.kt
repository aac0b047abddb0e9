package com.galvitro.convertlibrary.tween.values

/** Which way the camera turns between two view points, as the animation file names it. */
enum class AnimationDirection(val value: String) {
    DIRECTION_UP("up"),
    DIRECTION_DOWN("down"),
    DIRECTION_RIGHT("right"),
    DIRECTION_LEFT("left"),
    DIRECTION_SHORT("short"),
    DIRECTION_LONG("long");

    companion object {
        /** Null for an unknown name. */
        fun getFromDirection(direction: String): AnimationDirection? = values().firstOrNull { it.value == direction }
    }
}
