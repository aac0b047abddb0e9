package com.galvitro.thetalibrary.http.request.commands

import com.galvitro.thetalibrary.objects.Options
import kotlinx.serialization.Serializable

/**
 * options OBJ      Option List                Setting value list with pair of [Option Name](refer to Option Name section) and value.
 * sessionId string Session Id                 Id of session
 */

@Serializable
data class CameraSetOptions(
  val options: Options, // MO
  val sessionId: String? = null,
)
