package com.galvitro.spherelibrary.common

/** An object holding OpenGL resources, freed by release on the GL thread. */
interface GLObjectInterface {
    fun release()
}
