package com.galvitro.thetalibrary.http.request.commands

import kotlinx.serialization.Serializable

/**
 * uuid         Bluetooth address        address string defined by BLE
 */

@Serializable
data class CameraSetBluetoothDevice(
  val uuid: String // MA
)
