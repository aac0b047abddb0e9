/*
 * Describes shooting methods by a raw string, a label resource and a BLE byte, and builds a label
 * array plus a matching value array for a chooser. Both arrays are filtered by isPreset and by
 * capability checks on ThetaObject. getFromValue and getFromBle map a raw string or a byte back to
 * a constant.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R
import com.galvitro.thetalibrary.ThetaObject

/**
 * ble is the byte that getFromBle matches. The codes do not follow declaration order: COMPOSITE is
 * 3 and BRACKET is 2.
 */
enum class ShootingMethod(val value: String, val stringId: Int, val ble: Byte) {
    NORMAL(
        "normal",
        R.string.text_capture_method_normal,
        0
    ),
    INTERVAL(
        "interval",
        R.string.text_capture_method_interval,
        1
    ),
    COMPOSITE(
        "composite",
        R.string.text_capture_method_composite,
        3
    ),
    BRACKET(
        "bracket",
        R.string.text_capture_method_bracket,
        2
    ),
    ANIMATION_PHOTO(
        "animationPhoto",
        R.string.text_capture_method_animation,
        99
    ),

    /**
     * stringId -1 has no label resource. getEntries never reads it, because this constant and
     * FIXED_INTERVAL fall into the empty else branch, so neither is ever offered in the lists.
     */
    MOVE_INTERVAL(
        "moveInterval",
        -1,
        4
    ),

    FIXED_INTERVAL(
        "fixedInterval",
        -1,
        5
    )

    ;

    companion object {
        /**
         * Matches the raw value only, not the localized label, and returns null for an unknown
         * string.
         */
        fun getFromValue(value: String): ShootingMethod? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }

        /**
         * Filters by isPreset and camera state. Example: with isPreset true, a non-SC2B camera and
         * a connection that is not BLE-only, the result is the NORMAL, INTERVAL and
         * ANIMATION_PHOTO labels.
         */
        fun getEntries(context: Context, isPreset: Boolean): Array<String> {
            val array = mutableListOf<String>()

            values().forEach {
                when (it) {
                    NORMAL -> {
                        array.add(context.getString(it.stringId))
                    }
                    INTERVAL -> {
                        // INTERVAL is dropped only when isPreset and isSC2B() are both true.
                        if (!(isPreset && ThetaObject.isSC2B())) {
                            array.add(context.getString(it.stringId))
                        }
                    }
                    // COMPOSITE needs canUseComposite() and is never listed for presets.
                    COMPOSITE -> {
                        if (ThetaObject.canUseComposite()) {
                            if (!isPreset) {
                                array.add(context.getString(it.stringId))
                            }
                        }
                    }
                    BRACKET -> {
                        if (ThetaObject.canUseBracket()) {
                            if (!isPreset) {
                                array.add(context.getString(it.stringId))
                            }
                        }
                    }
                    // ANIMATION_PHOTO ignores isPreset and is hidden only when
                    // isConnectedOnlyBle() is true.
                    ANIMATION_PHOTO -> {
                        if (!ThetaObject.isConnectedOnlyBle()) {
                            array.add(context.getString(it.stringId))
                        }
                    }
                    else -> {
                    }
                }
            }
            return array.toTypedArray()
        }

        /**
         * Repeats the filters of getEntries so the two arrays line up index for index. Any change
         * to one filter must be copied to the other, or a label will map to the wrong value.
         */
        fun getEntryValues(isPreset: Boolean): Array<String> {
            val array = mutableListOf<String>()

            values().forEach {
                when (it) {
                    NORMAL -> {
                        array.add(it.value)
                    }
                    INTERVAL -> {
                        if (!(isPreset && ThetaObject.isSC2B())) {
                            array.add(it.value)
                        }
                    }
                    COMPOSITE -> {
                        if (ThetaObject.canUseComposite()) {
                            if (!isPreset) {
                                array.add(it.value)
                            }
                        }
                    }
                    BRACKET -> {
                        if (ThetaObject.canUseBracket()) {
                            if (!isPreset) {
                                array.add(it.value)
                            }
                        }
                    }
                    ANIMATION_PHOTO -> {
                        if (!ThetaObject.isConnectedOnlyBle()) {
                            array.add(it.value)
                        }
                    }
                    else -> {
                    }
                }
            }
            return array.toTypedArray()
        }

        /**
         * Returns the constant with this byte, or null. Each byte here is used by one constant
         * only, so declaration order does not affect the result.
         */
        fun getFromBle(ble: Byte): ShootingMethod? {
            values().forEach {
                if (it.ble == ble) {
                    return it
                }
            }
            return null
        }
    }
}
