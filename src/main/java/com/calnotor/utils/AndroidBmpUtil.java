/*
 * Fills the 54 header bytes in little-endian through putInt, then writes the pixels one row at a
 * time, so only one row is held in memory. It returns true once all rows are written. A write
 * failure surfaces as IOException, and try-with-resources still closes the file.
 */
package com.calnotor.utils;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a Bitmap as an uncompressed 24-bit BMP file (Android's Bitmap.compress has no BMP
 * format). Alpha is dropped.
 */
public class AndroidBmpUtil {
    private static final int FILE_HEADER_SIZE = 14;
    private static final int INFO_HEADER_SIZE = 40;
    private static final int BYTES_PER_PIXEL = 3;

    public boolean save(Bitmap bitmap, String filePath) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to a multiple of 4 bytes: width 5 gives 15 bytes, and (15+3)&~3 = 16.
        // The padding stays zero because only the first width*3 bytes of the reused row array are
        // written.
        int rowSize = (width * BYTES_PER_PIXEL + 3) & ~3;
        int imageSize = rowSize * height;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] header = new byte[FILE_HEADER_SIZE + INFO_HEADER_SIZE];
            header[0] = 'B';
            header[1] = 'M';
            // The file size is the 54 header bytes plus the pixel data. Offset 10 holds where the
            // pixels start.
            putInt(header, 2, FILE_HEADER_SIZE + INFO_HEADER_SIZE + imageSize);
            putInt(header, 10, FILE_HEADER_SIZE + INFO_HEADER_SIZE);
            putInt(header, 14, INFO_HEADER_SIZE);
            putInt(header, 18, width);
            // A positive height tells readers that rows are stored bottom-up, which matches the
            // loop below.
            putInt(header, 22, height);
            header[26] = 1;                      // planes
            header[28] = BYTES_PER_PIXEL * 8;    // bits per pixel
            putInt(header, 34, imageSize);
            out.write(header);

            int[] pixels = new int[width];
            byte[] row = new byte[rowSize];
            // BMP rows go bottom-up, each pixel as blue, green, red.
            for (int y = height - 1; y >= 0; y--) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int color = pixels[x];
                    // Casting to byte keeps the low 8 bits of each channel.
                    row[x * 3] = (byte) color;
                    row[x * 3 + 1] = (byte) (color >> 8);
                    row[x * 3 + 2] = (byte) (color >> 16);
                }
                out.write(row);
            }
        }
        return true;
    }

    /**
     * Little-endian, low byte first: 54 becomes 36 00 00 00.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
