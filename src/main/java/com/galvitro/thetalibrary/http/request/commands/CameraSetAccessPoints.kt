/*
 * Carries one access point's settings for serialization; only ssid is required, and every other
 * field defaults to null.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, fields still at their null default are left out of the encoded
 * output.
 */
@Serializable
data class CameraSetAccessPoints(
    val ssid: String,
    val ssidStealth: Boolean? = null,
    val security: String? = null,
    val password: String? = null,
    val connectionPriority: Int? = null,
    val ipAddressAllocation: String? = null,
    val ipAddress: String? = null,
    val subnetMask: String? = null,
    val defaultGateway: String? = null
)
