/*
 * Holds one state snapshot as a record that kotlinx.serialization can encode and decode.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is missing; a missing nullable field becomes null.
 */
@Serializable
data class StateObjectOSC1(
    val _apiVersion : String,
    val batteryLevel : Float,
    val _batteryState :String,
    val _cameraError: MutableList<String>? = null,
    val _captureStatus: String,
    val _compositeShootingElapsedTime: Int? = null,
    val _latestFileUri: String? = null,
    val _recordableTime: Int,
    val _recordedTime: Int,
    val sessionId: String? = null,
    val storageChanged: String? = null
)
