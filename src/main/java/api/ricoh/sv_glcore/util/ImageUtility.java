/*
 * Builds bitmaps from panorama images: a round thumbnail cut from a decoded image, a round
 * thumbnail cropped from a region of a wide dual-lens image, and a "little planet" projection of
 * an equirectangular file. The little-planet path reads pitch and roll from XMP or, failing that,
 * Exif, downscales the source to 1024x512, then maps each output pixel back to a source pixel
 * through CoordinateUtil and hands the result to a listener. Helpers check for an exact 2:1 aspect
 * ratio and for Exif read status, and the private load/make methods split and rebuild packed ARGB
 * ints.
 */
package api.ricoh.sv_glcore.util;

import com.jalnevo.util.Vector2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import api.ricoh.sv_glcore.entity.Xmp;
import api.ricoh.sv_glcore.eventlistener.OnGenerateLittlePlanetListener;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.ExifReader;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;

import java.io.File;
import java.io.IOException;

public class ImageUtility {

    private static final int RESIZE_RATE = 2;
    private static final float SKY_RATIO = -2.9f;

    /**
     * Makes a square image whose side equals the source height, copying source columns center
     * through center+size-1 and making every pixel on or outside the inscribed circle fully
     * transparent. For a 200x100 source, center is 50, so columns 50..149 are read; the source
     * must be at least 1.5 times as wide as it is tall or getPixel goes out of range.
     */
    public static Bitmap createCircleThumb(byte[] src){
        // 元画像の取得
        Bitmap source = BitmapFactory.decodeByteArray(src, 0, src.length);
        int size = source.getHeight();
        // 生成する画像サイズ
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // 中心座標の算出
        int center = size / 2;
        // 合成
        int sw = center, sh = 0, srcX = 0, srcY = 0;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                // コピーするSRC画像の位置
                srcX = sw + j;
                srcY = sh + i;
                int srcColor = source.getPixel(srcX, srcY);
                // 透明度
                int alpha2 = loadA(srcColor);
                // 円の外側は透明
                int pw = center - j, ph = center - i;
                // Pixels exactly at distance center are also cleared, so the visible disc is
                // slightly inside the square edge.
                if ((pw * pw) + (ph * ph) >= center * center) {
                    alpha2 = 0;
                }
                result.setPixel(j, i, makeArgb(alpha2, loadR(srcColor), loadG(srcColor), loadB(srcColor)));
            }
        }
        return result;
    }

    public static Bitmap createCircleThumbForDualfish(byte[] bitmapData) {
        BitmapRegionDecoder decoder = null;
        try {
            // Takes the crop geometry from the image width alone: for width 2000, offsetX = 1000 +
            // 100 = 1100, offsetY = 100, regionR = 400, so an 800x800 square from (1100,100) to
            // (1900,900) is decoded.
            decoder = BitmapRegionDecoder.newInstance(bitmapData, 0, bitmapData.length, true);
            int decodeRegionWidth = decoder.getWidth();
            int offsetX = decodeRegionWidth / 2 + (decodeRegionWidth / 20);
            int offsetY = decodeRegionWidth / 20;
            int regionR = decodeRegionWidth / 5;
            Bitmap fisheyeBitmap = decoder.decodeRegion(new Rect(offsetX, offsetY, offsetX + (regionR * 2), offsetY + (regionR * 2)), null);
            Matrix m = new Matrix();
            m.postRotate(-90);
            // Rotates the crop a quarter turn counterclockwise; the result is still 2R square, so
            // the circle below fits it.
            fisheyeBitmap = Bitmap.createBitmap(fisheyeBitmap, 0, 0, regionR * 2, regionR * 2, m, true);

            Bitmap bitmap = Bitmap.createBitmap(regionR * 2, regionR * 2, Bitmap.Config.ARGB_8888);
            Path path = new Path();
            path.addCircle(regionR, regionR, regionR, Path.Direction.CCW);
            Canvas canvas = new Canvas(bitmap);
            // Clipping to a circle of radius R centred in the square leaves the corners of the
            // ARGB_8888 bitmap transparent.
            canvas.clipPath(path);
            canvas.drawBitmap(fisheyeBitmap, 0, 0, null);

            return bitmap;
        } catch (IOException e) {
            Log.d("ImageUtility", "createCircleThumbForDualfish failed");
            return null;
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }

    public static void generateLittlePlanet(File srcImageFile,
                                            int outputWidth, int outputHeight,
                                            OnGenerateLittlePlanetListener listener)
            throws IOException {

        // Tilt defaults to zero; if the Exif reader throws, whatever values were set before the
        // exception are kept.
        double pitchDegrees = 0.0;
        double rollDegrees = 0.0;
        try {
            XMPUtil xmpUtil = new XMPUtil(srcImageFile);
            Xmp xmp = xmpUtil.getXmp();
            if (xmp != null) {
                pitchDegrees = xmp.getPitchDegrees();
                rollDegrees = xmp.getRollDegrees();
            } else {
                ExifReader exifReader = new ExifReader(srcImageFile);
                OmniInfo omniInfo = exifReader.getOmniInfo();
                if (omniInfo != null) {
                    Double pitch = omniInfo.getElevationAngle();
                    Double roll = omniInfo.getHorizontalAngle();
                    pitchDegrees = pitch != null ? pitch : 0.0;
                    rollDegrees = roll != null ? roll : 0.0;
                } else {
                    pitchDegrees = 0.0;
                    rollDegrees = 0.0;
                }
            }
        } catch (ExifReadException ignore) {
        }

        // Always resamples to 1024x512, so output quality does not depend on the source size.
        Bitmap surface = getResizedImage(srcImageFile, 1024);
        int surfaceWidth = surface.getWidth(), surfaceHeight = surface.getHeight();
        Bitmap resultImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);

        // The tilt matrix is built from the negated angles and then transposed, and is computed
        // once for all pixels.
        Matrix3 TBSrcToArcToXYDst = CoordinateUtil.getTiltMatrixStrict(
                -pitchDegrees, -rollDegrees).transpose();
        for (int y = 0; y < outputHeight; y++) {
            for (int x = 0; x < outputWidth; x++) {
                // Normalises the output pixel to 0..1 per axis before the little-planet and tilt
                // mappings convert it to a source position.
                Vector2 uv = new Vector2((double) x / outputWidth, (double) y / outputHeight);
                uv = CoordinateUtil.getSourcePositionForLittlePlanet(uv, SKY_RATIO);
                uv = CoordinateUtil.getSourcePositionForTilt(uv, TBSrcToArcToXYDst);
                int left = CoordinateUtil.getAbsolutePosition(uv.getX(), surfaceWidth);
                int top = CoordinateUtil.getAbsolutePosition(uv.getY(), surfaceHeight);
                resultImage.setPixel(x, y, surface.getPixel(left, top));
            }
        }

        // The listener is called synchronously on the calling thread, with the source path and the
        // finished RGB_565 bitmap.
        listener.onCreate(srcImageFile.getPath(), resultImage);
    }

    /**
     * Halves maxSize until it is at most minSize and uses the ratio as the sample size: maxSize
     * 4096, minSize 1000 gives 4096→2048→1024→512, so inSampleSize is 8. The decoded image is then
     * stretched to minSize by minSize/2. If maxSize is already at most minSize, the sample size is
     * 1.
     */
    public static Bitmap getResizedImage(String path, int maxSize, int minSize) {
        int msWork = maxSize;
        while(msWork > minSize) {
            msWork = msWork / RESIZE_RATE;
        }
        int inSampleSize = maxSize / msWork;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return Bitmap.createScaledBitmap(bitmap, minSize, minSize / RESIZE_RATE, true);
    }

    /**
     * Reads bounds first, then samples by the rounded width ratio: a 5376-wide file with width
     * 1024 gives round(5.25) = 5, which the decoder may lower to a power of two. The result is
     * always scaled to width by width/2, whatever the source aspect.
     */
    public static Bitmap getResizedImage(File file, int width) {
        Bitmap bitmap;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opt);
        int inSampleSize = 1;
        if (opt.outWidth > width) {
            inSampleSize = Math.round((float) opt.outWidth / (float) width);
        }
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = inSampleSize;
        bitmap = BitmapFactory.decodeFile(file.getPath(), opt);
        bitmap = Bitmap.createScaledBitmap(bitmap, width, width / 2, true);
        return bitmap;
    }

    /**
     * Only the header is decoded; true only when width is exactly twice height, e.g. 5376x2688.
     */
    public static boolean checkImageFormat(File file) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opt);
        return ((double) opt.outWidth) / ((double) opt.outHeight) == 2.0;
    }

    /**
     * Relative paths are resolved into the app's private files directory through the context;
     * absolute paths are used as given.
     */
    public static boolean checkImageFormat(Context context, String imagePath) {
        File path = new File(imagePath);
        if (!path.isAbsolute()) {
            path = context.getFileStreamPath(imagePath);
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.getPath(), opt);
        return ((double) opt.outWidth) / ((double) opt.outHeight) == 2.0;
    }

    /**
     * Opening the file with ExifReader is the check itself. A missing file throws IOException, a
     * read failure whose status has bit 0x80 set returns false, and any other read failure still
     * returns true.
     */
    public static boolean validateExifImage(String canonicalPath) throws IOException {
        try {
            File file = new File(canonicalPath);
            if (!file.exists()) {
                throw new IOException();
            }
            ExifReader exifReader = new ExifReader(file);
        } catch (ExifReadException e) {
            if ((e.getStatus() & 0x80) == 0x80) {
                return false;
            }
        }
        return true;
    }

    private static int loadA(int val) {
        // An unsigned shift, so alpha comes out as 0..255 and is not sign-extended from the high
        // byte.
        return val >>> 24;
    }

    private static int loadR(int val) {
        return (val >> 16) & 0xFF;
    }

    private static int loadG(int val) {
        return (val >> 8) & 0xFF;
    }

    private static int loadB(int val) {
        return val & 0xFF;
    }

    private static int makeArgb(int a, int r, int g, int b) {
        // Inputs must already be 0..255; values are not masked, so a wider value would spill into
        // the next channel.
        return ((a << 24) | (r << 16) | (g << 8) | b);
    }

}
