/*
 * Keeps one media edit's metadata and the working files saved for it inside the app's private
 * files directory. Each save method copies data from a content Uri, a JSON string or a bitmap into
 * its own subdirectory of getFilesDir(), names the file after uuid, and records the absolute path
 * in the matching field; each remove method deletes that file and nulls the field. All kinds share
 * the same uuid but live in different directories, so they do not clash with each other, while
 * saving the same kind again under the same name replaces the earlier file. deleteAllFile runs the
 * remove methods in turn, and getExportedFileUri turns the export path into a Uri.
 */
package com.jalnevo.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.jalnevo.util.FileUtil;
import com.calnotor.utils.BitmapFileBuilder;
import com.calnotor.utils.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

/**
 * エディット情報
 */
public class MediaEditEntry {
    /**
     * 識別uuid
     */
    public String uuid = UUID.randomUUID().toString();
    /**
     * Stays 0 until set from outside; toString prints it next to uuid.
     */
    public int id;
    /**
     * Set to the moment the object is built, while updatedAt stays null until assigned.
     */
    public Date createdAt = new Date();
    public Date updatedAt;
    public MediaType mediaType;
    /**
     * 動画の場合の長さ
     */
    public long duration;

    /**
     * Null until assigned; the file methods below neither read nor fill it.
     */
    public MediaEditEntryData editData;

    /**
     * 元ファイルパス
     */
    public String origFilePath;
    /**
     * Decoなしの動画ファイルパス
     */
    public String noDecoFilePath;
    /**
     * アニメーション情報ファイルパス
     */
    public String animationInfoFilePath;
    /**
     * 自動アニメーション情報ファイルパス
     */
    public String autoAnimationInfoFilePath;
    /**
     * 選択した音楽ファイルパス
     */
    public String musicFilePath;
    /**
     * サムネイルファイルパス
     */
    public String thumbFilePath;
    /**
     * アニメーションアイテムとして選択されていた写真のサムネイルファイルパス
     */
    public String animationPhotoThumbFilePath;
    /**
     * エクスポートしたファイルのパス
     */
    public String exportedFilePath;

    /**
     * エクスポート済みかどうか返却する
     *
     * @return true:エクスポート済み false:未エクスポート
     */
    public boolean isExported() {
        // Only checks that a path was recorded, not that the file still exists on disk.
        return (exportedFilePath != null);
    }

    public static final String MEDIA_EDIT_ENTRY_SHOW_ORIGINAL_FLAG_NAME = "MediaEditEntryShowOriginal";
    public static final String MEDIA_EDIT_ENTRY_PARAM_NAME = "MediaEditEntry";

    /**
     * 元ファイルを保存する
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     * @param uri     元ファイルのUri
     * @throws IOException 保存先に書き込めなかったとき
     */
    public void saveOrigFile(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // Goes through the Uri overload of saveFile, so the copy is named uuid plus the source
        // file's extension inside edit_orig.
        File dstFile = saveFile(context, uri, "edit_orig");
        origFilePath = dstFile.getAbsolutePath();
    }

    /**
     * 元ファイルを消す
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     */
    public void removeOrigFile(@NonNull Context context) throws IOException {
        // The field is nulled even when it was already null or the file was gone, so a second call
        // does nothing more.
        if (origFilePath != null) deleteFile(context, origFilePath);
        origFilePath = null;
    }

    /**
     * Decoなしの動画ファイルを保存する
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     * @param uri     Decoなしの動画ファイルのUri
     * @throws IOException 保存先に書き込めなかったとき
     */
    public void saveNoDecoFile(@NonNull Context context, @NonNull Uri uri) throws IOException {
        File dstFile = saveFile(context, uri, "edit_nodeco");
        noDecoFilePath = dstFile.getAbsolutePath();
    }

    /**
     * Decoなしの動画ファイルを消す
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     */
    public void removeNoDecoFile(@NonNull Context context) throws IOException {
        if (noDecoFilePath != null) deleteFile(context, noDecoFilePath);
        noDecoFilePath = null;
    }

    /**
     * アニメーション情報ファイルを保存する
     *
     * @param context  このインスタンスがアタッチされている{@link Context}
     * @param jsonData アニメーション情報 json文字列のデータ
     * @throws IOException 保存先に書き込めなかったとき
     */
    public void saveAnimationInfoFile(@NonNull Context context, @NonNull String jsonData) throws IOException {
        // Uses the String overload, so the JSON is written as UTF-8 bytes to a file named just
        // uuid, with no extension, in edit_animation.
        File dstFile = saveFile(context, jsonData, "edit_animation");
        animationInfoFilePath = dstFile.getAbsolutePath();
    }

    /**
     * アニメーション情報ファイルを消す
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     */
    public void removeAnimationInfoFile(@NonNull Context context) throws IOException {
        if (animationInfoFilePath != null) deleteFile(context, animationInfoFilePath);
        animationInfoFilePath = null;
    }

    /**
     * Same as saveAnimationInfoFile but into edit_auto_animation, so both JSON files can exist
     * side by side under the same uuid name.
     */
    public void saveAutoAnimationInfoFile(@NonNull Context context, @NonNull String jsonData) throws IOException {
        File dstFile = saveFile(context, jsonData, "edit_auto_animation");
        autoAnimationInfoFilePath = dstFile.getAbsolutePath();
    }

    /**
     * Pairs with saveAutoAnimationInfoFile; deleteAllFile calls it as well.
     */
    public void removeAutoAnimationInfoFile(@NonNull Context context) throws IOException {
        if (autoAnimationInfoFilePath != null) deleteFile(context, autoAnimationInfoFilePath);
        autoAnimationInfoFilePath = null;
    }

    /**
     * 選択されていた音楽ファイルを保存する
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     * @param uri     選択されていた音楽ファイルのUri
     * @throws IOException 保存先に書き込めなかったとき
     */
    public void saveMusicFile(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // Music keeps its source extension too, so a picked track.mp3 becomes uuid.mp3 under
        // edit_music; a later pick with another extension leaves the earlier file in place.
        File dstFile = saveFile(context, uri, "edit_music");
        musicFilePath = dstFile.getAbsolutePath();
    }

    /**
     * 選択されていた音楽ファイルを消す
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     */
    public void removeMusicFile(@NonNull Context context) throws IOException {
        if (musicFilePath != null) deleteFile(context, musicFilePath);
        musicFilePath = null;
    }

    /**
     * サムネイルファイルを保存する
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     * @param bitmap  サムネイル画像データ
     * @throws IOException 保存先に書き込めなかったとき
     */
    public void saveThumbFile(@NonNull Context context, @NonNull Bitmap bitmap) throws IOException {
        // Unlike the Uri saves, the thumbnail name is fixed to uuid.jpg and any old file is
        // removed first, so each save replaces the last one.
        File thumbFileDir = new File(context.getFilesDir(), "edit_thumb");
        if (!thumbFileDir.exists()) thumbFileDir.mkdirs();
        BitmapFileBuilder builder = new BitmapFileBuilder(thumbFileDir, bitmap);
        File thumbFile = new File(thumbFileDir, uuid + ".jpg");
        if (thumbFile.exists()) thumbFile.delete();
        // The stored path is the file toFile returns, so thumbFilePath follows whatever file the
        // builder hands back.
        File dstFile = builder.toFile(null, false, thumbFile);
        thumbFilePath = dstFile.getAbsolutePath();
    }

    /**
     * サムネイルファイルを消す
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     */
    public void removeThumbFile(@NonNull Context context) throws IOException {
        if (thumbFilePath != null) deleteFile(context, thumbFilePath);
        thumbFilePath = null;
    }

    /**
     * アニメーションアイテムとして選択されていた写真のサムネイルファイルを保存する
     *
     * @param context バイトデータのInputStreamを生成するために必要
     * @param uri     写真のUri
     * @throws IOException 保存先に書き込めなかったとき
     */
    public void saveAnimationPhotoThumbFile(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // The photo's bytes are copied as they are, without decoding, into uuid.jpg, so the name
        // ends in .jpg whatever the source format.
        File animationPhotoThumbFileDir = new File(context.getFilesDir(), "edit_animation_photo_thumb");
        if (!animationPhotoThumbFileDir.exists()) {
            animationPhotoThumbFileDir.mkdirs();
        }
        File animationPhotoThumbFile = new File(animationPhotoThumbFileDir, uuid + ".jpg");
        if (animationPhotoThumbFile.exists()) animationPhotoThumbFile.delete();
        // The stream comes from UriUtil rather than the content resolver used in copyFile; the
        // path is recorded only after the copy returns, so a failed copy leaves the field as it
        // was.
        FileUtil.copy(UriUtil.openUriInputStream(context, uri), animationPhotoThumbFile, null);
        animationPhotoThumbFilePath = animationPhotoThumbFile.getAbsolutePath();
    }

    /**
     * アニメーションアイテムとして選択されていた写真のサムネイルファイルを消す
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     */
    public void removeAnimationPhotoThumbFile(@NonNull Context context) throws IOException {
        if (animationPhotoThumbFilePath != null) deleteFile(context, animationPhotoThumbFilePath);
        animationPhotoThumbFilePath = null;
    }

    /**
     * ファイルにデータを保存し、保存先のファイルを返却する<br>
     *
     * @param context     {@link Context}
     * @param useMediaUri 保存元のデータのUri
     * @param destDirName 保存先のディレクトリ名
     * @return 保存先{@link File}インスタンス
     * @throws IOException 保存先に書き込めなかったとき
     */
    @NonNull
    private File saveFile(@NonNull Context context, @NonNull Uri useMediaUri, @NonNull String destDirName) throws IOException {
        File targetFileDir = new File(context.getFilesDir(), destDirName);
        if (!targetFileDir.exists()) targetFileDir.mkdirs();
        // The source path is looked up only to borrow its file name's extension; the data itself
        // is read from the Uri in copyFile.
        String energyFilePath = UriUtil.getPath(context, useMediaUri);
        File energyFile = new File(energyFilePath);
        String energyFileName = energyFile.getName();
        String extension = "";
        // The extension starts at the last dot: clip.final.mp4 gives .mp4, a name without a dot
        // gives none, and .nomedia is kept whole because its dot is at index 0.
        int extensionIndex = energyFileName.lastIndexOf(".");
        if (extensionIndex >= 0) {
            extension = energyFileName.substring(extensionIndex);
        }
        return copyFile(context, useMediaUri, new File(targetFileDir, uuid + extension));
    }

    /**
     * 指定のuriのデータをコピーする
     *
     * @param context     {@link Context}
     * @param useMediaUri 保存元のデータのUri
     * @param destFile    保存先のファイル
     * @return 保存先のファイル
     * @throws IOException 保存先に書き込めなかったとき
     */
    @NonNull
    private File copyFile(@NonNull Context context, @NonNull Uri useMediaUri, @NonNull File destFile) throws IOException {
        InputStream is = null;
        try {
            // Deleting first means a copy that fails afterwards also loses the previous file of
            // that name.
            if (destFile.exists()) destFile.delete();
            is = context.getContentResolver().openInputStream(useMediaUri);
            // openInputStream can return null; this turns that into a NullPointerException, which
            // is unchecked and so not covered by the throws clause.
            if (is == null) throw new NullPointerException();
            FileUtil.copy(is, destFile, null);
        } finally {
            // Closes the stream whether the copy succeeded or threw.
            if (is != null) is.close();
        }
        return destFile;
    }

    /**
     * 文字列の内容をファイルに保存する
     *
     * @param context     {@link Context}
     * @param useDataStr  保存するデータ文字列
     * @param destDirName 保存先のディレクトリ名
     * @return 保存先{@link File}インスタンス
     * @throws IOException 保存先に書き込めなかったとき
     */
    @NonNull
    private File saveFile(@NonNull Context context, @NonNull String useDataStr, @NonNull String destDirName) throws IOException {
        File targetFileDir = new File(context.getFilesDir(), destDirName);
        if (!targetFileDir.exists()) targetFileDir.mkdirs();
        // Data strings get no extension: the file is just uuid in the given directory.
        return copyFile(context, useDataStr, new File(targetFileDir, uuid));
    }

    /**
     * 文字列をファイルに保存する
     *
     * @param context  {@link Context}
     * @param dataStr  保存するデータ文字列
     * @param destFile 保存先のファイル
     * @return 保存先のファイル
     * @throws IOException 保存先に書き込めなかったとき
     */
    @NonNull
    private File copyFile(@NonNull Context context, @NonNull String dataStr, @NonNull File destFile) throws IOException {
        InputStream is = null;
        try {
            if (destFile.exists()) destFile.delete();
            is = new ByteArrayInputStream(dataStr.getBytes("utf-8"));
            FileUtil.copy(is, destFile, null);
        } finally {
            if (is != null) is.close();
        }
        return destFile;
    }

    /**
     * 保存されているファイルをすべて削除する
     */
    public void deleteAllFile(@NonNull Context context) throws IOException {
        // Runs the removes in a fixed order; exportedFilePath is not among them, so the exported
        // file and its path are kept.
        removeOrigFile(context);
        removeNoDecoFile(context);
        removeAnimationInfoFile(context);
        removeAutoAnimationInfoFile(context);
        removeMusicFile(context);
        removeThumbFile(context);
        removeAnimationPhotoThumbFile(context);
    }

    /**
     * ファイル削除を行う
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     * @param filePath 削除対象のファイルパス
     */
    private void deleteFile(@NonNull Context context, @NonNull String filePath) throws IOException {
        File deleteTargetFile = new File(filePath);
        // A missing file is skipped and the delete result is ignored, so the caller clears its
        // field even if the file stays on disk.
        if (deleteTargetFile.exists()) deleteTargetFile.delete();
    }

    /**
     * Prints only id and uuid; media type, dates and paths are left out.
     */
    @Override
    public String toString() {
        return "[MediaEditEntry] id = " + id + " uuid = " + uuid;
    }

    /**
     * エクスポートファイルのUriを返却する
     *
     * @param context このインスタンスがアタッチされている{@link Context}
     * @return エクスポートファイルのUri
     */
    public Uri getExportedFileUri(@NonNull Context context) {
        // Needs exportedFilePath to be set, as isExported() reports; with null, new File throws
        // NullPointerException.
        return UriUtil.getUri(context, new File(exportedFilePath));
    }
}
