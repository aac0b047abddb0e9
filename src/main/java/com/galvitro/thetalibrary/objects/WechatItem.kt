/*
 * Bundles an icon bitmap, a label and a component name into a Parcelable value so it can travel
 * through Android parcels; writeToParcel and CREATOR must keep the same field order.
 */
package com.galvitro.thetalibrary.objects

import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class WechatItem(
    val icon: Bitmap,
    val label: String,
    val componentName: ComponentName
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order of icon, label and component must match the read order in
        // createFromParcel.
        parcel.writeParcelable(icon, flags)
        parcel.writeString(label)
        parcel.writeParcelable(componentName, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WechatItem> = object :
            Parcelable.Creator<WechatItem> {
            override fun createFromParcel(parcel: Parcel): WechatItem {
                // Reads the fields back in write order; each !! throws if a read value comes back
                // null.
                return WechatItem(
                    parcel.readParcelable(WechatItem::class.java.classLoader)!!,
                    parcel.readString()!!,
                    parcel.readParcelable(WechatItem::class.java.classLoader)!!
                )
            }
            override fun newArray(size: Int): Array<WechatItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
