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
     * Applies the image corrections to one ARGB pixel, in the same order and with the same
     * formulas as the Retouch fragment shader, so a saved image matches the preview.
     */
    protected static int nativeDoImageCorrection(int color, double highlight, double shadow, double brightness,
                                                 double contrast, double saturation, double exposure, double temperature) {
        double[] c = {((color >> 16) & 0xff) / 255.0, ((color >> 8) & 0xff) / 255.0, (color & 0xff) / 255.0};
        retouch(c, highlight, shadow, brightness, contrast, saturation, exposure, temperature);
        int r = (int) Math.round(c[0] * 255.0);
        int g = (int) Math.round(c[1] * 255.0);
        int b = (int) Math.round(c[2] * 255.0);
        return (color & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    static void retouch(double[] c, double highlight, double shadow, double brightness,
                        double contrast, double saturation, double exposure, double temperature) {
        double exposureScale = Math.pow(2.0, exposure);
        for (int i = 0; i < 3; i++) {
            c[i] = c[i] * exposureScale + brightness;
            c[i] = (c[i] - 0.5) * contrast + 0.5;
        }
        double luminance = luminance(c);
        for (int i = 0; i < 3; i++) {
            c[i] = luminance + (c[i] - luminance) * saturation;
        }
        c[0] += temperature * 0.5;
        c[2] -= temperature * 0.5;
        luminance = clamp(luminance(c));
        double dark = (1.0 - luminance) * (1.0 - luminance);
        double bright = luminance * luminance;
        for (int i = 0; i < 3; i++) {
            c[i] += shadow * dark * 0.5;
            c[i] -= (1.0 - highlight) * bright * 0.5;
            c[i] = clamp(c[i]);
        }
    }

    private static double luminance(double[] c) {
        return c[0] * 0.299 + c[1] * 0.587 + c[2] * 0.114;
    }

    private static double clamp(double v) {
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }
}
