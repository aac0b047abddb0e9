/*
 * Maps continuous-shooting states to strings and BLE bytes 0 to 8, with one entry for each code in
 * that range.
 */
package com.galvitro.thetalibrary.values

enum class ContinuousShooting(val value: String, val ble: Byte) {
    IDLE("idle", 0),
    VIDEO("video", 1),
    INTERVAL("interval", 2),
    BRACKET("bracket", 3),
    CONVERSION("conversion", 4),
    COMPOSITE("composite", 5),
    TIMESHIFT("timeShift", 6),
    MOVE_INTERVAL("moveInterval", 7),
    FIXED_INTERVAL("fixedInterval", 8);

    companion object {
        /**
         * Matching is exact and case-sensitive (for example, "timeShift"), and null or unknown
         * text returns null.
         */
        fun getFromValue(value: String?): ContinuousShooting? {
            for (value2 in ContinuousShooting.values()) {
                if (value2.value == value) {
                    return value2
                }
            }
            return null
        }

        fun getFromBle(ble: Byte): ContinuousShooting? {
            for (value2 in ContinuousShooting.values()) {
                if (value2.ble == ble) {
                    return value2
                }
            }
            return null
        }
    }
}
