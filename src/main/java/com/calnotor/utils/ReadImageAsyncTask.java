/*
 * Decodes bitmaps for a list of selected images in a background loop that stays ahead of a
 * playback position. The loop walks the list in a circle, starting from mDecodePos, and decodes
 * each image that has no bitmap yet at a reduced sample size. It sleeps when it gets too far ahead
 * of the position, which callers move with setDecordPos; setFps changes how long each sleep lasts.
 * The loop ends when the task is cancelled.
 */
package com.calnotor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.calnotor.activity.TimelapseListActivity;
import com.calnotor.view.SelectedImage;

import java.io.File;
import java.util.ArrayList;

public class ReadImageAsyncTask extends AsyncTask <Integer , Integer , Boolean> {
    private Boolean mCancel = false;
    /**
     * Playback position set from another thread through setDecordPos; it is volatile so the loop
     * sees updates.
     */
    private volatile int mDecodePos = 0;

    private Activity mListener;
    private ArrayList<SelectedImage> mImageList;
    private int mFps;


    /**
     * Largest number of images decoded ahead of mDecodePos; it is reset to DECODE_RESERVE_MAX
     * every time doInBackground starts.
     */
    public static int mDecodeReserveMax ;
    public static final int DECODE_RESERVE_MAX = 300;

    public static long mAplMemory;
    private static final int TIMER_INTERVAL = 1000;

    public ReadImageAsyncTask(Activity activity,ArrayList<SelectedImage> imageList,int fps) {
        // UIスレッドのコールバック
        mListener = activity;
        mImageList = imageList;
        mFps = fps;
        // Half of the app's memory class in bytes; for example, a memory class of 256 MB gives
        // 134217728.
        mAplMemory = ((ActivityManager)mListener.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1048576L/2;
    }

    @Override
    protected void onPreExecute() {
        mCancel = false;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        mListener.getContentResolver();
        // The local cursor starts at the playback position at launch and then moves on by itself,
        // wrapping at the end of the list.
        int decode_pos = mDecodePos;
        mDecodeReserveMax = DECODE_RESERVE_MAX;
        Log.d("ReadImageAsyncTask","Cashed Bitmap Max "+mDecodeReserveMax);
        while (!mCancel) {
            if (isCancelled()) {
                return true;
            }
            int skip = check_decode(decode_pos);
            if(skip != 0){
                try {
                    // Sleeps one frame interval for each image beyond the window; for example, fps
                    // 10 and skip 3 sleep 3 * (1000 / 10) = 300 ms.
                    Thread.sleep(skip * (TIMER_INTERVAL / mFps));
                    if (isCancelled()) {
                        return true;
                    }
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
                continue;
            }
            SelectedImage ImageItem =  mImageList.get(decode_pos);
            // Only images without a bitmap are decoded. A null result is stored again, so missing
            // or failed images are tried once more on the next lap.
            if(ImageItem.getListImageItem() == null) {
                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageItem.getImageId());
                if (UriUtil.uriFileExists(mListener, imageUri)) {
                    // 画像の傾きを取得
                    File file = TimelapseListActivity.getTiltedImageFile(this.mListener, imageUri);
                    if (file != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // 画像サイズを参照
                        options.inJustDecodeBounds = true;
                        // This first pass reads only the image size into options.
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        // サイズの圧縮
                        int scale = Math.max(options.outWidth / params[0] + 1, options.outHeight / params[1] + 1);
                        // Rounds up to a power of two from 2 to 16, so every image is at least
                        // halved; a scale above 16 is used unchanged.
                        for (int i = 2; i <= 16; i *= 2) {
                            if (i >= scale) {
                                scale = i;
                                break;
                            }
                        }
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        // 画像の読み込み
                        ImageItem.setListImageItem(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                    }else {
                        ImageItem.setListImageItem(null);
                    }
                } else {
                    ImageItem.setListImageItem(null);
                }
                publishProgress(decode_pos);
                decode_pos++;
                if(decode_pos == mImageList.size()){
                    decode_pos = 0;
                }
            }else{
                decode_pos++;
                if(decode_pos == mImageList.size()){
                    decode_pos = 0;
                }
            }
        }
        return mCancel;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
    public void setFps(int fps){
        mFps = fps;
    }
    public void setDecordPos(int pos){
        mDecodePos = pos;
    }

    /**
     * Returns how many images `to` lies beyond the window of mDecodeReserveMax images starting at
     * mDecodePos, measured around the circle; it returns 0 inside the window. For example, with
     * size 1000, pos 900, to 250 and a limit of 300, the distance is 350 and the skip is 50.
     */
    private int check_decode(int to){
        int skip =0;
        //一次遅延回避
        if((mDecodePos <= to) && (mDecodePos + mDecodeReserveMax > to)){
            // 許容範囲内　デコードはそのまま
        } else if((mDecodePos <= to) && (mDecodePos + mDecodeReserveMax <= to)){
            // 許容範囲外　追いつかないためジャンプ
            skip = to - (mDecodePos + mDecodeReserveMax);
        }else if((mDecodePos > to) && (mImageList.size() - mDecodePos + to < mDecodeReserveMax)){
            // 許容範囲内　デコードはそのまま
        }else{
            // 許容範囲外　追いつかないためジャンプ
            skip = mImageList.size() - mDecodePos + to - mDecodeReserveMax;
        }
        return skip;
    }
}
