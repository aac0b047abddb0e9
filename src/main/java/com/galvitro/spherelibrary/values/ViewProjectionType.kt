/*
 * Five projection types, each carrying a display value, a numeric id and an optional XMP string,
 * with companion lookups that map any of these keys back to its constant.
 */
package com.galvitro.spherelibrary.values

enum class ViewProjectionType (val value: String, val id: Int, val xmp: String?) {
    MIRROR_BALL("MirrorBall", 0, "mirror-ball"),
    LITTLE_PLANET("LittlePlanet", 1, "little-planet"),
    EQUIRECTANGULAR("Equirectangular", 2, "equirectangular"),
    RECTILINEAR("Rectilinear", 3, "rectilinear"),
    /**
     * SPLIT has a null XMP string, so getFromXmp can never return it.
     */
    SPLIT("Split", 4, null);
    companion object {
        /**
         * Each lookup scans the constants in declaration order and returns null when none match.
         */
        fun getFromValue(value: String): ViewProjectionType? =
            enumValues<ViewProjectionType>().firstOrNull { it.value == value }
        fun getFromId(id: Int): ViewProjectionType? =
            enumValues<ViewProjectionType>().firstOrNull { it.id == id }
        fun getFromXmp(xmp: String): ViewProjectionType? =
            enumValues<ViewProjectionType>().firstOrNull { it.xmp == xmp }
    }
}
