/*
 * Serializable holder for one string, kept under the property name _mode.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class ModeObjectObject(
    val _mode: String
)
