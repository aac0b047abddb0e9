/*
 * Holds one decoded state record; fields with defaults may be missing from the input, the others
 * are required, and only _function and _mySettingChanged can change after creation.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class StateObjectOSC2(
    val _apiVersion: String,
    val batteryLevel: Float,
    val _batteryState: String,
    val _cameraError: List<String>? = null,
    val _captureStatus: String,
    val _capturedPictures: Int? = null,
    val _compositeShootingElapsedTime: Int? = null,
    var _function: String? = null,
    val _latestFileUrl: String? = null,
    var _mySettingChanged: Boolean? = null,
    val _pluginRunning: Boolean? = null,
    val _pluginWebServer: Boolean? = null,
    val _recordableTime: Int,
    val _recordedTime: Int,
    val storageUri: String? = null,
)
