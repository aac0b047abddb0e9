package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.ThetaObject

/**
 * The iso auto high limit.
 *
 * @property index Int: index.
 * @property value Int: value.
 * @property ble Short: value to use for ble.
 */
enum class IsoAutoHighLimit(val index: Int, val value: Int, val ble: Short) {

    /**
     * 200.
     */
    ISO_200(0, 200, 200),

    /**
     * 250.
     */
    ISO_250(1, 250, 250),

    /**
     * 320.
     */
    ISO_320(2, 320, 320),

    /**
     * 400.
     */
    ISO_400(3, 400, 400),

    /**
     * 500.
     */
    ISO_500(4, 500, 500),

    /**
     * 640.
     */
    ISO_640(5, 640, 640),

    /**
     * 800.
     */
    ISO_800(6, 800, 800),

    /**
     * 1000.
     */
    ISO_1000(7, 1000, 1000),

    /**
     * 1250.
     */
    ISO_1250(8, 1250, 1250),

    /**
     * 1600.
     */
    ISO_1600(9, 1600, 1600),

    /**
     * 2000.
     */
    ISO_2000(10, 2000, 2000),

    /**
     * 2500.
     */
    ISO_2500(11, 2500, 2500),

    /**
     * 3200.
     */
    ISO_3200(12, 3200, 3200),

    /**
     * 4000.
     */
    ISO_4000(13, 4000, 4000),

    /**
     * 5000.
     */
    ISO_5000(14, 5000, 5000),

    /**
     * 6400.
     */
    ISO_6400(15, 6400, 6400);

    /**
     * Image and preset default to 1600, while video defaults to 3200.
     */
    companion object {
        /**
         * Get image default value for THETA.
         *
         * @return IsoAutoHighLimit: default value.
         */
        val imageDefaultValue: IsoAutoHighLimit
            get() = ISO_1600

        /**
         * Get video default value for THETA.
         *
         * @return IsoAutoHighLimit: default value.
         */
        val videoDefaultValue: IsoAutoHighLimit
            get() = ISO_3200

        /**
         * Get preset default value for THETA.
         *
         * @return IsoAutoHighLimit: default value.
         */
        val presetDefaultValue: IsoAutoHighLimit
            get() = ISO_1600

        /**
         * Get this instance from the value.
         *
         * @return IsoAutoHighLimit?: specific.
         */
        fun getFromValue(value: Int?): IsoAutoHighLimit? {
            for (isoAutoHighLimit in values()) {
                // A null value never matches, so it returns null, as does any value not in the
                // table.
                if (value != null && isoAutoHighLimit.value == value) {
                    return isoAutoHighLimit
                }
            }
            return null
        }

        /**
         * Get this instance from ble.
         *
         * @return IsoAutoHighLimit?: specific.
         */
        fun getFromBle(ble: Short): IsoAutoHighLimit? {
            // For every constant, ble equals value, so e.g. 1600 maps to ISO_1600.
            for (isoAutoHighLimit in values()) {
                if (isoAutoHighLimit.ble == ble) {
                    return isoAutoHighLimit
                }
            }
            return null
        }

        /**
         * Get list of displays.
         *
         * @return List<String>: displays.
         */
        fun getDisplays(isImage: Boolean): List<String> {
            val list = mutableListOf<String>()
            for (isoAutoHighLimit in values()) {
                // Indices 0 to 12 cover ISO 200 to 3200. ISO 4000 to 6400 are dropped only when
                // the model is SC2 or SC2B and isImage is true. Otherwise all 16 values are
                // listed.
                if (isoAutoHighLimit.index <= 12 || !(ThetaObject.isSC2() || ThetaObject.isSC2B()) || !isImage) {
                    list.add(isoAutoHighLimit.value.toString())
                }
            }
            return list
        }
    }
}
