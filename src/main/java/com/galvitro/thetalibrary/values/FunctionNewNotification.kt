/*
 * Maps a stored key string to the preference string resource it uses; getFromValue returns null
 * for null or unknown keys.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.R

enum class FunctionNewNotification(val value: String, val stringId: Int) {
  NOTICE_OPTIONS_RAW_Z1("optionsRawZ1",  R.string.preference_new_notice_options_raw_z1);

  companion object {
    fun getFromValue(value: String?): FunctionNewNotification? {
      for (notification in values()) {
        if (notification.value == value) {
          return notification
        }
      }
      return null
    }
  }
}
