package com.galvitro.thetalibrary.values

import android.content.Context

import com.galvitro.thetalibrary.R
import com.galvitro.thetalibrary.ThetaObject

/**
 * The gain value.
 *
 * @property stringId int: string id to show for the user.
 * @property ble Byte: value to use for ble.
 */
enum class Gain(val value: String, val stringId: Int, val ble: Byte) {
    /**
     * normal.
     */
    NORMAL("normal", R.string.preference_gain_normal, 1),

    /**
     * megavolume.
     */
    MEGAVOLUME("megavolume", R.string.preference_gain_low, 2),

    /**
     * mute.
     */
    MUTE("mute", R.string.preference_gain_off, 3);

    companion object {
        /**
         * Get default value for THETA.
         *
         * @return Gain: default value.
         */
        val defaultValue: Gain
            get() = NORMAL

        /**
         * Get this instance from value.
         *
         * @return Gain?: gain of specific value. null if value is illegal.
         */
        fun getFromValue(value: String?): Gain? {
            // A null or unknown value matches no constant and returns null.
            for (gain in values()) {
                if (gain.value == value) {
                    return gain
                }
            }
            return null
        }

        /**
         * Get this instance from ble.
         *
         * @return Gain?: gain of specific value. null if value is illegal.
         */
        fun getFromBle(ble: Byte): Gain? {
            // Only the codes 1, 2 and 3 are known; any other byte returns null.
            for (gain in values()) {
                if (gain.ble == ble) {
                    return gain
                }
            }
            return null
        }

        /**
         * Get entries for the SettingActivity.
         *
         * @param context Context: Context.
         * @return Array<String>: entries.
         */
        fun getEntries(context: Context): Array<String> {
            val stringList = mutableListOf<String>()
            for (gain in values()) {
                // MUTE is offered only when ThetaObject.canUseGainMute() allows it. getEntryValues
                // applies the same filter in the same order, so entry i and value i always name
                // the same constant.
                if (gain == MUTE) {
                    if (ThetaObject.canUseGainMute()) {
                        stringList.add(context.getString(gain.stringId))
                    }
                } else {
                    stringList.add(context.getString(gain.stringId))
                }
            }
            return stringList.toTypedArray()
        }

        /**
         * Get entry values for the SettingActivity.
         *
         * @return Array<String>: value.
         */
        fun getEntryValues(): Array<String> {
            val stringList = mutableListOf<String>()
            for (gain in values()) {
                // Keep this filter in step with getEntries, or the labels and values will pair up
                // wrongly.
                if (gain == MUTE) {
                    if (ThetaObject.canUseGainMute()) {
                        stringList.add(gain.value)
                    }
                } else {
                    stringList.add(gain.value)
                }
            }
            return stringList.toTypedArray()
        }
    }
}
