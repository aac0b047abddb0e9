/*
 * Handles colour temperature in kelvin, from 2500 to 10000 in steps of 100, as plain Ints and as
 * "K"-suffixed display text.
 */
package com.galvitro.thetalibrary.values

import timber.log.Timber

class ColorTemperature(val value: Int) {
    companion object {
        private const val MIN = 2500
        private const val MAX = 10000
        private const val STEP = 100
        private const val DEFAULT = 5000

        fun getFromValue(value: String): Int {
            // Removes every "K" and parses the rest, so "5000K" gives 5000. Text that is not a
            // number makes toInt throw NumberFormatException.
            return value.replace("K", "").toInt()
        }

        /**
         * Values outside 2500 to 10000, such as 2400, return null.
         */
        fun getFromBle(ble: Short): Int? {
            if (ble < MIN || ble > MAX) {
                return null
            }
            return ble.toInt()
        }

        fun getValues(): List<Int> {
            val list = mutableListOf<Int>()
            for (i in MIN..MAX step STEP) {
                list.add(i)
            }
            return list
        }

        fun getDisplay(value: Int): String {
            return "${value}K"
        }

        /**
         * Uses the same range and step as getValues, so both lists have 76 items aligned by index.
         */
        fun getDisplays(): List<String> {
            val list = mutableListOf<String>()
            for (i in MIN..MAX step STEP) {
                list.add("${i}K")
            }
            return list
        }

        fun getDefault(): String {
            return "${DEFAULT}K"
        }

        fun getDefaultValue(): Int {
            return DEFAULT
        }
    }

    fun getDisplayString(): String {
        val ret = "${value}K"
        Timber.d("ret = $ret")
        return ret
    }
}
