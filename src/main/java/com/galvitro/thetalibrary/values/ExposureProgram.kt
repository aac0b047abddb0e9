/*
 * Lists the exposure programs with a list index, numeric value, label and icon resources, byte
 * code and short label, with a lookup by each key. getDisplays and getEntries build
 * model-dependent lists from ThetaObject.model: aperture priority appears only for THETA_Z1, and
 * in getDisplays the my-setting entry also needs hasMySetting. Both force-unwrap
 * ThetaObject.model, so it must be set before they are called or they throw. Since entries can be
 * dropped, a position in these lists can differ from the index field.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R
import com.galvitro.thetalibrary.ThetaObject
import com.galvitro.thetalibrary.values.theta.ThetaModel

enum class ExposureProgram(
  val index: Int,
  val value: Int,
  val stringId: Int,
  val drawableId: Int,
  val ble: Byte,
  val short: String
) {
  NORMAL_PROGRAM(0, 2, R.string.text_exposure_program_normal, R.drawable.selector_btn_mode_auto, 2, "Auto"),
  APERTURE_PRIORITY(1, 3, R.string.text_exposure_program_aperture, R.drawable.selector_btn_mode_priority, 3, "Av"),
  SHUTTER_PRIORITY(2, 4, R.string.text_exposure_program_shutter, R.drawable.selector_btn_mode_shutter, 4, "Tv"),
  ISO_PRIORITY(3, 9, R.string.text_exposure_program_iso, R.drawable.selector_btn_mode_iso, 9, "ISO"),
  MANUAL(4, 1, R.string.text_exposure_program_manual, R.drawable.selector_btn_mode_manual, 1, "M"),
  MY_SETTING(5, 0, R.string.text_exposure_program_my_setting, R.drawable.selector_btn_mode_my_auto, 0, "");

  companion object {
    val defaultValue: ExposureProgram
      get() = NORMAL_PROGRAM

    fun getFromIndex(index: Int): ExposureProgram? {
      for (program in values()) {
        if (program.index == index) {
          return program
        }
      }
      return null
    }

    fun getFromValue(value: Int?): ExposureProgram? {
      for (program in values()) {
        if (program.value == value) {
          return program
        }
      }
      return null
    }

    fun getFromBle(ble: Byte): ExposureProgram? {
      for (program in values()) {
        if (program.ble == ble) {
          return program
        }
      }
      return null
    }

    /**
     * Matches against the localized label text, so the result depends on the current locale; a
     * string that matches no label gives null.
     */
    fun getFromString(context: Context, model: String): ExposureProgram? {
      for (program in values()) {
        if (context.getString(program.stringId) == model) {
          return program
        }
      }
      return null
    }

    /**
     * For a non-Z1 model this returns four labels (auto, shutter, ISO, manual), with shutter at
     * position 1 although its index is 2.
     */
    fun getDisplays(context: Context, hasMySetting: Boolean = false): List<String> {
      val displays = arrayListOf<String>()
      for (program in values()) {
        when {
          program == APERTURE_PRIORITY -> {
            if (ThetaObject.model!! == ThetaModel.THETA_Z1) {
              displays.add(context.getString(program.stringId))
            }
          }
          program == MY_SETTING -> {
            if (ThetaObject.model!! == ThetaModel.THETA_Z1 && hasMySetting) {
              displays.add(context.getString(program.stringId))
            }
          }
          else -> {
            displays.add(context.getString(program.stringId))
          }
        }
      }
      return displays
    }

    /**
     * Unlike getDisplays, MY_SETTING is kept for every model, so for a non-Z1 model this returns
     * five programs while getDisplays returns four labels.
     */
    fun getEntries(): List<ExposureProgram> {
      val programs = arrayListOf<ExposureProgram>()
      for (program in values()) {
        if (program == APERTURE_PRIORITY) {
          if (ThetaObject.model!! == ThetaModel.THETA_Z1) {
            programs.add(program)
          }
        } else {
          programs.add(program)
        }
      }
      return programs
    }
  }
}
