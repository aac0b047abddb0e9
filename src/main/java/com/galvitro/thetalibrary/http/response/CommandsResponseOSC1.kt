/*
 * Holds one decoded command response: a required name and state, plus an optional id, continuation
 * token, progress, results and error.
 */
package com.galvitro.thetalibrary.http.response

import com.galvitro.thetalibrary.objects.ErrorObject
import com.galvitro.thetalibrary.objects.ProgressObject
import com.galvitro.thetalibrary.objects.ResultsObjectOSC1
import kotlinx.serialization.Serializable

/**
 * Optional properties default to null, so JSON that has only name and state still decodes.
 */
@Serializable
data class CommandsResponseOSC1(val name : String,
                                val state : String,
                                val id : String? = null,
                                val continuationToken : String? = null,
                                val progress : ProgressObject? = null,
                                val results : ResultsObjectOSC1? = null,
                                val error : ErrorObject? = null)
