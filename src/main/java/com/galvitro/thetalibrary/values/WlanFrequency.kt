/*
 * Maps the Wi-Fi band between a float value and a localized label for a choice list. getEntries
 * and getEntryValues use the same order, so labels and values line up by index.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R

enum class WlanFrequency(val value: Float, val stringId: Int) {
    FREQ_2_4(2.4.toFloat(), R.string.text_frequency_low),
    FREQ_5(5.0.toFloat(), R.string.text_frequency_high);

    companion object {
        /**
         * Compares floats exactly, so 2.4f matches FREQ_2_4, while null or any other number, such
         * as 2.5f, returns null.
         */
        fun getFromValue(value: Float?): WlanFrequency? {
            for (frequency in values()) {
                if (frequency.value == value) {
                    return frequency
                }
            }
            return null
        }

        fun getEntries(context: Context): Array<String> {
            val entries = mutableListOf<String>()
            for (value in values()) {
                entries.add(context.getString(value.stringId))
            }
            return entries.toTypedArray()
        }

        fun getEntryValues(): Array<String> {
            val entryValues = mutableListOf<String>()
            for (value in values()) {
                // Float.toString gives "2.4" and "5.0", so a stored "5" would not equal the entry
                // value "5.0".
                entryValues.add(value.value.toString())
            }
            return entryValues.toTypedArray()
        }
    }
}
