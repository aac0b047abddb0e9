/*
 * Holds two HTTP port numbers, each defaulting to 80 when absent from decoded data.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class EndPointsObject(
    val httpPort: Int = 80,
    val httpUpdatesPort: Int = 80
)
