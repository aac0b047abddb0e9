/*
 * Serializable record of a post's id, note, privacy setting and two URIs.
 */
package com.galvitro.thetalibrary.http.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing.
 */
@Serializable
data class CreatePostResponse(
    val id: Long,
    val note: String,
    val privacy: String,
    @SerialName("sphere_uri")
    val sphereUri: String,
    @SerialName("thumbnail_uri")
    val thumbnailUri: String
)
