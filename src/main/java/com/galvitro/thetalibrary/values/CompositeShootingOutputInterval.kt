/*
 * Picks the default output interval for composite shooting by camera model. S and SC give 60, Z1
 * gives 180, and any other model gives 0.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.ThetaObject

class CompositeShootingOutputInterval {
    companion object {
        private const val DEFAULT_VALUE_Z1 = 180
        private const val DEFAULT_VALUE = 60
        fun getDefaultValue(): Int {
            return if (ThetaObject.isS() || ThetaObject.isSC()) {
                DEFAULT_VALUE
            } else if (ThetaObject.isZ1()) {
                DEFAULT_VALUE_Z1
            } else {
                0
            }
        }
    }
}
