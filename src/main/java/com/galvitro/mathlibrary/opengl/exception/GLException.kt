package com.galvitro.mathlibrary.opengl.exception

/** An OpenGL call failed, or a shader could not be loaded, compiled or linked. */
class GLException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
