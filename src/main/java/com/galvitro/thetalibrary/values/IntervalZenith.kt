package com.galvitro.thetalibrary.values

import android.content.Context

import com.galvitro.thetalibrary.R

/**
 * The zenith option of the interval shooting.
 *
 * @property stringId int: string id to show for the user.
 */
enum class IntervalZenith(val value: String, val stringId: Int) {
    /**
     * Fixed.
     */
    FIXED("fixedInterval", R.string.text_interval_zenith_fixed),

    /**
     * Move the Zenith for each interval shooting.
     */
    NORMAL("moveInterval", R.string.text_interval_zenith_move);

    companion object {
        /**
         * Get the default value.
         *
         * @return IntervalZenith: default value.
         */
        fun getDefaultValue(): IntervalZenith {
            // The default is NORMAL, whose value is "moveInterval", not the fixed option.
            return NORMAL
        }

        /**
         * Get the value from the value.
         *
         * @param value String: value.
         * @return IntervalZenith?: Zenith. null if value is illegal.
         */
        fun getFromValue(value: String?): IntervalZenith? {
            // A null or unknown value matches no constant and returns null.
            for (zenith in values()) {
                if (zenith.value == value) {
                    return zenith
                }
            }
            return null
        }

        /**
         * Get entries for SettingActivity.
         *
         * @param context Context: Context.
         * @return Array<String>: entries.
         */
        fun getEntries(context: Context): Array<String> {
            // Entries follow declaration order, as getEntryValues does, so label i and value i
            // refer to the same constant.
            val stringList = mutableListOf<String>()
            for (zenith in values()) {
                stringList.add(context.getString(zenith.stringId))
            }
            return stringList.toTypedArray()
        }

        /**
         * Get entry values for SettingActivity.
         *
         * @return Array<String>: Values.
         */
        fun getEntryValues(): Array<String> {
            val stringList = mutableListOf<String>()
            for (zenith in values()) {
                stringList.add(zenith.value)
            }
            return stringList.toTypedArray()
        }
    }
}
