/*
 * Pass-through filter: shaders use the plain PrimeShader, and still images come back as the same
 * Bitmap object, unchanged.
 */
package com.bellatra.theta.opengl.filter;

import android.graphics.Bitmap;

import com.jalnevo.movie.PrimeShader;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

public class None extends Filter {
    private PrimeShader shaderProgram = null;
    @Override
    public PrimeShader getShaderProgram() throws IOException, OpenGLException {
        // Builds a new shader on every call, replacing the stored one.
        shaderProgram = new PrimeShader();
        return shaderProgram;
    }

    @Override
    public void onInit(){

    }

    @Override
    public void onDraw(){

    }

    @Override
    public void onInitialized(){

    }

    public static Bitmap doFilter(Bitmap input) {
        return input;
    }

    @Override
    public void  destroy(){


    }

}
