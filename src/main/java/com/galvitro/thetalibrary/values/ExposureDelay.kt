/*
 * Delay steps of 0 to 10 seconds with matching byte codes, plus helpers that build picker labels
 * and summaries and turn picker positions back into delays. The 1-second step is left out by
 * getFromValue and getDisplays, so above zero a picker position is one less than its delay.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R

enum class ExposureDelay(val value: Int, val ble: Byte) {
  EXPOSURE_DELAY_OFF(0, 0),
  EXPOSURE_DELAY_1(1, 1),
  EXPOSURE_DELAY_2(2, 2),
  EXPOSURE_DELAY_3(3, 3),
  EXPOSURE_DELAY_4(4, 4),
  EXPOSURE_DELAY_5(5, 5),
  EXPOSURE_DELAY_6(6, 6),
  EXPOSURE_DELAY_7(7, 7),
  EXPOSURE_DELAY_8(8, 8),
  EXPOSURE_DELAY_9(9, 9),
  EXPOSURE_DELAY_10(10, 10);

  companion object {
    val defaultValue: ExposureDelay
      get() = EXPOSURE_DELAY_OFF

    fun getFromValue(value: Int?): ExposureDelay {
      // Null, out-of-range values and 1 all fall back to OFF; for example 11 or 1 gives
      // EXPOSURE_DELAY_OFF, while 5 gives EXPOSURE_DELAY_5.
      if (value !in EXPOSURE_DELAY_OFF.value..EXPOSURE_DELAY_10.value || value == EXPOSURE_DELAY_1.value) {
        return defaultValue
      }
      for (delay in values()) {
        if (delay.value == value) {
          return delay
        }
      }
      return defaultValue
    }

    fun getFromBle(ble: Byte): ExposureDelay? {
      for (delay in values()) {
        if (delay.ble == ble) {
          return delay
        }
      }
      return null
    }

    fun getDisplays(context: Context): List<String> {
      val displays = arrayListOf<String>()
      for (delay in values()) {
        when (delay) {
          EXPOSURE_DELAY_OFF -> displays.add(context.getString(R.string.text_off))
          // Skipping this step gives ten labels: the off text, then "2" to "10".
          EXPOSURE_DELAY_1 -> {}
          else -> displays.add(delay.value.toString())
        }
      }
      return displays
    }

    fun getSummary(context: Context, delay: Int): String {
      return if(delay == 0){
        context.getString(R.string.text_off)
      } else {
        delay.toString() + context.getString(R.string.text_second)
      }
    }

    fun getFromSelectedValue(value: Int): Int {
      // Position 0 is off, position 1 (label "2") gives 2 and position 9 gives 10; any other
      // position gives 0.
      return if (value in 1..9) value + 1 else 0
    }
  }
}
