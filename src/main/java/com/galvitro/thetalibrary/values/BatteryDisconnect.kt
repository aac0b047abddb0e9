/*
 * Maps a battery level fraction to a pair of drawable ids, one white and one gray icon, over
 * sixteen steps from empty to full. The entries are declared in ascending level order, and the
 * lookup depends on that order.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.R

enum class BatteryDisconnect(val batteryLevel: Float, val whiteId: Int, val grayId: Int) {
    DISCONNECT_EMPTY(0f, R.drawable.ic_icon_battery_white_empty, R.drawable.ic_icon_battery_empty),
    DISCONNECT_2(0.07f, R.drawable.ic_icon_battery_white_02_15, R.drawable.ic_icon_battery_02_15),
    DISCONNECT_3(0.13f, R.drawable.ic_icon_battery_white_03_15, R.drawable.ic_icon_battery_03_15),
    DISCONNECT_4(0.2f, R.drawable.ic_icon_battery_white_04_15, R.drawable.ic_icon_battery_04_15),
    DISCONNECT_5(0.27f, R.drawable.ic_icon_battery_white_05_15, R.drawable.ic_icon_battery_05_15),
    DISCONNECT_6(0.33f, R.drawable.ic_icon_battery_white_06_15, R.drawable.ic_icon_battery_06_15),
    DISCONNECT_7(0.4f, R.drawable.ic_icon_battery_white_07_15, R.drawable.ic_icon_battery_07_15),
    DISCONNECT_8(0.47f, R.drawable.ic_icon_battery_white_08_15, R.drawable.ic_icon_battery_08_15),
    DISCONNECT_9(0.53f, R.drawable.ic_icon_battery_white_09_15, R.drawable.ic_icon_battery_09_15),
    DISCONNECT_10(0.6f, R.drawable.ic_icon_battery_white_10_15, R.drawable.ic_icon_battery_10_15),
    DISCONNECT_11(0.67f, R.drawable.ic_icon_battery_white_11_15, R.drawable.ic_icon_battery_11_15),
    DISCONNECT_12(0.73f, R.drawable.ic_icon_battery_white_12_15, R.drawable.ic_icon_battery_12_15),
    DISCONNECT_13(0.8f, R.drawable.ic_icon_battery_white_13_15, R.drawable.ic_icon_battery_13_15),
    DISCONNECT_14(0.87f, R.drawable.ic_icon_battery_white_14_15, R.drawable.ic_icon_battery_14_15),
    DISCONNECT_15(0.93f, R.drawable.ic_icon_battery_white_15_15, R.drawable.ic_icon_battery_15_15),
    DISCONNECT_FULL(1f, R.drawable.ic_icon_battery_white_full, R.drawable.ic_icon_battery_full);

    companion object {
        /**
         * Returns the first entry, in declaration order, whose level is at or above the input, so
         * the input is rounded up to the next step. For example, 0.5 gives DISCONNECT_9 (0.53), 0
         * gives DISCONNECT_EMPTY, and any negative input also gives DISCONNECT_EMPTY. Input above
         * 1 or NaN fails every comparison and returns null.
         */
        fun getFromValue(batteryLevel: Float): BatteryDisconnect? {
            // Reordering the entries would change the results, because the loop stops at the first
            // match rather than the closest one.
            for (value in values()) {
                if (value.batteryLevel >= batteryLevel) {
                    return value
                }
            }
            return null
        }


    }

}
