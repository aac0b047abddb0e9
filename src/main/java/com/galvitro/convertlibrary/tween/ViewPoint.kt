package com.galvitro.convertlibrary.tween

import com.galvitro.convertlibrary.tween.values.AnimationData
import com.galvitro.convertlibrary.tween.values.CameraAngle

/** A point of an animation: where the camera looks and how it gets there from the point before. */
data class ViewPoint(
    val index: Int = 0,
    val cameraAngle: CameraAngle,
    val animationData: AnimationData
)
