/*
 * Holds a single serializable result whose nullable fields can carry any mix of entries, file
 * locations, a continuation token, a device name, access points, plugins, applications and nested
 * release counts.
 */
package com.galvitro.thetalibrary.objects

import com.galvitro.thetalibrary.objects.firebase.ReleaseCountDateMonths
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding input that carries only some of these fields leaves
 * the absent ones null instead of failing. Only fileUrls is a val and cannot be reassigned.
 */
@Serializable
data class ResultsObject(
    var options: Options? = null,
    var entries: List<EntriesObject>? = null,
    var fileUri: String? = null,
    var fileUrl: String? = null,
    var totalEntries: Int? = null,
    var continuationToken: String? = null,
    var deviceName: String? = null,
    var _dngFileUrl: String? = null,
    val fileUrls: List<String>? = null,
    var accessPoints: List<AccessPointsObject>? = null,
    var plugins: List<PluginsObject>? = null,
    var applications: List<ApplicationsObject>? = null,
    var pluginOrders: List<String>? = null,
    var _releaseCounts: Map<Int, Map<Int, ReleaseCountDateMonths>>? = null,
)
