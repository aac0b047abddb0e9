package com.galvitro.thetalibrary.http.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable post body whose shareId is written under the key sphere_id, alongside note and
 * privacy strings.
 */
@Serializable
data class PostRequest(
    @SerialName(value = "sphere_id")
    val shareId: String,
    val note: String,
    val privacy: String,
)
