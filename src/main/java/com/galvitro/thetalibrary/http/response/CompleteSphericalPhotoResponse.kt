/*
 * Decodes a response whose single field arrives under the JSON key sphere_id.
 */
package com.galvitro.thetalibrary.http.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompleteSphericalPhotoResponse(
    @SerialName("sphere_id")
    val sphereId: String
)
