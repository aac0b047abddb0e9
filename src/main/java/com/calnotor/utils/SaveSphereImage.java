/*
 * Loads an image from a content Uri and adds stamps, a filter and image corrections through
 * BitmapFileBuilder on a background AsyncTask. It writes the result to a file and hands that file
 * to a Listener, while a modal progress dialog with a Cancel button shows how far the work has
 * got. save records the target files and starts the inner task. The task's onPreExecute splits the
 * 0–100 bar into a stamp share and a filter share: stamp callbacks fill the first share and filter
 * callbacks fill the rest. A cancel ends in Listener.onCancelled; otherwise onComplete receives
 * the file, or null on failure.
 */
package com.calnotor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.jalnevo.opengl.ExportRenderer;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.opengl.object.StampObject;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.R;
import com.calnotor.filter.AbstractFilter;
import com.calnotor.filter.ImageFilter;
import com.calnotor.utils.stamp.StampExpander;

import java.io.File;
import java.util.ArrayList;

public class SaveSphereImage {
    private static final Logger LOG = new Logger(SaveSphereImage.class.getSimpleName());

    Activity mActivity;
    Uri mImageUri;
    ArrayList<StampObject> mStamps;
    ImageFilter.FilterType mFilter;
    ImageCorrectionItems mImageCorrectionItems;
    Handler mHandler;
    StampExpander.REASON_CODE mReason = StampExpander.REASON_CODE.SUCCESS;
    Listener mListener;
    /**
     * Target of the save; the task may adopt the builder's returned file here or set it to null to
     * signal failure, and onPostExecute passes whatever remains to the listener.
     */
    File mExportFile;
    File mSrcExifJepgFile;
    SaveSphereFileTask mSaveSphereFileTask;


    public interface Listener{
        void onComplete(File photo);
        void onCancelled();
    }

    public SaveSphereImage(Activity activity, Uri imageUri,ArrayList<StampObject> stamps
            ,final ImageFilter.FilterType filter,ImageCorrectionItems mImageCorrectionItems,Listener listener){
        mActivity = activity;
        mImageUri = imageUri;
        // A null stamp list becomes an empty one, so the task can call isEmpty and size without
        // null checks.
        mStamps = stamps != null ? stamps : new ArrayList<StampObject>();
        mFilter = filter;
        this.mImageCorrectionItems = mImageCorrectionItems;
        // Handler() binds to the constructing thread's Looper, and onFilterProgress posts dialog
        // updates through it, so the object has to be built on the UI thread.
        mHandler = new Handler();
        mListener = listener;
    }

    /**
     * AsyncTask runs onPreExecute, which builds the dialog, on the calling thread, so this must be
     * called on the UI thread; the thread pool executor lets the task run beside other AsyncTasks
     * rather than wait in the default serial queue.
     */
    public void save(File exportFile, File srcExifJepgFile) {
        StoreReviewStatus.getInstance().storeReviewDeal();
        mExportFile = exportFile;
        mSrcExifJepgFile = srcExifJepgFile;
        mSaveSphereFileTask = new SaveSphereFileTask();
        mSaveSphereFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    private class SaveSphereFileTask extends AsyncTask<Void,Integer,Void> implements StampExpander.StampPressedListener,AbstractFilter.FilterProgressListener{
        private final int PROGRESS_DIVIDE_VALUE = 3;
        private StampExpander.REASON_CODE mReason = StampExpander.REASON_CODE.SUCCESS;
        private BitmapFileBuilder mBfbEquirectangular;
        private ProgressDialog mDialog;
        private StampExpander mStampExpander;
        /**
         * Percentage of the bar given to stamping; filter progress then fills the range from
         * progressDiv to 100.
         */
        private int progressDiv;
        /**
         * Last value shown, kept so the bar only moves forward across both stamp and filter
         * callbacks.
         */
        private int mPrevProgress;

        @Override
        protected void onPreExecute() {
            ArrayList<StampObject> stamps = mStamps;
            // With no stamps this is 0 and filtering owns the whole bar. With stamps but no filter
            // or correction it is 100/n*n, for example 100 for 4 stamps. Otherwise n stamps get n
            // of 3+n shares, so 2 stamps give (int)(100/5*2) = 40.
            if (stamps.isEmpty()){
                progressDiv = (int) (100.0 / PROGRESS_DIVIDE_VALUE) * 0;
            }else{
                if (ImageFilter.FilterType.NONE.equals(mFilter) && mImageCorrectionItems == null) {
                    progressDiv = (int) (100.0 / (stamps.size()) * stamps.size());
                } else {
                    progressDiv = (int) (100.0 / (PROGRESS_DIVIDE_VALUE + stamps.size()) * stamps.size());
                }
            }

            mDialog = new ProgressDialog(mActivity);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMessage(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_writing)));
            // The bar stays indeterminate until the first onProgressUpdate switches it to a
            // determinate bar.
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.setProgressNumberFormat(null);
            mDialog.setMax(100);
            mDialog.setProgress(0);
            // The button is created here without a handler; the real click handling is attached
            // after show().
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), (DialogInterface.OnClickListener) null);
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consuming Back and Search keeps the dialog open, so the Cancel button is the
                    // only way out while saving.
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            mDialog.show();

            // ボタン押下時の挙動
            mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSaveTask();
                }
            });
        }

        /**
         * The call stops the stamp expander first, then cancels and interrupts the task, then
         * stops any filtering in progress. AsyncTask then delivers onCancelled instead of
         * onPostExecute.
         */
        public void cancelSaveTask(){
            LOG.i("cancelSaveTask()");
            if (mStampExpander != null){
                mStampExpander.cancel();
            }
            this.cancel(true);
            if (mBfbEquirectangular != null){
                mBfbEquirectangular.cancelFiltered(mFilter);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the path can't be resolved, imageFile stays null and mExportFile is cleared, so
            // the task does no work and the listener gets onComplete(null).
            String filePaths = UriUtil.getPath(mActivity, mImageUri);
            File imageFile = null;
            if (filePaths != null){
                imageFile = new File(filePaths);
            } else {
                mExportFile = null;
            }
            File cacheTempDir = FileUtil.getCacheTempDir(mActivity);
            if (imageFile != null){
                try {
                    Bitmap srcBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    mBfbEquirectangular = new BitmapFileBuilder(cacheTempDir, srcBitmap);
                    if (!isCancelled()) {
                        ArrayList<StampObject> objects = mStamps;
                        if (objects.isEmpty()) {
                            // With no stamps this publishes progressDiv, which is 0, just to move
                            // the bar out of indeterminate mode before filtering starts.
                            publishProgress(progressDiv);
                        } else {
                            // Stamping reports back through this task's StampPressedListener
                            // methods; failed() sets mReason, which is checked right after.
                            mBfbEquirectangular.stamped(objects, this, FileUtil.getCacheTempDir(mActivity));
                        }
                        if (mReason == StampExpander.REASON_CODE.SUCCESS) {
                            if (!isCancelled()) {
                                ImageFilter.FilterType filter = mFilter;
                                mBfbEquirectangular.filtered(filter, mImageCorrectionItems, this);
                                File exportFile = mBfbEquirectangular.toFile(mSrcExifJepgFile, true, mExportFile);
                                // When the caller gave no export target, the file chosen by toFile
                                // becomes the result.
                                if (mExportFile == null){
                                    mExportFile = exportFile;
                                }
                            }
                        } else {
                            mExportFile = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception records EXCEPTION_OCCUR and deletes the partly written export,
                    // so the listener receives null rather than a broken file.
                    mReason = StampExpander.REASON_CODE.EXCEPTION_OCCUR;
                    if (mExportFile != null) {
                        try {
                            mExportFile.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mExportFile = null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mDialog.setIndeterminate(false);
            mDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            // Both endings clear the keep-screen-on flag and close the dialog, whichever path the
            // task took.
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
                LOG.d("close progress");
            }
            if (mListener != null){
                LOG.d("call mListener.onCancelled");
                mListener.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LOG.d("onPostExecute()");
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            File exportFile = mExportFile;
            if (exportFile != null) {
                // Only a produced file goes through the XMP export step before the listener sees
                // it.
                ExportRenderer.exportForXMP(mActivity,exportFile);
            }
            if (mListener != null){
                mListener.onComplete(exportFile);
            }
        }

        @Override
        public void registered(StampExpander stampExpander) {
            // Kept so cancelSaveTask and headComplete can stop this expander.
            mStampExpander = stampExpander;
        }

        @Override
        public void headComplete() {
            // If the task was cancelled while the head step ran, this checkpoint stops the
            // expander.
            if (isCancelled()){
                if (mStampExpander!= null) {
                    mStampExpander.cancel();
                }
            }
        }

        @Override
        public void stampProgress(int max, int progress) {
            // For example, with progressDiv 40 and 3 of 4 steps done, f is 0.75 and the bar shows
            // 30; the mPrevProgress check skips values that would not move it forward.
            float f = (float)progress/(float)max;
            int progressMax = ((int) (f * progressDiv));
            if (mPrevProgress < progressMax){
                publishProgress(progressMax);
                mPrevProgress = progressMax;
            }
        }

        @Override
        public void failed(StampExpander.REASON_CODE code) {
            this.mReason = code;
        }

        @Override
        public void complete() {
            // nothing
        }
        @Override
        public void tailComplete() {
            // nothing
        }

        @Override
        public void onFilterProgress(final int max, final int progress) {
            // Only every tenth step and the final step are posted. With progressDiv 40 and 50 of
            // 100 done, the bar shows 40 + 0.5*60 = 70.
            if (max == progress || progress % 10 == 0){
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        int progressMax = progressDiv
                                + (int)((float)progress / (float)max * (100 - progressDiv));
                        if (mPrevProgress < progressMax){
                            // already on the UI thread: publishProgress would post it again,
                            // behind onPostExecute, which has closed the dialog by then
                            onProgressUpdate(progressMax);
                            mPrevProgress = progressMax;
                        }
                    }
                });
            }
        }
    }

}
