/*
 * Lists the firmware version strings recognised for the Z1 model.
 */
package com.galvitro.thetalibrary.values.theta

enum class ThetaZ1(val value: String) {
    VERSION_1_10_1("1.10.1"),
    VERSION_1_11_1("1.11.1"),
    VERSION_1_20_1("1.20.1"),
    VERSION_1_22_1("1.22.1"),
    VERSION_1_31_1("1.31.1"),
    VERSION_1_50_1("1.50.1"),
    VERSION_2_00_0("2.00.0");

    companion object {
        /**
         * Exact string match, returning null when the version is not listed.
         */
        fun getFromValue(value: String): ThetaZ1? {
            for (thetaZ1 in values()) {
                if (thetaZ1.value == value) {
                    return thetaZ1
                }
            }
            return null
        }
    }
}
