/*
 * Turns an image gray and optionally applies image corrections on top. With no correction items
 * the whole image is desaturated at once through a color matrix. With correction items, each row
 * is handled by worker threads, one per processor. Each worker averages R, G and B into a gray
 * value, keeps alpha, runs nativeDoImageCorrection and writes the row into a mutable copy. The
 * static doFilter shares its cancel flag and progress counter with the workers and returns null if
 * a cancel arrives. The instance methods only create a shader program lazily and release it.
 */
package com.calnotor.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.util.ShaderUtil;

import java.io.IOException;

public class Pyxis extends AbstractFilter {
    private static final String TAG = "None";
    private static final String VSH_FILE = "default.vsh";
    private static final String FSH_FILE = "pyxis.fsh";
    /**
     * Cached per instance: getShaderProgram creates it and destroy releases it.
     */
    private ShaderProgram shaderProgram = null;

    @Override
    public void onInit() {

    }

    @Override
    public void onInitialized() {

    }

    @Override
    public void onDraw() {

    }

    @Override
    public ShaderProgram getShaderProgram() throws IOException, OpenGLException {
        // Built on the first call and reused after that. After destroy the field is null again, so
        // the next call builds a new program.
        if (shaderProgram == null) {
            shaderProgram = ShaderUtil.initialize(VSH_FILE, FSH_FILE);
        }
        return shaderProgram;
    }

    @Override
    public void destroy() {
        if (shaderProgram != null) {
            // Clearing the field after exit stops a later getShaderProgram from handing back a
            // program that has already exited.
            shaderProgram.exit();
            shaderProgram = null;
        }
    }

    public static Bitmap doFilter(Bitmap srcBitmap, ImageCorrectionItems imageCorrectionItems, FilterProgressListener listener) {
        Bitmap retBitmap;
        // These static fields are shared with the worker threads. Because the flag is reset here,
        // a cancel requested before this call has no effect on this run.
        mCancelDoFilterFlag = false;
        mProgressCount = 0;
        if (imageCorrectionItems == null) {
            // With no corrections the fast path runs on the calling thread, without progress
            // reports or cancel checks. It runs before the null check on the source, so the source
            // must not be null here.
            return getMonochromeBitmap(srcBitmap);
        }
        if (srcBitmap != null) {
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            // The copy is a mutable ARGB_8888 bitmap so that the workers can call setPixels on it.
            // The workers always read from the unchanged source.
            retBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            int threadCnt = Runtime.getRuntime().availableProcessors();
            if (threadCnt < 1) {
                threadCnt = 1;
            }
            Log.d(TAG, String.format("thread count: %d", threadCnt));
            // Rows are split into equal bands, one worker thread per processor; the last band also
            // takes any leftover rows
            int threadHeightCnt = height / threadCnt;
            int threadStart = 0;
            Thread[] threads = new Thread[threadCnt];
            // Example with 7 rows and 3 processors: the band size is 2, so the starts are 0, 2, 4
            // and the counts are 2, 2, 3. With fewer rows than threads the band size is 0, so
            // every thread except the last gets no rows.
            for (int ii = 0; ii < threadCnt; ii++) {
                int threadCount;
                if (height < threadHeightCnt || ii == threadCnt - 1) {
                    threadCount = height;
                    height = threadCount;
                } else {
                    threadCount = threadHeightCnt;
                    height -= threadHeightCnt;
                }

                class filterThread implements Runnable {
                    private Bitmap mSrc;
                    private Bitmap mDist;
                    private int mStart;
                    private int mCount;

                    public filterThread(Bitmap srcBitmap, Bitmap distBitmap,
                                        int start, int count, ImageCorrectionItems itmes, FilterProgressListener listener) {
                        mSrc = srcBitmap;
                        mDist = distBitmap;
                        mStart = start;
                        mCount = count;
                        mImageCorrectionItems = itmes;
                        this.mListener = listener;
                    }

                    ImageCorrectionItems mImageCorrectionItems;
                    FilterProgressListener mListener;

                    @Override
                    public void run() {
                        double Highlight = 0.0;
                        double Shadow = 0.0;
                        double Brightness = 0.0;
                        double Contrast = 0.0;
                        double Exposure = 0.0;
                        double Saturation = 0.0;
                        double Temperature = 0.0;
                        int width = mSrc.getWidth();
                        int height = mSrc.getHeight();
                        Log.d(TAG, String.format("start thread. %d count: %d height: %d", mStart, mCount, height));
                        int[] pixels = new int[width];
                        if (mImageCorrectionItems != null) {
                            Highlight = mImageCorrectionItems.getHighlight();
                            Shadow = mImageCorrectionItems.getShadow();
                            Brightness = mImageCorrectionItems.getBrightness();
                            Contrast = mImageCorrectionItems.getContrast();
                            Saturation = mImageCorrectionItems.getSaturation();
                            Exposure = mImageCorrectionItems.getExposure();
                            Temperature = mImageCorrectionItems.getDrawTemperature();
                        }
                        // The cancel flag is checked once per row, so a thread finishes the row it
                        // is on before it stops.
                        for (int yy = mStart; yy < (mStart + mCount); yy++) {
                            if (mCancelDoFilterFlag) {
                                Log.d(TAG, "doFilter() canceled. ");
                                return;
                            }
                            mSrc.getPixels(pixels, 0, width, 0, yy, width, 1);
                            for (int xx = 0; xx < width; xx++) {
                                int srcColor = pixels[xx];
                                int distColor;

                                // The right shift keeps the sign, so alpha values of 128 or more
                                // come out negative. Color.argb shifts alpha left by 24, so only
                                // its low 8 bits reach the result and the original alpha is kept.
                                int alpha = (srcColor & 0xff000000) >> 24;
                                int r = (srcColor & 0x00ff0000) >> 16;
                                int g = (srcColor & 0x0000ff00) >> 8;
                                int b = srcColor & 0x000000ff;

                                // A plain integer average, for example r 200, g 100, b 51 gives
                                // 351 / 3 = 117, so the pixel becomes 117, 117, 117 with its alpha
                                // unchanged.
                                int average = (r + g + b) / 3;

                                distColor = Color.argb(alpha, average, average, average);
                                if (mImageCorrectionItems != null) {
                                    // The corrections act on the gray color, not on the original
                                    // color.
                                    distColor = nativeDoImageCorrection(distColor, Highlight, Shadow, Brightness, Contrast, Saturation, Exposure, Temperature);
                                }
                                pixels[xx] = distColor;
                            }
                            // Writes to the one output bitmap that all threads share are
                            // serialized on a common lock.
                            synchronized (mSetPixelsSyncObject) {
                                mDist.setPixels(pixels, 0, width, 0, yy, width, 1);
                            }
                            if (mListener != null) {
                                // The counter is shared by all threads, so it is incremented under
                                // a lock. The listener gets the full image height from the source
                                // and the number of rows done so far, and it is called on the
                                // worker thread.
                                synchronized (mSyncObject) {
                                    mProgressCount++;
                                    mListener.onFilterProgress(height, mProgressCount);
                                }
                            }
                        }
                        Log.d(TAG, String.format("end thread. %d count: %d", mStart, mCount));
                    }
                }
                filterThread filterThread = new filterThread(srcBitmap, retBitmap, threadStart, threadCount, imageCorrectionItems, listener);
                threadStart += threadCount;
                threads[ii] = new Thread(filterThread);
                threads[ii].start();
            }
            // Waits for every band. A failed join is printed and the loop goes on to the next
            // thread.
            for (int ii = 0; ii < threadCnt; ii++) {
                try {
                    threads[ii].join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return srcBitmap;
        }
        // A cancel leaves some rows unprocessed, so null is returned rather than a partly grayed
        // bitmap.
        if (mCancelDoFilterFlag) {
            Log.d(TAG, "doFilter() canceled. ");
            retBitmap = null;
        }
        return retBitmap;
    }

    /**
     * Draws the source through a desaturating color filter into a new bitmap. RGB_565 has no alpha
     * channel, so unlike the threaded path the result is opaque and not ARGB_8888.
     */
    private static Bitmap getMonochromeBitmap(Bitmap src) {
        Bitmap bmpMonochrome = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bmpMonochrome);
        ColorMatrix ma = new ColorMatrix();
        // Saturation 0 removes all color in a single weighted matrix pass. This is not the
        // per-pixel average of the threaded path, so the gray levels of the two paths can differ.
        ma.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(ma));
        canvas.drawBitmap(src, 0, 0, paint);

        return bmpMonochrome;
    }
}
