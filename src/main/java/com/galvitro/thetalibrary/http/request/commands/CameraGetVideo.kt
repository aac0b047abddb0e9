/*
 * Serializable command parameters: a required file URI and an optional type, defaulting to null.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraGetVideo(
    /**
     * File URL
     */
    var fileUri: String,
    var type: String? = null
)
