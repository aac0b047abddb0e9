/*
 * Serializable record of panorama projection and crop geometry; every value is kept as a string,
 * and the property names serve as the serialized keys.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class XmpOSC1(
    val ProjectionType: String,
    val UsePanoramaViewer : String,
    val CroppedAreaImageWidthPixels : String,
    val CroppedAreaImageHeightPixels : String,
    val FullPanoWidthPixels: String,
    val FullPanoHeightPixels :String,
    val CroppedAreaLeftPixels : String,
    val CroppedAreaTopPixels :String
)
