/*
 * Bitmap helpers for 2:1 images: a downsampled resize, an exact 2:1 aspect check, a native blur
 * call and a horizontal wrap-around shift.
 */
package com.jalnevo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;

public class ImageUtility {
    private static final String TAG = "ImageUtility";

    static public Bitmap getResizedImage(File originFile, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size is chosen before any pixels
        // load.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originFile.getPath(), options);
        int originWidth = options.outWidth;
        int ratio = 1;
        if (originWidth > width) {
            // For example, a 5376-pixel-wide file with width 2048 gives 2.625, which rounds to
            // sample size 3.
            ratio = Math.round((float) originWidth / width);
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = ratio;
        Bitmap bitmap = BitmapFactory.decodeFile(originFile.getPath(), options);

        // The output is width by width/2 whatever the source's aspect.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, width / 2, true);
        return resizedBitmap;
    }

    static public boolean checkImageFormat(File origin) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(origin.getPath(), options);
        double aspectRatio = (double) options.outWidth / (double) options.outHeight;
        // Requires exactly 2.0: 5376x2688 passes, but one pixel off fails. Undecodable files
        // report -1 for both sizes, which gives 1.0.
        return (aspectRatio == 2.0) ? true: false;
    }

    public static boolean ImageBlurFilter(Bitmap bitmapDst, Bitmap bitmapSrc, double strength) {
        return nativeImageBlurFilter(bitmapDst, bitmapSrc, strength);
    }

	public static Bitmap sideRotate(Bitmap src, float moveX, Bitmap.Config config) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		final float originalMoveX = moveX;
		
		Bitmap dst = Bitmap.createBitmap(width, height, config);
		
		// wrap the position into [-1, 1]
		if(moveX < -1.0f){ 
			// Wraps only once: -1.5 becomes 0.5 and 1.5 becomes -0.5.
			moveX = moveX + 1.0f + 1.0f;
		}else if(moveX > 1.0f){
			moveX = -1.0f + (moveX - 1.0f);
		}
		
		moveX = moveX / 2.0f;

		// The halved moveX scales the width into a pixel shift. With width 1000 and moveX 0.5,
		// originLeft is -250, which becomes 750 below. dst[0..750) then takes src[250..1000) and
		// dst[750..1000) takes src[0..250), so the content moves left by 250.
		int originLeft = (int)(width * moveX) * -1;
		
		// A shift of zero or of a full width returns src itself, not a copy, and the newly created
		// dst is dropped.
		if(originLeft == 0 || originLeft == width) {
			//no move.
			dst = src;
		} 
		else {
			if(originLeft < 0){
				originLeft = width + originLeft;
			}
			Log.d(TAG, String.format("sideRotate pos:%f  ratio:%f ori:%d", 
					originalMoveX, moveX, originLeft));
			// shift the image right by originLeft and wrap the overflow to the left edge
			Rect copyLeftSourceRect = new Rect(0, 0, width, height);
			Rect copyLeftDestinationRect = new Rect(originLeft, 0, originLeft + width, height);
			Canvas canvas = new Canvas(dst);
			canvas.drawBitmap(src, copyLeftSourceRect, copyLeftDestinationRect, null);

			Rect copyRightSourceRect = new Rect(width - originLeft, 0, width, height);
			Rect copyRightDestinationRect = new Rect(0, 0, originLeft, height);

			canvas.drawBitmap(src, copyRightSourceRect, copyRightDestinationRect, null);
		}
		return dst;
	}

	private static native boolean nativeImageBlurFilter(Bitmap bitmapSrc, Bitmap bitmapDst, double strength);
}
