/*
 * Holds one entry's data: name, file URL and size are required, while capture time, location,
 * codec, dimensions, thumbnail, group ids, record time and preview URL are optional.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 * When decoding, only name, fileUrl and size must be present; every other property falls back to
 * its default, which is null except isProcessed, which is false.
 */
@Serializable
data class EntriesObject(
    val name: String,
    val fileUrl: String,
    val size: Float,
    val dateTimeZone: String? = null,
    val dateTime: String? = null,
    val lat: Float? = null,
    val lng: Float? = null,
    val _codec: String? = null,
    val _projectionType: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnail: String? = null,
    val _thumbSize: Int? = null,
    val _intervalCaptureGroupId: String? = null,
    val _compositeShootingGroupId: String? = null,
    val _autoBracketGroupId: String? = null,
    val _recordTime: Int? = null,
    val isProcessed: Boolean = false,
    val previewUrl: String? = null,
)
