/*
 * Metadata for one file, decodable by kotlinx; only fileSize may be missing from the input.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class MetadataObject(
    val dateTime: String,
    val width: Int,
    val fileName: String,
    val fileSize: Float? = null,
    val projectionType: String
)
