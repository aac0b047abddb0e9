/*
 * Maps transfer modes between stored string values and localized labels for a choice list.
 * getEntries and getEntryValues iterate in the same order, so the label at index i belongs to the
 * value at index i.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R

enum class Transfer(val value: String, val stringId: Int) {
    COPY("copy", R.string.preference_transfer_copy),
    MOVE("move", R.string.preference_transfer_move);

    companion object {
        /**
         * A null or unknown value, such as "Copy", returns null because == compares the exact
         * strings.
         */
        fun getFromValue(value: String?): Transfer? {
            for (transfer in values()) {
                if (transfer.value == value) {
                    return transfer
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

        /**
         * Yields ["copy", "move"], in the same order as the labels from getEntries.
         */
        fun getEntryValues(): Array<String> {
            val entryValues = mutableListOf<String>()
            for (value in values()) {
                entryValues.add(value.value)
            }
            return entryValues.toTypedArray()
        }
    }
}
