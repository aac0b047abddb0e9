/*
 * Holds a uri and its required flag, serializable with kotlinx.serialization.
 */
package com.galvitro.thetalibrary.objects.signin

import kotlinx.serialization.Serializable

@Serializable
data class MetaData(
    val uri: String,
    val required: Boolean
)
