package com.calnotor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.pelvilia.utils.MovieExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers for the content and file URIs the app is handed: streams, sizes, file paths and the checks
 * that decide whether a photo or a movie can be edited.
 */
public class UriUtil {

    /** Copies of documents that have no file of their own (e.g. Google Drive) live here while they are edited. */
    private static final String GOOGLE_DRIVE_TEMP_DIR = "google_drive";

    public static InputStream openUriInputStream(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    public static boolean uriFileExists(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).exists();
        }
        try (InputStream in = openUriInputStream(context, uri)) {
            return in != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static long getUriFileSize(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            // no size column: count the bytes below
        }
        long size = 0;
        try (InputStream in = openUriInputStream(context, uri)) {
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) != -1) {
                size += n;
            }
        } catch (IOException e) {
            return 0;
        }
        return size;
    }

    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /**
     * The file path behind a URI: a file URI's own path, the MediaStore's data column, or else a copy of the
     * document in the temporary folder that deleteGoogleDriveTempFile clears.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // not a MediaStore URI: copy it below
        }
        File dir = new File(context.getCacheDir(), GOOGLE_DRIVE_TEMP_DIR);
        dir.mkdirs();
        String name = uri.getLastPathSegment() == null ? "document" : new File(uri.getLastPathSegment()).getName();
        File copy = new File(dir, name);
        return FileUtil.copyContent(context, uri, copy) ? copy.getAbsolutePath() : null;
    }

    public static void deleteGoogleDriveTempFile(Context context) {
        File dir = new File(context.getCacheDir(), GOOGLE_DRIVE_TEMP_DIR);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static boolean isMp4File(String path) {
        return path != null && path.toLowerCase(Locale.US).endsWith(".mp4");
    }

    public static boolean isMp4File(Context context, Uri uri) {
        return FileUtil.MIME_TYPE_MP4.equals(context.getContentResolver().getType(uri)) || isMp4File(uri.getPath());
    }

    /** A 360° photo, equirectangular or dual-fisheye, fills a 2:1 frame. */
    public static boolean isImageEligible(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openUriInputStream(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return options.outHeight > 0 && options.outWidth == options.outHeight * 2;
    }

    /** Only equirectangular and dual-fisheye movies can be edited. */
    public static boolean isMovieEligible(Context context, Uri uri) {
        try {
            MovieExtractor.MovieType movieType = new MovieExtractor(context, uri).getMovieType();
            return movieType == MovieExtractor.MovieType.EQUIRECTANGULAR || movieType == MovieExtractor.MovieType.DUAL_FISH;
        } catch (Exception e) {
            return false;
        }
    }
}
