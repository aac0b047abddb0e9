package com.galvitro.convertlibrary.tween.values

/** How a view point is reached: duration and delay (seconds), direction, easing. */
data class AnimationData(
    val duration: Double,
    val direction: AnimationDirection,
    val easingType: TimingFunction,
    val delayTime: Double
)
