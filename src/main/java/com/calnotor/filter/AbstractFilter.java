package com.calnotor.filter;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;

import java.io.IOException;

/**
 * Base of the image filters. A filter gives the renderer its shader program (preview on the GPU)
 * and, through a public static doFilter of its class, filters a bitmap on the CPU for saving.
 */
public abstract class AbstractFilter {

    /**
     * Set by cancelDoFilter; the CPU filters check it between rows.
     */
    protected static volatile boolean mCancelDoFilterFlag = false;

    /**
     * Rows finished by all worker threads of the running doFilter.
     */
    protected static int mProgressCount = 0;

    protected static final Object mSyncObject = new Object();

    protected static final Object mSetPixelsSyncObject = new Object();

    public interface FilterProgressListener {
        void onFilterProgress(int max, int progress);
    }

    public abstract void onInit();

    public abstract void onInitialized();

    public abstract void onDraw();

    public abstract ShaderProgram getShaderProgram() throws IOException, OpenGLException;

    public abstract void destroy();

    /**
     * Stops a running doFilter at its next row; the doFilter then returns null.
     */
    public static void cancelDoFilter() {
        mCancelDoFilterFlag = true;
    }

    /**
     * Applies the image corrections to one ARGB pixel (MyLib, loaded at the application's start).
     * Each value at its ImageCorrectionItems default leaves the pixel as it is. Retouch.fsh does
     * the same on the GPU, so a saved image matches the preview.
     */
    protected static native int nativeDoImageCorrection(int color, double highlight, double shadow, double brightness,
                                                        double contrast, double saturation, double exposure, double temperature);
}
