/*
 * Wraps one nullable session id so kotlinx serialization can encode or decode it.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class SessionId(
    val sessionId: String?
)
