/*
 * Serializable delete parameters that carry the target files as a list of URL strings.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraDelete(
    val fileUrls: List<String>
)
