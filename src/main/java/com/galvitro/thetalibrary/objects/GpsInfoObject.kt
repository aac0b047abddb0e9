/*
 * GPS position that can be passed through both kotlinx serialization and Java serialization.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class GpsInfoObject(
    val lat: Double,
    val lng: Double,
    val _altitude: Double? = null,
    val _dateTimeZone: String? = null,
    @Required
    val _datum: String? = "WGS84"
) : java.io.Serializable
