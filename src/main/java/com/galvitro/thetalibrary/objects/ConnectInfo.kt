/*
 * Carries an SSID, password and date-time text, both Parcelable for Android and
 * kotlinx-serializable.
 */
package com.galvitro.thetalibrary.objects

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class ConnectInfo(
    var ssid: String, var password: String, var dateTime: String
) : Parcelable
