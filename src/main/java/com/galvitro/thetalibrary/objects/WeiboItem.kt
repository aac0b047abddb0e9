/*
 * Serializable record holding a token, a screen name and a Long expiry time.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class WeiboItem(
    val token : String,
    val screenName : String,
    val mExpiresTime : Long

)
