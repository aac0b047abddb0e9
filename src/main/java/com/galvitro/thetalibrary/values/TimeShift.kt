/*
 * Builds time-shift settings objects, always passing "front" first and the same number as both the
 * second and third arguments.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.objects.TimeShiftObject

class TimeShift {
    companion object {
        fun getInstance(interval: Int): TimeShiftObject {
            return TimeShiftObject("front", interval, interval)
        }

        fun getDefaultValue(): TimeShiftObject {
            // Gives the same result as getInstance(5).
            return TimeShiftObject("front", 5, 5)
        }
    }
}
