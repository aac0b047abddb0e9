/*
 * Holds one image's Exif tag values as a serializable data class, and each property name also
 * serves as its serialized key.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 * Only the five GPS properties may be absent from the input, since they default to null; decoding
 * fails if any other key is missing. Every numeric tag, even a size like ImageWidth, is decoded as
 * a Float.
 */
@Serializable
data class ExifOSC1(
    val ExifVersion: String,
    val ImageDescription: String,
    val DateTime: String,
    val ImageWidth: Float,
    val ImageLength: Float,
    val ColorSpace: Float,
    val Compression: Float,
    val Orientation: Float,
    val Flash: Float,
    val FocalLength: Float,
    val WhiteBalance: Float,
    val ExposureTime: Float,
    val FNumber: Float,
    val ExposureProgram: Float,
    val ISOSpeedRatings: Float,
    val ApertureValue: Float,
    val BrightnessValue: Float,
    val ExposureBiasValue: Float,
    val GPSProcessingMethod: String? = null,
    val GPSLatitudeRef: String? = null,
    val GPSLatitude: Float? = null,
    val GPSLongitudeRef: String? = null,
    val GPSLongitude: Float? = null,
    val Make: String,
    val Model: String,
    val Software: String,
    val Copyright: String,
    val MakerNote: String
)
