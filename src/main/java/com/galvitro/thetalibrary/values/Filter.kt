/*
 * Image filters with a string value, list index, label resource and byte code, lookups by each,
 * and getList, which narrows the choices to what the shooting settings and ThetaObject
 * capabilities allow. The byte codes are not in index order: DR_COMP is 3 and HDR is 2.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.R
import com.galvitro.thetalibrary.ThetaObject

enum class Filter(val value: String, val index: Int, val stringId: Int, val ble: Byte) {
  OFF("off", 0, R.string.text_off, 0),
  NOISE_REDUCTION("Noise Reduction", 1, R.string.text_filter_noise_reduction, 1),
  DR_COMP("DR Comp", 2, R.string.text_filter_dr_comp, 3),
  HDR("hdr", 3, R.string.text_filter_hdr, 2),
  HH_HDR("Hh hdr", 4, R.string.text_filter_hh_hdr, 4);

  companion object {
    val defaultValue: Filter
      get() = OFF

    fun getFromValue(value: String): Filter? {
      for (filter in values()) {
        if (filter.value == value) {
          return filter
        }
      }
      return null
    }

    fun getFromIndex(index: Int): Filter? {
      for (filter in values()) {
        if (filter.index == index) {
          return filter
        }
      }
      return null
    }

    fun getFromBle(ble: Byte): Filter? {
      for (filter in values()) {
        if (filter.ble == ble) {
          return filter
        }
      }
      return null
    }

    /**
     * The conditions are checked in order for each filter, and the first that holds decides it.
     * RAW on a camera without RAW filter support allows only OFF and DR_COMP, even for interval or
     * composite shooting. Interval or composite then allows only OFF. Otherwise HDR and HH_HDR
     * each depend on their capability check, and the rest are kept. Example: JPEG with interval
     * shooting gives just [OFF].
     */
    fun getList(shootingMethod: ShootingMethod, fileFormatType: FileFormatType): List<Filter> {
      val list = arrayListOf<Filter>()
      for (filter in values()) {
        when {
          fileFormatType == FileFormatType.RAW && !ThetaObject.canUseFilterRaw() -> {
            if (filter == OFF || filter == DR_COMP) {
              list.add(filter)
            }
          }
          shootingMethod == ShootingMethod.INTERVAL || shootingMethod == ShootingMethod.COMPOSITE -> {
            if (filter == OFF) {
              list.add(filter)
            }
          }
          filter == HDR -> {
            if (ThetaObject.canUseHdr()) {
              list.add(filter)
            }
          }
          filter == HH_HDR -> {
            if (ThetaObject.canUseHHdr()) {
              list.add(filter)
            }
          }
          else -> {
            list.add(filter)
          }
        }
      }
      return list
    }
  }
}
