package com.jalnevo.util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caches content-provider data as files named after their uri. init must run first, because it
 * sets cacheDir, and every other method builds paths from it.
 */
public class ThetaSCache {

    private static final Logger LOG = new Logger(ThetaSCache.class.getSimpleName());

    private static File cacheDir;

    public static void init(Context context) {
        cacheDir = new File(context.getCacheDir(), "ThetaSCache");
        // Every init empties the cache, so paths returned before a restart do not stay valid.
        // listFiles returns null when the directory does not exist yet.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Copies the content of the uri into the cache directory unless it is already cached.
     *
     * @return path of the cached file, or null on error
     */
    public static String createCacheAndGetPath(Context context, Uri uri) {
        try {
            File file = getFile(uri);
            if (file.exists()) {
                return file.getPath();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                // openInputStream may return null. Turning that into an IOException makes the
                // method return null like any other read failure.
                if (is == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                FileUtil.copy(is, file, null);
            }
            return file.getPath();
        } catch (IOException e) {
            LOG.w(e);
            return null;
        }
    }

    /**
     * @return path of the cached file for the uri, or null if it is not cached
     */
    public static String getPath(Uri uri) {
        File file = getFile(uri);
        if (file.exists()) {
            return file.getPath();
        }
        return null;
    }

    /**
     * The cache file name is the URL-safe Base64 form of the uri.
     */
    private static File getFile(Uri uri) {
        try {
            // URL_SAFE keeps '/' out of the name, and NO_WRAP keeps it on one line. For example,
            // the bytes of "ab" become "YWI=".
            String name = Base64.encodeToString(uri.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
            return new File(cacheDir, name);
        } catch (IOException e) {
            // UTF-8 is supported on every Java platform, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

}
