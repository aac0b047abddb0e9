/*
 * Maps each selectable shutter speed to its exposure time in seconds, a display label and a ble
 * byte, and builds the subset a caller may offer. The three lookups scan the constants in order
 * and return null on no match. getList walks every constant in declaration order, slowest first.
 * It keeps each one according to the exposure program, whether the capture mode is a still mode,
 * and ThetaObject checks that are read afresh for each constant on every call, so the result
 * follows whatever state those checks report at that moment.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.ThetaObject

/**
 * Besides AUTO, the constants run from 60 s down to 1/25000 s, and the ble byte drops by one per
 * step from 0x3D to 0x01, with AUTO at 0x00. Because every lookup returns the first match, each
 * value, display and ble byte must stay unique across the 62 constants.
 */
enum class ShutterSpeed(val value: Double, val display: String, val ble: Byte) {
    /**
     * AUTO has value 0.0 and an empty display, so getFromValue(0.0), getFromDisplay("") and
     * getFromBle(0x00) all resolve to it.
     */
    SHUTTER_SPEED_AUTO(0.0, "", 0x00),
    SHUTTER_SPEED_60(60.0, "60", 0x3D),
    SHUTTER_SPEED_30(30.0, "30", 0x3C),
    SHUTTER_SPEED_25(25.0, "25", 0x3B),
    SHUTTER_SPEED_20(20.0, "20", 0x3A),
    SHUTTER_SPEED_15(15.0, "15", 0x39),
    SHUTTER_SPEED_13(13.0, "13", 0x38),
    SHUTTER_SPEED_10(10.0, "10", 0x37),
    SHUTTER_SPEED_8(8.0, "8", 0x36),
    SHUTTER_SPEED_6(6.0, "6", 0x35),
    SHUTTER_SPEED_5(5.0, "5", 0x34),
    SHUTTER_SPEED_4(4.0, "4", 0x33),
    SHUTTER_SPEED_3_2(3.2, "3.2", 0x32),
    SHUTTER_SPEED_2_5(2.5, "2.5", 0x31),
    SHUTTER_SPEED_2(2.0, "2", 0x30),
    SHUTTER_SPEED_1_6(1.6, "1.6", 0x2F),
    SHUTTER_SPEED_1_3(1.3, "1.3", 0x2E),
    SHUTTER_SPEED_1(1.0, "1", 0x2D),
    SHUTTER_SPEED_0_76923076(0.76923076, "1/1.3", 0x2C),
    SHUTTER_SPEED_0_625(0.625, "1/1.6", 0x2B),
    SHUTTER_SPEED_0_5(0.5, "1/2", 0x2A),
    SHUTTER_SPEED_0_4(0.4, "1/2.5", 0x29),
    SHUTTER_SPEED_0_33333333(0.33333333, "1/3", 0x28),
    SHUTTER_SPEED_0_25(0.25, "1/4", 0x27),
    SHUTTER_SPEED_0_2(0.2, "1/5", 0x26),
    SHUTTER_SPEED_0_16666666(0.16666666, "1/6", 0x25),

    SHUTTER_SPEED_0_125(0.125, "1/8", 0x24),
    SHUTTER_SPEED_0_1(0.1, "1/10", 0x23),
    SHUTTER_SPEED_0_07692307(0.07692307, "1/13", 0x22),
    SHUTTER_SPEED_0_06666666(0.06666666, "1/15", 0x21),
    SHUTTER_SPEED_0_05(0.05, "1/20", 0x20),
    SHUTTER_SPEED_0_04(0.04, "1/25", 0x1F),
    SHUTTER_SPEED_0_03333333(0.03333333, "1/30", 0x1E),
    SHUTTER_SPEED_0_025(0.025, "1/40", 0x1D),
    SHUTTER_SPEED_0_02(0.02, "1/50", 0x1C),
    SHUTTER_SPEED_0_01666666(0.01666666, "1/60", 0x1B),
    SHUTTER_SPEED_0_0125(0.0125, "1/80", 0x1A),
    SHUTTER_SPEED_0_01(0.01, "1/100", 0x19),
    SHUTTER_SPEED_0_008(0.008, "1/125", 0x18),
    SHUTTER_SPEED_0_00625(0.00625, "1/160", 0x17),
    SHUTTER_SPEED_0_005(0.005, "1/200", 0x16),
    SHUTTER_SPEED_0_004(0.004, "1/250", 0x15),
    SHUTTER_SPEED_0_003125(0.003125, "1/320", 0x14),
    SHUTTER_SPEED_0_0025(0.0025, "1/400", 0x13),
    SHUTTER_SPEED_0_002(0.002, "1/500", 0x12),
    SHUTTER_SPEED_0_0015625(0.0015625, "1/640", 0x11),
    SHUTTER_SPEED_0_00125(0.00125, "1/800", 0x10),
    SHUTTER_SPEED_0_001(0.001, "1/1000", 0x0F),
    SHUTTER_SPEED_0_0008(0.0008, "1/1250", 0x0E),
    SHUTTER_SPEED_0_000625(0.000625, "1/1600", 0x0D),
    SHUTTER_SPEED_0_0005(0.0005, "1/2000", 0x0C),
    SHUTTER_SPEED_0_0004(0.0004, "1/2500", 0x0B),
    SHUTTER_SPEED_0_0003125(0.0003125, "1/3200", 0x0A),
    SHUTTER_SPEED_0_00025(0.00025, "1/4000", 0x09),

    SHUTTER_SPEED_0_0002(0.0002, "1/5000", 0x08),
    SHUTTER_SPEED_0_00015625(0.00015625, "1/6400", 0x07),
    SHUTTER_SPEED_0_000125(0.000125, "1/8000", 0x06),
    SHUTTER_SPEED_0_0001(0.0001, "1/10000", 0x05),
    SHUTTER_SPEED_0_00008(.00008, "1/12500", 0x04),
    SHUTTER_SPEED_0_0000625(0.0000625, "1/16000", 0x03),
    SHUTTER_SPEED_0_00005(0.00005, "1/20000", 0x02),
    SHUTTER_SPEED_0_00004(0.00004, "1/25000", 0x01);

    companion object {
        /**
         * 1/250 s is always kept by getList under SHUTTER_PRIORITY and MANUAL, in any capture mode
         * and on any device, but never under the programs that return only AUTO.
         */
        val defaultValue: ShutterSpeed
            get() = SHUTTER_SPEED_0_004

        /**
         * Compares doubles exactly, so only the stored literal matches; 1.0 / 3 gives
         * 0.3333333333333333, which differs from 0.33333333 and returns null.
         */
        fun getFromValue(value: Double): ShutterSpeed? = values().firstOrNull { it.value == value }

        /**
         * No constant has a null display, so a null argument returns null, while "" returns AUTO.
         */
        fun getFromDisplay(display: String?): ShutterSpeed? = values().firstOrNull { it.display == display }

        /**
         * Linear search over all constants; the first constant whose byte equals the argument
         * wins.
         */
        fun getFromBle(ble: Byte): ShutterSpeed? = values().firstOrNull { it.ble == ble }

        fun getList(
            captureMode: CaptureMode,
            exposureProgram: ExposureProgram
        ): List<ShutterSpeed> {
            // Filled in declaration order, so the result is sorted slowest to fastest, with AUTO
            // first when it is present.
            val list = mutableListOf<ShutterSpeed>()
            // Slower speeds are offered only for still capture modes, not for video
            val isExtendedShutterSpeedAvailable = when (captureMode) {
                // The when is used as a value with no else, so a new CaptureMode constant will not
                // compile until it is placed in one of these branches.
                CaptureMode.IMAGE, CaptureMode.INTERVAL, CaptureMode.PRESET -> true
                CaptureMode.VIDEO -> false
            }
            // Each constant is tested on its own against the exposure program, so the list is
            // built in a single pass.
            values().forEach { shutterSpeed ->
                when (exposureProgram) {
                    // These three programs yield exactly one entry, AUTO, whatever the capture
                    // mode or device.
                    ExposureProgram.NORMAL_PROGRAM, ExposureProgram.APERTURE_PRIORITY, ExposureProgram.ISO_PRIORITY -> {
                        if (shutterSpeed == SHUTTER_SPEED_AUTO) list.add(shutterSpeed)
                    }
                    // AUTO and 60 s through 20 s fall to the else below and are never offered
                    // here; for example, VIDEO with all model checks false yields the 24 entries
                    // 1/30 through 1/6400.
                    ExposureProgram.SHUTTER_PRIORITY -> {
                        when (shutterSpeed) {
                            // 15 s through 1/6 s need both
                            // ThetaObject.canUseExtendedShutterSpeed() and a still capture mode.
                            SHUTTER_SPEED_15,
                            SHUTTER_SPEED_13,
                            SHUTTER_SPEED_10,
                            SHUTTER_SPEED_8,
                            SHUTTER_SPEED_6,
                            SHUTTER_SPEED_5,
                            SHUTTER_SPEED_4,
                            SHUTTER_SPEED_3_2,
                            SHUTTER_SPEED_2_5,
                            SHUTTER_SPEED_2,
                            SHUTTER_SPEED_1_6,
                            SHUTTER_SPEED_1_3,
                            SHUTTER_SPEED_1,
                            SHUTTER_SPEED_0_76923076,
                            SHUTTER_SPEED_0_625,
                            SHUTTER_SPEED_0_5,
                            SHUTTER_SPEED_0_4,
                            SHUTTER_SPEED_0_33333333,
                            SHUTTER_SPEED_0_25,
                            SHUTTER_SPEED_0_2,
                            SHUTTER_SPEED_0_16666666 ->
                                if (ThetaObject.canUseExtendedShutterSpeed() && isExtendedShutterSpeedAvailable) {
                                    list.add(shutterSpeed)
                                }
                            // 1/8 through 1/25 need only a still mode, so in VIDEO the list starts
                            // at 1/30.
                            SHUTTER_SPEED_0_125,
                            SHUTTER_SPEED_0_1,
                            SHUTTER_SPEED_0_07692307,
                            SHUTTER_SPEED_0_06666666,
                            SHUTTER_SPEED_0_05,
                            SHUTTER_SPEED_0_04 ->
                                if (isExtendedShutterSpeedAvailable) {
                                    list.add(shutterSpeed)
                                }
                            // 1/30 through 1/6400 are added with no condition, for every capture
                            // mode and device.
                            SHUTTER_SPEED_0_03333333, // 1/30
                            SHUTTER_SPEED_0_025, // 1/40
                            SHUTTER_SPEED_0_02, // 1/50
                            SHUTTER_SPEED_0_01666666, // 1/60
                            SHUTTER_SPEED_0_0125, // 1/80
                            SHUTTER_SPEED_0_01, // 1/100
                            SHUTTER_SPEED_0_008, // 1/125
                            SHUTTER_SPEED_0_00625, // 1/160
                            SHUTTER_SPEED_0_005, // 1/200
                            SHUTTER_SPEED_0_004, // 1/250
                            SHUTTER_SPEED_0_003125, // 1/320
                            SHUTTER_SPEED_0_0025, // 1/400
                            SHUTTER_SPEED_0_002, // 1/500
                            SHUTTER_SPEED_0_0015625, // 1/640
                            SHUTTER_SPEED_0_00125, // 1/800
                            SHUTTER_SPEED_0_001, // 1/1000
                            SHUTTER_SPEED_0_0008, // 1/1250
                            SHUTTER_SPEED_0_000625, // 1/1600
                            SHUTTER_SPEED_0_0005, // 1/2000
                            SHUTTER_SPEED_0_0004, // 1/2500
                            SHUTTER_SPEED_0_0003125, // 1/3200
                            SHUTTER_SPEED_0_00025, // 1/4000
                            SHUTTER_SPEED_0_0002, // 1/5000
                            SHUTTER_SPEED_0_00015625 -> list.add(shutterSpeed) // 1/6400
                            // 1/8000 is kept when any one of these five model checks is true.
                            SHUTTER_SPEED_0_000125 ->
                                if (
                                    ThetaObject.isSC() ||
                                    ThetaObject.isZ1() ||
                                    ThetaObject.isV() ||
                                    ThetaObject.isSC2() ||
                                    ThetaObject.isSC2B()
                                ) {
                                    list.add(shutterSpeed)
                                }
                            // The five fastest speeds use the same checks without isSC(), so when
                            // isSC() is the only check that holds, the list stops at 1/8000.
                            SHUTTER_SPEED_0_0001, // 1/10000
                            SHUTTER_SPEED_0_00008, // 1/12500
                            SHUTTER_SPEED_0_0000625, // 1/16000
                            SHUTTER_SPEED_0_00005, // 1/20000
                            SHUTTER_SPEED_0_00004 ->
                                if (
                                    ThetaObject.isZ1() ||
                                    ThetaObject.isV() ||
                                    ThetaObject.isSC2() ||
                                    ThetaObject.isSC2B()
                                ) {
                                    list.add(shutterSpeed)
                                }
                            else -> Unit
                        }
                    }
                    // Unlike shutter priority, this branch includes 60 s through 20 s and never
                    // consults canUseExtendedShutterSpeed(). For example, IMAGE with isZ1() true
                    // yields all 61 constants except AUTO, while VIDEO on that device yields 30:
                    // 24 unconditional entries, 1/8000 and the five faster ones.
                    ExposureProgram.MANUAL -> {
                        when (shutterSpeed) {
                            // These 31 entries, 60 s through 1/25, are gated only on a still
                            // capture mode.
                            SHUTTER_SPEED_60, // 60
                            SHUTTER_SPEED_30, // 30
                            SHUTTER_SPEED_25, // 25
                            SHUTTER_SPEED_20, // 20
                            SHUTTER_SPEED_15,
                            SHUTTER_SPEED_13,
                            SHUTTER_SPEED_10,
                            SHUTTER_SPEED_8,
                            SHUTTER_SPEED_6,
                            SHUTTER_SPEED_5,
                            SHUTTER_SPEED_4,
                            SHUTTER_SPEED_3_2,
                            SHUTTER_SPEED_2_5,
                            SHUTTER_SPEED_2,
                            SHUTTER_SPEED_1_6,
                            SHUTTER_SPEED_1_3,
                            SHUTTER_SPEED_1,
                            SHUTTER_SPEED_0_76923076,
                            SHUTTER_SPEED_0_625,
                            SHUTTER_SPEED_0_5,
                            SHUTTER_SPEED_0_4,
                            SHUTTER_SPEED_0_33333333,
                            SHUTTER_SPEED_0_25,
                            SHUTTER_SPEED_0_2,
                            SHUTTER_SPEED_0_16666666,
                            SHUTTER_SPEED_0_125,
                            SHUTTER_SPEED_0_1,
                            SHUTTER_SPEED_0_07692307,
                            SHUTTER_SPEED_0_06666666,
                            SHUTTER_SPEED_0_05,
                            SHUTTER_SPEED_0_04 ->
                                if (isExtendedShutterSpeedAvailable) {
                                    list.add(shutterSpeed)
                                }
                            // The same unconditional band as in shutter priority, from 1/30 to
                            // 1/6400.
                            SHUTTER_SPEED_0_03333333, // 1/30
                            SHUTTER_SPEED_0_025, // 1/40
                            SHUTTER_SPEED_0_02, // 1/50
                            SHUTTER_SPEED_0_01666666, // 1/60
                            SHUTTER_SPEED_0_0125, // 1/80
                            SHUTTER_SPEED_0_01, // 1/100
                            SHUTTER_SPEED_0_008, // 1/125
                            SHUTTER_SPEED_0_00625, // 1/160
                            SHUTTER_SPEED_0_005, // 1/200
                            SHUTTER_SPEED_0_004, // 1/250
                            SHUTTER_SPEED_0_003125, // 1/320
                            SHUTTER_SPEED_0_0025, // 1/400
                            SHUTTER_SPEED_0_002, // 1/500
                            SHUTTER_SPEED_0_0015625, // 1/640
                            SHUTTER_SPEED_0_00125, // 1/800
                            SHUTTER_SPEED_0_001, // 1/1000
                            SHUTTER_SPEED_0_0008, // 1/1250
                            SHUTTER_SPEED_0_000625, // 1/1600
                            SHUTTER_SPEED_0_0005, // 1/2000
                            SHUTTER_SPEED_0_0004, // 1/2500
                            SHUTTER_SPEED_0_0003125, // 1/3200
                            SHUTTER_SPEED_0_00025, // 1/4000
                            SHUTTER_SPEED_0_0002, // 1/5000
                            SHUTTER_SPEED_0_00015625 -> list.add(shutterSpeed) // 1/6400
                            // The same five-check gate as the shutter-priority 1/8000 case.
                            SHUTTER_SPEED_0_000125 ->
                                if (
                                    ThetaObject.isSC() ||
                                    ThetaObject.isZ1() ||
                                    ThetaObject.isV() ||
                                    ThetaObject.isSC2() ||
                                    ThetaObject.isSC2B()
                                ) {
                                    list.add(shutterSpeed)
                                }
                            // Again isSC() is left out, matching the shutter-priority branch.
                            SHUTTER_SPEED_0_0001, // 1/10000
                            SHUTTER_SPEED_0_00008, // 1/12500
                            SHUTTER_SPEED_0_0000625, // 1/16000
                            SHUTTER_SPEED_0_00005, // 1/20000
                            SHUTTER_SPEED_0_00004 ->
                                if (
                                    ThetaObject.isZ1() ||
                                    ThetaObject.isV() ||
                                    ThetaObject.isSC2() ||
                                    ThetaObject.isSC2B()
                                ) {
                                    list.add(shutterSpeed)
                                }
                            else -> Unit
                        }
                    }
                    else -> Unit
                }
            }
            // An exposure program outside the four handled branches reaches the outer else for
            // every constant and gets an empty list.
            return list
        }

        /**
         * Uses the same exact double match as getFromValue: an unmatched value gives null and 0.0
         * gives "".
         */
        fun getDisplay(shutterSpeed: Double): String? =
            values().firstOrNull { it.value == shutterSpeed }?.display

        /**
         * All 62 labels, unfiltered, in declaration order, starting with "" for AUTO, so index i
         * lines up with values()[i] rather than with the getList result.
         */
        fun getDisplays(): List<String> =
            values().map { it.display }
    }
}
