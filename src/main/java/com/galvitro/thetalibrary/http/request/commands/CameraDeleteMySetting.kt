/*
 * Serializable parameters for deleting a setting, holding only its mode string.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraDeleteMySetting(
    val mode: String
)
