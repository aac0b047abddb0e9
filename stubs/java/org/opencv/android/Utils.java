// Stand-in for OpenCV's Android-only org.opencv.android.Utils (bitmapToMat/matToBitmap), which the Linux OpenCV build lacks.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Copies the bitmap into mat as 8-bit RGBA (CV_8UC4), one row per bitmap row. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Copies an 8-bit gray, RGB or RGBA mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (width != bmp.getWidth() || height != bmp.getHeight() || mat.depth() != CvType.CV_8U
                || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("matToBitmap: " + mat + " does not fit " + width + "x" + height);
        }
        byte[] bytes = new byte[width * height * channels];
        mat.get(0, 0, bytes);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int k = i * channels;
            int r = bytes[k] & 0xff;
            int g = channels == 1 ? r : bytes[k + 1] & 0xff;
            int b = channels == 1 ? r : bytes[k + 2] & 0xff;
            int a = channels == 4 ? bytes[k + 3] & 0xff : 0xff;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(argb, 0, width, 0, 0, width, height);
    }
}
