/*
 * Assigns texture units 0 to 2 to three image roles and builds linearly filtered Textures from
 * Bitmaps.
 */
package com.jalnevo.opengl.util;

import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE1;
import static android.opengl.GLES20.GL_TEXTURE2;

import android.graphics.Bitmap;

import com.jalnevo.opengl.Texture;

public class TextureUtil {
	
	public static final int TEXTURE_SPHERE = GL_TEXTURE0;
	public static final int	TEXTURE_STAMP = GL_TEXTURE1;
	public static final int	TEXTURE_THUMB = GL_TEXTURE2;
	
	public static Texture createTexture(int textureNumber, Bitmap bitmap) {
		// textureNumber is one of the unit constants above, and GL_LINEAR is passed for both
		// filter arguments.
		return new Texture(bitmap, textureNumber, GL_LINEAR, GL_LINEAR);
	}
}
