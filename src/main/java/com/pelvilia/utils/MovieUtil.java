/*
 * Finds a media Uri's duration in milliseconds by preparing a MediaPlayer on it, returning 0 for a
 * null Uri or an IOException.
 */
package com.pelvilia.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MovieUtil {

    public static int getDuration(Context context, Uri url) {
        if (url == null) return 0;
        MediaPlayer mediaPlayer = null;
        int duration = 0;
        try {
            mediaPlayer = new MediaPlayer();
            // For file Uris the file is opened and handed over by descriptor; the stream is closed
            // once setDataSource returns. Other schemes go through the Context.
            if ("file".equalsIgnoreCase(url.getScheme())){
                File mediaFile = new File(url.getPath());
                FileInputStream fileInputStream = new FileInputStream(mediaFile);
                try {
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                } finally {
                    fileInputStream.close();
                }
            }else{
                mediaPlayer.setDataSource(context, url);
            }
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mediaPlayer != null) {
                // Released on every path, including when prepare fails.
                mediaPlayer.release();
            }
        }
        return duration;
    }

}
