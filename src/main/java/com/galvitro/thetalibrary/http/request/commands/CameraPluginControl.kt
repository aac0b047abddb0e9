package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

/**
 * CameraPluginControl command
 */
@Serializable
data class CameraPluginControl(
    val action: String,

    val plugin: String? = null
)
