/*
 * Serializable parameters for a video conversion command, with all five fields kept as plain
 * strings.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraConvertVideoFormats(
    val codec: String,
    val fileUrl: String,
    val projectionType: String,
    val size: String,
    val topBottomCorrection: String
)
