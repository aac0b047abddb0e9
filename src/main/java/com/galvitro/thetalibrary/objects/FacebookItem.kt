/*
 * Pairs a bitmap icon and label with a ComponentName as a Parcelize-generated Parcelable.
 */
package com.galvitro.thetalibrary.objects

import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class FacebookItem(val icon: Bitmap, val label: String, val componentName: ComponentName): Parcelable
