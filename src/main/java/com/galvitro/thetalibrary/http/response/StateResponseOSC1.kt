/*
 * Pairs a fingerprint string with a StateObjectOSC1 state; only the state type differs from
 * StateResponse.
 */
package com.galvitro.thetalibrary.http.response

import com.galvitro.thetalibrary.objects.StateObjectOSC1
import kotlinx.serialization.Serializable

@Serializable
data class StateResponseOSC1(
    val fingerprint: String,
    var state: StateObjectOSC1
)
