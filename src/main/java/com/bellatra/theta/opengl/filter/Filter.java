package com.bellatra.theta.opengl.filter;

import com.calnotor.filter.AbstractFilter;
import com.jalnevo.movie.PrimeShader;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

/**
 * The image filter of the movie renderer: an AbstractFilter whose program is a movie shader.
 */
public abstract class Filter extends AbstractFilter {

    @Override
    public abstract PrimeShader getShaderProgram() throws IOException, OpenGLException;
}
