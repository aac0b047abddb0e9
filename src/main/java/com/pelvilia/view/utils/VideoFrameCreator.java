/*
 * Builds a row of timeline thumbnails, one per interval, covering either the span between two
 * times or the whole video with that span cut out. The constructor reads the video size and
 * length, sizes the slot array, and asks the application for the first frame, which fills slot 0
 * asynchronously. makeBitmapListFromVideo fills the other slots on the supplied executor and
 * reports progress through the callback, while cancel stops it between frames. The first-frame
 * listener, the worker and callers of getThumbnailList can run on different threads, so all slot
 * access goes through mSyncObject.
 */
package com.pelvilia.view.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.pelvilia.utils.MovieExtractor;

import java.util.concurrent.Executor;

public class VideoFrameCreator {
    private static final Logger LOG = new Logger(VideoFrameCreator.class.getSimpleName());
    private static final int RETRY_COUNT = 3;

    public interface VideoFrameCreatorCallback {
        void onUpdate(Bitmap[] result, int index, int duration);

        void onSuccessComplete(Bitmap[] result, int duration);

        void onErrorEnd();
    }

    private Context mContext;
    private Uri mVideoUri;
    private int mIntervalMillisecond;
    private boolean mIsCut;
    private int mStartTime;
    private int mEndTime;
    private int mDurationMillisecond;
    /**
     * Length in ms of the timeline the thumbnails cover after cutting or trimming, while
     * mDurationMillisecond is the whole video's length.
     */
    private int mDuration;
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    private Bitmap[] mThumbnailList;
    private final Executor mExecutor;
    /**
     * Volatile so that a cancel() from another thread is seen by the worker loop and by each
     * retry.
     */
    private volatile boolean isCanceled = false;
    private final Object mSyncObject = new Object();

    public VideoFrameCreator(Context context, Executor executor, Uri videoUri, int intervalMillisecond, boolean isCut, int startTime, int endTime) {
        mContext = context;
        mExecutor = executor;
        mVideoUri = videoUri;
        mIntervalMillisecond = intervalMillisecond;
        mIsCut = isCut;
        mStartTime = startTime;
        mEndTime = endTime;

        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mContext, mVideoUri);
            // Integer.parseInt throws if a metadata value is absent or not numeric, so the
            // constructor throws, but the retriever is still released in finally.
            int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mDurationMillisecond = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // With a cut, the span from start to end is removed, so a 10000 ms video cut from 3000
            // to 5000 leaves 8000 ms. Without a cut, only start to end is kept.
            if (mIsCut) {
                mDuration = mStartTime + mDurationMillisecond - mEndTime;
            } else {
                mDuration = mEndTime - mStartTime;
            }
            // One slot per started interval: 8000 ms at 1000 ms gives 8 slots, and 8500 ms gives
            // 9.
            int count = (int) Math.ceil((double) mDuration / mIntervalMillisecond);
            float aspect = (float) videoHeight / videoWidth;
            LOG.d(String.format("video width:%d height:%d aspect:%.3f", videoWidth, videoHeight, aspect));

            mThumbnailWidth = (int) mContext.getResources().getDimension(R.dimen.video_timeline_view_cell_width);
            // Height is twice what the cell width and the video's aspect give: a 100 px cell on
            // 1920x1080 video yields 2*100*0.5625 = 112 px.
            mThumbnailHeight = (int) (2 * mThumbnailWidth * aspect);
            mThumbnailList = new Bitmap[count];

            // Slot 0 may be set here before, during or after the worker runs, and the worker skips
            // any slot that is already set.
            CalnoTorApplication.getApplication().getFirstFrame(new MovieExtractor.OnFirstFrameCompleteListener() {
                @Override
                public void onCompleted(MovieExtractor mediaExtractor) {
                    Bitmap bitmap = mediaExtractor.getFirstFrame();
                    synchronized (mSyncObject) {
                        mThumbnailList[0] = resizeBitmapToThumbnail(bitmap);
                    }
                }
            });
        } finally {
            if (retriever != null) try { retriever.release(); } catch (java.io.IOException e) { LOG.e("release", e); }
        }
    }

    public void makeBitmapListFromVideo(final VideoFrameCreatorCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Other movie thumbnail work is paused during extraction and resumed after both
                // normal completion and any caught exception.
                CalnoTorApplication.getApplication().pauseMovieThumbnails(true);

                try {
                    makeBitmapList(callback);

                    // A canceled run reports neither success nor error.
                    if (!isCanceled) {
                        callback.onSuccessComplete(getThumbnailList(), mDuration);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onErrorEnd();
                }

                CalnoTorApplication.getApplication().pauseMovieThumbnails(false);
            }
        });
    }

    private void makeBitmapList(VideoFrameCreatorCallback callback) {
        LOG.d("makeBitmapListFromVideo start");
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mContext, mVideoUri);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int count = mThumbnailList.length;
            LOG.d(String.format("makeThumbnails mDurationMillisecond:%d count:%d thumbnailWidth:%d thumbnailHeight:%d",
                    mDurationMillisecond, count, mThumbnailWidth, mThumbnailHeight));
            callback.onUpdate(getThumbnailList(), 0, mDuration);

            for (int i = 0; i < count; i++) {
                if (isCanceled) {
                    return;
                }

                synchronized (mSyncObject) {
                    if (null != mThumbnailList[i]) {
                        continue;
                    }
                }

                int time;
                // Maps a slot index to a source time. With a cut at start 3000, end 5000 and a
                // 1000 ms interval, slot 4 (4000 > 3000) reads 4000-3000+5000 = 6000, jumping over
                // the removed span, while slot 3 reads 3000. Without a cut, slot i reads start
                // plus i intervals.
                if (mIsCut) {
                    if ((i * mIntervalMillisecond) > mStartTime) {
                        time = (i * mIntervalMillisecond) - mStartTime + mEndTime;
                    } else {
                        time = i * mIntervalMillisecond;
                    }
                } else {
                    time = (i * mIntervalMillisecond) + mStartTime;
                }
                Bitmap bitmap = getFrameBitmapWithRetry(retriever, time, RETRY_COUNT);
                // A frame that fails every retry leaves its slot null, and getThumbnailList later
                // shows the previous frame there.
                if (bitmap == null) {
                    LOG.d(String.format("Error. get bitmap frame. %d", i));
                    continue;
                }

                Bitmap resizedBitmap = resizeBitmapToThumbnail(bitmap);
                synchronized (mSyncObject) {
                    mThumbnailList[i] = resizedBitmap;
                }
                // Progress is reported only after even slots, and the final state arrives through
                // onSuccessComplete.
                if ((i % 2) == 0) {
                    callback.onUpdate(getThumbnailList(), i, mDuration);
                }

            }
            LOG.d("makeBitmapListFromVideo end");
        } finally {
            if (retriever != null) try { retriever.release(); } catch (java.io.IOException e) { LOG.e("release", e); }
        }
    }

    private Bitmap resizeBitmapToThumbnail(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, mThumbnailWidth, mThumbnailHeight, true);
    }

    /**
     * Makes up to retry grabs at the given time and stops at the first non-null frame. Returns
     * null if every grab fails or the run is canceled.
     */
    private Bitmap getFrameBitmapWithRetry(MediaMetadataRetriever retriever, int time, int retry) {
        Bitmap result = null;
        for (int i = 0; i < retry; i++) {
            if (isCanceled) {
                return null;
            }

            // time is in milliseconds, getFrameAtTime expects microseconds
            result = retriever.getFrameAtTime(time * 1000L);
            if (result == null) {
                LOG.d(String.format("getFrameBitmapWithRetry time:%d  retry:%d", time, i + 1));
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Copies the slots under the lock so the caller gets an array the worker no longer writes to.
     * Then fills each null slot from its left neighbour, so a run of gaps repeats the last good
     * frame, while a null slot 0 stays null.
     */
    public Bitmap[] getThumbnailList() {
        Bitmap[] cloneList;
        synchronized (mSyncObject) {
            cloneList = mThumbnailList.clone();
        }

        // replace null bitmap by the previous frame
        for (int i = 1; i < cloneList.length; i++) {
            if (cloneList[i] == null) {
                cloneList[i] = cloneList[i - 1];
            }
        }
        return cloneList;
    }

    /**
     * Only sets the flag: the worker stops at its next slot or retry check, and no completion
     * callback follows.
     */
    public void cancel() {
        isCanceled = true;
    }

    public int getDuration() {
        return mDuration;
    }
}
