/*
 * Serializable wrapper holding a mutable list of FirmwareObject entries.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class FirmwareList(
    val firmwares: MutableList<FirmwareObject>
)
