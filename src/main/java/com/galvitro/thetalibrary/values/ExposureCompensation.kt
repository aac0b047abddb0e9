/*
 * Maps each exposure compensation step between its float EV value, a zero-based position and a
 * signed byte code. Lookups scan the constants in order and return null when nothing matches, so
 * callers choose a fallback such as defaultValue.
 */
package com.galvitro.thetalibrary.values

enum class ExposureCompensation(val value: Float, val index: Int, val ble: Byte) {
  EXPOSURE_COMPENSATION_DOWN_2_0(-2.0.toFloat(), 0, -6),
  EXPOSURE_COMPENSATION_DOWN_1_7(-1.7.toFloat(), 1, -5),
  EXPOSURE_COMPENSATION_DOWN_1_3(-1.3.toFloat(), 2, -4),
  EXPOSURE_COMPENSATION_DOWN_1_0(-1.0.toFloat(), 3, -3),
  EXPOSURE_COMPENSATION_DOWN_0_7(-0.7.toFloat(), 4, -2),
  EXPOSURE_COMPENSATION_DOWN_0_3(-0.3.toFloat(), 5, -1),
  EXPOSURE_COMPENSATION_0_0(0.0.toFloat(), 6, 0),
  EXPOSURE_COMPENSATION_UP_0_3(0.3.toFloat(), 7, 1),
  EXPOSURE_COMPENSATION_UP_0_7(0.7.toFloat(), 8, 2),
  EXPOSURE_COMPENSATION_UP_1_0(1.0.toFloat(), 9, 3),
  EXPOSURE_COMPENSATION_UP_1_3(1.3.toFloat(), 10, 4),
  EXPOSURE_COMPENSATION_UP_1_7(1.7.toFloat(), 11, 5),
  EXPOSURE_COMPENSATION_UP_2_0(2.0.toFloat(), 12, 6);

  /**
   * Formats with one decimal in the default locale, so -1.7f shows as "-1.7" and 0.0f as "0.0",
   * with the separator following that locale.
   */
  val displayString: String
    get() = "%.1f".format(value)

  companion object {
    val defaultValue: ExposureCompensation
      get() = EXPOSURE_COMPENSATION_0_0

    // Floats are compared exactly, so only values equal to a constant's (such as 0.3f) match; null
    // or 0.33f returns null.
    fun getFromValue(value: Float?): ExposureCompensation? {
      for (compensation in values()) {
        if (compensation.value == value) {
          return compensation
        }
      }
      return null
    }

    fun getFromBle(ble: Byte): ExposureCompensation? {
      for (compensation in values()) {
        if (compensation.ble == ble) {
          return compensation
        }
      }
      return null
    }

    fun getFromIndex(index: Int?): ExposureCompensation? {
      for (compensation in values()) {
        if (compensation.index == index) {
          return compensation
        }
      }
      return null
    }
  }
}
