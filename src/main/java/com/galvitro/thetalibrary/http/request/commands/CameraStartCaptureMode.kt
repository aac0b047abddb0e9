/*
 * Serializable parameters with a nullable mode string and an optional session id defaulting to
 * null.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraStartCaptureMode (
    val _mode: String?,
    val sessionId: String? = null
)
