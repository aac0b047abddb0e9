/*
 * Serializable holder for a user's id and name strings.
 */
package com.galvitro.thetalibrary.http.response

import kotlinx.serialization.Serializable

@Serializable
data class PostUserResponse(val id: String, val name: String)
