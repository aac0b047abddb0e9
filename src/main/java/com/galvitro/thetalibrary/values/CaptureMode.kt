/*
 * Resolves capture modes from camera strings or BLE bytes. Which string set is used depends on
 * whether ThetaObject reports OSC2.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.ThetaObject

import timber.log.Timber

enum class CaptureMode(val valueOSC2: String, val valueOSC1: String, val ble: Byte) {
    IMAGE("image", "image", 0),
    /**
     * The empty OSC1 value cannot be matched, because empty input is rejected before lookup.
     */
    INTERVAL("interval", "", 1),
    VIDEO("video", "_video", 2),
    PRESET("_preset", "", 4);

    companion object {
        fun getFromValue(value: String?): CaptureMode? {
            try {
                // True for both null and empty strings.
                if (value?.isEmpty() != false) {
                    return null
                }
                return if (ThetaObject.isOSC2()) {
                    // first throws when nothing matches, which the catch turns into a logged error
                    // and a null result. For example, "_video" under OSC1 gives VIDEO.
                    values().first { it.valueOSC2 == value }
                } else {
                    values().first { it.valueOSC1 == value }
                }
            } catch (e: Exception) {
                Timber.e("CaptureMode Error")
            }
            return null
        }

        fun getFromBle(ble: Byte): CaptureMode? {
            for (value2 in values()) {
                if (value2.ble == ble) {
                    return value2
                }
            }
            return null
        }
    }

}
