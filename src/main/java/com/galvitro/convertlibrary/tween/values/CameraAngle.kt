package com.galvitro.convertlibrary.tween.values

import com.galvitro.mathlibrary.math.Vector2

/** The camera of a view point: position in the view, angle of view, rotation (radians: x longitude, y latitude). */
data class CameraAngle(
    val posXInView: Double,
    val posYInView: Double,
    val angleOfView: Double,
    var rotation: Vector2
)
