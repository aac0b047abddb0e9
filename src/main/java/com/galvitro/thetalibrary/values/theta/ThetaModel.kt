/*
 * Maps the model string a camera reports to a ThetaModel. The serial number separates the two SC2
 * entries, which share the same reported string.
 */
package com.galvitro.thetalibrary.values.theta

enum class ThetaModel(val value: String) {
    THETA_S("RICOH THETA S"),
    THETA_SC("RICOH THETA SC"),
    THETA_V("RICOH THETA V"),
    THETA_Z1("RICOH THETA Z1"),
    THETA_SC2("RICOH THETA SC2"),
    THETA_SC2_B2B("RICOH THETA SC2");

    /**
     * Only THETA_SC2_B2B differs from its value, because its value alone cannot tell it apart from
     * THETA_SC2.
     */
    val modelName: String
        get() {
            return if (this == THETA_SC2_B2B) {
                THETA_SC2_FOR_BUSINESS_MODEL_NAME
            } else {
                value
            }
        }

    companion object {
        const val THETA_SC2_FOR_BUSINESS_MODEL_NAME = "RICOH THETA SC2 for Business"

        // An SC2 whose serial number starts with "4" is the business model
        fun getFromValue(model: String, serialNumber: String): ThetaModel? {
            // Returns the first match in declaration order. THETA_SC2 precedes THETA_SC2_B2B, so
            // the shared string always lands on THETA_SC2 before the serial check runs.
            for (thetaModel in values()) {
                if (thetaModel.value == model) {
                    return if (thetaModel == THETA_SC2 && serialNumber.startsWith("4")) THETA_SC2_B2B else thetaModel
                }
            }
            return null
        }

        /**
         * A null model never matches, so it yields false.
         */
        fun contains(model: String?): Boolean {
            for (thetaModel in values()) {
                if (thetaModel.value == model) {
                    return true
                }
            }
            return false
        }
    }
}
