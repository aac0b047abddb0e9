/*
 * Serializable parameters that carry a required fileUri and an optional _type, which defaults to
 * null.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraGetImage (
    var fileUri: String,
    var _type: String? = null
) {
}
