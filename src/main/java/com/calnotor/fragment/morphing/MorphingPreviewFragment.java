/*
 * Plays the preview images as a flip book. A daemon Timer fires at an interval derived from the
 * fps, and each tick is posted to the handler, which advances mImageNo, decodes that file and
 * updates the progress bar. The fps comes from a seek bar and is stored back on the activity.
 * Through a weak reference the activity calls this fragment when writing a preview starts, which
 * stops playback, and when it finishes, which resumes playback with the new list. When a frame
 * cannot be shown, a one-shot wait timer keeps retrying until setFlipBook succeeds, and mTimer
 * holds whichever of the two timers is running.
 */
package com.calnotor.fragment.morphing;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnotor.R;
import com.calnotor.activity.MorphingEditActivity;
import com.calnotor.utils.FAUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MorphingPreviewFragment extends Fragment implements MorphingEditActivity.WritePreviewListener {

    private static final String TAG = "MorphingPreviewFragment";

    /**
     * Scale of the progress bar, 0 to 100.
     */
    private static final int PROGRESS_MAX = 100;
    /**
     * Milliseconds per second, so the interval is 1000 / fps truncated to int: at 15 fps, 66.67
     * becomes 66 ms.
     */
    private static final int TIMER_INTERVAL_MAX = 1000;
    private static final int WAIT_TIME = 500;

    /**
     * Paths of the preview image files; onCompletedWritePreview replaces this list.
     */
    List<String> mImageList;
    private double mFps;
    private int mTimerInterval;
    /**
     * A null value means nothing is scheduled, and restartAnimation tests for exactly that.
     */
    private Timer mTimer = null;
    /**
     * Bound to the looper of the thread that creates the fragment; ticks are posted here so that
     * views are changed off the timer thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Index of the frame on screen; it wraps to 0 and is kept when playback stops.
     */
    private int mImageNo;
    private FlipBookTimerTask mFlipBookTimerTask = null;
    private MorphingEditActivity.WritePreviewListener writePreviewListener;
    private FlipBookTimerTaskForImageWait mFlipBookTimerTaskForImageWait = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_morphing_preview, container, false);
        final MorphingEditActivity activity = getMorphingEditActivity();

        mImageList = activity.getPreviewImageList();
        mFps = activity.getPreviewFps();
        mTimerInterval = (int)(TIMER_INTERVAL_MAX / mFps);
        updateFpsText(view);

        view.findViewById(R.id.listButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startList();
            }
        });

        // Holds the thread running onCreateView for WAIT_TIME before the first frame is decoded.
        try {
            Thread.sleep(WAIT_TIME);
        } catch (InterruptedException e) {
        }

        // The first frame is drawn at once, and the timer then advances from frame 1 after one
        // interval.
        if (mImageList != null && getPreviewImageCount() > 0) {
            setFlipBook();
            mTimer = new Timer(true);
            mFlipBookTimerTask = new FlipBookTimerTask();
            mTimer.schedule(mFlipBookTimerTask, mTimerInterval, mTimerInterval);
        }

        CheckBox firstLoop = (CheckBox) view.findViewById(R.id.check_first_loop);
        firstLoop.setChecked(activity.getIsFirstLoop());

        firstLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setIsFirstLoop(isChecked);

                Bundle bundle = new Bundle();
                // Analytics record the loop state as "1" or "0".
                String state = isChecked ? "1" : "0";
                bundle.putString("morphing_loop", state);
                FAUtil.sendEvent("morphing_loop", bundle);
            }
        });

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(PROGRESS_MAX);

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.speed_seek_bar);
        // Twenty positions, 0 to 19; position 0 gives 1.5 fps.
        seekBar.setMax(19);
        // The inverse of the mapping above, rounded, so 15 fps gives 9 and 30 fps gives 19.
        seekBar.setProgress((int)Math.round(mFps / 15 * 10) - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 1.5 fps and a 666 ms interval; progress 19 gives 30 fps and 33
                // ms.
                mFps = (progress + 1.0) / 10.0 * 15.0;
                mTimerInterval = (int)(TIMER_INTERVAL_MAX / mFps);
                activity.setPreviewFps(mFps);
                updateFpsText(view);

                // A cancelled Timer cannot schedule again, so a new one replaces it at the new
                // interval.
                if (mTimer != null) {
                    mTimer.cancel();
                    mFlipBookTimerTask = null;
                }
                mTimer = new Timer(true);
                mFlipBookTimerTask = new FlipBookTimerTask();
                mTimer.schedule(mFlipBookTimerTask, mTimerInterval, mTimerInterval);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Bundle bundle = new Bundle();
                // Speed is sent as a multiple of 15 fps with one decimal: 22.5 fps gives "1.5".
                String speed = String.format("%.1f", mFps / 15);
                bundle.putString("morphing_speed", speed);
                FAUtil.sendEvent("morphing_speed", bundle);
            }
        });

        // Held weakly so the activity does not keep this fragment alive; the WritePreviewListener
        // callbacks arrive through it.
        activity.weakWritePreviewListener = new WeakReference<MorphingEditActivity.WritePreviewListener>(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels the timer so that no more ticks are scheduled once the view is gone.
        stopAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    public MorphingEditActivity getMorphingEditActivity() {
        return (MorphingEditActivity) getActivity();
    }

    private void updateFpsText(View view) {
        if (view == null) {
            return;
        }
        TextView fpsTextView = (TextView) view.findViewById(R.id.fps);
        // Shown as a multiple of 15 fps: 15 fps gives "x1.0".
        fpsTextView.setText(String.format("x%.1f", mFps / 15));
    }

    /**
     * One-shot retry: it drops its own timer, tries to draw the frame, resumes normal playback on
     * success, and otherwise schedules another wait while the view exists.
     */
    private class FlipBookTimerTaskForImageWait extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = null;
                    if (setFlipBook()) {
                        restartAnimation(false);
                    } else if (getView() != null) {
                        starWaitImage();
                    }
                }
            });
        }
    }

    /**
     * TimerTask runs on the timer's thread, so the work is posted to mHandler.
     */
    private class FlipBookTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    // With a count of 10, index 9 steps to 10 and wraps to 0.
                    mImageNo++;
                    if (mImageNo >= getPreviewImageCount()) {
                        mImageNo = 0;
                    }
                    // false means the view or the list is gone, so playback stops and, if the
                    // activity and the view are still alive, waits for images.
                    if (!setFlipBook()) {
                        stopAnimation();
                        if (isEnableActivity() && getView() != null) {
                            starWaitImage();
                        }
                    }
                }
            });
        }
    }

    /**
     * Counts the full list while the first-loop flag is on and 19 fewer otherwise, so 50 images
     * give 31; without an activity or list it counts 0.
     */
    private int getPreviewImageCount() {
        int count = 0;
        MorphingEditActivity activity = getMorphingEditActivity();
        if (activity != null && mImageList != null) {
            if (activity.getIsFirstLoop()) {
                count = mImageList.size();
            } else {
                count = mImageList.size() - 19;
            }
        }
        return count;
    }

    /**
     * Returns false without drawing when the list or view is gone. Decoding with RGB_565 uses 2
     * bytes per pixel instead of ARGB_8888's 4. Progress is index / count: frame 5 of 20 shows 25.
     */
    private boolean setFlipBook() {
        if (mImageList == null) {
            return false;
        }
        View view = getView();
        if (view == null) {
            return false;
        }
        ImageView image = (ImageView) view.findViewById(R.id.flipBook);
    
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        String mTempImageFilePath = mImageList.get(mImageNo);
        Bitmap bitmap = BitmapFactory.decodeFile(mTempImageFilePath, opt);

        image.setImageDrawable(null);
        image.setImageBitmap(bitmap);

        float progress = (float)mImageNo / getPreviewImageCount();
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setProgress((int)(progress * PROGRESS_MAX));

        return true;
    }

    private boolean isEnableActivity() {
        Activity activity = getActivity();
        return activity != null && !activity.isDestroyed();
    }

    /**
     * Cancels whichever timer is running, playback or wait, and resets the bar to 0; mImageNo is
     * kept, so a restart resumes at the same frame.
     */
    public void stopAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        mFlipBookTimerTask = null;

        View view = getView();
        if (view != null) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            progressBar.setProgress(0);
        }
    }

    /**
     * Schedules a single retry one interval later; it does nothing once the activity is gone.
     */
    public void starWaitImage() {
        if (!isEnableActivity()) {
            return;
        }
        mTimer = new Timer(true);
        mFlipBookTimerTaskForImageWait = new FlipBookTimerTaskForImageWait();
        mTimer.schedule(mFlipBookTimerTaskForImageWait, mTimerInterval);
    }

    /**
     * Starts playback only when no timer exists, so repeated calls never run two timers; wait adds
     * a WAIT_TIME pause first.
     */
    public void restartAnimation(boolean wait) {
        if (mTimer == null) {
            if (wait) {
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

    @Override
    public void onStartWritePreview() {
        stopAnimation();
    }

    @Override
    public void onCompletedWritePreview(List<String> imageList) {
        Log.d(TAG, "onCompleted");
        if(imageList == null){
            if (mImageList != null) {
                restartAnimation(false);
            }
            return;
        }
        mImageList = imageList;
        restartAnimation(false);
    }
}
