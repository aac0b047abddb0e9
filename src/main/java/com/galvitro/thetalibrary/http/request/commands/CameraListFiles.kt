/*
 * Holds the parameters of a camera list-files command as a kotlinx-serializable data class.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

/**
 * fileType, entryCount and maxThumbSize have no defaults, so every caller must supply them.
 */
@Serializable
data class CameraListFiles(
    var fileType: String,
    var startPosition: Int? = null,
    var _startFileUrl: String? = null,
    var entryCount: Int,
    var maxThumbSize: Int,
    var _detail: Boolean? = null,
    var _sort: String? = null
)
