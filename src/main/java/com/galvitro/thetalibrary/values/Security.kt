/*
 * Maps security modes between raw strings, localized labels and enum constants; getEntries builds
 * the label list in declaration order, and getFromValue turns a label or raw string back into a
 * constant.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R

enum class Security(val value: String, val stringId: Int) {
    NONE("none", R.string.text_value_cl_none),
    WEP("WEP", R.string.text_value_cl_wep),
    WPA("WPA/WPA2 PSK", R.string.text_value_cl_wpa)

    ;

    companion object {
        /**
         * Accepts either form: the first constant whose localized label or raw value equals the
         * input wins, and null is returned when none matches.
         */
        fun getFromValue(context: Context, value: String): Security? {
            values().forEach {
                if (context.getString(it.stringId) == value || it.value == value) {
                    return it
                }
            }
            return null
        }

        fun getEntries(context: Context): Array<String> {
            val array = mutableListOf<String>()

            values().forEach {
                array.add(context.getString(it.stringId))
            }
            return array.toTypedArray()
        }
    }
}
