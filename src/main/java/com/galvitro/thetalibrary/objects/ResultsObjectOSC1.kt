/*
 * Holds one serializable result payload, each field defaulting to null so any subset can decode;
 * options, entries, count, session and timeout stay reassignable.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class ResultsObjectOSC1(
    var options: OptionsOSC1? = null,
    var entries: MutableList<EntriesObjectOSC1>? = null,
    var totalEntries: Int? = null,
    val exif:ExifOSC1? = null,
    val xmp:XmpOSC1? = null,
    val continuationToken:String? = null,
    var sessionId: String? = null,
    var timeout:Int? = null
)
