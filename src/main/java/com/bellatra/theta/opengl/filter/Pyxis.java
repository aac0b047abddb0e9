/*
 * Monochrome filter: the GPU path uses PyxisShader, and still images are redrawn through a
 * zero-saturation colour matrix into a new bitmap.
 */
package com.bellatra.theta.opengl.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.jalnevo.movie.PrimeShader;
import com.bellatra.theta.movie.PyxisShader;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

public class Pyxis extends Filter {
    private PrimeShader shaderProgram = null;
    @Override
    public PrimeShader getShaderProgram() throws IOException, OpenGLException {
        shaderProgram = new PyxisShader();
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
        // 白黒の matrix にして drawBitmap
        return getMonochromeBitmap(input);
    }


    private static Bitmap getMonochromeBitmap(Bitmap bitmap) {

        // RGB_565 has no alpha channel, so transparent pixels of the input lose their transparency
        // in the result; the input bitmap itself is left unchanged.
        Bitmap monochromeBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.RGB_565);

        Canvas c = new Canvas(monochromeBitmap);


        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 replaces each pixel's colour with its weighted luminance, giving grey
        // levels while keeping brightness.
        colorMatrix.setSaturation(0);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        // Drawn at the origin at its own size, so the input fills the new bitmap exactly.
        c.drawBitmap(bitmap, 0, 0, paint);

        return monochromeBitmap;
    }

    @Override
    public void  destroy(){


    }

}
