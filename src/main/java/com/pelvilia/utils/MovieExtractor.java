/*
 * Reads a video's basic properties (size, duration, frame rate, audio presence) when constructed,
 * and can then extract evenly spaced thumbnails and a blurred background image on background
 * threads. Construction opens a MediaMetadataRetriever, fills the fields through getMovieInfo and
 * releases it. The five-argument constructor then starts CreateThumbnailTask, which publishes the
 * first frame. Each time a first frame is published, the task starts CreateBackgroundTask to blur
 * it. Listeners fire as each result becomes ready, and a listener registered after its result
 * exists is called at once. pauseTask and cancelTask steer the worker through a shared latch
 * checked before each frame fetch.
 */
package com.pelvilia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalnevo.util.ImageUtility;
import com.jalnevo.util.Logger;
import com.galvitro.exiflibrary.Box;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * This class extracts thumbnails from a video.
 */
public class MovieExtractor {
    private static final Logger LOG = new Logger(MovieExtractor.class.getSimpleName());
    private String mSourceFilePath = "";
    private Uri mSourceUri;
    private ArrayList<Bitmap> mThumbnails = null;
    private Bitmap mFirstFrameBitmap = null;
    /**
     * Duration in milliseconds, as reported by METADATA_KEY_DURATION.
     */
    private int mDuration;
    /**
     * Stays at 30 if getMovieInfo cannot measure the frame interval.
     */
    private float mFrameRate = 30;
    private int mWidth = 0;
    private int mHeight = 0;
    private Bitmap mBackgroundImage = null;
    /**
     * Set by CreateBackgroundTask when it finishes, even if blurring produced no image, so late
     * background listeners still fire.
     */
    private boolean mCompletedBackground = false;
    private boolean hasAudio;
    /**
     * Set once the thumbnail task has returned normally; late listeners use it to fire
     * immediately.
     */
    private boolean mCompleted = false;
    private static final int BACKGROUND_IMAGE_WIDTH = 1280;
    private static final double BLUR_PARAM = 15.0;

    /**
     * Guards mThumbnails, which the worker thread replaces while callers read it through size()
     * and get().
     */
    private final Object mSyncObject = new Object();

    CreateThumbnailTask mCreateThumbnailTask;
    CreateBackgroundTask mCreateBackgroundTask;

    private static final int THUMBNAIL_WIDTH = 192;
    /**
     * Every thumbnail is scaled to exactly 192x96, so the source aspect ratio is not kept.
     */
    private static final int THUMBNAIL_HEIGHT = 96;
    /**
     * Number of getFrameAtTime attempts per frame before giving up on it.
     */
    private static final int RETRY_COUNT = 2;

    private OnThumbnailCompleteListener mThumbnailCompleteListener;
    private OnFirstFrameCompleteListener mFirstFrameCompleteListener;
    private OnBackgroundCompleteListener mOnBackgroundCompleteListener;

    /**
     * A non-null latch means paused. The worker blocks on it at its next frame fetch; resuming
     * releases and clears it.
     */
    private volatile CountDownLatch mThumbnailTaskLock;

    private Context context;

    public interface OnThumbnailCompleteListener {

        void onProgress(MovieExtractor source);

        void onCompleted(MovieExtractor source);
    }

    public interface OnFirstFrameCompleteListener {

        void onCompleted(MovieExtractor source);
    }

    public interface OnBackgroundCompleteListener {

        void onCompleted(MovieExtractor source);
    }

    public enum MovieType {
        UNDEFINED,
        EQUIRECTANGULAR,
        DUAL_FISH,
        DUAL_FISH_TOO_LARGE,
    }

    /**
     * Any failure to open the source surfaces as IllegalArgumentException, and the retriever is
     * released in every case, including when getMovieInfo throws.
     */
    public MovieExtractor(Context context, Uri source) throws IllegalArgumentException {
        this.context = context;
        mSourceUri = source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(context, source);
            } catch(RuntimeException e) {
                LOG.e("MovieExtractor() RuntimeException:", e);
                throw new IllegalArgumentException(e.getMessage());
            }
            getMovieInfo(retriever);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                LOG.e("release: ", e);
            }
        }
    }

    /**
     * Fills width, height, duration and audio flag from metadata, then opens a separate
     * MediaExtractor to estimate the frame rate from the first video track.
     */
    public void getMovieInfo(MediaMetadataRetriever retriever) throws IllegalArgumentException {
        String isVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        // Any value ending in "yes" is accepted; a null or other value rejects the source.
        if (isVideo == null || !isVideo.endsWith("yes")) {
            throw new IllegalArgumentException("This file has no video.");
        }

        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // A missing or non-numeric value throws NumberFormatException, which is itself an
        // IllegalArgumentException, so callers see one exception type.
        mWidth = Integer.parseInt(width);
        mHeight = Integer.parseInt(height);
        String duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        mDuration = Integer.parseInt(duration);

        String audio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        hasAudio = (audio != null && audio.equals("yes"));

        MediaExtractor extractor = new MediaExtractor();
        try {
            // Errors from here on are only logged, leaving mFrameRate at its default rather than
            // failing construction.
            extractor.setDataSource(context, mSourceUri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    extractor.selectTrack(i);
                    //    The time of the second sample is taken as the frame interval
                    extractor.advance();
                    long timeStamp = extractor.getSampleTime();
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // Example: a second sample at 33366 microseconds gives 1000000 / 33366, about
                    // 29.97 frames per second.
                    mFrameRate = 1000000f / timeStamp;
                    // Only the first video track is measured; the finally block still releases the
                    // extractor on this early return.
                    return;
                }
            }
        } catch (Exception e) {
            LOG.e("extractor: " + e.getMessage());
        } finally {
            extractor.release();
        }
    }

    /**
     * @param source         Uri of the video.
     * @param from           Start time of extracted thumbnail from video in milliseconds.
     * @param to             Stop time of extracted thumbnail from video in milliseconds. For times above
     *                       this value, a thumbnail will not be extracted.
     * @param numBitmap      Number of thumbnails to extract from video. If this has 0, no thumbnail
     *                       will be extracted.
     */
    public MovieExtractor(Context context, Uri source, int from, int to, int numBitmap) throws IllegalArgumentException {

        // Invalid ranges are repaired or ignored rather than thrown.
        this(context, source);

        // Example: to = 0 or to < from widens the range to the whole clip, 0..mDuration when from
        // is 0.
        if (from > to || to <= 0) {
            to = mDuration;
        }
        // A negative start or an end past the clip starts no task, so no listener will ever fire
        // for thumbnails.
        if (from < 0 || to > mDuration) {
            return;
        }

        //Extract thumbnails only task.
        mCreateThumbnailTask = new CreateThumbnailTask();
        // Arguments reach doInBackground as args[0..2] in this order.
        mCreateThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, from, to, numBitmap);
    }

    /**
     * Cancels the task.
     */
    public void cancelTask() {
        if (mCreateThumbnailTask != null) {
            mCreateThumbnailTask.cancel(true);
            mCreateThumbnailTask = null;
        }
        if (mCreateBackgroundTask != null) {
            mCreateBackgroundTask.cancel(true);
            mCreateBackgroundTask = null;
        }
        // Releases a paused worker so it can wake, see isCancelled and stop instead of waiting
        // forever.
        pauseTask(false);
    }


    /**
     * Pauses the task.
     */
    public void pauseTask(boolean pause) {
        // Pausing twice reuses the existing latch; resuming clears the field before counting down
        // so the worker does not block on the same latch again.
        if (pause) {
            if (mThumbnailTaskLock == null) {
                mThumbnailTaskLock = new CountDownLatch(1);
            }
        } else {
            CountDownLatch lock = mThumbnailTaskLock;
            if (lock != null) {
                mThumbnailTaskLock = null;
                lock.countDown();
            }
        }
    }

    /**
     * Gets the number of extracted thumbnails.
     *
     * @return Number of extracted thumbnails.
     */
    public int size() {
        int size;
        synchronized (mSyncObject) {
            size = mThumbnails != null ? mThumbnails.size() : 0;
        }
        return size;
    }

    /**
     * Gets the indexed thumbnail.
     *
     * @param index Index of thumbnail.
     * @return Thumbnail which index is 'index'. Returns null when this has failed to extract a
     * thumbnail.
     * @throws IndexOutOfBoundsException When 'index' < 0 or 'index' >= size().
     */
    public Bitmap get(int index) throws IndexOutOfBoundsException {
        synchronized (mSyncObject) {
            // Returns a mutable ARGB_8888 copy, so the caller may modify or recycle it without
            // touching the stored thumbnail.
            return mThumbnails != null ? mThumbnails.get(index).copy(Bitmap.Config.ARGB_8888, true) : null;
        }
    }

    /**
     * Gets all extracted thumbnails.
     *
     * @return Thumbnails.
     */
    public Bitmap[] getThumbnails() {
        if (mThumbnails == null) return new Bitmap[0];
        Bitmap[] result;
        synchronized (mSyncObject) {
            result = new Bitmap[mThumbnails.size()];
            // The array holds the stored bitmaps themselves, not copies, unlike get().
            mThumbnails.toArray(result);
        }
        return result;
    }

    /**
     * Gets the first frame of the video.
     *
     * @return First frame bitmap.
     */
    public Bitmap getFirstFrame() {
        // Returns a copy for the same reason as get(); null until the first frame has been
        // published.
        return mFirstFrameBitmap != null ? mFirstFrameBitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
    }

    /**
     * Null until CreateBackgroundTask finishes, and also null if blurring failed.
     */
    public Bitmap getBackgroundImage() {
        return mBackgroundImage;
    }

    /**
     * Gets the duration of video.
     *
     * @return duration.
     */
    public int getDuration() {
        return mDuration;
    }

    public float getFrameRate() {
        return mFrameRate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void setOnThumbnailCompleteListener(OnThumbnailCompleteListener listener) {
        mThumbnailCompleteListener = listener;
        // Unlike the other listeners, this one is kept after onCompleted, so it also receives
        // later events.
        if (mThumbnailCompleteListener != null && mCompleted) {
            mThumbnailCompleteListener.onCompleted(this);
        }
    }

    public void setOnFirstFrameCompleteListener(OnFirstFrameCompleteListener listener) {
        mFirstFrameCompleteListener = listener;
        // One-shot: fires at once if a first frame exists or the task already ended without one,
        // then clears itself.
        if (mFirstFrameCompleteListener != null && (mFirstFrameBitmap != null || mCompleted)) {
            mFirstFrameCompleteListener.onCompleted(this);
            mFirstFrameCompleteListener = null;
        }
    }

    public void setOnBackgroundCompleteListener(OnBackgroundCompleteListener listener) {
        mOnBackgroundCompleteListener = listener;
        // One-shot, fired immediately when the background image exists or its task has already
        // finished.
        if (mOnBackgroundCompleteListener != null && (mBackgroundImage != null || mCompletedBackground)) {
            mOnBackgroundCompleteListener.onCompleted(this);
            mOnBackgroundCompleteListener = null;
        }
    }

    /**
     * Width exactly twice the height, for example 3840x1920, is classed as equirectangular without
     * reading the file; otherwise the file's box data decides between DUAL_FISH and UNDEFINED, and
     * any parsing error yields UNDEFINED.
     */
    public MovieType getMovieType() {
        //    A 2:1 frame is taken as equirectangular.
        if (mWidth == mHeight * 2) {
            return MovieType.EQUIRECTANGULAR;
        }
        try {
            Box box = new Box(context, mSourceUri);
            if (box.getDualFishParameters() != null) {
                return MovieType.DUAL_FISH;
            }
        } catch (Exception e) {
            LOG.e("Error. Can not analyze box.", e);
        }
        return MovieType.UNDEFINED;
    }

    /**
     * Extracts full frames with its own retriever, publishes the first usable frame to the UI
     * thread and stores scaled thumbnails in mThumbnails as it goes.
     */
    private class CreateThumbnailTask extends AsyncTask<Integer, Bitmap, ArrayList<Bitmap>> {

        private MediaMetadataRetriever retriever;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the retriever exists before any
            // frame fetch.
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, mSourceUri);
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(Integer... args) {
            int start = args[0];
            int finish = args[1];
            int numBitmaps = args[2];
            // Example: from 0, to 10000 and 5 bitmaps give step 2000, so frames are taken at 0,
            // 2000, 4000, 6000 and 8000 ms; integer division drops any remainder.
            int step = numBitmaps > 0 ? (finish - start) / numBitmaps : 0;
            ArrayList<Bitmap> thumbnails = new ArrayList<>();
            Bitmap first = null;

            LOG.d(String.format("task start. numOfBitmap:%d", numBitmaps));
            // Time 0 is fetched first for the first-frame preview, independent of the requested
            // range.
            first = getFrameBitmapWithRetry(0);
            if (isCancelled()) {
                LOG.d("task cancel.");
                return thumbnails;
            }
            if (first != null) {
                publishProgress(first);
            }
            // A frame that fails after all retries is skipped, so the list can hold fewer than
            // numBitmaps thumbnails.
            for (int i = 0; i < numBitmaps; i++) {
                Bitmap bitmap = getFrameBitmapWithRetry((start + i * step) * 1000L);
                if (isCancelled()) {
                    LOG.d("task cancel.");
                    return thumbnails;
                }
                if (bitmap != null) {
                    // If time 0 failed, the first successful range frame becomes the preview;
                    // since first is then non-null, publishProgress runs at most once per task.
                    if (first == null) {
                        first = Bitmap.createBitmap(bitmap);
                        publishProgress(first);
                    }
                    // The full-size frame is recycled after scaling; only the 192x96 copy is kept.
                    Bitmap cropped = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true);
                    bitmap.recycle();
                    thumbnails.add(cropped);
                    synchronized (mSyncObject) {
                        // The same growing list is republished under the lock so readers see
                        // progress before the task ends.
                        mThumbnails = thumbnails;
                    }
                } else  {
                    LOG.d(String.format("Error. frame:%d", i));
                }
                // onProgress runs on this worker thread, not the UI thread, and only after a first
                // frame exists.
                if (mThumbnailCompleteListener != null && first != null) {
                    mThumbnailCompleteListener.onProgress(MovieExtractor.this);
                }
            }
            LOG.d("task finish.");
            return thumbnails;
        }

        /**
         * Time is in microseconds, as getFrameAtTime expects.
         */
        private Bitmap getFrameBitmapWithRetry(long time){
            Bitmap frame = null;
            for (int i = 0; i < RETRY_COUNT; i++) {
                // The latch is read once into a local so a concurrent resume that clears the field
                // cannot cause a null dereference.
                CountDownLatch lock = mThumbnailTaskLock;
                if (lock != null) {
                    try {
                        LOG.d("task pause.");
                        // While paused, the retriever is released and rebuilt afterwards, so the
                        // decoder is not held during the pause.
                        retriever.release();
                        retriever = null;
                        lock.await();
                    } catch (InterruptedException | IOException e) {
                        e.printStackTrace();
                    } finally {
                        LOG.d("task restart.");
                        if (retriever == null) {
                            retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(context, mSourceUri);
                        }
                    }
                }
                // Checked after any pause so a cancel issued while paused stops the task before
                // another fetch.
                if (isCancelled()) {
                    LOG.d("task cancel.");
                    return null;
                }
                frame = retriever.getFrameAtTime(time);
                if (frame == null) {
                    LOG.d(String.format("retry getFrameAtTime() time:%d retry:%d.", (int)time / 1000, i+1));
                }else{
                    break;
                }
            }
            return frame;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Runs on the UI thread; values[0] is the first frame published by doInBackground.
            mFirstFrameBitmap = values[0];
            if (mFirstFrameBitmap != null && mFirstFrameCompleteListener != null) {
                mFirstFrameCompleteListener.onCompleted(MovieExtractor.this);
                mFirstFrameCompleteListener = null;
            }

            // Starts the blur of the preview; because the first frame is published at most once,
            // at most one background task starts per thumbnail task.
            if (mFirstFrameBitmap != null) {
                mCreateBackgroundTask = new CreateBackgroundTask();
                mCreateBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFirstFrameBitmap);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                retriever.release();
            } catch (IOException e) {
                LOG.e("release: ", e);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> result) {
            // On normal completion the final list replaces mThumbnails, possibly empty if every
            // fetch failed.
            synchronized (mSyncObject) {
                mThumbnails = result;
            }
            mCompleted = true;
            // With no first frame, no background task was ever started, so both waiting one-shot
            // listeners are completed here to avoid leaving them hanging.
            if (mFirstFrameCompleteListener != null && mFirstFrameBitmap == null) {
                //    No first frame was extracted.
                mFirstFrameCompleteListener.onCompleted(MovieExtractor.this);
                mFirstFrameCompleteListener = null;

                if (mOnBackgroundCompleteListener != null) {
                    mOnBackgroundCompleteListener.onCompleted(MovieExtractor.this);
                    mOnBackgroundCompleteListener = null;
                }
            }

            if (mThumbnailCompleteListener != null) {
                mThumbnailCompleteListener.onCompleted(MovieExtractor.this);
            }

            try {
                retriever.release();
            } catch (IOException e) {
                LOG.e("release: ", e);
            }
            retriever = null;
        }
    }

    /**
     * Scales the first frame down to BACKGROUND_IMAGE_WIDTH and blurs it on a pool thread.
     */
    private class CreateBackgroundTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        @Override
        protected Bitmap doInBackground(Bitmap ...bitmaps) {

            Bitmap source = bitmaps[0];
            // Works on a mutable copy so the shared first-frame bitmap is left untouched.
            Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);

            // Example: a 3840x1920 frame gives ratio 1280/3840, height 640, so the output is
            // 1280x640; a 960-wide frame is kept at its own size.
            double ratio = BACKGROUND_IMAGE_WIDTH / (double)source.getWidth();
            int height = (int)(source.getHeight() * ratio);
            int width = BACKGROUND_IMAGE_WIDTH;
            //    Never scale up: keep the original size when it is smaller.
            if (BACKGROUND_IMAGE_WIDTH > source.getWidth() || height > source.getHeight()) {
                width = source.getWidth();
                height = source.getHeight();
            }
            Bitmap cropped = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // The blur reads from the scaled bitmap and writes into this separate copy.
            Bitmap blurred = Bitmap.createBitmap(cropped);

            // A false result from the blur filter makes the background image null.
            if (!ImageUtility.ImageBlurFilter(cropped, blurred, BLUR_PARAM)) {
                return null;
            }

            return blurred;
        }

        @Override
        protected void onPostExecute(Bitmap blurred) {
            super.onPostExecute(blurred);

            // Runs on the UI thread; the null-on-failure result is stored as is and still marks
            // the background as complete.
            mBackgroundImage = blurred;
            mCompletedBackground = true;
            if (mOnBackgroundCompleteListener != null) {
                mOnBackgroundCompleteListener.onCompleted(MovieExtractor.this);
                mOnBackgroundCompleteListener = null;
            }

            mCreateBackgroundTask = null;
        }

    }
}
