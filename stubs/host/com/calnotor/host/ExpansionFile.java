// Host stand-in: delivers the app's expansion file (OBB) as the Play store would, made from a folder of media.
// The file is a zip of the folder's files, led by zero bytes so that it has the exact size the app checks.
package com.calnotor.host;

import android.content.Context;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ExpansionFile {
    /** Version and size of the main expansion file that com.calnotor.utils.ObbInstaller expects. */
    public static final int VERSION = 156;
    public static final long SIZE = 88422445L;

    private ExpansionFile() {
    }

    public static File path(Context context) {
        return new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, VERSION)));
    }

    public static File deliver(Context context, File mediaDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = mediaDir.listFiles();
        if (files == null) {
            throw new IOException("no media folder: " + mediaDir);
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                }
            }
        }
        if (bytes.size() > SIZE) {
            throw new IOException("media too large for the expansion file: " + bytes.size());
        }
        File obb = path(context);
        obb.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(obb, "rw")) {
            out.setLength(SIZE);
            out.seek(SIZE - bytes.size());
            out.write(bytes.toByteArray());
        }
        return obb;
    }
}
