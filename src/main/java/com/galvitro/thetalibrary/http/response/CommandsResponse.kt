/*
 * Describes a command response shape for kotlinx serialization, in which name and state are always
 * required.
 */
package com.galvitro.thetalibrary.http.response

import com.galvitro.thetalibrary.objects.ErrorObject
import com.galvitro.thetalibrary.objects.ProgressObject
import com.galvitro.thetalibrary.objects.ResultsObject
import kotlinx.serialization.Serializable

/**
 * If id, progress, results or error are missing from the input, they decode as null through their
 * defaults.
 */
@Serializable
data class CommandsResponse(
    val name: String,
    val state: String,
    val id: String? = null,
    val progress: ProgressObject? = null,
    val results: ResultsObject? = null,
    val error: ErrorObject? = null
)
