/*
 * Static file helpers cover extension and MIME lookup, collision-free path naming, temp and
 * thumbnail locations in private storage, public picture and movie folders, recursive delete and
 * listing, stream copying with progress, and JSON reading. The gallery save copies a local JPEG or
 * MP4 into shared storage and registers it with MediaStore. On API 29 and later it uses a
 * scoped-storage route and before that a direct-file route. Both routes build their metadata row
 * from the source file and return a content Uri, or null on failure. Each file copy here goes
 * through the buffered stream copy, which reports cumulative bytes to an optional listener.
 */
package com.calnotor.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.mirarel.internal.utils.FastExifDateTimeExtractor;
import com.jalnevo.util.Logger;
import com.calnotor.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
    private static final Logger LOG = new Logger(FileUtil.class.getSimpleName());

    public static final String EXPORTED_VIDEO_DIR_NAME = "EXAMPLE CAMERA EXPORTED";

    public static final String EXTERNAL_PHOTO_DIR = Environment.getExternalStorageDirectory().getPath() + "/Pictures/EXAMPLE 360/";

    /**
     * Asks the media scanner to index one path, passing the MIME type derived from its extension;
     * an unknown extension passes an empty string. The callback runs asynchronously and only logs
     * the scanned path and the resulting Uri.
     */
    public static void updateExternalMedia(Context context, final String filePath) {
        MediaScannerConnection.OnScanCompletedListener callback = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                LOG.d("Scanned " + path + ":");
                LOG.d(" -> uri=" + uri);
            }
        };
        final String mimeType = getMimeType(filePath);
        MediaScannerConnection.scanFile(context,
                new String[]{filePath}, new String[]{mimeType}, callback);
    }

    /**
     * ファイルパスから拡張子を取得する
     *
     * @param path ファイルパス
     * @return 拡張子. "." は含まない. ファイルパスに拡張子がついていない場合は空文字を返す
     */
    public static String getExtention(String path) {
        String extention = "";
        //ファイルパスの最後についている拡張子を抽出する
        int i = path.lastIndexOf(".");
        // Only the last dot counts, and case is kept: "clip.final.MP4" gives "MP4".
        if (i != -1) {
            extention = path.substring(i + 1);
        }
        return extention;
    }

    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_MP4 = "video/mp4";
    private static final String[] IMAGE_EXTENTION_LIST = {
            "jpg", "jpeg",
    };
    private static final String[] VIDEO_EXTENTION_LIST = {
            "mp4",
    };


    /**
     * MimeTypeを判定する
     *
     * @param path ファイルパス
     * @return mimeType 判定したMimeTypeを返す. 判定できなかった場合は空文字を返す
     */
    public static String getMimeType(String path) {
        // The extension is compared case-insensitively, so "IMG.JPG" and "a.jpeg" both give
        // image/jpeg, and "b.Mp4" gives video/mp4.
        String extention = getExtention(path);
        for (String ex : IMAGE_EXTENTION_LIST) {
            if (extention.equalsIgnoreCase(ex)) {
                return MIME_TYPE_JPEG;
            }
        }
        for (String ex : VIDEO_EXTENTION_LIST) {
            if (extention.equalsIgnoreCase(ex)) {
                return MIME_TYPE_MP4;
            }
        }
        return "";
    }

    /**
     * 指定したファイルパスからファイル名だけ取り出す
     *
     * @param filePath ファイルパス
     * @return filePath ファイル名
     */
    public static String getFileNameForPath(String filePath) {
        // String.split drops trailing empty strings, so "/a/b/c.mp4" gives "c.mp4" and "/a/b/"
        // gives "b". A path with no slash is returned whole.
        String[] splits = filePath.split("/");

        return splits[splits.length - 1];
    }

    /**
     * 同名のファイルが端末上に存在するかをチェックして、存在した場合は末尾に連番をつけたファイルパスを返す
     *
     * @param filePath 保存したいファイルパス
     * @param index 連番の開始値
     * @return String 生成したファイルパス
     */
    public static String generateAvailableFilePath(String filePath, int index) {
        // With index 0, the first alternative tried carries the suffix _1.
        return createAvailableFilePath(filePath, filePath, index);
    }

    /**
     * 同名のファイルが端末上に存在するかをチェックして、存在した場合は末尾に連番をつけたフルパスを返す
     *
     * @param basePath 元のファイルパス
     * @param filePath チェックするファイルパス
     * @param index 現在の連番
     * @return String 生成したファイルパス
     */
    private static String createAvailableFilePath(String basePath, String filePath, int index) {
        // Each retry rebuilds the candidate from basePath, so suffixes replace each other instead
        // of stacking. Example: with /p/x.jpg and /p/x_1.jpg present and index 0, the tries are
        // /p/x.jpg, /p/x_1.jpg and then /p/x_2.jpg, which is returned. basePath must contain a
        // dot, because the suffix goes before the last dot and insert at -1 would throw.
        File file = new File(filePath);
        if (file.exists()) {
            ++index;
            StringBuilder sb = new StringBuilder(basePath);
            sb.insert(sb.lastIndexOf("."), "_" + index);
            return createAvailableFilePath(basePath, sb.toString(), index);
        } else {
            return filePath;
        }
    }

    /**
     * 端末上に指定名のファイルが存在するかをチェックする
     *
     * @param fileName ファイル名
     * @return 同名のファイルが存在する　→　true
     */
    public static boolean checkFileExistsOnStorage(Context context, String fileName) {
        File file = new File(fileName);
        // A relative name is resolved inside the app's private files directory, so "a.json" checks
        // getFilesDir()/a.json.
        if (!file.isAbsolute()) {
            file = context.getFileStreamPath(fileName);
        }
        boolean existsFile = false;
        if (file.exists()) {
            existsFile = true;
        }

        return existsFile;
    }

    /**
     * Deletes depth-first, with children before their parent, because File.delete fails on a
     * directory that is not empty. A missing path is a no-op, and individual delete results are
     * not checked.
     */
    public static void deleteDirectory(File file) throws Exception {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }

    public static void deleteFiles(List<String> files) {
        // A null list is a no-op, and paths that no longer exist are skipped.
        if (files == null) return;
        for (String filePath : files) {
            File file = new File(filePath);
            if (file.exists()){
                file.delete();
            }
        }
    }

    private static File getDir(File dir, String dirName) {
        File subDir = new File(dir, dirName);
        if (!subDir.exists()) {
            // mkdirs also creates any missing parent directories.
            subDir.mkdirs();
        }
        return subDir;
    }

    /**
     * Subfolder names come from string resources, so pictures and movies share one subfolder name
     * under two different public roots.
     */
    public static File getPictureDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return getDir(dir, context.getString(R.string.calnotor_save_file_path));
    }

    public static File getPictureExportedDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return getDir(dir, context.getString(R.string.calnotor_export_movie_file_path));
    }

    public static File getMovieDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        return getDir(dir, context.getString(R.string.calnotor_save_file_path));
    }

    public static File getMovieExportedDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        return getDir(dir, context.getString(R.string.calnotor_export_movie_file_path));
    }

    private static final String TEMP_DIR_NAME = "temp_file_util";

    public static File getTempDir(Context context) {
        // The directory is created on demand, so calling this after clearTemp brings it back.
        return getDir(context.getFilesDir(), TEMP_DIR_NAME);
    }

    public static File getTempFile(Context context, String fileName) {
        File tempDir = getTempDir(context);
        // Only the path is built; the file itself is not created.
        File file = new File(tempDir, fileName);
        return file;
    }

    public static void clearTemp(Context context) {
        LOG.i("clearTemp()");
        File dir = getTempDir(context);
        try {
            // Removes the temp directory itself as well as its contents; the next getTempDir call
            // recreates it.
            deleteDirectory(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File getCacheTempDir(Context context) {
        // Uses the same folder name as the files-dir temp, but under the cache directory, which
        // the system may clear when storage runs low.
        return getDir(context.getCacheDir(), TEMP_DIR_NAME);
    }

    public static File getCacheTempFile(Context context, String fileName) {
        File tempDir = getCacheTempDir(context);
        File file = new File(tempDir, fileName);
        return file;
    }

    public static void clearCacheTemp(Context context) {
        LOG.i("clearCacheTemp()");
        File dir = getCacheTempDir(context);
        try {
            deleteDirectory(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String THUMBNAIL_DIR_NAME = "thumbnail";

    public static File getNewThumbnailFile(Context context) {
        File dir = new File(context.getCacheDir(), THUMBNAIL_DIR_NAME);
        if (!dir.exists()) {
            // mkdir creates one level only and relies on the cache directory already existing.
            dir.mkdir();
        }
        // A random UUID name keeps each call's path distinct without a disk check; the file is not
        // created here.
        File file = new File(dir, UUID.randomUUID().toString() + ".jpg");
        return file;
    }

    public static File copy(File src, File dest) throws IOException {
        try (FileInputStream in = new FileInputStream(src)) {
            return copy(in, dest, null);
        }
    }

    public static File copy(File src, File dest, OnCopyProgressChangedListener listener) throws IOException {
        try (FileInputStream in = new FileInputStream(src)) {
            return copy(in, dest, listener);
        }
    }

    public static File copy(InputStream in, File dest, FileUtil.OnCopyProgressChangedListener listener) throws IOException {
        // Opening with append set to false truncates any existing dest.
        try (FileOutputStream fos = new FileOutputStream(dest, false)) {
            try (OutputStream os = new BufferedOutputStream(fos)) {
                FileUtil.copy(in, os, listener);
                try {
                    // The stream copy flushes the buffered wrapper, so every byte has reached fos
                    // before sync forces it to storage. Errors from sync or close are swallowed,
                    // and the outer close that follows has no further effect on an already closed
                    // FileOutputStream.
                    fos.getFD().sync();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return dest;
    }

    /**
     * Neither stream is closed here; the caller owns both. The listener gets the running total: a
     * 10000-byte input read in full buffers reports 4096, 8192 and then 10000, while shorter reads
     * give more, smaller steps.
     */
    public static void copy(InputStream in, OutputStream out, FileUtil.OnCopyProgressChangedListener listener)
            throws IOException {
        byte[] buf = new byte[4096];

        // The counter is an int, so totals past Integer.MAX_VALUE wrap to negative values.
        int totalWrite = 0;
        while (true) {
            int len = in.read(buf);
            if (len == -1) {
                break;
            }
            out.write(buf, 0, len);
            totalWrite += len;
            if (listener != null) {
                listener.onCopyProgressChanged(totalWrite);
            }
        }
        // Flushing pushes the last partial buffer out of any buffered stream the caller passed in.
        out.flush();
    }

    public interface OnCopyProgressChangedListener {
        void onCopyProgressChanged(int totalBytes);
    }

    public static void saveGalleryFromLocalFile(final Context context, final File tmpFile, final String outFileName,
                                                final String dir, OnSaveGalleryCompletedListener listener) {
        // The save runs on a new thread, and the listener is called on that thread rather than the
        // UI thread, receiving null when the save fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri result;
                // API level 29 is where scoped storage applies, so from there on public media is
                // written through MediaStore inserts.
                if (Build.VERSION.SDK_INT >= 29) {
                    result = saveGalleryFromLocalFileForScopedStorage(context, tmpFile, outFileName, dir);
                } else {
                    result = saveGalleryFromLocalFileForLegacy(context, tmpFile, outFileName, dir);
                }
                if (listener != null) {
                    listener.onSaveGalleryCompleted(result);
                }
            }
        }).start();
    }

    public static Uri saveGalleryFromLocalFile(Context context, File file, String outFileName, String dir) {
        Uri result;
        // Runs the same version switch on the caller's own thread and returns the Uri directly.
        if (Build.VERSION.SDK_INT >= 29) {
            result = saveGalleryFromLocalFileForScopedStorage(context, file, outFileName, dir);
        } else {
            result = saveGalleryFromLocalFileForLegacy(context, file, outFileName, dir);
        }
        return result;
    }

    public interface OnSaveGalleryCompletedListener {
        void onSaveGalleryCompleted(Uri uri);
    }

    private static Uri convertContentUri(Uri uri, String mimeType) {
        if (uri == null) return null;
        // parseId reads the trailing numeric segment of the inserted row's Uri. The id is then
        // reattached to the Video or Images external collection according to the MIME prefix; for
        // example, id 42 with "video/mp4" gives the video collection Uri ending in /42.
        long id = ContentUris.parseId(uri);
        Uri contentUri;
        if (mimeType.startsWith("video")) {
            contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        } else {
            contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        LOG.i(String.format("convertContentUri content uri:%s -> %s", uri, contentUri));
        return contentUri;
    }

    public static Uri saveGalleryFromLocalFileForLegacy(Context context, File file, String outFileName, String dir) {
        File externalDirRoot;
        // The MP4 check chooses both the public root (Movies or Pictures) and, further down, the
        // MediaStore table to insert into.
        boolean isMp4 = UriUtil.isMp4File(file.getAbsolutePath());
        if (isMp4) {
            externalDirRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        } else {
            externalDirRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File externalDir;
        if (dir == null) {
            externalDir = externalDirRoot;
        } else {
            externalDir = new File(externalDirRoot, dir);
        }
        // If the subfolder cannot be created, the file is saved in the root folder instead of the
        // save failing.
        if (dir != null) {
            if (!externalDir.exists() && !externalDir.mkdirs()) {
                externalDir = externalDirRoot;
            }
        }
        File outFile = new File(externalDir, outFileName);
        // An existing file with the same name is replaced, not renamed.
        if (outFile.exists()) {
            outFile.delete();
        }
        try {
            try (FileInputStream in = new FileInputStream(file)) {
                FileUtil.copy(in, outFile, null);
            }

            Uri uri = null;
            if (isMp4) {
                // Metadata is read from the source file, which holds the same bytes as the copy.
                ContentValues values = createVideoContentValues(file, outFileName);
                // DATA is the shared MediaColumns column, so the Images constant also fills the
                // video row with the copy's absolute path.
                values.put(MediaStore.Images.Media.DATA, outFile.getAbsolutePath());
                uri = context.getContentResolver()
                        .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                ContentValues values = FileUtil.createImageContentValues(file, outFileName);
                values.put(MediaStore.Images.Media.DATA, outFile.getAbsolutePath());
                uri = context.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Normalises the insert result to the typed collection; a null insert result passes
            // through as null.
            uri = convertContentUri(uri, isMp4?"video/mp4":"image/jpeg");
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri saveGalleryFromLocalFileForScopedStorage(Context context, File file, String outFileName, String dir) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues;
        Uri collection;
        boolean isMp4 = UriUtil.isMp4File(file.getAbsolutePath());
        if (isMp4) {
            // The content values are built before the try block, so a metadata failure here
            // reaches the caller instead of producing null.
            contentValues = createVideoContentValues(file, outFileName);
            // IS_PENDING 1 keeps the row hidden from other apps until its bytes are written.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
        } else {
            contentValues = FileUtil.createImageContentValues(file, outFileName);
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        // With no dir, RELATIVE_PATH is left unset and MediaStore picks its default folder for the
        // media type.
        if (dir != null) {
            if (isMp4) {
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + dir);
            } else {
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + dir);
            }
        }
        if (isMp4) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        // ファイルを保存
        Uri uri = resolver.insert(collection, contentValues);
        if (uri == null) return null;
        try {
            // Both streams are closed before the row is published, so readers never see a partly
            // written file.
            try (OutputStream os = resolver.openOutputStream(uri);
                 FileInputStream in = new FileInputStream(file)) {
                FileUtil.copy(in, os, null);
            }
            // 書き込みが完了したので IS_PENDING を解除する
            contentValues.clear();
            // The values are cleared so that only the flag is updated. IS_PENDING is a single
            // MediaColumns column, so the Video constant clears it on image rows too.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(uri, contentValues, null, null);
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            // 書きこみが完了していないので登録した項目は削除する
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            // Removing the pending row drops the entry, so nothing half-saved stays registered.
            resolver.delete(uri, null, null);
            return null;
        }
    }

    private static ContentValues createVideoContentValues(File tmpFile, String outFileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, outFileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, MIME_TYPE_MP4);
        // extractMetadata returns null for a missing key and Integer.parseInt then throws, so a
        // file without duration, width or height makes the whole call throw.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(tmpFile.getAbsolutePath());
            values.put(MediaStore.Video.Media.DURATION, Integer.parseInt(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            values.put(MediaStore.Video.Media.WIDTH, Integer.parseInt(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            values.put(MediaStore.Video.Media.HEIGHT, Integer.parseInt(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        } finally {
            try {
                // release runs whether or not reading succeeded, and its own exceptions are
                // ignored so they cannot replace an earlier one.
                retriever.release();
            } catch (Exception e) {
            }
        }
        return values;
    }

    private static ContentValues createImageContentValues(File tmpFile, String outFileName) {
        ContentValues values = new ContentValues();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels. If the file
        // cannot be decoded they are -1 and are stored as they are.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), options);
        values.put(MediaStore.Images.Media.WIDTH, options.outWidth);
        values.put(MediaStore.Images.Media.HEIGHT, options.outHeight);
        // Any failure while reading or parsing the capture time simply leaves DATE_TAKEN unset.
        try {
            String dateTimeOriginal = FastExifDateTimeExtractor.extract(tmpFile.getAbsolutePath());
            if (dateTimeOriginal != null) {
                // format: '"%Y:%m:%d %H:%M:%S"'
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                // The time is parsed in the device's default time zone and stored as epoch
                // milliseconds.
                Date date = sdf.parse(dateTimeOriginal);
                if (date != null) {
                    values.put(MediaStore.Images.Media.DATE_TAKEN, date.getTime());
                }
            }
        } catch (Exception e) {}
        values.put(MediaStore.Images.Media.DISPLAY_NAME, outFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_JPEG);
        return values;
    }

    public static boolean copyContent(Context context, Uri uri, File outFile){
        try {
            // Returns false when the Uri gives no stream or on any I/O failure. outFile is
            // truncated first, and both streams are closed either way.
            InputStream in = UriUtil.openUriInputStream(context, uri);
            if (in == null) return false;
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                FileUtil.copy(in, out, null);
            } finally {
                in.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fileオブジェクトが示すディレクトリに含まれる子ファイル一覧を取得します.
     * @param directory ディレクトリを示すFileオブジェクト
     * @param recursive 再帰的取得の有無. 現在は参照されず, 常にサブディレクトリも含めて取得します.
     * @return 子ファイルリスト
     */
    public static List<File> getChildFileList(File directory, boolean recursive){
        List<File> result = new ArrayList<>();

        if(!directory.isDirectory()){
            return result;
        }

        // Only files are collected. Directories are descended into but never added, so an empty
        // subfolder adds nothing, and a non-directory argument gives an empty list.
        for(File subFile : directory.listFiles()){
            if(subFile.isDirectory()){
                result.addAll(getChildFileList(subFile, recursive));
            }else{
                result.add(subFile);
            }
        }
        return result;
    }

    public static JSONObject readJsonFile(File projectFile) throws IOException, JSONException {
        // The stream opened here is closed by the other overload, which closes its reader after
        // reading.
        return readJsonFile(new FileInputStream(projectFile));
    }

    public static JSONObject readJsonFile(InputStream stream) throws IOException, JSONException {
        // An InputStreamReader without a charset uses the platform default, which is UTF-8 on
        // Android.
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        // The flag is set for the first line only, so newlines go between lines and none trails
        // the text. readLine strips CR and LF, so CRLF input is rejoined with LF only.
        boolean f = true;
        while ((line = br.readLine()) != null) {
            if(f){
                sb.append(line);
                f = false;
            }else{
                sb.append("\n").append(line);
            }
        }
        br.close();
        // The whole text must be one JSON object, or a JSONException is thrown.
        JSONObject json = new JSONObject(sb.toString());
        return json;
    }
}
