/*
 * Carries a token, its secret and two name strings, kotlinx-serializable.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class TwitterItem(
    val token: String,
    val tokenSecret: String,
    val screenName: String,
    val name: String
)
