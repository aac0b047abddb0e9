/*
 * Serializable payload holding one required id string and no other fields.
 */
package com.galvitro.thetalibrary.http.request

import kotlinx.serialization.Serializable

@Serializable
data class UpdatesRequest(
    val id: String
)
