/*
 * Builds local file names by replacing a name's extension with .jpg or .bmp.
 */
package com.calnotor.utils;

/**
 * 画像のローカルのファイル名を生成するためのユーティリティクラス
 */
public class LocalImageFileNameUtil {

    private static final String FILE_EXTENSION_JPEG = ".jpg";
    private static final String FILE_EXTENSION_PNG = ".png";
    private static final String FILE_EXTENSION_BMP = ".bmp";

    /**
     * ファイル名の拡張子以外を取得する
     */
    private static String deleteExtension(String fileName) {
        // Cuts at the last dot, so "a.b.png" gives "a.b"; a name without a dot is returned whole.
        int lastDotPos = fileName.lastIndexOf(".");
        if (lastDotPos >= 0) {
            return fileName.substring(0,lastDotPos);
        }
        return fileName;
    }

    /**
     * 現像のローカルファイル名を取得する<br>
     */
    public static String getFileNameForExif(String fileName) {
        // For example, "photo.png" becomes "photo.jpg".
        StringBuffer buffer = new StringBuffer();
        buffer.append(deleteExtension(fileName));
        buffer.append(FILE_EXTENSION_JPEG);
        return buffer.toString();
    }

    /**
     * 直接表示処理のローカルファイル名を取得する.
     */
    public static String getFileNameForDisplay(String fileName) {
        // For example, "photo.jpg" becomes "photo.bmp", and "photo" becomes "photo.bmp".
        StringBuffer buffer = new StringBuffer();
        buffer.append(deleteExtension(fileName));
        buffer.append(FILE_EXTENSION_BMP);
        return buffer.toString();
    }

}
