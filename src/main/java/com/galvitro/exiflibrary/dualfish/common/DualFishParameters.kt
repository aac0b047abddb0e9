package com.galvitro.exiflibrary.dualfish.common

import com.galvitro.exiflibrary.dualfish.accelsensor.AccelSensorStreamEmbedded
import com.galvitro.exiflibrary.dualfish.affine.AffineTable
import com.galvitro.exiflibrary.dualfish.values.Version

/**
 * What a dual-fisheye clip carries for stitching: the camera version, the affine tables of lens A
 * and lens B, and the accelerometer stream for tilt correction.
 */
class DualFishParameters(
    val version: Version,
    val aAffineTable: AffineTable,
    val bAffineTable: AffineTable,
    val accelSensorStreamEmbedded: AccelSensorStreamEmbedded
)
