package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

/**
 * Only entryCount must be given; continuationToken, detail, sort and startPosition default to
 * null, so callers set only the paging and listing options they need.
 */
@Serializable
data class CameraListAll(
    /**
     * Maximum number range of records to return
     */
    var entryCount: Int,
    /**
     * Token to get continuous records
     */
    var continuationToken: String? = null,
    /**
     * Specifies whether to return attributes in detail or not. true : Return attributes in detail false : Return attributes in brief
     */
    var detail: Boolean? = null,
    /**
     * Specifies the sort order of the file list.
     */
    var sort: String? = null,
    /**
     * The position of the start record
     */
    var startPosition: Int? = null
)
