/*
 * Six boolean flags that kotlinx.serialization maps to and from fields named exactly as the
 * properties.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class SupportedFunctionsObject(
    val selfTimer: Boolean,
    val hdr: Boolean,
    val mySetting: Boolean,
    val interval: Boolean,
    val bracket: Boolean,
    val composite: Boolean,
)
