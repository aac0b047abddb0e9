/*
 * Carries a string and two integer intervals as a kotlinx-serializable value.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class TimeShiftObject(
    val firstShooting: String,
    val firstInterval: Int,
    val secondInterval: Int
)
