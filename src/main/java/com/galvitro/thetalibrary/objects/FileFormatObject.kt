/*
 * Records a format type, width and height, plus an optional codec that stays mutable after
 * construction.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class FileFormatObject(
    val type: String,
    val width: Int,
    val height: Int,
    var _codec: String? = null,
) : java.io.Serializable
