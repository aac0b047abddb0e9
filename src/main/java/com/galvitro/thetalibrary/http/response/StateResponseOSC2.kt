/*
 * Pairs a fingerprint string with a StateObjectOSC2 state; only the state type differs from
 * StateResponse.
 */
package com.galvitro.thetalibrary.http.response

import com.galvitro.thetalibrary.objects.StateObjectOSC2
import kotlinx.serialization.Serializable

@Serializable
data class StateResponseOSC2(
    val fingerprint: String,
    var state: StateObjectOSC2
)
