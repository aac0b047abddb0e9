/*
 * Unpacks bundled media from the app's main OBB expansion file into a private cache directory.
 * install mounts the OBB through StorageManager. When the mount callback reports success, a
 * single-thread executor copies every listed music, tutorial and hint video file into the cache
 * and then writes a marker file. It then goes back to the main thread to unmount the OBB and
 * report to the caller. isInstalled checks only that marker, so a run that stops partway is wiped
 * and redone on the next install call.
 */
package com.calnotor.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.calnotor.R;
import com.calnotor.view.HintTutorialView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ObbInstaller {
    private static final String TAG = "ObbInstaller";

    /**
     * Receives the result of install: true when the marker already exists or every file was
     * copied, false when mounting failed or every retry was used up.
     */
    public static interface OnInstalledListener {
        void onInstalled(boolean success);
    }

    /**
     * With a 1 s delay between attempts, retry values 0 through 5 give six copy attempts in all
     * before install gives up.
     */
    private static final int MAX_MOUNT_RETRY_CNT = 5;

    private final Application mApplication;
    private final StorageManager mStorageManager;
    /**
     * Copying runs off the main thread; because the executor has a single thread, attempts run one
     * at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Success and retry steps are posted here, so unmounting and the listener callback after a
     * copy run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds each pending OBB state listener so it stays referenced until its own callback removes
     * it.
     */
    private final List<OnObbStateChangeListener> mListenerHolder = new ArrayList<>();

    private final List<String> mSampleMusicList;
    private final List<String> mSampleVideoList;
    private final List<String> mHintVideoNameList;
    private final File mObbDir;
    /**
     * Marker file whose name is the same number 156 used in the OBB file name; its existence means
     * a full copy finished.
     */
    private final File mVersionFile;
    private final List<File> mMusicFileList;
    private final List<File> mVideoFileList;
    private final List<File> mHintVideoFileList;
    /**
     * Every file that install copies, in order: music, then tutorial videos, then hint videos.
     * Each one is looked up in the mounted OBB by its bare file name.
     */
    private final List<File> mInstallFileList;

    public ObbInstaller(Application app) {
        mApplication = app;
        mSampleMusicList = new ArrayList<String>() {{
            add("hash2_you_and_your_daylight_finalmix.m4a");
            add("hash5_fireball_finalmix.m4a");
            add("hash1_infinite_sky_finalmix.m4a");
            add("hash3_one_night_of_story_finalmix.m4a");
            add("hash4_no_limit_finalmix.m4a");
            add("hash6_time_for_a_walk_finalmix.m4a");
            add("hash7_echo_dancer_finalmix.m4a");
            add("hash8_true_finalmix.m4a");
        }};

        mSampleVideoList = new ArrayList<String>() {{
            add("tutorial01.mp4");
            add("tutorial02.mp4");
            add("tutorial03.mp4");
            add("tutorial04.mp4");
            add("tutorial05.mp4");
        }};

        mHintVideoNameList = new ArrayList<String>() {{
            add(HintTutorialView.VIDEO_FILE_JA);
            add(HintTutorialView.VIDEO_FILE_EN);
        }};

        mStorageManager = (StorageManager)mApplication.getSystemService(Context.STORAGE_SERVICE);

        mObbDir = new File(mApplication.getCacheDir(), "obb");
        mVersionFile = new File(mObbDir, Integer.toString(156));

        List<File> fileList;

        fileList = new ArrayList<>();
        for (int i = 0; i < mSampleMusicList.size(); i++) {
            fileList.add(new File(mObbDir, mSampleMusicList.get(i)));
        }
        mMusicFileList = Collections.unmodifiableList(fileList);

        fileList = new ArrayList<>();
        for (int i = 0; i < mSampleVideoList.size(); i++) {
            fileList.add(new File(mObbDir, mSampleVideoList.get(i)));
        }
        mVideoFileList = Collections.unmodifiableList(fileList);

        fileList = new ArrayList<>();
        for (int i = 0; i < mHintVideoNameList.size(); i++) {
            fileList.add(new File(mObbDir, mHintVideoNameList.get(i)));
        }
        mHintVideoFileList = Collections.unmodifiableList(fileList);

        fileList = new ArrayList<>();
        fileList.addAll(mMusicFileList);
        fileList.addAll(mVideoFileList);
        fileList.addAll(mHintVideoFileList);
        mInstallFileList = Collections.unmodifiableList(fileList);
    }

    public List<File> getMusicFileList() {
        return mMusicFileList;
    }

    public List<File> getVideoFileList() {
        return mVideoFileList;
    }

    public List<File> getmHintVideoFileList() {
        return mHintVideoFileList;
    }

    /**
     * OBBの用意があるか確認する
     *
     * @return boolean
     */
    public boolean expansionFileDelivered()
    {
        // When the enable_obb resource flag is off, this reports false without looking at storage.
        if(!mApplication.getResources().getBoolean(R.bool.enable_obb))
            return false;
        // Checks that main expansion file version 156 exists with a size of exactly 88422445
        // bytes.
        String fileName = Helpers.getExpansionAPKFileName( mApplication ,true, 156);
        return Helpers.doesFileExist( mApplication , fileName , 88422445L , false );
    }

    public void install(OnInstalledListener listener) {
        Log.d(TAG, "install");

        // A finished install reports success synchronously on the caller's thread without mounting
        // anything.
        if (isInstalled()) {
            Log.d(TAG, "install: VersionFile exists");
            listener.onInstalled(true);
            return;
        }

        // Removes leftovers, including partial copies and .tmp files, so copying starts from an
        // empty directory; deleteFiles also creates the directory when it is missing.
        deleteFiles(mObbDir);

        // The one-element array lets the anonymous listener refer to itself so it can drop its own
        // entry from mListenerHolder.
        final OnObbStateChangeListener[] stateListener = new OnObbStateChangeListener[1];
        stateListener[0] = new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                // The listener removes itself first, whatever the state, so the holder does not
                // grow across mount attempts.
                mListenerHolder.remove(stateListener[0]);

                // ERROR_ALREADY_MOUNTED also counts as success, because the contents can be read
                // in either case.
                if (isMounted(state)) {
                    onMounted(0, path, listener);
                } else {
                    listener.onInstalled(false);
                }
            }
        };
        mListenerHolder.add(stateListener[0]);

        // Builds the shared-storage path of main expansion file version 156 for this package:
        // external storage, then Android/obb/, the package name, and main.156.<package>.obb.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/obb/" + mApplication.getPackageName() +
                "/main.156." + mApplication.getPackageName() + ".obb";
        // A null key mounts the OBB without decryption; the outcome arrives through stateListener.
        mStorageManager.mountObb(path, null, stateListener[0]);
    }

    /**
     * Only the marker file is checked, not the individual media files.
     */
    public boolean isInstalled() {
        if (mVersionFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies through a .tmp sibling and renames it at the end, so an existing dstFile is treated
     * as complete and skipped. This lets a retry pick up after the files already copied.
     */
    private static void copyFile(File srcFile, File dstFile) throws IOException {
        Log.d(TAG, "copyFile: srcFile=" + srcFile + ", dstFile=" + dstFile);

        if (dstFile.exists()) {
            return;
        }

        File dstDirFile = new File(dstFile.getParent());
        if (!dstDirFile.exists()) {
            dstDirFile.mkdirs();
        }

        File tmpFile = new File(dstDirFile, dstFile.getName() + ".tmp");

        try (InputStream is = new FileInputStream(srcFile);
             OutputStream os = new FileOutputStream(tmpFile);
             BufferedInputStream bis = new BufferedInputStream(is);
             BufferedOutputStream bos = new BufferedOutputStream(os)
        ) {
            byte[] buf = new byte[8192];

            while (true) {
                int size = bis.read(buf);
                if (size == -1) {
                    break;
                }

                bos.write(buf, 0, size);
            }
        }

        tmpFile.renameTo(dstFile);
    }

    /**
     * Treats a fresh mount and an OBB that was already mounted the same way.
     */
    private static boolean isMounted(int state) {
        return state == OnObbStateChangeListener.MOUNTED ||
               state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
    }

    /**
     * Deletes only the direct entries of dir. listFiles returns null on an I/O error, which is
     * handled as nothing to delete.
     */
    private static void deleteFiles(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * retry is the number of attempts already made. Each failure posts another call 1 s later to
     * the main thread, which hands the work back to the executor.
     */
    private void onMounted(int retry, final String path, final OnInstalledListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns the directory where the mounted contents appear. If it is null, new
                    // File(null, name) resolves the bare name, the copy throws, and the retry path
                    // takes over.
                    String obbDir = mStorageManager.getMountedObbPath(path);

                    for (File file : mInstallFileList) {
                        copyFile(new File(obbDir, file.getName()), file);
                    }

                    // The marker is written only after every copy has succeeded, so an interrupted
                    // run leaves isInstalled false.
                    writeVersionFile();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unmounting here means the listener is told only after the marker
                            // exists and the unmount request has been made.
                            unmount(path);
                            listener.onInstalled(true);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // Both I/O failures and runtime failures go to the delayed retry.
                    Log.w(TAG, e);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (retry < MAX_MOUNT_RETRY_CNT) {
                                onMounted(retry + 1, path, listener);
                            } else {
                                unmount(path);
                                listener.onInstalled(false);
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Unmounts without force and ignores the result. When unmountObb returns false the request was
     * not queued and no callback will arrive, so the listener is dropped at once.
     */
    private void unmount(String path) {
        final OnObbStateChangeListener[] unmountListener = new OnObbStateChangeListener[1];
        unmountListener[0] = new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                mListenerHolder.remove(unmountListener[0]);
            }
        };
        mListenerHolder.add(unmountListener[0]);
        if (!mStorageManager.unmountObb(path, false, unmountListener[0])) {
            mListenerHolder.remove(unmountListener[0]);
        }
    }

    /**
     * Writes a single byte to a .tmp file and renames it, the same way copyFile does. Only the
     * marker's existence matters; its content is never read.
     */
    private void writeVersionFile() throws IOException {
        if (mVersionFile.exists()) {
            return;
        }

        File versionDirFile = new File(mVersionFile.getParent());
        if (!versionDirFile.exists()) {
            versionDirFile.mkdirs();
        }

        File tmpFile = new File(versionDirFile, mVersionFile.getName() + ".tmp");

        try (OutputStream os = new FileOutputStream(tmpFile)) {
            os.write(new byte[] { 0x00 });
        }

        tmpFile.renameTo(mVersionFile);
    }
}
