/*
 * Pairs file format strings with display labels; getFromValue needs an exact, case-sensitive match
 * and otherwise returns null.
 */
package com.galvitro.thetalibrary.values

enum class FileFormatType(val value: String, val display: String) {
  IMAGE("jpeg", "JPEG"),
  RAW("raw+", "RAW(DNG) + JPEG"),
  VIDEO("mp4", "");

  companion object {
    fun getFromValue(value: String?): FileFormatType? {
      for (type in values()) {
        if (type.value == value) {
          return type
        }
      }
      return null
    }
  }
}
