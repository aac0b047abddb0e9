/*
 * Plays a list of SelectedImage entries as a looping animation. A ReadImageAsyncTask fills each
 * image's cached bitmap on the thread pool, while a daemon Timer fires every 1000/fps ms and posts
 * to the main-thread Handler, which advances mImageNo and shows the next cached bitmap. When the
 * next image file exists but has no bitmap yet, the periodic timer is stopped, a progress dialog
 * is shown, and a one-shot wait task on the same timer retries that frame until it is ready, then
 * restarts playback. The seek bar changes the frame rate, reschedules the timer and passes the new
 * rate to the decoder. The host activity must be attached before onCreateView, because the
 * decoder, the dialogs and the display lookup all use mListener.
 */
package com.calnotor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnotor.R;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ReadImageAsyncTask;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.SelectedImage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Flip book fragment.
 * Plays the selected images one after another as an animation.
 */
public class FlipBookFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_IMAGES = "images";
    /**
     * Key for the frame rate in frames per second: newInstance stores it and onCreate reads it
     * back into mFps.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Shown images are at most this many pixels wide, and their height is always half the width.
     */
    private static final int DISPLAY_WIDTH_MAX = 1080;
    /**
     * Lowest frame rate the seek bar can select; seek progress 0 maps to this fps.
     */
    private static final int SEEK_MIN = 2;
    /**
     * Highest selectable frame rate, so the seek bar spans 2 to 15 fps.
     */
    private static final int SEEK_MAX = 15;
    /**
     * Milliseconds per second; the timer period is this divided by fps, e.g. 1000 / 4 = 250 ms.
     */
    private static final int TIMER_INTERVAL_MAX = 1000;
    /**
     * Milliseconds the main thread sleeps so the decoder can cache some images before the first
     * frame is drawn.
     */
    private static final int WAIT_TIME = 500;
    /**
     * Scale of the progress computation; setProgressBar maps the current frame onto 1..100.
     */
    private static final int PROGRESS_MAX = 100;

    /**
     * Host activity, set in onAttach and cleared in onDetach; used as the Context for the decoder
     * and for dialogs.
     */
    private Activity mListener;

    private ArrayList<SelectedImage> mImageList;
    private int mFps;
    private int mTimerInterval;
    /**
     * Target size handed to every ReadImageAsyncTask as its {width, height} parameters.
     */
    private int mImage_width;
    private int mImage_height;
    private SeekBar mSeekBar;
    private TextView mFpsText;
    private ProgressBar mProgressBar;

    private FlipBookTimerTask mFlipBookTimerTask = null;
    private FlipBookTimerTaskForImageWait mFlipBookTimerTaskForImageWait = null;
    /**
     * One timer is shared by the periodic animation task and the one-shot wait task; null means
     * playback is stopped, which restartAnimation relies on.
     */
    private Timer mTimer = null;
    /**
     * Created on the thread that constructs the fragment, so timer-thread tasks post their UI work
     * back to that thread.
     */
    private Handler mHandler = new Handler();
    private ImageView mFlipBookView;
    private ReadImageAsyncTask mReadImageAsyncTask;
    /**
     * Index into mImageList of the frame currently shown; it wraps to 0 after the last image.
     */
    private int mImageNo;
    /**
     * Dialog shown while waiting for an uncached image; it is dismissed and nulled once a frame is
     * displayed.
     */
    private SeamlessProgressDialog mProgressDialog = null;
    private Handler mProgressHandler = null;

    public FlipBookFragment() {
    }

    /**
     * Passes the image list and the starting fps through the arguments bundle, so both survive
     * fragment re-creation.
     */
    public static FlipBookFragment newInstance(ArrayList<SelectedImage> images, int fps) {
        FlipBookFragment fragment = new FlipBookFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_IMAGES, images);
        args.putInt(ARG_PARAM2, fps);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mImageList stays null and mFps stays 0, and onCreateView divides by
        // mFps.
        if (getArguments() != null) {
            mImageList = getArguments().getParcelableArrayList(ARG_IMAGES);
            mFps = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timelapse_flip_book, container, false);

        // Adopt image width to fixed size
        Display display = ((WindowManager)mListener.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point dispSize = new Point();
        display.getSize(dispSize);
        // A 1440-pixel-wide display gives 1080 x 540; a 720-pixel-wide display gives 720 x 360.
        mImage_width = (dispSize.x > DISPLAY_WIDTH_MAX) ? (DISPLAY_WIDTH_MAX) : (dispSize.x);
        mImage_height = mImage_width / 2;
        Integer integer[] = {mImage_width, mImage_height};

        // Set initial display data
        mFlipBookView = view.findViewById(R.id.flip_book);
        mImageNo = 0;
        // Integer division, e.g. 3 fps gives 333 ms.
        mTimerInterval = TIMER_INTERVAL_MAX / mFps;

        // Initialize fps text
        mFpsText = view.findViewById(R.id.fps);
        mFpsText.setText(String.valueOf(mFps));

        // Initialize progress bar
        mProgressBar = view.findViewById(R.id.progress_bar);
        // The maximum is 98, while setProgressBar computes values up to 100, so the bar is already
        // full before the last frame.
        mProgressBar.setMax(PROGRESS_MAX - 2);

        // Initialize and execute async task
        if (mReadImageAsyncTask == null) {
            mReadImageAsyncTask = new ReadImageAsyncTask(mListener, mImageList, mFps);
            mReadImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, integer);
        }

        // Waiting for caching is to some extent
        try {
            // This blocks the main thread for WAIT_TIME; an interruption simply ends the wait
            // early.
            Thread.sleep(WAIT_TIME);
        }catch (InterruptedException e){}

        // Display initial data
        setFlipBook();
        setProgressBar();

        // Initialize SeekBar
        mSeekBar = view.findViewById(R.id.seek_bar);
        // Progress 0..13 maps to fps 2..15 by adding SEEK_MIN.
        mSeekBar.setMax(SEEK_MAX - SEEK_MIN);
        // The progress is set before the listener is attached, so this initial value does not
        // trigger a timer restart.
        mSeekBar.setProgress(mFps - SEEK_MIN);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calculate parameters
                mFps = progress + SEEK_MIN;
                mFpsText.setText(String.valueOf(mFps));
                mTimerInterval = TIMER_INTERVAL_MAX / mFps;

                // Restart the timer after changing a timer interval
                if (mTimer != null) {
                    mTimer.cancel();
                    mFlipBookTimerTask = null;
                }
                if (mReadImageAsyncTask != null) {
                    mReadImageAsyncTask.setFps(mFps);
                }
                // A cancelled Timer cannot schedule new tasks, so a fresh daemon timer is always
                // created.
                mTimer = new Timer(true);
                mFlipBookTimerTask = new FlipBookTimerTask();
                mTimer.schedule(mFlipBookTimerTask, mTimerInterval, mTimerInterval);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The analytics event is sent only when the drag ends, giving one event per
                // adjustment rather than one per step.
                Bundle params = new Bundle();
                params.putString("timelapse_fps", String.valueOf(mFps));
                FAUtil.sendEvent("timelapse_fps", params);
            }
        });

        // Set flip book timer
        mTimer = new Timer(true);
        mFlipBookTimerTask = new FlipBookTimerTask();
        mTimer.schedule(mFlipBookTimerTask, mTimerInterval, mTimerInterval);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop animation.
        stopAnimation();
    }

    /**
     * Returns the rate as last changed by the seek bar, so the host can read the user's choice.
     */
    public int getFps() {
        return mFps;
    }

    /**
     * Display flip book data.
     *
     * @return false if the image exists but is not cached yet, true otherwise
     */
    private boolean setFlipBook() {
        // Shows the cached bitmap for mImageNo if there is one. If the bitmap is missing but the
        // file exists, it repositions or restarts the decoder and returns false. If the file does
        // not exist, it returns true and the view keeps the previous image.
        boolean ret = true;
        SelectedImage selectedImage = mImageList.get(mImageNo);
        long id = selectedImage.getImageId();
        // The content Uri is built only to check whether the image file still exists.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        Bitmap bitmap = selectedImage.getListImageItem();
        if (bitmap != null) {
            mFlipBookView.setImageDrawable(null);
            mFlipBookView.setImageBitmap(bitmap);
            // Limit the number of cache
            if (300 < mImageList.size()) {
                selectedImage.setListImageItem(null);
            }
            if (mReadImageAsyncTask != null) {
                // Reports the shown index to the decoder through setDecordPos.
                mReadImageAsyncTask.setDecordPos(mImageNo);
            }

            // Displaying a frame ends any wait, so the wait dialog is closed here.
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }
        } else {
            if (UriUtil.uriFileExists(getActivity(), uri)) {
                Log.d("FlipBookFragment", "Image is not cashed No." + mImageNo);
                if (mReadImageAsyncTask != null) {
                    // Set mDecodePos
                    if (mImageNo != 0) {
                        mReadImageAsyncTask.setDecordPos(mImageNo - 1);
                    } else {
                        mReadImageAsyncTask.setDecordPos(mImageList.size() - 1);
                    }
                } else {
                    // The decoder was cancelled earlier (stopWaitImage and stopDataCash null it),
                    // so a new one is started at the same wrapped position.
                    Log.e("FlipBookFragment", "mReadImageAsyncTask is null");
                    Integer integer[] = {mImage_width, mImage_height};
                    // Execute ReadImageAsyncTask once more
                    mReadImageAsyncTask = new ReadImageAsyncTask(mListener, mImageList, mFps);
                    if (mImageNo != 0) {
                        mReadImageAsyncTask.setDecordPos(mImageNo - 1);
                    } else {
                        mReadImageAsyncTask.setDecordPos(mImageList.size() -1);
                    }
                    mReadImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, integer);
                }
                ret = false;
            }
        }
        return ret;
    }

    private void setProgressBar() {
        // Equivalent to (mImageNo + 1) * 100 / size: with 50 images and index 24, per is 0.5 and
        // data is 50.
        double per = (double)mImageList.size() / PROGRESS_MAX;
        double data = (double)(mImageNo + 1) / per;
        mProgressBar.setProgress((int)data);
    }

    /**
     * Runs on the timer thread and does all of its work through mHandler, because it touches views
     * and shared fields.
     */
    private class FlipBookTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageNo++;
                    if (mImageNo >= mImageList.size()) {
                        mImageNo = 0;
                    }
                    // On success the frame advances normally; on failure mImageNo already points
                    // at the missing frame, and the wait task retries that same index.
                    if (setFlipBook()) {
                        setProgressBar();

                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;
                        }
                    } else {
                        // Wait for image
                        stopAnimation();

                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;
                        }

                        mProgressDialog = new SeamlessProgressDialog(mListener);
                        mProgressDialog.setCancelable(false);

                        // Set a dismiss handler
                        mProgressHandler = new Handler();
                        Runnable dismissRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog != null) {
                                    if (mProgressDialog.isShowing()) {
                                        // Dismissing a dialog whose activity is gone is skipped,
                                        // but the reference is still cleared.
                                        if (isEnableActivity()) {
                                            mProgressDialog.dismiss();
                                        }
                                    }
                                    mProgressDialog = null;
                                }
                            }
                        };
                        // If the activity is missing or destroyed, neither the dialog nor the wait
                        // starts, and playback stays stopped until restartAnimation is called.
                        if (isEnableActivity()) {
                            mProgressDialog.show();
                            mProgressHandler.postDelayed(dismissRunnable, 5000);

                            starWaitImage();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true only while the fragment has an activity that is not yet destroyed.
     */
    private boolean isEnableActivity() {
        Activity activity = FlipBookFragment.this.getActivity();
        return (activity == null || activity.isDestroyed())?(false):(true);
    }

    /**
     * Cancels the pending wait task and the decoder. A later setFlipBook or restartAnimation
     * starts a new decoder because the field is null.
     */
    public void stopWaitImage() {
        if (mFlipBookTimerTaskForImageWait != null) {
            mFlipBookTimerTaskForImageWait.cancel();
            mFlipBookTimerTaskForImageWait = null;
        }

        if (mReadImageAsyncTask != null) {
            mReadImageAsyncTask.cancel(true);
            mReadImageAsyncTask = null;
        }
    }

    /**
     * Cancelling the timer discards every task scheduled on it, including a pending wait task; the
     * null timer marks playback as stopped.
     */
    public void stopAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        mFlipBookTimerTask = null;
    }

    /**
     * Does nothing while a timer exists. If the decoder was dropped, playback restarts from frame
     * 0 with a new decoder. The optional sleep blocks the calling thread like the one in
     * onCreateView.
     */
    public void restartAnimation(boolean waiting) {
        if (mTimer == null) {
            if (mReadImageAsyncTask == null) {
                mImageNo = 0;
                Integer integer[] = {mImage_width, mImage_height};
                // Execute ReadImageAsyncTask once more
                mReadImageAsyncTask = new ReadImageAsyncTask(mListener, mImageList, mFps);
                mReadImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, integer);
            }
            if (waiting) {
                // Waiting for caching is to some extent
                try {
                    Thread.sleep(WAIT_TIME);
                } catch (InterruptedException e) {
                }
            }
            mTimer = new Timer(true);
            mFlipBookTimerTask = new FlipBookTimerTask();
            mTimer.schedule(mFlipBookTimerTask, mTimerInterval, mTimerInterval);
        }
    }

    /**
     * Cancels decoding and frees every cached bitmap, so later frames take the wait path until a
     * new decoder refills them.
     */
    public void stopDataCash() {
        if (mReadImageAsyncTask != null) {
            mReadImageAsyncTask.cancel(true);
            mReadImageAsyncTask = null;
        }
        // Release all cached images
        for (int i = 0; i < mImageList.size(); i++) {
            SelectedImage selectedImage = mImageList.get(i);
            selectedImage.setListImageItem(null);
        }
    }

    /**
     * Replaces the shared timer with one holding a single delayed wait task.
     */
    public void starWaitImage() {
        if (!isEnableActivity()) {
            return;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer(true);

        mFlipBookTimerTaskForImageWait = new FlipBookTimerTaskForImageWait();
        // The delay grows with the frame rate, e.g. 5 fps waits 1500 ms and 15 fps waits 4500 ms.
        int period = mFps * 300;
        mTimer.schedule(mFlipBookTimerTaskForImageWait, period);
    }

    /**
     * Runs once per wait period and retries the current frame on the main thread.
     */
    private class FlipBookTimerTaskForImageWait extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (setFlipBook()) {
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;
                        }
                        setProgressBar();
                        // stopAnimation clears mTimer so that restartAnimation passes its null
                        // check; otherwise the wait timer would block the restart.
                        stopAnimation();
                        restartAnimation(false);
                    } else {
                        // Image still not cached: keep waiting
                        starWaitImage();
                    }
                }

            });
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
