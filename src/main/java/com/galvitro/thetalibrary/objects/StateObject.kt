/*
 * Holds one state record as a kotlinx-serializable data class, whose serialized keys are the
 * property names exactly as written, leading underscores included.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 * Properties without a default must be present when decoding, or decoding fails; the others become
 * null when absent. Only _captureStatus, _function and _mySettingChanged are var.
 */
@Serializable
data class StateObject(
    val _apiVersion: String,
    val batteryLevel: Float,
    val _batteryState: String,
    val _cameraError: List<String>? = null,
    var _captureStatus: String,
    val _capturedPictures: Int? = null,
    val _compositeShootingElapsedTime: Int? = null,
    var _function: String? = null,
    val _latestFileUri: String? = null,
    val _latestFileUrl: String? = null,
    var _mySettingChanged: Boolean? = null,
    val _pluginRunning: Boolean? = null,
    val _pluginWebServer: Boolean? = null,
    val _recordableTime: Int,
    val _recordedTime: Int,
    val sessionId: String? = null,
    val storageChanged: String? = null,
    val storageUri: String? = null
)
