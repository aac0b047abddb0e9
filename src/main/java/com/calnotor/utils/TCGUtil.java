/*
 * Reads an image file into packed ARGB pixel ints and passes them, with the app's AssetManager, a
 * count and an aspect value, to a native routine that returns TCGComposition entries.
 * getTCGCompositionArray is the public entry point: it calls getTCGRawImage, then
 * generateCompositions, and lets decode and I/O failures surface as exceptions.
 */
package com.calnotor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calnotor.model.TCGComposition;
import com.calnotor.model.TCGRawImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TCGUtil {

    public static TCGComposition[] getTCGCompositionArray(Context context, String imagePath, int kidsCount, float asp) throws IOException {
        TCGRawImage image = getTCGRawImage(imagePath);
        AssetManager assetManager = context.getAssets();
        TCGComposition[] composition = generateCompositions(assetManager, image.width, image.height, image.pixels, kidsCount, asp);
        return composition;
    }

    /**
     * Throws FileNotFoundException when the file can't be opened or BitmapFactory can't decode it;
     * both cases are logged and rethrown. The pixel array holds one int per pixel, so a 4000x2000
     * image needs 8,000,000 ints, about 32,000,000 bytes.
     */
    private static TCGRawImage getTCGRawImage(String imagePath) throws FileNotFoundException {
        TCGRawImage image = new TCGRawImage();

        File imgFile = new  File(imagePath);
        InputStream is = null;
        try {
            is = new FileInputStream(imgFile);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if (bmp == null) {
                throw new FileNotFoundException("Unable to decode image: " + imagePath);
            }

            image.width = bmp.getWidth();
            image.height = bmp.getHeight();
            Log.i("TCGUtil","image.getWidth() = " + bmp.getWidth());
            Log.i("TCGUtil","image.getHeight() = " + bmp.getHeight());

            int[] rgba = new int[image.width * image.height];
            // A stride equal to the width packs the rows back to back, so pixel (x, y) sits at
            // y*width + x.
            bmp.getPixels(rgba, 0, image.width, 0, 0, image.width, image.height);
            image.pixels = rgba;

        } catch (FileNotFoundException e) {
            Log.e("TCGUtil", "BitmapFactory decodeStream failed.", e);
            throw e;
        } finally {
            // The stream is closed on every path, and a failure to close is ignored so it can't
            // hide the result or the original exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }

        return image;
    }

    /**
     * Implemented in native code; it receives the decoded dimensions and pixels along with the
     * caller's kidsCount and asp unchanged.
     */
    private static native TCGComposition[] generateCompositions(AssetManager assetManager, final int width, final int height, final int[] pixels, int kidsCount, float asp);

}
