/*
 * Describes a numeric range by its minimum, maximum and step size.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class BracketNumberObject(
    val minNumber: Int,
    val maxNumber: Int,
    val stepSize: Int
)
