/*
 * Serializable width, height and framerate values, all plain integers with no range checks.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class PreviewFormatObject(
    val width: Int,
    val height: Int,
    val framerate: Int
)
