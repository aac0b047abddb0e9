/*
 * Ties each white balance option to four representations: an option string, an int code, an index
 * string and a byte code. Each lookup scans values() in declaration order and returns the first
 * constant whose field matches, or null when none does. getSupport lists every option string,
 * including those that begin with an underscore.
 */
package com.galvitro.providerlibrary.common.values;

import java.util.ArrayList;
import java.util.List;

public enum WhiteBalance {
    /**
     * The int code and the byte code are independent numbering schemes: DAYLIGHT is 0x0001 in one
     * and 2 in the other, so never convert between them arithmetically.
     */
    AUTO("auto", 0x0000, "RicWbAuto", (byte) 0),
    DAYLIGHT("daylight", 0x0001, "RicWbPrefixDaylight", (byte) 2),
    SHADE("shade", 0x0002, "RicWbPrefixShade", (byte) 12),
    CLOUDY_DAYLIGHT("cloudy-daylight", 0x0003, "RicWbPrefixCloudyDaylight", (byte) 3),
    INCANDESCENT("incandescent", 0x0004, "RicWbPrefixIncandescent", (byte) 4),
    WARM_WHITE_FLUORESCENT("_warmWhiteFluorescent", 0x0005, "RicWbPrefixFluorescentWW", (byte) 5),
    DAY_LIGHT_FLUORESCENT("_dayLightFluorescent", 0x0006, "RicWbPrefixFluorescentD", (byte) 6),
    DAY_WHITE_FLUORESCENT("_dayWhiteFluorescent", 0x0007, "RicWbPrefixFluorescentN", (byte) 7),
    FLUORESCENT("fluorescent", 0x0008, "RicWbPrefixFluorescentW", (byte) 8),
    BULB_FLUORESCENT("_bulbFluorescent", 0x0009, "RicWbPrefixFluorescentL", (byte) 9),
    /**
     * UNDER_WATER is declared after higher-numbered entries, so declaration order does not follow
     * either code; here the int code 0x000D and the byte code 13 coincide.
     */
    UNDER_WATER("_underwater", 0x000D, "", (byte) 13),
    COLOR_TEMPERATURE("_colorTemperature", 0x000A, "RicWbPrefixTemperature", (byte) 11),
    ;

    private final String mWhiteBalance;
    private final int mWhiteBalanceBle;
    private final String mWhiteBalanceIndex;
    private final byte mWhiteBalanceMaker;

    WhiteBalance(final String whiteBalance,
                 final int whiteBalanceBle,
                 final String whiteBalanceIndex,
                 final byte whiteBalanceMaker) {
        this.mWhiteBalance = whiteBalance;
        this.mWhiteBalanceBle = whiteBalanceBle;
        this.mWhiteBalanceIndex = whiteBalanceIndex;
        this.mWhiteBalanceMaker = whiteBalanceMaker;
    }

    /**
     * Every enum constant matches itself, so this returns false only when given null.
     */
    public static boolean hasValue(WhiteBalance whiteBalance) {
        for (WhiteBalance value : values()) {
            if (value == whiteBalance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the option string returned by toString; null or an unknown string returns null.
     */
    public static WhiteBalance getValue(String val) {
        for (WhiteBalance v : WhiteBalance.values()) {
            if (v.toString().equals(val)) {
                return v;
            }
        }

        return null;
    }

    /**
     * For example, 0x000A returns COLOR_TEMPERATURE, while 0x000B and 0x000C match no constant and
     * return null.
     */
    public static WhiteBalance getValue(int bleVal) {
        for (WhiteBalance v : WhiteBalance.values()) {
            if (v.getBleValue() == bleVal) {
                return v;
            }
        }

        return null;
    }

    /**
     * The stored byte is widened to int for the comparison, so 11 finds COLOR_TEMPERATURE and any
     * argument outside -128..127 can never match.
     */
    public static WhiteBalance getMakerValue(int makerValue) {
        for (WhiteBalance v : WhiteBalance.values()) {
            if (v.getMakerValue() == makerValue) {
                return v;
            }
        }

        return null;
    }

    public static List<String> getSupport() {
        List<String> list = new ArrayList<>();
        for (WhiteBalance v : WhiteBalance.values()) {
            list.add(v.toString());
        }
        return list;
    }

    @Override
    public String toString() {
        return mWhiteBalance;
    }

    public int getBleValue() {
        return mWhiteBalanceBle;
    }

    public String getIndexValue() {
        return mWhiteBalanceIndex;
    }

    public byte getMakerValue() {
        return mWhiteBalanceMaker;
    }
}
