/*
 * Converts pending GL error flags into log output or an OpenGLException. Every check drains
 * glGetError through getErrors until GL_NO_ERROR. It therefore reports every error raised since
 * the last drain, not only those of the named command. Calling cleanErrors just before the command
 * keeps older errors out. errorText joins the error strings and appends ": Failed to call", the
 * command name and its arguments.
 */
package com.jalnevo.opengl;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

import com.jalnevo.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GLResult {

    private static final Logger LOG = new Logger("OpenGL Result");

    private GLResult() {
    }

    public static int checkNewObject(final int id, final String command,
            final Object... args) throws OpenGLException {
        // GL returns 0 when object creation fails. If no error flag is queued, errorText gives
        // null and the exception carries a null message.
        if (id == 0) {
            final String message = errorText(command, args);
            final OpenGLException e = new OpenGLException(message);
            throw LOG.d(message, e);
        }
        return id;
    }

    public static void checkResult(final String command, final Object... args)
            throws OpenGLException {
        final String message = errorText(command, args);
        if (message != null) {
            final OpenGLException e = new OpenGLException(message);
            throw LOG.d(message, e);
        }
    }

    /**
     * Checks, then returns result unchanged, so a GL call's return value can be checked inline.
     */
    public static <A> A checkResult(final A result, final String command,
            final Object... args) throws OpenGLException {
        checkResult(command, args);
        return result;
    }

    public static void cleanErrors() {
        for (;;) {
            final int e = GLES20.glGetError();
            if (e == GLES20.GL_NO_ERROR) {
                return;
            }
            // The loop drains errors whether or not debug logging is enabled; only the logging is
            // conditional.
            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.d(GLU.gluErrorString(e));
            }
        }
    }

    public static void logError(final String command, final Object... args) {
        final String message = errorText(command, args);
        if (message != null) {
            LOG.w(message);
        }
    }

    private static String errorText(final String command, final Object[] args) {
        final List<Integer> errorCodeList = getErrors();
        if (errorCodeList.isEmpty()) {
            return null;
        } else {
            final StringBuilder sb = new StringBuilder();
            for (final Integer errorCode : errorCodeList) {
                final String errString = GLU.gluErrorString(errorCode);
                sb.append(errString);
                sb.append("\n");
            }

            sb.append(": Failed to call ");
            sb.append(command);
            sb.append("(");
            // Arrays.toString prints the arguments as a bracketed list, e.g. [3553, 5].
            sb.append(Arrays.toString(args));
            sb.append(")");

            return sb.toString();

        }
    }

    private static List<Integer> getErrors() {
        final List<Integer> list = new ArrayList<>();
        for (;;) {
            final int e = GLES20.glGetError();
            if (e == GLES20.GL_NO_ERROR) {
                return list;
            }
            list.add(e);
        }
    }
}
