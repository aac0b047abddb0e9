/*
 * Makes a thumbnail of a video. init takes the frame at time 0 with MediaMetadataRetriever, writes
 * it as a JPEG to a cache temp file, and hands that file's path to a SphereSnapShot that does the
 * drawing. saveSnapShot and release pass through to it, and release also deletes the temp JPEG, so
 * init comes first.
 */
package com.pelvilia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.calnotor.CalnoTorApplication;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.SphereSnapShot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thumbnail of a 360° video: its first frame, drawn offscreen as SphereSnapShot draws a photo.
 */
public class MovieSphereSnapShot {

    private final SphereSnapShot mSphereSnapShot = new SphereSnapShot();
    private File mFrameFile;

    public void init(String videoPath, int width, int height) throws IOException {
        Context context = CalnoTorApplication.getApplication();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime returns null when no frame can be decoded, and that case is turned
            // into an IOException.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                throw new IOException("no frame in " + videoPath);
            }
            // The temp name is the video's file name plus ".jpg", so "clip.mp4" gives
            // "clip.mp4.jpg".
            mFrameFile = FileUtil.getCacheTempFile(context, new File(videoPath).getName() + ".jpg");
            try (OutputStream out = new FileOutputStream(mFrameFile)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            frame.recycle();
        } finally {
            // The finally block releases the retriever whether the frame was written or an
            // exception was thrown.
            retriever.release();
        }
        mSphereSnapShot.init(context, mFrameFile.getPath(), width, height);
    }

    public boolean saveSnapShot(String path) {
        return mSphereSnapShot.saveSnapShot(path);
    }

    public void release() {
        mSphereSnapShot.release();
        // mFrameFile stays null if init failed before naming it, so release can still be called
        // after a failed init.
        if (mFrameFile != null) {
            mFrameFile.delete();
        }
    }
}
