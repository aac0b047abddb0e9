/*
 * Assigns GLES 3.0 texture units to each kind of texture and builds a Texture from a bitmap on a
 * chosen unit, passing GL_LINEAR for both of its last two arguments.
 */
package com.bellatra.theta.opengl.util;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.jalnevo.opengl.Texture;

public class TextureUtil {

    /**
     * The four constants name different units (0, 2, 3 and 5), so textures bound through them do
     * not replace one another's binding.
     */
    public static final int TEXTURE_SPHERE = GLES30.GL_TEXTURE0;
    public static final int TEXTURE_BACKGROUND = GLES30.GL_TEXTURE2;
    public static final int TEXTURE_VIEW_POINT_TARGET = GLES30.GL_TEXTURE3;
    public static final int IMAGE_TEXTURE = GLES30.GL_TEXTURE5;

    public static Texture createTexture(final int unit, final Bitmap source) {
        return new Texture(source, unit, GLES30.GL_LINEAR, GLES30.GL_LINEAR);
    }

}
