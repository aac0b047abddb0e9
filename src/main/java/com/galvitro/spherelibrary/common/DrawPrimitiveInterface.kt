package com.galvitro.spherelibrary.common

/** Something drawn each frame: prepareDraw readies it, draw renders it with the given matrices. */
interface DrawPrimitiveInterface {
    fun prepareDraw()

    fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray)
}
