/*
 * Serializable pairing of a Theta360AccessToken under the key credential with a Theta360User under
 * the key user.
 */
package com.galvitro.thetalibrary.http.response

import com.galvitro.thetalibrary.objects.signin.Theta360AccessToken
import com.galvitro.thetalibrary.objects.signin.Theta360User
import kotlinx.serialization.Serializable

@Serializable
data class SignInResponse(val credential: Theta360AccessToken, val user: Theta360User)
