package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/** The range the camera accepts for _shutterVolume. */
@Serializable
data class ShutterVolumeObject(
    var minShutterVolume: Int? = null,
    var maxShutterVolume: Int? = null
) : java.io.Serializable
