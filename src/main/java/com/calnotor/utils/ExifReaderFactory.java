/*
 * Builds the library's ExifReader for a file and turns out-of-memory, negative-array-size and Exif
 * read failures during parsing into one ExifReadException, logged with a message per case. An
 * IOException from reading the file is not caught here and reaches the caller unchanged.
 */
package com.calnotor.utils;

import com.jalnevo.util.Logger;
import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.ExifReader;

import java.io.File;
import java.io.IOException;

/**
 * ExifReaderクラスへの依存をできるだけ小さくするためのファクトリ
 *
 */
public class ExifReaderFactory {

    private static final Logger mLogger = new Logger(ExifReaderFactory.class.getSimpleName());

    /**
     * ExifReaderクラスのインスタンス化
     *
     * @param file Exifを読み取る先のファイル
     * @return ExifReaderクラスのインスタンスを返す
     * @throws ExifReadException Exifのリードに失敗した場合に発生
     * @throws IOException ExifReaderクラス内でインスタンス化するFileInputStreamで発生するIOExceptionをそのまま投げる
     */
    public static ExifReader create(File file) throws ExifReadException, IOException {
        mLogger.i("create");
        ExifReader reader;
        try {
            reader = new ExifReader(file);
        } catch (OutOfMemoryError | NegativeArraySizeException | ExifReadException e) {
            String errorMessage;
            // The catch also takes OutOfMemoryError and NegativeArraySizeException, so a reader
            // that fails on bad sizes in the data is reported as an Exif read failure.
            if (e instanceof OutOfMemoryError) {
                errorMessage = "OutOfMemoryError thrown. EXIF is corrupted or it may be a bug in the ExifReader.";
            } else if (e instanceof ExifReadException) {
                errorMessage = "ExifReadException thrown. EXIF is corrupted or it may be a bug in the ExifReader.";
            } else {
                errorMessage = "NegativeArraySizeException thrown. EXIF is corrupted or it may be a bug in the ExifReader.";
            }
            mLogger.w(errorMessage, e);
            // The new exception carries only the message; the caught throwable goes to the log
            // call alone.
            throw new ExifReadException(errorMessage);
        }
        return reader;
    }

    /**
     * コンストラクタはprivateとする。
     */
    private ExifReaderFactory() {
        // 処理なし
    }
}
