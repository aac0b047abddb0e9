/*
 * Pairs four volume levels with label resources, builds parallel arrays for a preference list, and
 * falls back to the middle level on lookup.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import androidx.annotation.StringRes
import com.galvitro.thetalibrary.R

enum class ShutterVolume(val value: Int, @StringRes val stringId: Int) {
    SHUTTER_VOLUME_MAX(100, R.string.preference_shutter_volume_max),
    SHUTTER_VOLUME_MID(66, R.string.preference_shutter_volume_mid),
    SHUTTER_VOLUME_MIN(33, R.string.preference_shutter_volume_min),
    SHUTTER_VOLUME_OFF(0, R.string.text_off);

    companion object {
        /**
         * Null or an unlisted level, such as 50, gives SHUTTER_VOLUME_MID.
         */
        fun getFromValue(value: Int?): ShutterVolume =
            values().firstOrNull { it.value == value } ?: SHUTTER_VOLUME_MID

        fun getEntries(context: Context): Array<String> =
            values().map { context.getString(it.stringId) }.toTypedArray()

        /**
         * Same order as getEntries, so "66" pairs with the mid label.
         */
        fun getEntryValues(): Array<String> =
            values().map { it.value.toString() }.toTypedArray()
    }
}
