/*
 * Maps command error code strings to entries.
 */
package com.galvitro.thetalibrary.values

enum class Errors(val value: String) {
    UNKNOWN_COMMAND("unknownCommand"),
    DISABLE_COMMAND("disabledCommand"),
    SERVICE_UNAVAILABLE("serviceUnavailable"),
    UNEXPECTED("unexpected");
    companion object {
        /**
         * Needs an exact, case-sensitive match, so any other code returns null.
         */
        fun getFromValue(value: String): Errors? {
            for (value2 in values()) {
                if (value2.value == value) {
                    return value2
                }
            }
            return null
        }
    }
}
