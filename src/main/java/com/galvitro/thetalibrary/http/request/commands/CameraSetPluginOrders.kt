/*
 * Serializable payload wrapping a single ordered list of plugin order strings.
 */
package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

@Serializable
data class CameraSetPluginOrders(
    val pluginOrders: List<String>,
)
