/*
 * Turns the OpenGL ES error queue into exceptions or log lines. Each check drains glGetError until
 * GL_NO_ERROR, so it both reports and clears every queued error; cleanErrors must run before the
 * GL call being checked, or leftover errors are reported under that call's name.
 */
package api.ricoh.sv_glcore;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

import api.ricoh.sv_glcore.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GLResult {

    private static final Logger LOG = new Logger("OpenGL Result");

    private GLResult() {
    }

    /**
     * Zero is the GL value for no object, so a zero handle throws; if no error is queued, the
     * message passed is null.
     */
    public static int checkNewObject(int object, String funcName, Object... args) throws OpenGLException {
        if (object == 0) {
            String errorText = errorText(funcName, args);
            throw LOG.d(errorText, new OpenGLException(errorText));
        }

        return object;
    }

    public static void checkResult(String funcName, Object... args) throws OpenGLException {
        String errorText = errorText(funcName, args);
        if (errorText != null) {
            throw LOG.d(errorText,
                    new OpenGLException(errorText));
        }
    }

    /**
     * Lets a return value be checked inline and handed back unchanged.
     */
    public static <A> A checkResult(A object, String funcName, Object... args) throws OpenGLException {
        checkResult(funcName, args);
        return object;
    }

    /**
     * The error string is built only when debug logging is on.
     */
    public static void cleanErrors() {
        while (true) {
            int error = GLES20.glGetError();
            if (error == GLES20.GL_NO_ERROR) {
                break;
            }

            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.d(GLU.gluErrorString(error));
            }
        }
    }

    /**
     * Like checkResult but only warns, still clearing the queue.
     */
    public static void logError(String funcName, Object... args) {
        String errorText = errorText(funcName, args);
        if (errorText != null) {
            LOG.w(errorText);
        }
    }

    /**
     * Example: one queued GL_INVALID_VALUE after glUniform1i with args 3 and 5 gives the GLU text
     * for that code, a newline, then ": Failed to call glUniform1i([3, 5])".
     */
    private static String errorText(String funcName, Object[] args) {
        List<Integer> errorList = getErrors();
        if (errorList.isEmpty()) {
            return null;
        }

        StringBuilder errorText = new StringBuilder();
        for (Integer error : errorList) {
            errorText.append(GLU.gluErrorString(error));
            errorText.append("\n");
        }

        errorText.append(": Failed to call ");
        errorText.append(funcName);
        errorText.append("(");
        errorText.append(Arrays.toString(args));
        errorText.append(")");

        return errorText.toString();
    }

    /**
     * glGetError returns and clears one flag per call, hence the loop.
     */
    private static List<Integer> getErrors() {
        List<Integer> errorList = new ArrayList<>();

        while (true) {
            int errorCode = GLES20.glGetError();
            if (errorCode == GLES20.GL_NO_ERROR) {
                break;
            }
            errorList.add(errorCode);
        }
        return errorList;
    }
}
