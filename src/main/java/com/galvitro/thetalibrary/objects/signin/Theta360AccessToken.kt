/*
 * Maps a serialized access token with snake_case keys onto camelCase Kotlin properties.
 */
package com.galvitro.thetalibrary.objects.signin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding matches the SerialName keys, not the property names, so renaming a property keeps the
 * wire format.
 */
@Serializable
data class Theta360AccessToken(
    @SerialName("access_key_id") val accessKeyId: String,
    @SerialName("secret_access_key") val secretAccessKey: String,
    @SerialName("expires_date") val expireDate: Int
)
