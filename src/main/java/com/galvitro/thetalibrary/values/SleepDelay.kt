/*
 * Lists sleep delays in seconds with a label resource and a ble number, and maps stored or ble
 * numbers back to a constant, falling back to SLEEP_DELAY_OFF when nothing matches.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import androidx.annotation.StringRes
import com.galvitro.thetalibrary.R

enum class SleepDelay(val value: Int, @StringRes val stringId: Int, val ble: Int) {
    SLEEP_DELAY_3(3 * 60, R.string.preference_sleep_delay_3, 3 * 60),
    SLEEP_DELAY_5(5 * 60, R.string.preference_sleep_delay_5, 5 * 60),
    SLEEP_DELAY_7(7 * 60, R.string.preference_sleep_delay_7, 7 * 60),
    SLEEP_DELAY_600(10 * 60, R.string.preference_sleep_delay_10, 10 * 60),
    /**
     * Int.MAX_VALUE and 0xffff evaluates to 65535, so OFF stores 65535 as its value but 0 as its
     * ble number, the only constant where the two differ.
     */
    SLEEP_DELAY_OFF(Int.MAX_VALUE and 0xffff, R.string.text_off, 0);

    companion object {
        fun getFromValue(value: Int?): SleepDelay =
            values().firstOrNull { it.value == value } ?: SLEEP_DELAY_OFF

        /**
         * Input 0 and any unlisted number, such as 60, both give SLEEP_DELAY_OFF.
         */
        fun getFromBle(ble: Int): SleepDelay =
            values().firstOrNull { it.ble == ble } ?: SLEEP_DELAY_OFF

        fun getEntries(context: Context): Array<String> =
            values().map {
                if (it == SLEEP_DELAY_OFF) {
                    context.getString(it.stringId)
                } else {
                    // Timed entries append the minute unit string with no separator, while OFF
                    // keeps its label alone.
                    context.getString(it.stringId) +
                        context.getString(R.string.text_minute_unit)
                }
            }.toTypedArray()

        fun getEntryValues(): Array<String> =
            values().map { it.value.toString() }.toTypedArray()
    }
}
