package com.galvitro.thetalibrary.objects.firebase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 接続時間ごとの接続数
 */
@Serializable
data class ReleaseCountStream(
    // 全接続数
    val all: Int,
    // 1分未満の接続数
    @SerialName("under1min")
    val under1Min: Int,
    // 1-3分の接続数
    @SerialName("under3min")
    val under3Min: Int,
    // 3-10分の接続数
    @SerialName("under10min")
    val under10Min: Int,
    // 10分以上の接続数
    @SerialName("over10min")
    val over10Min: Int
)
