/*
 * Reads an image file's pixel width and height by decoding only its bounds, without loading the
 * pixels.
 */
package com.calnotor.utils;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageSizeUtil {

	private int width;
	private int height;
	
	public ImageSizeUtil(File file) throws FileNotFoundException{
	    FileInputStream fis = new FileInputStream(file);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag, decodeStream fills outWidth and outHeight without allocating a bitmap;
		// when the file cannot be decoded, both are -1.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(fis, null, options);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		height = options.outHeight;
	    width = options.outWidth;
	}

	public int getHeight(){
		return height;
	}
	
	public int getWidth(){
		return width;
	}
}
