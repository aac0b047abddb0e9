/*
 * A serializable record of eleven integer video counts, with a total, two mode counts and eight
 * duration ranges.
 */
package com.galvitro.thetalibrary.objects.firebase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Duration fields read lowercase keys like under20sec, and the others use their Kotlin names; none
 * has a default, so decoding fails if any key is missing.
 */
@Serializable
data class ReleaseCountVideo (
    val all: Int,
    val mySetting: Int,
    val selfTimer: Int,
    @SerialName("under20sec") val under20Sec: Int,
    @SerialName("under40sec") val under40Sec: Int,
    @SerialName("under1min") val under1Min: Int,
    @SerialName("under3min") val under3Min: Int,
    @SerialName("under5min") val under5Min: Int,
    @SerialName("under10min") val under10Min: Int,
    @SerialName("under25min") val under25Min: Int,
    @SerialName("over25min") val over25Min: Int
)
