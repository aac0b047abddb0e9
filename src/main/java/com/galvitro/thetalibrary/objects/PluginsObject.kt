/*
 * Holds a plugin's identity (name, package, version, type), its state flags, boot options, exit
 * status and message, and can be serialized with kotlinx.serialization or passed through an
 * Android Parcel. writeToParcel and CREATOR.createFromParcel form a pair that must read and write
 * the fields in the same order. Each nullable Boolean uses a presence marker so that null survives
 * the round trip.
 */
package com.galvitro.thetalibrary.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class PluginsObject(
    var pluginName: String? = null,
    val packageName: String? = null,
    val version: String? = null,
    val type: String? = null,
    val running: Boolean? = false,
    val foreground: Boolean? = false,
    val boot: Boolean? = false,
    val force: Boolean? = false,
    val bootOptions: String? = null,
    val webServer: Boolean? = false,
    val exitStatus: String? = null,
    val message: String? = null
) : Parcelable {

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(pluginName)
        out.writeString(packageName)
        out.writeString(version)
        out.writeString(type)
        // Writes a marker of 0 for null, or 1 followed by the value as 1 or 0. For example,
        // running=false writes 1 then 0, and running=null writes only 0.
        running?.let {
            out.writeInt(1)
            out.writeInt(if (running) 1 else 0)
        } ?: run { out.writeInt(0) }
        foreground?.let {
            out.writeInt(1)
            out.writeInt(if (foreground) 1 else 0)
        } ?: run { out.writeInt(0) }
        boot?.let {
            out.writeInt(1)
            out.writeInt(if (boot) 1 else 0)
        } ?: run { out.writeInt(0) }
        force?.let {
            out.writeInt(1)
            out.writeInt(if (force) 1 else 0)
        } ?: run { out.writeInt(0) }
        // bootOptions is written between force and webServer, so the reader must take it at that
        // same spot.
        out.writeString(bootOptions)
        webServer?.let {
            out.writeInt(1)
            out.writeInt(if (webServer) 1 else 0)
        } ?: run { out.writeInt(0) }
        out.writeString(exitStatus)
        out.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PluginsObject> = object : Parcelable.Creator<PluginsObject> {
            override fun createFromParcel(parcel: Parcel): PluginsObject {
                // The arguments are positional, so their read order must match both the
                // constructor's declaration order and writeToParcel's write order.
                return PluginsObject(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    when (parcel.readInt()) {
                        // A marker of 0 means no value int follows. Any other marker makes the
                        // next int the Boolean value.
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    parcel.readString(),
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    parcel.readString(),
                    parcel.readString()
                )
            }

            // Returns an array of the requested size filled with nulls.
            override fun newArray(size: Int): Array<PluginsObject?> {
                return arrayOfNulls(size)
            }
        }
    }
}
