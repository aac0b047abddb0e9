package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 * ファイル毎の情報
 *
 * // OSC1
 */
@Serializable
data class EntriesObjectOSC1(
    /* 必須項目 */
    val name: String,
    val uri: String,
    val size: Float,

    /* 可能な限り見つけるリスト */
    val dateTimeZone: String? = null,
    val dateTime: String? = null,
    val lat: Float? = null,
    val lng: Float? = null,
    val width: Int? = null,
    val height: Int? = null,

    /* インターバルやブラケット合成用 */
    val _intervalCaptureGroupId: String? = null,
    val _compositeShootingGroupId: String? = null,
    val _autoBracketGroupId: String? = null,

    /* 動画関連 */
    val recordTime: Int? = null
)
