/*
 * Pairs a bracket number with its list of bracket parameter objects.
 */
package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class AutoBracketObject(
    var _bracketNumber: Int,
    var _bracketParameters : List<BracketParametersObject>
) : java.io.Serializable
