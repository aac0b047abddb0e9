package com.jalnevo.opengl;

/**
 * OpenGL exception
 */
public class OpenGLException extends Exception {

    /**
     * Constructor
     *
     * @param message error message
     */
    public OpenGLException(final String message) {
        super(message);
    }

    /**
     * Constructor
     *
     * @param e exception to cascade
     */
    public OpenGLException(final Exception e) {
        // Keeps the given exception as the cause, so its stack trace is preserved.
        super(e);
    }
}
