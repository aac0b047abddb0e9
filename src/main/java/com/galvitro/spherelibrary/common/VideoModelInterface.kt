package com.galvitro.spherelibrary.common

import android.graphics.SurfaceTexture
import android.view.Surface

/** A model fed by a video decoder through a surface texture. */
interface VideoModelInterface {
    fun getVideoSurfaceTexture(): SurfaceTexture?

    /** Latches the newest decoded frame into the texture. */
    fun updateTexture()

    /** The surface the player renders into. */
    fun getSurface(): Surface?
}
