/*
 * Maps the on/off visibility-reduction setting to and from its string value, with no localized
 * labels.
 */
package com.galvitro.thetalibrary.values

enum class VisibilityReduction(val value: String) {
    ON("ON"),
    OFF("OFF");

    companion object {
        /**
         * Only the exact strings "ON" and "OFF" match, so null, "on" or any other text returns
         * null.
         */
        fun getFromValue(value: String?): VisibilityReduction? {
            for (visibilityReduction in values()) {
                if (visibilityReduction.value == value) {
                    return visibilityReduction
                }
            }
            return null
        }

        /**
         * Yields ["ON", "OFF"] in declaration order.
         */
        fun getEntryValues(): Array<String> {
            val entryValues = mutableListOf<String>()
            for (value in values()) {
                entryValues.add(value.value)
            }
            return entryValues.toTypedArray()
        }
    }
}
