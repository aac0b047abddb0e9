// Host stand-in (Robolectric): Robolectric's StorageManager can't mount an expansion file (OBB). This shadow does
// what the device's mount does for the app: it unpacks the delivered file (a zip, see ExpansionFile) into a folder
// and reports MOUNTED, or ERROR_COULD_NOT_MOUNT when the file can't be read.
package com.calnotor.host;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(StorageManager.class)
public class ShadowObbStorageManager {
    private static final Map<String, String> mounted = new HashMap<>();

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        int state;
        if (mounted.containsKey(rawPath)) {
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        } else {
            try {
                mounted.put(rawPath, unpack(new File(rawPath)).getAbsolutePath());
                state = OnObbStateChangeListener.MOUNTED;
            } catch (IOException e) {
                state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
            }
        }
        final int result = state;
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, result));
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounted.get(rawPath);
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mounted.containsKey(rawPath);
    }

    private static File unpack(File obb) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mnt-obb/" + obb.getName());
        dir.mkdirs();
        try (ZipFile zip = new ZipFile(obb)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, new File(entry.getName()).getName());
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    in.transferTo(os);
                }
            }
        }
        return dir;
    }

    /** Forgets every mount, as a new boot of the device does: before each test and the start command. */
    @Resetter
    public static void reset() {
        mounted.clear();
    }
}
