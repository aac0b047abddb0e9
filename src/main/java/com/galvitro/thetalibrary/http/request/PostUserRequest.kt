/*
 * Serializable payload of a user's name, locale and timezone, all three required.
 */
package com.galvitro.thetalibrary.http.request

import kotlinx.serialization.Serializable

@Serializable
data class PostUserRequest(
    val name: String,
    val locale: String,
    val timezone: String
)
