/*
 * Serializable response body pairing a fixed fingerprint string with a replaceable StateObject
 * state.
 */
package com.galvitro.thetalibrary.http.response

import com.galvitro.thetalibrary.objects.StateObject
import kotlinx.serialization.Serializable

@Serializable
data class StateResponse(
    val fingerprint: String,
    var state: StateObject
)
