/*
 * Maps each ISO setting to its list index, its numeric value and the Short code used over BLE, and
 * turns values read back into entries. The companion scans values() in declaration order for
 * lookups, returning null when nothing matches. It also builds lists for selection: getList picks
 * the entries allowed for an exposure program and capture mode using checks on ThetaObject, while
 * getDisplays renders the numeric values as text. ISO_AUTO carries zero in both value and ble, so
 * a zero from either source resolves to it.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.ThetaObject

/**
 * The iso.
 *
 * @property index Int: index.
 * @property value Int: value.
 * @property ble Short: value to use for ble.
 */
enum class Iso(val index: Int, val value: Int, val ble: Short) {
    /**
     * Auto.
     */
    ISO_AUTO(0, 0, 0),

    /**
     * 64.
     */
    ISO_64(1, 64, 64),

    /**
     * 80.
     */
    ISO_80(2, 80, 80),

    /**
     * 100.
     */
    ISO_100(3, 100, 100),

    /**
     * 125.
     */
    ISO_125(4, 125, 125),

    /**
     * 160.
     */
    ISO_160(5, 160, 160),

    /**
     * 200.
     */
    ISO_200(6, 200, 200),

    /**
     * 250.
     */
    ISO_250(7, 250, 250),

    /**
     * 320.
     */
    ISO_320(8, 320, 320),

    /**
     * 400.
     */
    ISO_400(9, 400, 400),

    /**
     * 500.
     */
    ISO_500(10, 500, 500),

    /**
     * 640.
     */
    ISO_640(11, 640, 640),

    /**
     * 800.
     */
    ISO_800(12, 800, 800),

    /**
     * 1000.
     */
    ISO_1000(13, 1000, 1000),

    /**
     * 1250.
     */
    ISO_1250(14, 1250, 1250),

    /**
     * 1600.
     */
    ISO_1600(15, 1600, 1600),

    /**
     * 2000.
     */
    ISO_2000(16, 2000, 2000),

    /**
     * 2500.
     */
    ISO_2500(17, 2500, 2500),

    /**
     * 3200.
     */
    ISO_3200(18, 3200, 3200),

    /**
     * 4000.
     */
    ISO_4000(19, 4000, 4000),

    /**
     * 5000.
     */
    ISO_5000(20, 5000, 5000),

    /**
     * 6400.
     */
    ISO_6400(21, 6400, 6400);

    /**
     * Declaration order runs from low to high ISO and matches index, and every list built below
     * keeps that order.
     */
    companion object {
        /**
         * Get default value for THETA.
         *
         * @return Iso: default value.
         */
        val defaultValue: Iso
            get() = ISO_400

        /**
         * Get this instance from Iso value.
         *
         * @return Iso?: Iso of specific value. null if value is illegal.
         */
        fun getFromValue(value: Int): Iso? {
            // Values are unique, so the first match is the only one: 400 gives ISO_400, 0 gives
            // ISO_AUTO and 65 gives null.
            for (iso in values()) {
                if (iso.value == value) {
                    return iso
                }
            }
            return null
        }

        /**
         * Get this instance from ble.
         *
         * @return Iso?: Iso of specific value. null if value is illegal.
         */
        fun getFromBle(ble: Short): Iso? {
            // ble equals value for every entry, so this matches the same entries as getFromValue;
            // a Short of 3200 gives ISO_3200.
            for (iso in values()) {
                if (iso.ble == ble) {
                    return iso
                }
            }
            return null
        }

        /**
         * Get list of values with exposure program.
         *
         * @param exposureProgram ExposureProgram: exposure program..
         * @return List<Iso>: iso list.
         */
        fun getList(exposureProgram: ExposureProgram, captureMode: CaptureMode): List<Iso> {
            val list = mutableListOf<Iso>()
            for (iso in values()) {
                when (exposureProgram) {
                    // In these three programs only ISO_AUTO is offered, so the result has exactly
                    // one element.
                    ExposureProgram.NORMAL_PROGRAM, ExposureProgram.APERTURE_PRIORITY, ExposureProgram.SHUTTER_PRIORITY -> {
                        if (iso == ISO_AUTO) {
                            list.add(iso)
                        }
                    }
                    // For ISO priority and manual, auto is left out and several fixed values are
                    // gated by the camera checks on ThetaObject.
                    ExposureProgram.ISO_PRIORITY, ExposureProgram.MANUAL -> {
                        when (iso) {
                            ISO_AUTO -> {
                                // do nothing.
                            }
                            ISO_64 -> {
                                if (ThetaObject.isV() || ThetaObject.isSC2() || ThetaObject.isSC2B()) {
                                    list.add(iso)
                                }
                            }
                            ISO_80 -> {
                                if (ThetaObject.isV() || ThetaObject.isZ1() || ThetaObject.isSC2() || ThetaObject.isSC2B()) {
                                    list.add(iso)
                                }
                            }
                            // These thirteen values are added with no model check, so for these
                            // two programs the list always holds at least ISO 100 to 1600.
                            ISO_100, ISO_125, ISO_160, ISO_200, ISO_250, ISO_320, ISO_400,
                            ISO_500, ISO_640, ISO_800, ISO_1000, ISO_1250, ISO_1600 -> {
                                list.add(iso)
                            }
                            ISO_2000, ISO_2500, ISO_3200 -> {
                                if (ThetaObject.isV() || ThetaObject.isZ1() || ThetaObject.isSC2() || ThetaObject.isSC2B()) {
                                    list.add(iso)
                                }
                            }
                            // The top three values need isZ1 or canHighIso for the given
                            // captureMode; captureMode is read only in this branch.
                            ISO_4000, ISO_5000, ISO_6400 -> {
                                if (ThetaObject.isZ1() || ThetaObject.canHighIso(captureMode)) {
                                    list.add(iso)
                                }
                            }
                        }
                    }
                    else -> {
                        // do nothing.
                    }
                }
            }
            // Programs not named above reach the else branch for every entry, so they get an empty
            // list.
            return list
        }

        /**
         * Get list of displays.
         *
         * @return List<String>: displays.
         */
        fun getDisplays(): List<String> {
            // ISO_AUTO is skipped, so the 21 fixed values from 64 to 6400 come back as strings
            // such as "64", and each position is one less than that entry's index.
            val list = mutableListOf<String>()
            for (iso in values()) {
                if (iso != ISO_AUTO) {
                    list.add(iso.value.toString())
                }
            }
            return list
        }
    }
}
