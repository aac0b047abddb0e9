/*
 * Leaves colors as they are and applies only the optional image corrections. Each pixel goes
 * through nativeDoImageCorrection, with the rows split across one worker thread per processor. The
 * static doFilter resets the shared cancel flag and progress counter and returns the source when
 * there is nothing to do. Otherwise it copies the source into a mutable output, starts the workers
 * on row bands and waits for all of them. It returns null if a cancel arrived meanwhile. The
 * instance methods only create a shader program lazily and release it.
 */
package com.calnotor.filter;

import android.graphics.Bitmap;
import android.util.Log;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.util.ShaderUtil;

import java.io.IOException;

public class None extends AbstractFilter {
    private static final String TAG = "None";
    private static final String VSH_FILE = "default.vsh";
    private static final String FSH_FILE = "none.fsh";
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
            // With no corrections there is nothing to apply, so the source object itself is
            // returned, not a copy. A null source is also returned as is, further down.
            return srcBitmap;
        }
        if (srcBitmap != null) {
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            final int[] pixels = new int[width];
            // The copy is a mutable ARGB_8888 bitmap so that the workers can call setPixels on it.
            // The workers always read from the unchanged source.
            retBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            int threadCnt = Runtime.getRuntime().availableProcessors();
            if (threadCnt < 1) {
                threadCnt = 1;
            }
            Log.d(TAG, String.format("thread count: %d", threadCnt));
            // Rows are split into equal bands, one worker thread per processor; the last band also takes the remainder
            int threadHeightCnt = height / threadCnt;
            int threadStart = 0;
            Thread[] threads = new Thread[threadCnt];
            // Example with 10 rows and 4 processors: the band size is 2, so the starts are 0, 2,
            // 4, 6 and the counts are 2, 2, 2, 4. With fewer rows than threads the band size is 0,
            // so every thread except the last gets no rows.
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
                        // Read once per thread before the row loop. The values stay 0.0 only when
                        // no correction items were given.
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
                            Exposure = mImageCorrectionItems.getExposure();
                            Saturation = mImageCorrectionItems.getSaturation();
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
                                int distColor = srcColor;

                                if (mImageCorrectionItems != null) {
                                    distColor = nativeDoImageCorrection(srcColor, Highlight, Shadow, Brightness, Contrast, Saturation, Exposure, Temperature);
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
                                // a lock. The listener gets the full image height, taken from the
                                // source rather than the shrinking local count, and the number of
                                // rows done so far. It is called on the worker thread. For a
                                // 480-row image it reports 1 to 480, whichever thread finishes
                                // each row.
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

        // A cancel leaves some rows unprocessed, so null is returned rather than a partly filtered
        // bitmap.
        if (mCancelDoFilterFlag) {
            Log.d(TAG, "doFilter() canceled. ");
            retBitmap = null;
        }
        return retBitmap;
    }
}
