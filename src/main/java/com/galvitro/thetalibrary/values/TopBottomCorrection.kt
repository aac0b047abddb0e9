/*
 * Pairs each correction mode with its text value and a short code, and looks modes up by either
 * key through a linear scan in declaration order.
 */
package com.galvitro.thetalibrary.values

enum class TopBottomCorrection(val value: String, val ble: Short) {
    APPLY("Apply", 0),
    APPLY_AUTO("ApplyAuto", 1),
    APPLY_SAVE("ApplySave", 2),
    APPLY_LOAD("ApplyLoad", 3),
    DISAPPLY("Disapply", 4);

    companion object {
        /**
         * Returns null for a null or unmatched string, and matching is exact and case-sensitive,
         * so "apply" finds nothing.
         */
        fun getFromValue(value: String?): TopBottomCorrection? {
            for (topBottomCorrection in values()) {
                if (topBottomCorrection.value == value) {
                    return topBottomCorrection
                }
            }

            return null
        }

        /**
         * Codes run from 0 to 4, and any other short, such as 5, yields null.
         */
        fun getFromBle(ble: Short): TopBottomCorrection? {
            for (topBottomCorrection in values()) {
                if (topBottomCorrection.ble == ble) {
                    return topBottomCorrection
                }
            }

            return null
        }
    }
}
