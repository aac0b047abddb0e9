/*
 * Maps the camera's capture status strings to entries.
 */
package com.galvitro.thetalibrary.values

enum class CaptureStatus(val value: String) {
    SHOOTING("shooting"),
    BRACKET_SHOOTING("bracket shooting"),
    SELF_TIMER_COUNTDOWN("self-timer countdown"),
    TIME_SHIFT_SHOOTING("timeShift shooting"),
    CONVERTING("converting"),
    IDLE("idle");

    companion object {
        /**
         * Never returns null, because an unknown or null status falls back to SHOOTING.
         */
        fun getFromValue(value: String?): CaptureStatus {
            for (value2 in CaptureStatus.values()) {
                if (value2.value == value) {
                    return value2
                }
            }
            return SHOOTING
        }
    }
}
