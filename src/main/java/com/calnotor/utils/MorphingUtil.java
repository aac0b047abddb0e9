/*
 * Turns a list of MorphingItem images into a sequence of JPEG frame files for a morphing
 * animation. Expoter walks consecutive item pairs in the background, loads each image stretched to
 * maxSize by maxSize/2, and saves each source image once. For every pair it then lists wait frames
 * of the first image, moving frames blended by the native morphing call, and hold frames of the
 * second. The listener gets progress during the run and, at the end, the ordered path list or
 * null; on failure or cancel, the paths collected so far go to FileUtil.deleteFiles. ImageMorphing
 * bridges Bitmaps to OpenCV Mats for the native call, and the two checkStorage methods compare
 * free space with an estimate of the space an export needs.
 */
package com.calnotor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.jalnevo.util.ImageUtility;
import com.calnotor.model.morphing.MorphingItem;
import com.pelvilia.utils.Mp4Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class MorphingUtil {
    /**
     * Quality used for every JPEG that saveBitmap writes, both saved source images and morphed
     * frames.
     */
    private static final int JPEG_QUALITY = 70;
    private static final String TEMP_DIR_NAME = "temp_morphing";

    private final String TAG = "MorphingUtil";

    /**
     * AsyncTask that builds the frame list; an instance runs once and drops its context when it
     * finishes or is cancelled.
     */
    public static class Expoter extends AsyncTask<Void, Float, Boolean> {

        private final String TAG = "MorphingUtil.Expoter";

        public interface Listener {
            void onCompleted(boolean canceled, List<String> files);
            void onProgress(float progress);
        }

        Context mContext;
        List<MorphingItem> mItems;
        Listener mListener;
        int mMaxSize;
        int mWaitFrame;
        int mMoveFrame;
        int mHoldFrame;
        /**
         * Ordered frame paths; the same path repeats for every wait or hold frame of an image.
         */
        List<String> mOutImages = new ArrayList<>();

        /**
         * LruCache counts entries here, so it keeps one bitmap. After pair i it holds item i+1,
         * which is the first image read for pair i+1, so each item in the list is decoded once.
         */
        private LruCache<String, Bitmap> mBitmapCache;
        /**
         * Maps a source file's absolute path to the JPEG already saved for it, so an image's file
         * is reused when that image returns as the next pair's first image.
         */
        private Map<String, String> mFilePathCache;

        public Expoter(Context context, List<MorphingItem> items, int maxSize, int waitFrame, int moveFrame, int holdFrame, Listener listener) {
            mContext = context;
            mMaxSize = maxSize;
            mWaitFrame = waitFrame;
            mMoveFrame = moveFrame;
            mHoldFrame = holdFrame;
            mItems = items;
            mListener = listener;

            // 画像は１枚しかキャッシュしない
            mBitmapCache = new LruCache<>(1);
            // ファイル名の計算結果をキャッシュする
            mFilePathCache = new HashMap<>();
        }

        /**
         * The cache key is the path alone, so a cache hit returns the bitmap made with the earlier
         * maxSize and correction.
         */
        Bitmap readBitmap(File file, int maxSize, float correction) {
            String key = file.getAbsolutePath();
            Bitmap bitmap = mBitmapCache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
            // Decoded at full size, then stretched to exactly maxSize by maxSize/2 whatever its
            // aspect ratio; maxSize 3840 gives 3840×1920.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
            // 2:1のサイズに拡縮
            bitmap = Bitmap.createScaledBitmap(bitmap, maxSize, maxSize / 2, true);
            bitmap = ImageUtility.sideRotate(bitmap, correction, Bitmap.Config.ARGB_8888);
            mBitmapCache.put(key, bitmap);
            return bitmap;
        }

        /**
         * points alternate x and y as fractions of the image; even indices scale by width and odd
         * indices by height, clamped to the pixel range. With width 3840, 0.5 gives 1920, 1.2
         * gives 3839 and -0.1 gives 0.
         */
        float[] convertPoints(int width, int height, float[] points) {
            float[] out = new float[points.length];
            for (int i = 0; i < points.length; i ++) {
                if (i % 2 == 0) {
                    out[i] = Math.min(width - 1, Math.max(0, points[i] * width));
                } else {
                    out[i] = Math.min(height - 1, Math.max(0, points[i] * height));
                }
            }
            return out;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "start");
            // With fewer than two items the loop never runs, and the task succeeds with an empty
            // list.
            int listSize = mItems.size();
            for (int i = 0; i < listSize - 1; i++) {
                MorphingItem item = mItems.get(i);
                MorphingItem nextItem = mItems.get(i + 1);

                // From画像タブ
                Bitmap fromJpegBitmap = readBitmap(item.getTempImageFile(), mMaxSize, item.getSightPositionX());
                // 既に書き出し済みの場合
                String fromImagePath = mFilePathCache.get(item.getTempImageFile().getAbsolutePath());
                if (fromImagePath == null) {
                    fromImagePath = saveBitmap(mContext, fromJpegBitmap);
                    if (fromImagePath == null) {
                        // A failed save ends the task with false, and onPostExecute then deletes
                        // the frames listed so far.
                        return false;
                    }
                    mFilePathCache.put(item.getTempImageFile().getAbsolutePath(), fromImagePath);
                }

                //1.待機
                for(int z = 0;z < mWaitFrame;z++){
                    // All wait frames point at the single saved file of the first image.
                    mOutImages.add(fromImagePath);
                }

                // To画像タブ
                Bitmap toJpegBitmap = readBitmap(nextItem.getTempImageFile(), mMaxSize, nextItem.getSightPositionX());
                // 既に書き出し済みの場合
                String toImagePath = mFilePathCache.get(nextItem.getTempImageFile().getAbsolutePath());
                if (toImagePath == null) {
                    toImagePath = saveBitmap(mContext, toJpegBitmap);
                    if (toImagePath == null) {
                        return false;
                    }
                    mFilePathCache.put(nextItem.getTempImageFile().getAbsolutePath(), toImagePath);
                }

                // 1つ目のタグの情報
                float[] fromPoints = convertPoints(fromJpegBitmap.getWidth(), fromJpegBitmap.getHeight(), item.getMorphingPositions());
                // 2つめのタグの情報
                float[] toPoints = convertPoints(toJpegBitmap.getWidth(), toJpegBitmap.getHeight(), nextItem.getMorphingPositions());

                //2.移動
                float blendValueFrom;
                for (int j = 0; j < mMoveFrame; j++) {
                    // Checked once per moving frame; after an early return here, AsyncTask calls
                    // onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        return false;
                    }
                    // Because j stays below mMoveFrame, the blend runs 0, 1/n, ... (n-1)/n; with
                    // mMoveFrame 4 that is 0, 0.25, 0.5, 0.75, and the full second image appears
                    // only in the hold frames.
                    blendValueFrom = j == 0 ? 0.0f : (j < mMoveFrame ? (1.0f / mMoveFrame) * j : 1.0f);
                    // morphingを行う(生成)
                    Bitmap morphingBitmap = MorphingUtil.ImageMorphing(fromJpegBitmap,fromPoints,toJpegBitmap,toPoints, blendValueFrom,-1.0f);
                    // The native morphing failed, so the task fails.
                    if (morphingBitmap == null) {
                        return false;
                    }
                    // 圧縮
                    String path = saveBitmap(mContext, morphingBitmap);
                    if(path != null) {
                        mOutImages.add(path);
                    } else {
                        return false;
                    }

                    // Each pair gets an equal share of the range 0 to 1. With 3 items and
                    // mMoveFrame 10, pair 1 at frame 5 reports 0.5 + 0.25 = 0.75. The listener is
                    // called here on the worker thread, not through publishProgress.
                    float size = 1.0f / (listSize-1);
                    mListener.onProgress(size * i + (size * j) / mMoveFrame);
                }
                //3.停止
                for (int k = 0; k < mHoldFrame; k++) {
                    // Hold frames reuse the saved second image, which also supplies the next
                    // pair's wait frames.
                    mOutImages.add(toImagePath);
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // 成功し、処理が中断してない場合
            if (result && !isCancelled()) {
                mListener.onCompleted(false, mOutImages);
            } else {
                // Failure deletes the frame files and reports canceled as false with a null list.
                FileUtil.deleteFiles(mOutImages);
                mListener.onCompleted(false, null);
            }
            mContext = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling deletes the frame files and reports canceled as true with a null list.
            FileUtil.deleteFiles(mOutImages);
            mListener.onCompleted(true, null);
            mContext = null;
        }
    }

    /**
     * Copies both bitmaps into OpenCV Mats, lets the native routine write its result into a third
     * Mat, and copies that Mat into a new ARGB_8888 bitmap of the output's size. All three Mats
     * are released on both the success and failure paths; null means the native call failed.
     * inFastMode is passed through unchanged, and Expoter passes -1.
     */
    public static Bitmap ImageMorphing(Bitmap inSrcImg1, float[] inPoints1, Bitmap inSrcImg2, float[] inPoints2, float blend, float inFastMode) {
        Mat inMat1Native = new Mat();
        Mat inMat2Native = new Mat();
        Mat outMatNative = new Mat();

        Utils.bitmapToMat(inSrcImg1, inMat1Native);
        Utils.bitmapToMat(inSrcImg2, inMat2Native);

        if (!nativeImageMorphing(inMat1Native.getNativeObjAddr(), inPoints1, inMat2Native.getNativeObjAddr(), inPoints2, outMatNative.getNativeObjAddr(), blend, inFastMode)) {
            inMat1Native.release();
            inMat2Native.release();
            outMatNative.release();
            return null;
        }

        inMat1Native.release();
        inMat2Native.release();

        //入力サイズをReturnImageに適用
        Bitmap startImage = Bitmap.createBitmap(outMatNative.width(), outMatNative.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(outMatNative, startImage);

        outMatNative.release();

        return startImage;
    }

    /**
     * return absolute path if saved success.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        // A random UUID name for each call keeps frames from overwriting each other among the
        // files from FileUtil.getTempFile.
        File outputFile = FileUtil.getTempFile(context, String.format("%s.JPG", UUID.randomUUID().toString()));
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(outputFile, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // compress writes into the open stream; its result is checked only after the stream is
        // closed, and a close failure returns null even when compress succeeded.
        boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (saved) {
            return outputFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * @param items MorphingItemList
     * @return true if enough storage.
     */
    public static boolean checkStorageForAll(Context context, List<MorphingItem> items) {
        //ストレージの空きバイト数
        long availableBytes = context.getFilesDir().getFreeSpace();
        int size = items.size();
        long inputSize = 0;
        for (MorphingItem item : items) {
            Uri uri = item.getImageUri();
            // Input sizes are summed until the first item without a URI; later items are not
            // counted, even if they have one.
            if (uri == null) {
                break;
            }
            inputSize += UriUtil.getUriFileSize(context, uri);
        }
        // 入力画像サイズの37倍とMP4の予測サイズ
        long reserved = 37 * inputSize + Mp4Util.forecastVideoFileSize(3840, 1920, size * 19 / 15.0F, 30);
        // Reserves 37 times the input total plus Mp4Util's forecast for 3840×1920 with size*19/15
        // and 30 as its other arguments; for 4 items totalling 10 MB, that is 370 MB plus
        // forecastVideoFileSize(3840, 1920, 5.07, 30).
        return availableBytes > reserved;
    }

    /**
     * @param items MorphingItemList
     * @param width video frame width (half height)
     * @param playRate video times
     * @return true if enough storage.
     */
    public static boolean checkStorageForVideo(Context context, List<MorphingItem> items, int width, double playRate) {
        long availableBytes = context.getFilesDir().getFreeSpace();
        // A playRate of 2 gives 15, so each input byte is reserved (int)(15 × 15) + 2 = 227 times;
        // 10 MB of input then reserves 2270 MB plus forecastVideoFileSize(width, width / 2, size ×
        // 19 / 2, 30).
        double gifRate = 30 / playRate;
        int size = items.size();
        long inputSize = 0;
        for (MorphingItem item : items) {
            Uri uri = item.getImageUri();
            if (uri == null) {
                break;
            }
            inputSize += UriUtil.getUriFileSize(context, uri);
        }
        // 入力画像サイズ×(GIFフレーム数+2)とMP4の予測サイズ
        long reserved = ((int) (gifRate * 15) + 2) * inputSize + Mp4Util.forecastVideoFileSize(width, width / 2, (float) (size * 19) / (float) playRate, 30);
        return availableBytes > reserved;
    }

    /**
     * Takes the native addresses of the input and output Mats and returns whether the morph
     * succeeded.
     */
    private static native boolean nativeImageMorphing(long inSrcImg1, float[] inPoints1, long inSrcImg2, float[] inPoints2, long outMatNative, float blend, float inFastMode);

}
