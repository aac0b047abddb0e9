/*
 * Maps XMP panorama element names, prefix included, to enum entries so a parser can switch on
 * them. getFromValue scans the entries for an exact, case-sensitive match and falls back to NONE,
 * so callers always get a non-null entry and must handle NONE. The companion repeats ten of the
 * names as compile-time constants; they are separate literals, so a change to an entry's string
 * must be made in both places.
 */
package com.galvitro.exiflibrary.values

enum class XmpTags(
    private val value: String
) {
    /**
     * Entries spell their names out: the companion is not yet initialized while the enum entries
     * initialize, so they cannot read its constants.
     */
    PROJECTION_TYPE("GPano:ProjectionType"),
    USE_PANORAMA_VIEWER("GPano:UsePanoramaViewer"),
    CROPPED_AREA_IMAGE_WIDTH_PIXELS("GPano:CroppedAreaImageWidthPixels"),
    CROPPED_AREA_IMAGE_HEIGHT_PIXELS("GPano:CroppedAreaImageHeightPixels"),
    FULL_PANO_WIDTH_PIXELS("GPano:FullPanoWidthPixels"),
    FULL_PANO_HEIGHT_PIXELS("GPano:FullPanoHeightPixels"),
    CROPPED_AREA_LEFT_PIXELS("GPano:CroppedAreaLeftPixels"),
    CROPPED_AREA_TOP_PIXELS("GPano:CroppedAreaTopPixels"),
    POSE_HEAD_DEGREES("GPano:PoseHeadingDegrees"),
    POSE_ROLL_DEGREES("GPano:PoseRollDegrees"),
    POSE_PITCH_DEGREES("GPano:PosePitchDegrees"),
    INITIAL_HEAD_DEGREES("GPano:InitialViewHeadingDegrees"),
    INITIAL_ROLL_DEGREES("GPano:InitialViewRollDegrees"),
    INITIAL_PITCH_DEGREES("GPano:InitialViewPitchDegrees"),
    INITIAL_HORIZONTAL_FOV_DEGREES("GPano:InitialHorizontalFOVDegrees"),
    INITIAL_CAMERA_DOLLY("GPano:InitialCameraDolly"),
    /**
     * The only named entry under the RPano prefix; matching uses the full string, so the prefix
     * must be exact.
     */
    INITIAL_VIEW_PROJECTION_TYPE("RPano:InitialViewProjectionType"),
    NONE("");

    fun getValue(): String {
        return this.value
    }

    companion object {
        const val TAG_PROJECTION_TYPE = "GPano:ProjectionType"
        const val TAG_USE_PANORAMA_VIEWER = "GPano:UsePanoramaViewer"
        const val TAG_CROPPED_AREA_IMAGE_WIDTH_PIXELS = "GPano:CroppedAreaImageWidthPixels"
        const val TAG_CROPPED_AREA_IMAGE_HEIGHT_PIXELS = "GPano:CroppedAreaImageHeightPixels"
        const val TAG_FULL_PANO_WIDTH_PIXELS = "GPano:FullPanoWidthPixels"
        const val TAG_FULL_PANO_HEIGHT_PIXELS = "GPano:FullPanoHeightPixels"
        const val TAG_CROPPED_AREA_LEFT_PIXELS = "GPano:CroppedAreaLeftPixels"
        const val TAG_CROPPED_AREA_TOP_PIXELS = "GPano:CroppedAreaTopPixels"
        const val TAG_POSE_ROLL_DEGREES = "GPano:PoseRollDegrees"
        const val TAG_POSE_PITCH_DEGREES = "GPano:PosePitchDegrees"

        /**
         * Linear scan in declaration order that returns the first match; e.g.
         * "GPano:PoseRollDegrees" gives POSE_ROLL_DEGREES, while "gpano:poserolldegrees" gives
         * NONE.
         */
        fun getFromValue(value: String): XmpTags {
            for (tag in values()) {
                if (tag.getValue() == value) return tag
            }
            return NONE
        }
    }
}
