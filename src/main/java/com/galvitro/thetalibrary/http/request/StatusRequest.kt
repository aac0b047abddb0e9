/*
 * Serializable payload with a required id and an optional sessionId defaulting to null.
 */
package com.galvitro.thetalibrary.http.request

import kotlinx.serialization.Serializable

@Serializable
data class StatusRequest(
    val id: String,
    val sessionId: String? = null
)
