/*
 * Lists the SC2 firmware version strings this library recognises, with exact-string lookup.
 */
package com.galvitro.thetalibrary.values.theta

enum class ThetaSC2(val value: String) {
    VERSION_01_20("01.20");

    companion object {
        fun getFromValue(value: String): ThetaSC2? {
            for (thetaSC2 in values()) {
                if (thetaSC2.value == value) {
                    return thetaSC2
                }
            }
            return null
        }
    }
}
