/*
 * Converts a dual-fisheye MP4 in the background while a progress dialog covers the activity.
 * doInBackground starts a Trimmer using parameters read by Box and waits for its listener's
 * onComplete. On success that callback injects XMP from the input into the converted temp file,
 * then saves the result to the gallery or copies it into the cache. The result Uri is returned to
 * onPostExecute. Progress reaches the dialog through publishProgress. The dialog's cancel button,
 * onCancelled and cancel() each stop the trimmer and cancel the task. Both temp files are deleted
 * once doInBackground ends.
 */
package com.pelvilia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.common.io.Files;
import com.jalnevo.util.LocalizationUtil;
import com.galvitro.convertlibrary.BaseCoroutine;
import com.galvitro.convertlibrary.Trimmer;
import com.galvitro.convertlibrary.values.ConvertResult;
import com.galvitro.exiflibrary.Box;
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters;
import com.calnotor.R;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.UriUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class DualFish2EquiAsyncTask extends AsyncTask<Uri, Integer, Uri> {
    /**
     * The Trimmer writes the converted video to the first name, and XMP injection writes the final
     * file to the second.
     */
    private static final String TMP_FILE_NAME = "dualfish.MP4";
    private static final String TMP_XMP_FILE_NAME = "dualfish_xmp.MP4";
    private Activity mActivity;
    private ProgressDialog mDialog;
    /**
     * Set on the worker thread in doInBackground and cleared from the UI thread by the cancel
     * paths; null means there is nothing left to stop.
     */
    private Trimmer trimmer;
    /**
     * true saves the result to the gallery; false copies it into the app cache and returns a file:
     * Uri.
     */
    private boolean isSaveGallery = true;
    public DualFish2EquiAsyncTask(Activity activity) {
        this(activity, true);
    }

    public DualFish2EquiAsyncTask(Activity activity, boolean isSaveGallery) {
        mActivity = activity;
        this.isSaveGallery = isSaveGallery;
    }

    @Override
    protected Uri doInBackground(Uri... uris) {
        // Built before conversion starts, so the time stamp in the name is when the task began.
        final String fileName = getOutputFileName(UriUtil.getPath(mActivity, uris[0]));
        // A one-element array lets the anonymous listener write the result back to this final local.
        final Uri[] outUri = new Uri[1];
        final Context context = mActivity.getApplicationContext();
        final File outFile = FileUtil.getCacheTempFile(context, TMP_FILE_NAME);
        // Leftover temp files from an earlier run are removed before the trimmer writes.
        if (outFile.exists()) {
            outFile.delete();
        }
        final File xmpOutFile = FileUtil.getCacheTempFile(context, TMP_XMP_FILE_NAME);
        if (xmpOutFile.exists()) {
            xmpOutFile.delete();
        }
        // Epoch milliseconds do not depend on the time zone; dividing by 1000 gives whole seconds,
        // so 5,123 ms becomes 5.
        final long date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime() / 1000;
        // Stays empty when the package lookup fails, and the XMP then gets an empty version
        // string.
        String versionName = "";
        PackageManager packageManager = mActivity.getPackageManager();
        try {
            versionName = packageManager.getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String versionNameForXmp = versionName;
        try {
            // Set in onComplete whatever the result, which is what ends the wait loop below.
            final AtomicBoolean flag = new AtomicBoolean(false);
            Box box = new Box(context, uris[0]);
            DualFishParameters params = box.getDualFishParameters();
            trimmer = new Trimmer(mActivity.getApplicationContext(), uris[0], outFile, 0, -1, params, new BaseCoroutine.OnConvertListener() {
                @Override
                public void onProgress(double v) {
                    // Fractional progress is truncated: 42.9 shows as 42.
                    publishProgress((int) v);
                }

                @Override
                public void onComplete(ConvertResult convertResult) {
                    // 100 is published before XMP injection and saving, which still take time;
                    // onProgressUpdate then switches the bar back to indeterminate.
                    publishProgress(100);
                    // If the task was cancelled while the trimmer finished, nothing is saved and
                    // outUri[0] stays null.
                    if (convertResult == ConvertResult.SUCCESS && !DualFish2EquiAsyncTask.this.isCancelled()) {
                        Audio360Util.injectionXmp(context, uris[0], outFile.getAbsolutePath(), xmpOutFile.getAbsolutePath(), date, versionNameForXmp);
                        if(isSaveGallery) {
                            outUri[0] = FileUtil.saveGalleryFromLocalFile(context, xmpOutFile, fileName, "EXAMPLE CAMERA EXPORTED");
                        }
                        else {
                            File file = FileUtil.getCacheTempFile(context, fileName);
                            // If the name is already taken in the cache, a random UUID name is
                            // used instead of overwriting the existing file.
                            if(file.exists()) {
                                file = FileUtil.getCacheTempFile(context, UUID.randomUUID().toString() + ".MP4");
                            }
                            try {
                                Files.copy(xmpOutFile, file);
                                outUri[0] = Uri.fromFile(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed copy returns null, the same as a failed conversion.
                                outUri[0] = null;
                            }
                        }
                    }
                    flag.set(true);
                }
            });

            // Blocks this background thread, polling every 100 ms, until onComplete runs. An
            // interrupted sleep ends the wait once the task is cancelled.
            while (!flag.get()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    if (isCancelled()) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            outUri[0] = null;
        }
        finally {
            // Both files are intermediate; the returned Uri refers to the gallery entry or the
            // cache copy, not to these.
            if(outFile.exists()) {
                outFile.delete();
            }
            if(xmpOutFile.exists()) {
                xmpOutFile.delete();
            }
        }

        return outUri[0];
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Screen stays on during the conversion; onPostExecute and onCancelled clear the flag.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mDialog = new ProgressDialog(mActivity);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMessage(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.video_converting)));
        mDialog.setIndeterminate(true);
        // With setCancelable(false) and the key listener below, the negative button is the only
        // way to stop the conversion from the dialog.
        mDialog.setCancelable(false);
        mDialog.setProgressNumberFormat(null);
        mDialog.setMax(100);
        mDialog.setProgress(0);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(trimmer != null) {
                            trimmer.cancelForJava();
                            trimmer = null;
                        }
                        // cancel(true) interrupts the worker thread, which breaks the sleep loop
                        // in doInBackground.
                        cancel(true);
                        dialog.cancel();
                    }
                });
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes Back and Search so neither closes the dialog; other keys get default
                // handling.
                if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }

                return false;
            }
        });
        mDialog.show();
    }

    @Override
    protected void onPostExecute(Uri result) {
        super.onPostExecute(result);
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // The activity is going away, so the window flags are not touched.
        if(mActivity.isFinishing()) {
            return;
        }
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(mActivity.isFinishing()) {
            return;
        }

        // The first update ends the indeterminate state set in onPreExecute.
        mDialog.setIndeterminate(false);
        mDialog.setProgress(values[0]);
        if (values[0] >= 100) {
            // new Handler() binds to the UI thread's looper, because onProgressUpdate runs there.
            // 100 ms later the bar turns indeterminate and its number and percent labels are
            // hidden for the remaining steps, which report no progress.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog may have been dismissed and nulled during the 100 ms delay.
                    if (mDialog != null) {
                        mDialog.setIndeterminate(true);
                        mDialog.setProgressNumberFormat(null);
                        mDialog.setProgressPercentFormat(null);
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(trimmer != null) {
            trimmer.cancelForJava();
            trimmer = null;
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        if(mActivity.isFinishing()) {
            return;
        }

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Drops the name at the first dot and appends the local time. "R0010001.MP4" becomes
     * "R0010001_<yyyyMMddHHmmss>.MP4", and "a.b.mp4" becomes "a_…". HH gives hours 0–23, so
     * midnight is 00. A null path gives a random UUID name.
     */
    private String getOutputFileName(final String inputPath) {
        if (inputPath == null) {
            return UUID.randomUUID().toString() + ".MP4";
        }

        final String fileName = new File(inputPath).getName();
        final int dotIndex = fileName.indexOf(".");
        final String pre = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateText = sdf.format(date);

        return pre + "_" + dateText + ".MP4";
    }

    /**
     * Fills the localized stitched-software string with the app's version name, which is empty if
     * the package lookup fails.
     */
    private String getStitchedSoftwareName() {
        String versionName = "";
        PackageManager packageManager = mActivity.getPackageManager();
        try {
            versionName = packageManager.getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.stitched_software_name), versionName);
    }

    /**
     * Cancels the AsyncTask, then stops the trimmer and nulls it so onCancelled does not stop it a
     * second time.
     */
    public void cancel(){
        cancel(true);
        if(trimmer != null) {
            trimmer.cancelForJava();
            trimmer = null;
        }
    }
}
