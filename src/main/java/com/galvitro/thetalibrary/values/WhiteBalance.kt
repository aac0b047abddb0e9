/*
 * Describes each white balance preset by its string value, a byte index, a label, two icon
 * drawables, an EXIF code, an icon for that code and a one-byte code, and converts any of these
 * keys back to a preset. Lookups by string or byte code return null when nothing matches, while
 * lookups by index or EXIF code fall back to AUTO. getList builds the presets offered for a
 * capture mode, keeping UNDERWATER and COLOR_TEMPERATURE only when ThetaObject reports support for
 * them.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.R
import com.galvitro.thetalibrary.ThetaObject

/**
 * Both index and ble run from 0 to 11 in declaration order, while the exif codes are not
 * consecutive (0, 2, 12, 3 and so on), so EXIF lookup has to scan every constant.
 */
enum class WhiteBalance(val value: String, val index: Byte, val stringId: Int, val selectorDrawableId: Int, val linearDrawableId: Int, val exif: Short, val exifDrawableId: Int, val ble: Byte) {
    AUTO("auto", 0, R.string.preference_white_balance_auto, R.drawable.selector_parts_iconwb_auto, R.drawable.selector_parts_iconwb_auto_linear, 0x0000, R.drawable.ic_iconwb_auto, 0x00),
    DAYLIGHT("daylight", 1, R.string.preference_white_balance_daylight, R.drawable.selector_parts_iconwb_sun, R.drawable.selector_parts_iconwb_sun_linear, 0x0002, R.drawable.ic_iconwb_sun, 0x01),
    SHADE("shade", 2, R.string.preference_white_balance_shade, R.drawable.selector_parts_iconwb_shade, R.drawable.selector_parts_iconwb_shade_linear, 0x000C, R.drawable.ic_iconwb_shade, 0x02),
    CLOUDY_DAYLIGHT("cloudy-daylight", 3, R.string.preference_white_balance_cloudiness, R.drawable.selector_parts_iconwb_cloud, R.drawable.selector_parts_iconwb_cloud_linear, 0x0003, R.drawable.ic_iconwb_cloud, 0x03),
    INCANDESCENT("incandescent", 4, R.string.preference_white_balance_incandescent_lamp1, R.drawable.selector_parts_iconwb_incandescent_1, R.drawable.selector_parts_iconwb_incandescent_1_linear, 0x0004, R.drawable.ic_iconwb_incandescent_1, 0x04),
    WARM_WHITE_FLUORESCENT("_warmWhiteFluorescent", 5, R.string.preference_white_balance_incandescent_lamp2, R.drawable.selector_parts_iconwb_incandescent_2, R.drawable.selector_parts_iconwb_incandescent_2_linear, 0x0005, R.drawable.ic_iconwb_incandescent_2, 0x05),
    DAY_LIGHT_FLUORESCENT("_dayLightFluorescent", 6, R.string.preference_white_balance_fluorescent_lamp1, R.drawable.selector_parts_iconwb_fluorescent_d, R.drawable.selector_parts_iconwb_fluorescent_d_linear, 0x0006, R.drawable.ic_iconwb_fluorescent_d, 0x06),
    DAY_WHITE_FLUORESCENT("_dayWhiteFluorescent", 7, R.string.preference_white_balance_fluorescent_lamp2, R.drawable.selector_parts_iconwb_fluorescent_n, R.drawable.selector_parts_iconwb_fluorescent_n_linear, 0x0007, R.drawable.ic_iconwb_fluorescent_n, 0x07),
    FLUORESCENT("fluorescent", 8, R.string.preference_white_balance_fluorescent_lamp3, R.drawable.selector_parts_iconwb_fluorescent_w, R.drawable.selector_parts_iconwb_fluorescent_w_linear, 0x0008, R.drawable.ic_iconwb_fluorescent_w, 0x08),
    BULB_FLUORESCENT("_bulbFluorescent", 9, R.string.preference_white_balance_fluorescent_lamp4, R.drawable.selector_parts_iconwb_fluorescent_l, R.drawable.selector_parts_iconwb_fluorescent_l_linear, 0x0009, R.drawable.ic_iconwb_fluorescent_l, 0x09),
    /**
     * COLOR_TEMPERATURE reuses AUTO's label and AUTO's EXIF icon, and uses the same mode icon for
     * both selector drawables.
     */
    COLOR_TEMPERATURE("_colorTemperature", 10, R.string.preference_white_balance_auto, R.drawable.ic_btn_mode_auto, R.drawable.ic_btn_mode_auto, 0x000B, R.drawable.ic_iconwb_auto, 0x0A),
    UNDERWATER("_underwater", 11, R.string.preference_white_balance_underwater, R.drawable.selector_parts_iconwb_water, R.drawable.selector_parts_iconwb_water_linear, 0x000D, R.drawable.ic_iconwb_underwater, 0x0B);

    companion object {
        fun getDefaultValue(): WhiteBalance {
            return AUTO
        }

        /**
         * Matching is exact, so values with a leading underscore, such as "_underwater", must
         * include it.
         */
        fun getFromValue(value: String): WhiteBalance? {
            for (whiteBalance in values()) {
                if (whiteBalance.value == value) {
                    return whiteBalance
                }
            }
            return null
        }

        /**
         * An index outside 0 to 11, such as 12 or -1, falls back to AUTO rather than null, so
         * callers cannot tell an unknown index from a real AUTO.
         */
        fun getFromIndex(index: Byte): WhiteBalance {
            for (whiteBalance in values()) {
                if (whiteBalance.index == index) {
                    return whiteBalance
                }
            }
            return AUTO
        }

        /**
         * Unlike getFromIndex, an unknown code such as 0x0C returns null.
         */
        fun getFromBle(ble: Byte): WhiteBalance? {
            for (whiteBalance in values()) {
                if (whiteBalance.ble == ble) {
                    return whiteBalance
                }
            }
            return null
        }

        /**
         * An unmatched code, such as 0x0001, returns AUTO. Each exif code appears only once, so at
         * most one preset can match.
         */
        fun getExif(exif: Short): WhiteBalance {
            for (whiteBalance in values()) {
                if (whiteBalance.exif == exif) {
                    return whiteBalance
                }
            }
            return AUTO
        }

        /**
         * The list keeps declaration order, and every preset other than UNDERWATER and
         * COLOR_TEMPERATURE is always included. For example, in VIDEO mode with isColorTemperature
         * true, it yields all twelve presets when both underwater and video colour-temperature
         * support are reported, and ten when neither check passes.
         */
        fun getList(captureMode: CaptureMode, isColorTemperature: Boolean): List<WhiteBalance> {
            val list = mutableListOf<WhiteBalance>()
            for (whiteBalance in values()) {
                when (whiteBalance) {
                    UNDERWATER -> {
                        if (ThetaObject.canUseUnderwater()) {
                            list.add(whiteBalance)
                        }
                    }
                    // COLOR_TEMPERATURE needs both the isColorTemperature flag and support for the
                    // current capture mode. Any capture mode other than IMAGE, INTERVAL, PRESET
                    // and VIDEO leaves it out.
                    COLOR_TEMPERATURE -> {
                        if (isColorTemperature) {
                            when (captureMode) {
                                CaptureMode.IMAGE, CaptureMode.INTERVAL, CaptureMode.PRESET -> {
                                    if (ThetaObject.canUseColorTemperatureOnImage()) {
                                        list.add(whiteBalance)
                                    }
                                }
                                CaptureMode.VIDEO -> {
                                    if (ThetaObject.canUseColorTemperatureOnVideo()) {
                                        list.add(whiteBalance)
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    else -> {
                        list.add(whiteBalance)
                    }
                }
            }
            return list
        }
    }
}
