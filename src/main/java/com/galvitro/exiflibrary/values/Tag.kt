package com.galvitro.exiflibrary.values

/**
 * Tag IDs are held as signed 16-bit values. IDs above 0x7FFF need toShort and become negative; for
 * example, 0x8769 (34665) is stored as -30871. Lookups therefore need the raw 16-bit pattern as a
 * Short.
 */
enum class Tag(private val value: Short) {
    SPHEREHDR(0x0002),

    CAMSERIAL(0x0005),

    SPHERENOISEREDUCTION(0x0006),

    SPHERE_ADJ_ZENITH(0x0007),

    SPHEREDRCOMP(0x0008),

    SPHEREHHHDR(0x000e),

    SPHEREFACEMODE(0x0010),
    /**
     * Night portrait mode
     */
    SPHERENIGHTPORTRAITMODE(0x0011),
    /**
     * Dual mode
     */
    SPHEREDUALMODE(0x0012),
    /**
     * Room mode
     */
    SPHEREROOMMODE(0x0013),
    /**
     * Image description
     */
    IMAGEDESCRIPTION(0x010e),
    /**
     * Maker name
     */
    MAKE(0x010f),
    /**
     * Model name
     */
    MODEL(0x0110),
    /**
     * Image quality
     */
    IMAGEQUALITY(0x1000),
    /**
     * White balance mode
     */
    WBMODE(0x1003),
    /**
     * White balance color temperature
     */
    WBCOLORTEMP(0x1307),


    /**
     * Interoperability information
     */
    INTEROP_POINTER(0xa005.toShort()),
    /**
     * EXIF information
     */
    EXIF_POINTER(0x8769.toShort()),
    /**
     * GPS information
     */
    GPS_POINTER(0x8825.toShort()),
    /**
     * Maker note
     */
    MAKER_NOTE(0x927c.toShort()),
    RECEPTOR_POINTER(0x4001),
    ;

    fun getValue(): Short {
        return this.value
    }

    companion object {

        /**
         * get tag from value.
         *
         * @param value value for tag
         * @return tag (Return null if the specified value does not exist)
         */
        fun getFromValue(value: Short?): Tag? {
            // Linear scan that returns null for a null or unlisted ID.
            for (tag in values()) {
                if (value != null) {
                    if (tag.getValue() == value) return tag
                }
            }
            return null
        }
    }

}
