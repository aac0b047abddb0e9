package com.galvitro.thetalibrary.http.response

import kotlinx.serialization.Serializable

/**
 * A body data of this class is the latest status of the camera.
 *
 * @property stateFingerprint Fingerprint is used to determine if the state of the camera is changed.
 *                            When a property is updated, the fingerprint is also updated.
 *                            Therefore you can determine that the previous state and the current state is different when a fingerprint is different.
 * @property throttleTimeout  Parameter related to the latency in response time of state requests.
 */
@Serializable
data class UpdatesResponse(
    val stateFingerprint: String,
    val throttleTimeout: Int
)
