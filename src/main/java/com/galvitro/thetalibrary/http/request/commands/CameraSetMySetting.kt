package com.galvitro.thetalibrary.http.request.commands

import com.galvitro.thetalibrary.objects.Options
import kotlinx.serialization.Serializable

/**
 * mode    [String]    現在のモード
 * options [Object]    設定値のリスト。[Option Name](Option Nameの項目を参照)と値のペアを持つ
 */

@Serializable
data class CameraSetMySetting(
    val mode: String, // MA
    val options: Options, // MO
)
