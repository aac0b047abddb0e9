/*
 * Holds four integer image release counts; none has a default, so each field must be present when
 * decoding.
 */
package com.galvitro.thetalibrary.objects.firebase

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseCountImage(
    val all: Int,
    val mySetting: Int,
    val selfTimer: Int,
    val preset: Int
)
