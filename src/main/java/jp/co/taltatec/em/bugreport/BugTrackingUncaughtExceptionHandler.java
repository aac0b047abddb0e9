/*
 * Writes a crash report for an uncaught exception to a text file on external storage, then hands
 * the exception to the default handler that was installed when this object was built. The
 * constructor gathers package info, device name, SDK level and the file path up front. It must
 * therefore be built before it replaces the default handler. Only the first exception an instance
 * receives is written to the file, but every exception is still passed on.
 */
package jp.co.taltatec.em.bugreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * バグレポート作成用クラス
 *
 */
public class BugTrackingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    // App Context
    private Context mContext;

    // PackageInfo
    private PackageInfo mPackageInfo;

    // Default UncaughtExceptionHandler
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    // Status
    private volatile boolean mCrashing = false;

    // bug report file
    private File mBugReportFile = null;

    // Device Info
    private String mDeviceName;
    private int mSDKVersion;

    public BugTrackingUncaughtExceptionHandler(Context context) {
        mContext = context;
        try {
            PackageManager manager = context.getPackageManager();
            mPackageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            mDeviceName = Build.DEVICE;
            mSDKVersion = Build.VERSION.SDK_INT;

            String path = Environment.getExternalStorageDirectory().getPath();
            String appName = mPackageInfo.applicationInfo.loadLabel(manager).toString();
            // Example: storage path "/storage/emulated/0" and label "Viewer" give
            // "/storage/emulated/0/Viewer_debug.txt".
            String filePath = path + File.separator + appName + "_debug.txt";

            mBugReportFile = new File(filePath);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();

        try {
            // The volatile flag limits writing to one report, so a later exception, such as one
            // from another thread, is forwarded without touching the file.
            if(!mCrashing) {
                mCrashing = true;
                saveBugInfo(e);
            }
        } catch(final FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            // Runs even when the file cannot be opened, so the exception still reaches the default
            // handling.
            mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    private void saveBugInfo(Throwable e) throws FileNotFoundException {
        // true opens the file in append mode, so earlier reports stay and each new one is added at
        // the end.
        FileOutputStream fos = new FileOutputStream(mBugReportFile, true);
        PrintWriter pw = new PrintWriter(fos);

        StringBuilder sb = new StringBuilder();

        // Get Date
        sb.setLength(0);
        final SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        final String date = sdf.format(new Date(System.currentTimeMillis()));
        sb.append("[");
        sb.append(date);
        sb.append("]");
        pw.println(sb.toString());

        // App Info
        sb.setLength(0);
        sb.append("  Device: ");
        sb.append(mDeviceName);
        sb.append("  SDK Version: ");
        sb.append(mSDKVersion);
        sb.append("  Application version: ");
        sb.append(mPackageInfo.versionName);
        // Together with println's own newline, this leaves two blank lines before the stack trace.
        sb.append("\n\n");
        pw.println(sb.toString());

        // exception
        sb.setLength(0);
        e.printStackTrace(pw);

        // 区切り
        sb.setLength(0);
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        pw.println(sb.toString());

        // Closing flushes the buffered writer; without it, the report text could stay unwritten.
        pw.close();
        e.printStackTrace();
    }
}
