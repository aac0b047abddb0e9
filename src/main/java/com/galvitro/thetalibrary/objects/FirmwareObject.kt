/*
 * Serializable firmware entry: decoding requires revision and version, while omitted paths or date
 * default to null.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class FirmwareObject(
    val filePath: String? = null,
    val patchFilePath: String? = null,
    val date: String? = null,
    val revision: Int,
    val version: String
)
