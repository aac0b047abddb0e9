/*
 * Maps the save destination between a boolean flag and a pair of label and value arrays for a
 * choice list. getEntries and getEntryValues walk the constants in the same declaration order, so
 * the label at index i belongs to the value at index i.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R

enum class StorageLocation(val isExternal: Boolean, val stringId: Int) {
    INTERNAL(false, R.string.text_save_to_internal),
    EXTERNAL(true, R.string.text_save_to_external);

    companion object {
        fun getFromValue(isExternal: Boolean): StorageLocation {
            return if (isExternal) EXTERNAL else INTERNAL
        }

        fun getEntries(context: Context): Array<String> {
            val entries = mutableListOf<String>()
            for (value in values()) {
                entries.add(context.getString(value.stringId))
            }
            return entries.toTypedArray()
        }

        /**
         * Yields ["false", "true"], the string form of each constant's isExternal flag in
         * declaration order.
         */
        fun getEntryValues(): Array<String> {
            val entryValues = mutableListOf<String>()
            for (value in values()) {
                entryValues.add(value.isExternal.toString())
            }
            return entryValues.toTypedArray()
        }
    }
}
