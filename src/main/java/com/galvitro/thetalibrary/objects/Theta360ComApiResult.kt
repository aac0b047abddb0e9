/*
 * Five required string fields; kotlinx.serialization uses property names as keys, including
 * created_at verbatim.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class Theta360ComApiResult(
    val id: String,
    val source: String,
    val note: String,
    val privacy: String,
    val created_at: String,
)
