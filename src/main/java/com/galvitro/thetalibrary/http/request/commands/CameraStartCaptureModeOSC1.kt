/*
 * Serializable parameters pairing a required session id with a nullable mode string.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraStartCaptureModeOSC1(
    val sessionId: String,
    val mode: String?
)
