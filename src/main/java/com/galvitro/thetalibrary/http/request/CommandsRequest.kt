/*
 * Serializable request body pairing a command name with optional, polymorphically serialized
 * parameters.
 */
package com.galvitro.thetalibrary.http.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class CommandsRequest(
    val name: String,
    @Polymorphic
    val parameters: Any?
)
