/*
 * Bare image buffer: a width, a height and an int pixel array.
 */
package com.calnotor.model;

public class TCGRawImage {
    public int width;
    public int height;
    public int[] pixels;
    public TCGRawImage(){}
}
