package com.pelvilia.export.gles;

import android.opengl.GLES20;
import android.util.Log;

import com.galvitro.converterlibrary.utils.GLESUtils;

/**
 * GL helpers of the export programs; program building and error checks are those of GLESUtils.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    private GlUtil() {
    }

    /** Returns the program handle, or 0 on failure. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        return GLESUtils.createProgram(vertexSource, fragmentSource);
    }

    /** Throws if the last GL call raised an error. */
    public static void checkGlError(String op) {
        GLESUtils.checkGlError(op);
    }

    /** An attribute or uniform the shader does not declare (or optimised away) gives -1. */
    public static void checkLocation(int location, String label) {
        if (location < 0) {
            Log.w(TAG, "Unable to locate '" + label + "' in program");
        }
    }
}
