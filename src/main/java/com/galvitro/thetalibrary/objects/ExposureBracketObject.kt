/*
 * Carries a single autoMode flag, encodable by kotlinx.serialization and by Java serialization.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class ExposureBracketObject(
    val autoMode : Boolean
) : java.io.Serializable
