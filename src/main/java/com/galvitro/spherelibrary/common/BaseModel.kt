package com.galvitro.spherelibrary.common

import android.graphics.SurfaceTexture

/** A model the scene draws: image or video sphere, equirectangular plane, thumbnail. */
abstract class BaseModel : DrawPrimitiveInterface, GLObjectInterface {
    /** The texture a video model renders into; null for still models. */
    open fun getVideoSurfaceTexture(): SurfaceTexture? = null
}
