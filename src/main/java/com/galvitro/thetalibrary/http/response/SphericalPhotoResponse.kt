/*
 * Serializable record holding credentials, an edit-media object and an edit string.
 */
package com.galvitro.thetalibrary.http.response

import com.galvitro.thetalibrary.objects.signin.Credentials
import com.galvitro.thetalibrary.objects.signin.EditMedia
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SphericalPhotoResponse(
    val credentials: Credentials,
    @SerialName("edit-media") val editMedia: EditMedia,
    val edit: String
)
