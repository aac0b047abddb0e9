/*
 * Serializable parameters holding a single integer timeout, which is zero when not given.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraStartSession(
    val timeout: Int = 0
)
