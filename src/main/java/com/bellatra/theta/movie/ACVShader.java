/*
 * Builds a PrimeShader from one vertex source and three fragment sources, in the order listed,
 * then registers the tone-curve sampler uniform by name so its location can be fetched through
 * getToneCurveHandle.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

/** Shader that applies a tone curve texture (ACV filter). */
public class ACVShader extends PrimeShader {

    private static final String[] VSH_FILE = {"movieprime.vsh"};
    private static final String[] FSH_FILE = {"tpv_acvfilter.fsh", "Retouch.fsh", "acv.fsh"};
    private static final String TONE_CURVE_HANDLE = "u_ToneCurveTexture";

    public ACVShader() throws IOException, OpenGLException  {
        super(VSH_FILE, FSH_FILE);
        enableUniformHandle(TONE_CURVE_HANDLE);

    }
    public int getToneCurveHandle() {
        return getUniformHandle(TONE_CURVE_HANDLE);
    }
}
