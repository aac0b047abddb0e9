/*
 * Serializable parameters that carry a list of option names and an optional sessionId, which
 * defaults to null.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraGetOptions(
    val optionNames: List<String>,
    val sessionId: String? = null,
)
