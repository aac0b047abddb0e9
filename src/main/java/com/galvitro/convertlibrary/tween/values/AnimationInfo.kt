package com.galvitro.convertlibrary.tween.values

import com.galvitro.convertlibrary.tween.ViewPoint

/** An animation preset: its projection and view points. */
data class AnimationInfo(
    val projectionType: ProjectionType,
    val viewPoints: List<ViewPoint>
)
