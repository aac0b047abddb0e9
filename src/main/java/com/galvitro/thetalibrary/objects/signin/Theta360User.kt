/*
 * Serializable holder for a user, whose only field is the name.
 */
package com.galvitro.thetalibrary.objects.signin

import kotlinx.serialization.Serializable

@Serializable
data class Theta360User(
    val name: String
)
