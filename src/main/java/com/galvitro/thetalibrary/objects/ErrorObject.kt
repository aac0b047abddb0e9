/*
 * Serializable error with a text code and message, both required when decoding.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class ErrorObject(
    val code: String,
    val message: String
)
