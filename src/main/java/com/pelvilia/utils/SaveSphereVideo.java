/*
 * Exports an edited spherical video in the background while showing a cancellable progress dialog,
 * then reports the resulting URI to a SaveSphereVideoListener. The constructor copies the export
 * settings out of an Exporter.Parameters, and save() starts a SaveVideoFileTask that rebuilds a
 * Parameters from those copies and hands it to Exporter.export. The task is also the
 * Exporter.Listener. Its export and write callbacks become progress deltas, which are published to
 * the UI thread and applied to the dialog according to a SaveState that moves from EXPORTING to
 * ANALYZING to WRITING. Completion and cancellation both clear the keep-screen-on flag and report
 * through onFinishEncode.
 */
package com.pelvilia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.R;
import com.calnotor.model.Projection;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editor;
import com.pelvilia.export.Exporter;
import com.bellatra.theta.opengl.filter.FilterType;
import com.bellatra.theta.util.QuaternionDataTable;

public class SaveSphereVideo {
    /**
     * Stages of the progress bar: PREPARING until the dialog is shown, EXPORTING up to 90 percent,
     * ANALYZING while incoming deltas are dropped, and WRITING up to 100.
     */
    private enum SaveState {
        PREPARING,
        EXPORTING,
        ANALYZING,
        WRITING,
    }

    /**
     * 最大フレームレート
     */
    public static final int SPHERE_VIDEO_MAX_FRAMERATE = 30;

    private static final Logger LOG = new Logger(SaveSphereVideo.class.getSimpleName());

    /**
     * Runs one export. onPreExecute builds the dialog, doInBackground blocks in Exporter.export,
     * and the Exporter.Listener callbacks below feed progress and any failure reason back into
     * this task's fields.
     */
    class SaveVideoFileTask extends AsyncTask<Void, Integer, Void> implements Exporter.Listener {

        /**
         * The bar is split so that exporting fills 0 to 90 and file writing fills 90 to 99, and
         * complete() supplies the last step to 100.
         */
        static final int PROGRESS_MAX = 100;
        static final int PROGRESS_EXPORT = 90;
        static final int PROGRESS_WITE = 9;
        static final int ESTIMATE_PERCENTAGE = 5;

        private Uri mResultUri;
        private SaveState mSaveState = SaveState.PREPARING;
        /**
         * Last absolute progress value published. Callbacks publish only the gain over it, because
         * onProgressUpdate applies values with incrementProgressBy.
         */
        private int mPrevProgress = 0;
        /**
         * Stays SUCCESS unless failed() records a reason or no result URI is produced.
         */
        private Exporter.REASON_CODE mReason = Exporter.REASON_CODE.SUCCESS;
        private Exporter mExporter;
        private ProgressDialog mDialog;
        private long mStartTime;

        @Override
        protected void onPreExecute() {
            mStartTime = System.currentTimeMillis();
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mExporter = new Exporter();
            mDialog = new ProgressDialog(mActivity);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setTitle(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.video_in_saving)));
            // The bar stays indeterminate until the exporter calls headComplete.
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            // Null hides the current/max number text, so only the percentage is shown.
            mDialog.setProgressNumberFormat(null);
            mDialog.setMax(PROGRESS_MAX);
            mDialog.setProgress(0);

            // Cancel stops the exporter first so that export can return, then cancel(true) makes
            // AsyncTask run onCancelled instead of onPostExecute.
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LOG.d("***** onClick(cancel) called");
                            if (mExporter != null) {
                                mExporter.cancel();
                            }
                            mDialog.cancel();
                            cancel(true);
                        }
                    });
            // Consumes Back and Search. Together with setCancelable(false), this leaves the Cancel
            // button as the only way to stop the save.
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            mDialog.show();
            mSaveState = SaveState.EXPORTING;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Uri resultUri = null;

            // Settings are read into locals from the outer fields that the constructor filled,
            // then rebuilt into a fresh Parameters for the exporter.
            FilterType filterType = mFilterType;
            long startTime = mMinTime;
            long endTime = mMaxTime;
            BgmType bgmType = mBgmType;
            Uri bgmUri = mBgmUri;
            long bgmStartTime = mBgmStartTime;
            boolean isMute = mIsMute;
            Projection.ProjectionType projectionType = mProjectionType;
            Projection.BackgroundType backgroundType = mBackgroundType;
            int backgroundColor = mBackgroundColor;
            Bitmap backgroundBitmap = mBackgroundBitmap;
            ImageCorrectionItems correctionItems = mCorrectionItems;
            int videoWidth = mVideoWidth;
            int videoHeight = mVideoHeight;
            int frameRate = (int) Editor.getEditor().getFrameRate();
            // The bitrate is computed for at most 30 fps, so a 60 fps source is sized as if it
            // were 30 fps; frameRate itself is used only here.
            int videoEncodeBitrate = Mp4Util.videoEncodeBitRate(videoWidth, videoHeight, Math.min(frameRate, SPHERE_VIDEO_MAX_FRAMERATE));
            boolean isAudio360 = mIsAudio360;
            //BGMがある場合、ミュートの場合はisAudio360をfalseにする
            if (mBgmUri != null || isMute) {
                isAudio360 = false;
            }

            Exporter.Parameters parameters = new Exporter.Parameters(
                    EditType.SPHERE,
                    startTime,
                    endTime,
                    projectionType,
                    filterType,
                    bgmType,
                    bgmUri,
                    bgmStartTime,
                    isMute,
                    backgroundType,
                    backgroundColor,
                    backgroundBitmap,
                    videoEncodeBitrate,
                    isAudio360,
                    correctionItems,
                    isCutVideo,
                    duration
                    );

            // Doing export
            try {
                // Blocks until the export ends. An exception is printed and leaves resultUri null,
                // which onPostExecute then treats as EXCEPTION_OCCUR.
                resultUri = mExporter.export(
                        mActivity,
                        mMovieUri,
                        videoWidth,
                        videoHeight,
                        parameters,
                        this,
                        null,
                        0,
                        null,
                        null,
                        mQuaternionDataTable,
                        null,
                        null
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != resultUri) {
                mResultUri = resultUri;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Skips updates once the activity is finishing, since the dialog belongs to it.
            if (mActivity.isFinishing()) {
                return;
            }

            // Example: if c is 85 and p is 7 during EXPORTING, the bar goes to 92 and the state
            // becomes ANALYZING. Later deltas are then dropped until progressAnalyze sets WRITING.
            int c = mDialog.getProgress();
            int p = values[0];
            switch (mSaveState) {
                case PREPARING:
                    break;
                case EXPORTING:
                    if (c < PROGRESS_EXPORT) {
                        mDialog.incrementProgressBy(p);
                        if (c + p >= PROGRESS_EXPORT) {
                            mSaveState = SaveState.ANALYZING;
                        }
                    }
                    break;
                case ANALYZING:
                    break;
                case WRITING:
                    // Once the bar has reached 100, later deltas are ignored.
                    if (c < PROGRESS_MAX) {
                        mDialog.incrementProgressBy(p);
                    }
                    break;
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);

            // Runs only after cancel(true). The button has already cancelled the dialog, so only
            // the screen flag and the listener remain to handle.
            LOG.d("***** VideoEditMainActivity.onCancelled called *****");
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(null != mSaveSphereVideoListener) {
                mSaveSphereVideoListener.onFinishEncode(Activity.RESULT_CANCELED, null);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (null != mDialog) {
                mDialog.dismiss();
                mDialog = null;
            }


            // 念入りに
            if (mResultUri == null) {
                mReason = Exporter.REASON_CODE.EXCEPTION_OCCUR;
            }
            // A null URI always forces EXCEPTION_OCCUR, whatever failed() recorded. Failures still
            // report RESULT_OK, but with a null URI, and reason codes not listed here reach no
            // listener call.
            switch (mReason) {
                case SUCCESS:
                    if(null != mSaveSphereVideoListener) {
                        mSaveSphereVideoListener.onFinishEncode(Activity.RESULT_OK, mResultUri);
                    }
                    break;
                case EXCEPTION_OCCUR:
                case UNKNOWN:
                    if(null != mSaveSphereVideoListener) {
                        mSaveSphereVideoListener.onFinishEncode(Activity.RESULT_OK, null);
                    }
                    break;
            }
        }

        @Override
        public void headComplete() {
            // Posted to the UI thread because it touches the dialog; from here the bar shows real
            // percentages.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.setIndeterminate(false);
                }
            });
        }

        @Override
        public void progressExport(long total, long current) {
            // Maps export progress onto 0 to 90. With total 200 and current 50, p is 22, so 22 is
            // published the first time and afterwards only the gain. A total of 0 gives NaN or
            // infinity, which casts to 0 or Integer.MAX_VALUE.
            int p = (int) (((double) current / (double) total) * PROGRESS_EXPORT);
            if (p > mPrevProgress) {
                publishProgress(p - mPrevProgress);
                mPrevProgress = p;
            }
        }

        @Override
        public void progressAnalyze() {
            // Posted to the UI thread so it runs after any pending progress update.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSaveState = SaveState.WRITING;
                }
            });
        }

        @Override
        public void progressWrite(long total, long current) {
            // Maps write progress onto 90 to 99. The fraction is truncated before 90 is added, so
            // total 100 and current 50 give (int) 4.5 + 90 = 94.
            int p = (int) (((double) current / (double) total) * (PROGRESS_WITE)) + PROGRESS_EXPORT;
            if (p > mPrevProgress) {
                publishProgress(p - mPrevProgress);
                mPrevProgress = p;
            }
        }

        @Override
        public void complete() {
            StoreReviewStatus.getInstance().storeReviewDeal();
            // Publishes whatever remains to reach 100, for example 1 after writing ended at 99.
            // Setting mPrevProgress to 100 stops later export or write callbacks from publishing
            // more.
            publishProgress(PROGRESS_MAX - mPrevProgress);
            mPrevProgress = PROGRESS_MAX;
        }

        @Override
        public void failed(Exporter.REASON_CODE reasonCode) {
            // Only recorded here; the listener is told in onPostExecute.
            mReason = reasonCode;
        }
    }

    /**
     * Copies of the constructor's settings, which the task reads in doInBackground.
     */
    SaveVideoFileTask mSaveVideoFileTask;
    SaveSphereVideoListener mSaveSphereVideoListener;
    Activity mActivity;
    Uri mMovieUri;
    long mMinTime;
    long mMaxTime;
    BgmType mBgmType;
    Uri mBgmUri;
    long mBgmStartTime;
    boolean mIsMute;
    Projection.BackgroundType mBackgroundType;
    int mBackgroundColor;
    Bitmap mBackgroundBitmap;
    Projection.ProjectionType mProjectionType;
    FilterType mFilterType;
    boolean mIsAudio360;
    private ImageCorrectionItems mCorrectionItems;
    int mVideoWidth;
    int mVideoHeight;
    QuaternionDataTable mQuaternionDataTable;
    boolean isCutVideo;
    long duration;

    /**
     * コンストラクタ
     */
    public SaveSphereVideo(Activity activity, Uri uri, int videoWidth, int videoHeight,
                           Exporter.Parameters parameters, QuaternionDataTable quaternionDataTable) {
        mActivity = activity;
        mMovieUri = uri;
        mMinTime = parameters.getStartTime();
        mMaxTime = parameters.getEndTime();
        mBgmType = parameters.getBgmType();
        mBgmUri = parameters.getBgmUri();
        mBgmStartTime = parameters.getBgmStartTime();
        mIsMute = parameters.isMute();
        mBackgroundType = parameters.getBackgroundType();
        mBackgroundColor = parameters.getBackgroundColor();
        mBackgroundBitmap = parameters.getBackgroundImage();
        mProjectionType = parameters.getProjectionType();
        mFilterType = parameters.getFilterType();
        mIsAudio360 = parameters.isAudio360();
        mCorrectionItems = parameters.getCorrectionItems();
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mQuaternionDataTable = quaternionDataTable;
        isCutVideo = parameters.isCutVideo();
        duration = parameters.getDuration();
    }

    /**
     * 動画の保存を行う
     */
    public void save(SaveSphereVideoListener listener) {
        // Each call replaces the listener and starts a new task. THREAD_POOL_EXECUTOR lets the
        // task run alongside other AsyncTasks instead of waiting on the serial default executor.
        mSaveSphereVideoListener = listener;

        mSaveVideoFileTask = new SaveVideoFileTask();
        mSaveVideoFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the UI thread with RESULT_CANCELED and null after a cancel, or with RESULT_OK and
     * either the saved URI or null.
     */
    public interface SaveSphereVideoListener {
        void onFinishEncode(Integer resultCode, Uri resultUri);
    }
}
