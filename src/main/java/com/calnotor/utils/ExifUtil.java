/*
 * Reads EXIF metadata from a Uri and decodes the image the right way up. The constructor opens the
 * Uri once and parses its EXIF into a field. decodeRotateBitmap opens the Uri again to decode the
 * pixels, builds a Matrix from the orientation tag, and draws a transformed copy. If the EXIF
 * parse fails, the field stays null: getModel then returns null and decodeRotateBitmap returns the
 * bitmap as stored. Each static helper builds a throwaway instance per call.
 */
package com.calnotor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtil {
    private Context context;
    private Uri uri;
    private ExifInterface exif;

    public ExifUtil(Context context, Uri uri){
        this.context = context;
        this.uri = uri;
        // The stream is closed right after parsing, because ExifInterface reads the tags while it
        // is being constructed.
        try (InputStream in = UriUtil.openUriInputStream(context, uri)) {
            this.exif = new ExifInterface(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getModel(){
        if (exif == null) {
            return null;
        }

        return exif.getAttribute(ExifInterface.TAG_MODEL);
    }

    public static String getModel(Context context, Uri uri){
        return new ExifUtil(context, uri).getModel();
    }

    public static Bitmap decodeRotateBitmap(Context context, Uri uri) {
        return new ExifUtil(context, uri).decodeRotateBitmap();
    }

    public Bitmap decodeRotateBitmap() {

        Bitmap bitmap;
        // A second stream is opened because the constructor's stream was read to the end and
        // closed.
        try (InputStream in = UriUtil.openUriInputStream(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Without EXIF there is no orientation to apply. A failed decode also leaves through this
        // branch, returning null.
        if (exif == null || bitmap == null) {
            return bitmap;
        }

        // A missing or malformed orientation tag is treated as undefined
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix mat = new Matrix();
        // Each case maps an EXIF orientation to the transform that undoes it. Mirrored cases are a
        // rotation followed by a horizontal mirror: for example, FLIP_VERTICAL rotates 180 degrees
        // and then mirrors, which leaves only a vertical flip.
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mat.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mat.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                mat.setRotate(180);
                mat.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                mat.setRotate(90);
                mat.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // Rotating a 4000x3000 bitmap by 90 degrees gives a 3000x4000 result, since
                // createBitmap sizes its output from the transformed bounds.
                mat.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                mat.setRotate(-90);
                mat.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mat.setRotate(-90);
                break;
            // Tag values outside the eight defined orientations return the bitmap untransformed.
            default:
                return bitmap;
        }
        try {
            // Passing filter true smooths the resampling. The source is recycled only after the
            // copy exists, so on OutOfMemoryError the source is left alone and null is returned.
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
            bitmap.recycle();
            return bmp;
        }catch (OutOfMemoryError e){
            return null;
        }
    }
}
