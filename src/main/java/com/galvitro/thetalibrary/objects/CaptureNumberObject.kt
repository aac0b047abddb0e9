package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 *
 * @property minNumber Minimum number of captures
 * @property maxNumber Maximum number of captures
 */
@Serializable
data class CaptureNumberObject(val minNumber: Int, val maxNumber: Int) : java.io.Serializable
