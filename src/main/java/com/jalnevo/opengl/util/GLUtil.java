/*
 * Hands a width-by-height OpenGL capture into a Bitmap to native code and returns its result flag.
 */
package com.jalnevo.opengl.util;

import android.graphics.Bitmap;

public class GLUtil {

	public static boolean openGlCaptureBitmap(int width, int height, Bitmap bitmap){
		return nativeCaptureBitmap(width, height, bitmap);
	}
	
	private static native boolean nativeCaptureBitmap(int width, int height, Bitmap bitmap);
}
