/*
 * Supplies PrimeShader with the monochrome filter's shader files: the movie vertex shader
 * movieprime.vsh and the fragment shader tpv_pyxis.fsh.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

/** Movie shader of the monochrome (Pyxis) filter. */
public class PyxisShader extends PrimeShader {

    private static final String[] VSH_FILE = {"movieprime.vsh"};
    private static final String[] FSH_FILE = {"tpv_pyxis.fsh"};

    public PyxisShader() throws IOException, OpenGLException {
        super(VSH_FILE, FSH_FILE);
    }
}
