/*
 * Copies each entry listed directly under an asset folder into the app's private files directory
 * under the same name. It also stores that directory's absolute path in a static field, which
 * getLocalPath returns. Errors are printed, not thrown, so callers get no signal that a copy
 * failed.
 */
package com.calnotor.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetFileUtil {

    /**
     * Stays null until moveAssetFilesToLocal has run with a non-null files directory; it is shared
     * by every caller in the process.
     */
    private static String mLocalPath;

    public static void moveAssetFilesToLocal(Context context, String assetPath) {
        AssetManager assets = context.getAssets();

        File files = context.getFilesDir();
        if ( files != null )
            mLocalPath = files.getAbsolutePath();
        InputStream is = null;
        OutputStream fos = null;
        String[] list = null;

        try {

            // Returns bare entry names, so each one is joined back onto assetPath before it is
            // opened.
            list = assets.list(assetPath);

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if ( list != null ) {
            // A single try wraps the whole loop, so an IOException on one file stops the copying
            // of every file after it.
            try {

                for (String name : list) {

                    is = assets.open(assetPath + File.separator + name);
                    // MODE_PRIVATE replaces any existing file of the same name in the files
                    // directory.
                    fos = context.openFileOutput(name, Context.MODE_PRIVATE);

                    byte[] buffer = new byte[4096];
                    int size;
                    while (-1 != (size = is.read(buffer))) {

                        fos.write(buffer, 0, size);
                    }

                    is.close();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the streams of the file that was open when an exception ended the loop;
                // after a normal run they still point at the last file's streams, which the loop
                // has already closed.
                try {
                    if (is != null)
                        is.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getLocalPath() {
        return mLocalPath;
    }

}
