/*
 * Lists the firmware version strings recognised for the V model. Some strings also appear in
 * ThetaZ1, so the enum to search depends on the model.
 */
package com.galvitro.thetalibrary.values.theta

enum class ThetaV(val value: String) {
    VERSION_1_10_1("1.10.1"),
    VERSION_2_00_2("2.00.2"),
    VERSION_2_10_1("2.10.1"),
    VERSION_2_30_1("2.30.1"),
    VERSION_2_50_1("2.50.1"),
    VERSION_3_00_0("3.00.0"),
    VERSION_3_00_1("3.00.1"),
    VERSION_3_10_1("3.10.1"),
    VERSION_3_20_0("3.20.0"),
    VERSION_3_20_1("3.20.1"),
    VERSION_3_21_1("3.21.1"),
    VERSION_3_40_1("3.40.1");

    companion object {
        /**
         * Exact string comparison, so "3.00.0" and "3.0.0" are different. Returns null for any
         * unlisted version.
         */
        fun getFromValue(value: String): ThetaV? {
            for (thetaV in values()) {
                if (thetaV.value == value) {
                    return thetaV
                }
            }
            return null
        }
    }
}
