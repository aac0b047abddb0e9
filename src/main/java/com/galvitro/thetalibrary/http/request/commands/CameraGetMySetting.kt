/*
 * Serializable parameters that carry one required, unchangeable mode string.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraGetMySetting (
    val mode: String
) {
}
