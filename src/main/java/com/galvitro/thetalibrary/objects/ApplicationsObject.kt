/*
 * Holds the state and settings of one plugin (names, version, type, run, boot and web-server
 * flags, exit status, message) and carries it across Android parcels, while the @Serializable
 * annotation also lets kotlinx.serialization encode it. writeToParcel and CREATOR.createFromParcel
 * must handle the fields in the same order, so a change to either needs the same change in the
 * other.
 */
package com.galvitro.thetalibrary.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationsObject(
        var pluginName: String? = null,// Plugin name
        var packageName: String? = null,// Package name
        var version: String? = null,// Version of plugin
        var type: String? = null,// Plugin type
        var running: Boolean? = false,// Running status

        var foreground: Boolean? = false,// Foreground status
        var boot: Boolean? = false,// Start at boot
        var force: Boolean? = false,// Force installation
        var bootOptions: String? = null,// Boot option at the time of launch
        var webServer: Boolean? = false,// Whether the plugin has a web server or not
        var exitStatus: String? = null,// Exit status
        var message: String? = null// Error message if something is wrong
) : Parcelable {
    companion object {
        // Nullable booleans are written as a presence flag followed by the value
        @JvmField
        val CREATOR: Parcelable.Creator<ApplicationsObject> = object : Parcelable.Creator<ApplicationsObject> {
            // Arguments are evaluated left to right, so the reads follow constructor order: four
            // strings, four flag-prefixed booleans, bootOptions, webServer, exitStatus, message.
            // For example, running = true is read as ints 1 then 1, and null as a single 0 with no
            // second int consumed.
            override fun createFromParcel(parcel: Parcel): ApplicationsObject {
                return ApplicationsObject(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0)
                            null
                        else
                            parcel.readInt() != 0,
                        if (parcel.readInt() == 0)
                            null
                        else
                            parcel.readInt() != 0,
                        if (parcel.readInt() == 0)
                            null
                        else
                            parcel.readInt() != 0,
                        if (parcel.readInt() == 0)
                            null
                        else
                            parcel.readInt() != 0,
                        parcel.readString(),
                        if (parcel.readInt() == 0)
                            null
                        else
                            parcel.readInt() != 0,
                        parcel.readString(),
                        parcel.readString()
                )
            }

            // Only allocates an empty array of the requested size for the Parcelable framework; no
            // parcel data is read here.
            override fun newArray(size: Int): Array<ApplicationsObject?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes exactly the sequence createFromParcel reads, so a reordered or skipped write would
     * shift every later field when the parcel is read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(pluginName)
        out.writeString(packageName)
        out.writeString(version)
        out.writeString(type)
        // Copying the mutable property to a local allows the smart cast to Boolean in the else
        // branch, which a var property would not permit.
        val running = this.running
        if (running == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1);
            out.writeInt(if (running) 1 else 0);
        }
        val foreground = this.foreground
        if (foreground == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1);
            out.writeInt(if (foreground) 1 else 0);
        }
        val boot = this.boot
        if (boot == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1);
            out.writeInt(if (boot) 1 else 0);
        }
        val force = this.force
        if (force == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1);
            out.writeInt(if (force) 1 else 0);
        }

        // bootOptions sits between force and webServer to match its constructor position, which is
        // where createFromParcel expects it.
        out.writeString(bootOptions)

        val webServer = this.webServer
        if (webServer == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1);
            out.writeInt(if (webServer) 1 else 0);
        }
        out.writeString(exitStatus)
        out.writeString(message)
    }
}
