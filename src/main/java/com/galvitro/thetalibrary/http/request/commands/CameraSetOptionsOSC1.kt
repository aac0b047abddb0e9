/*
 * Serializable parameter payload pairing OSC1 options with an optional session id.
 */
package com.galvitro.thetalibrary.http.request.commands

import com.galvitro.thetalibrary.objects.OptionsOSC1
import kotlinx.serialization.Serializable

@Serializable
data class CameraSetOptionsOSC1(
    val options: OptionsOSC1,
    val sessionId: String? = null,
)
