/*
 * Serializable wrapper for one completion value, a Float with no enforced range.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class ProgressObject(
    val completion: Float
)
