/*
 * Maps camera error names and BLE byte codes to one set of entries. The codes are not contiguous,
 * so a gap such as 1 or 5 resolves to nothing.
 */
package com.galvitro.thetalibrary.values

enum class CameraError(val value: String, val ble: Byte) {
    NO_MEMORY("NO_MEMORY", 0),
    FILE_NUMBER_OVER("FILE_NUMBER_OVER", 2),
    NO_DATE_SETTING("NO_DATE_SETTING", 3),
    COMPASS_CALIBRATION("COMPASS_CALIBRATION", 4),
    CAPTURE_HW_FAILED("CAPTURE_HW_FAILED", 9),
    INTERNAL_MEM_ACCESS_FAIL("INTERNAL_MEM_ACCESS_FAIL", 14),
    UNEXPECTED_ERROR("UNEXPECTED_ERROR", 16),
    BATTERY_CHARGE_FAIL("BATTERY_CHARGE_FAIL", 17),
    HIGH_TEMPERATURE("HIGH_TEMPERATURE", 18),
    BATTERY_HIGH_TEMPERATURE("BATTERY_HIGH_TEMPERATURE", 19);

    companion object {
        /**
         * Matching is exact and case-sensitive, and null matches no entry, so it returns null.
         */
        fun getFromValue(value: String?): CameraError? {
            for (value2 in values()) {
                if (value2.value == value) {
                    return value2
                }
            }
            return null
        }

        fun getFromBle(ble: Byte): CameraError? {
            for (value2 in values()) {
                if (value2.ble == ble) {
                    return value2
                }
            }
            return null
        }
    }
}
