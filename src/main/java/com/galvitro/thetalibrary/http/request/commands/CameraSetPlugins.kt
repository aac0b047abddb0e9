/*
 * Serializable plugin payload; none of its four fields has a default, so each is required.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraSetPlugins(
    val packageName: String,
    val boot: Boolean,
    val force: Boolean,
    val bootOptions: String,
)
