/*
 * Forwards the curve file, the tone-curve texture, the per-draw work and the cleanup to a wrapped
 * com.calnotor ACVFilter. getShaderProgram builds the ACVShader and passes its tone-curve uniform
 * location to the wrapped filter, and onInitialized creates the curve texture, while onInit adds
 * nothing. doFilter is the static path that filters a Bitmap directly.
 */
package com.bellatra.theta.opengl.filter;

import android.graphics.Bitmap;

import com.bellatra.theta.movie.ACVShader;
import com.jalnevo.movie.PrimeShader;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

/**
 * Tone curve filter of the movie renderer. The curve file, its lookup texture and the CPU path are
 * com.calnotor.filter.ACVFilter's; this class gives it the movie shader.
 */
public class ACVFilter extends Filter {
    private final com.calnotor.filter.ACVFilter toneCurve = new com.calnotor.filter.ACVFilter();
    private PrimeShader shaderProgram = null;

    public String getAcvFile() {
        return toneCurve.getAcvFile();
    }

    public void setAcvFile(String acvFile) throws IOException {
        toneCurve.setAcvFile(acvFile);
    }

    public void setToneCurveTextureUniformLocation(int location) {
        toneCurve.setToneCurveTextureUniformLocation(location);
    }

    public void initTexture() {
        toneCurve.initTexture();
    }

    @Override
    public PrimeShader getShaderProgram() throws IOException, OpenGLException {
        // Each call builds a new shader and points the wrapped filter at that shader's tone-curve
        // uniform, so the location always matches the last program returned.
        ACVShader shader = new ACVShader();
        toneCurve.setToneCurveTextureUniformLocation(shader.getToneCurveHandle());
        shaderProgram = shader;
        return shaderProgram;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onInitialized() {
        toneCurve.initTexture();
    }

    @Override
    public void onDraw() {
        toneCurve.onDraw();
    }

    @Override
    public void destroy() {
        toneCurve.destroy();
    }

    public static Bitmap doFilter(Bitmap input, String acvFile) {
        return com.calnotor.filter.ACVFilter.doFilter(input, acvFile, null, null);
    }
}
