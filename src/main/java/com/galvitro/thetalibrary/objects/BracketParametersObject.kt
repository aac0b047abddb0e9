/*
 * Holds optional exposure settings for a bracket and carries them between Android components
 * through a Parcel; it is also marked for kotlinx and Java serialization. writeToParcel and
 * CREATOR.createFromParcel must handle the seven fields in the same constructor order. Each number
 * is written as a flag and then its value, while the white balance string is written directly.
 */
package com.galvitro.thetalibrary.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class BracketParametersObject(
    val exposureProgram: Int? = null,
    val aperture: Float? = null,
    val shutterSpeed: Double? = null,
    val iso: Int? = null,
    val exposureCompensation: Float? = null,
    val whiteBalance: String? = null,
    val _colorTemperature: Int? = null
) : Parcelable, java.io.Serializable {
    /**
     * Returning 0 means the parcel contains no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Each nullable number is preceded by a 0/1 presence flag.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Field order here must match createFromParcel. Reordering or adding a field on one side
        // shifts every later read.
        if (exposureProgram == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(exposureProgram)
        }

        if (aperture == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(aperture)
        }

        if (shutterSpeed == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(shutterSpeed)
        }

        if (iso == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(iso)
        }

        if (exposureCompensation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(exposureCompensation)
        }

        // No flag is written here because Parcel.writeString accepts null and readString returns
        // it.
        parcel.writeString(whiteBalance)

        if (_colorTemperature == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(_colorTemperature)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BracketParametersObject> = object : Parcelable.Creator<BracketParametersObject> {
            override fun createFromParcel(parcel: Parcel): BracketParametersObject {
                // Arguments are evaluated left to right, so each flag is read before its value. If
                // the flag is 0, the value read is skipped because none was written. For example,
                // when aperture is null, its slot holds only 0, so the next readInt gets
                // shutterSpeed's flag.
                return BracketParametersObject(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            // Parcel uses this to allocate arrays when it reads several objects.
            override fun newArray(size: Int): Array<BracketParametersObject?> {
                return arrayOfNulls(size)
            }
        }
    }
}
