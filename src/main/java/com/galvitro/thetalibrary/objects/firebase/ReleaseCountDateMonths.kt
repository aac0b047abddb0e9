/*
 * Groups image, video and stream release counts, which are serialized under the keys _image,
 * _video and _stream.
 */
package com.galvitro.thetalibrary.objects.firebase

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseCountDateMonths(
    val `_image`: ReleaseCountImage,
    val `_video`: ReleaseCountVideo,
    val `_stream`: ReleaseCountStream
)
