/*
 * Pairs an optional bitmap icon with a label so Android can parcel it; writeToParcel and
 * createFromParcel must handle the same fields in the same order.
 */
package com.galvitro.thetalibrary.objects

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class ShareDialogItem(
    val icon: Bitmap?,
    val label: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(icon, flags)
        parcel.writeString(label)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShareDialogItem> {
        override fun createFromParcel(parcel: Parcel): ShareDialogItem {
            // Reads icon then label, matching the write order; a null label in the parcel throws.
            return ShareDialogItem(
                parcel.readParcelable(ShareDialogItem::class.java.classLoader),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ShareDialogItem?> {
            return arrayOfNulls(size)
        }
    }
}
