/*
 * Holds one Wi-Fi access point's settings, serializable with kotlinx.serialization and passable
 * between Android components as a Parcelable. writeToParcel writes the fields in a fixed order,
 * and CREATOR reads them back in exactly that order, so any change to one must be mirrored in the
 * other.
 */
package com.galvitro.thetalibrary.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class AccessPointsObject (
        val ssid: String,
        val ssidStealth: Boolean? = null,
        val security: String? = null,
        val password: String? = null,
        var connectionPriority: Int? = null,
        val ipAddressAllocation: String? = null,
        val ipAddress: String? = null,
        val subnetMask: String? = null,
        val defaultGateway: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The ssid is non-null, so it is written without a flag; the reader asserts non-null with
        // !!.
        parcel.writeString(ssid)
        // Nullable values are written as a presence flag followed by the value
        if (ssidStealth == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            // The reader treats any nonzero int as true.
            parcel.writeInt(if (ssidStealth) 1 else 0)
        }
        parcel.writeString(security)
        parcel.writeString(password)
        if (connectionPriority == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            // The !! is needed because connectionPriority is a var, so Kotlin cannot smart-cast it
            // after the null check.
            parcel.writeInt(connectionPriority!!)
        }
        parcel.writeString(ipAddressAllocation)
        parcel.writeString(ipAddress)
        parcel.writeString(subnetMask)
        parcel.writeString(defaultGateway)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AccessPointsObject> {
            override fun createFromParcel(parcel: Parcel): AccessPointsObject {
                return AccessPointsObject(
                        parcel.readString()!!,
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<AccessPointsObject?> {
                return arrayOfNulls(size)
            }
        }
    }
}
