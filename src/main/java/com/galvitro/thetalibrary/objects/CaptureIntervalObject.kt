package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 *
 * @property minInterval Minimum capture interval
 * @property maxInterval Maximum capture interval
 */
@Serializable
data class CaptureIntervalObject(val minInterval: Int, val maxInterval: Int) : java.io.Serializable
