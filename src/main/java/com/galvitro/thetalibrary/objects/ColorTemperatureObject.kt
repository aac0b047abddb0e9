package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

/**
 *
 * @property minTemperature Minimum color temperature
 * @property maxTemperature Maximum color temperature
 * @property stepSize Step size of the color temperature
 */
@Serializable
data class ColorTemperatureObject(val minTemperature: Int, val maxTemperature: Int, val stepSize: Int)
