/*
 * Plays a video from a URI into a TextureView and sizes that TextureView, centred, so the picture
 * keeps the video's aspect ratio inside this layout. setDataSource() releases any earlier player,
 * builds a new MediaPlayer and prepares it asynchronously. Playback starts only once three
 * conditions are met: a source is set, the player reports prepared, and the TextureView's surface
 * is available. play() records the request in a flag, and whichever of onPrepared or
 * onSurfaceTextureAvailable arrives last calls play() again. Video size callbacks, layout passes
 * and surface size changes all recompute the TextureView size, and end, prepare and seek events
 * are forwarded to an optional MediaPlayerListener.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.jalnevo.util.Logger;
import com.calnotor.R;

import java.io.IOException;

public class FitVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private static final Logger LOG = new Logger(FitVideoView.class.getSimpleName());

    private MediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    private Surface mSurface;

    /**
     * Video size in pixels as reported by the player; it stays zero until the first size callback,
     * and while it is zero updateTextureViewSize() does nothing.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * TextureView size last applied as layout params, used to skip applying identical params
     * again; release() zeroes it so the next video applies its size afresh.
     */
    private int mBeforeViewWidth;
    private int mBeforeViewHeight;

    /**
     * These flags together gate playback: play() starts the player only when a source is set, the
     * player is prepared and the view's surface exists, and mIsPlayCalled remembers a play()
     * request that arrived too early.
     */
    private boolean mIsPlayCalled;
    private boolean mIsVideoPrepared;
    private boolean mIsDataSourceSet;
    private boolean mIsViewAvailable;

    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    /**
     * Playback state tracked by this view rather than queried from MediaPlayer; play() and pause()
     * branch on it.
     */
    private State mState;

    private MediaPlayerListener mListener;

    public enum State {
        UNINITIALIZED, PLAY, STOP, PAUSE, END
    }

    public interface MediaPlayerListener {
        void onVideoEnd();

        void onVideoPrepared();

        void onSeekComplete();
    }

    public FitVideoView(Context context) {
        super(context);
        initView(context);
    }

    public FitVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FitVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout into this FrameLayout and registers this view as the surface listener,
     * so the surface callbacks below drive surface attachment and deferred playback.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_fit_video, this);
        mTextureView = (TextureView) findViewById(R.id.texture_view);
        mTextureView.setSurfaceTextureListener(this);
    }

    /**
     * Runs from setDataSource() after release(), clearing the prepared and play-requested flags
     * and starting the new source at UNINITIALIZED.
     */
    private void initPlayer() {
        LOG.i("initPlayer()");
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.reset();
        }
        mIsVideoPrepared = false;
        mIsPlayCalled = false;
        mState = State.UNINITIALIZED;
    }

    /**
     * Sets the video source and starts preparing the player asynchronously.
     *
     * @param context context
     * @param uri     video uri
     */
    public void setDataSource(Context context, Uri uri) {
        LOG.i("setDataSource()");
        // Releasing first discards any previous player and the cached size, so each call starts
        // from a fresh player.
        release();
        initPlayer();
        try {
            mMediaPlayer.setDataSource(context, uri);
            // If the TextureView already has its surface it is attached now; otherwise
            // onSurfaceTextureAvailable() attaches it when it appears.
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            if (texture != null) {
                Surface surface = new Surface(texture);
                mMediaPlayer.setSurface(surface);
                replaceSurface(surface);
            }
            // Set only after the source is accepted; on IOException it stays false from release(),
            // so play() returns without doing anything.
            mIsDataSourceSet = true;
            prepare();
        } catch (IOException e) {
            LOG.e(e.getMessage());
        }
    }

    /**
     * Letterboxes the video: the TextureView keeps the video's ratio and is as large as fits
     * inside this view, centred. Example: a 1920x1080 video in a 1080x1920 view gives scaleWidth
     * 3413.3 and scaleHeight 607.5. Because scaleWidth exceeds 1080, diffHeight is 1312.5 and the
     * TextureView becomes 1080x607. When the ratios match, neither diff is set and the TextureView
     * fills the view.
     */
    private void updateTextureViewSize() {
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // スケールし終わった時の幅・高さを求める.
            float scaleWidth = ((float) mVideoWidth / (float) mVideoHeight) * viewHeight;
            float scaleHeight = ((float) mVideoHeight / (float) mVideoWidth) * viewWidth;

            float diffWidth = 0;
            float diffHeight = 0;
            if (scaleWidth > viewWidth) {
                // widthに合わせる.
                diffHeight = viewHeight - scaleHeight;
            } else if (scaleWidth < viewWidth) {
                // heightに合わせる.
                diffWidth = viewWidth - scaleWidth;
            }

            // 幅・高さを算出.
            int width = (int) ((float) viewWidth - diffWidth);
            int height = (int) ((float) viewHeight - diffHeight);

            // setLayoutParams requests a new layout and onLayout() calls this method again, so
            // without this check every layout pass would request yet another one.
            if (!(width == mBeforeViewWidth && height == mBeforeViewHeight)) {
                mBeforeViewWidth = width;
                mBeforeViewHeight = height;
                LayoutParams params = new LayoutParams(width, height);
                params.gravity = Gravity.CENTER;
                mTextureView.setLayoutParams(params);
            }
        }
    }

    /**
     * Plays a clip unpacked from the expansion file.
     */
    public void setObbDataSource(java.io.File file) {
        // Builds a file URI and goes through the same release-and-prepare path as setDataSource().
        setDataSource(getContext(), Uri.fromFile(file));
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setLooping(boolean looped) {
        mMediaPlayer.setLooping(looped);
    }

    /**
     * Null-safe, so it returns false after release() or before any source is set.
     */
    public boolean isPlaying() {
        return (mMediaPlayer == null) ? false : mMediaPlayer.isPlaying();
    }

    /**
     * Installs the player callbacks and starts asynchronous preparation; it runs from
     * setDataSource() once the source is set.
     */
    private void prepare() {
        try {
            mMediaPlayer.setOnVideoSizeChangedListener(
                new MediaPlayer.OnVideoSizeChangedListener() {
                    public void onVideoSizeChanged(
                        MediaPlayer player, int width, int height) {
                        // Storing the size and resizing here lets the TextureView take the video's
                        // ratio as soon as the player reports it, including when the size changes
                        // during playback.
                        mVideoWidth = width;
                        mVideoHeight = height;
                        updateTextureViewSize();
                    }
                });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Marking END makes a later play() seek back to 0 and restart.
                    mState = State.END;
                    LOG.i("Video has ended.");
                    if (mListener != null) {
                        mListener.onVideoEnd();
                    }
                }
            });
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaplayer) {
                    mIsVideoPrepared = true;
                    // Finishes a play() that was deferred because preparation had not completed;
                    // if the surface is still missing, onSurfaceTextureAvailable() finishes it
                    // instead.
                    if (mIsPlayCalled && mIsViewAvailable) {
                        LOG.d("Player is prepared and "
                            + "play() was called.");
                        play();
                    }
                    if (mListener != null) {
                        mListener.onVideoPrepared();
                    }
                }
            });
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onSeekComplete();
                    }

                }

            });

        } catch (IllegalArgumentException e) {
            LOG.e(e.getMessage());
        } catch (SecurityException e) {
            LOG.e(e.getMessage());
        } catch (IllegalStateException e) {
            LOG.e(e.toString());
        }
    }

    /**
     * Starts, resumes or restarts playback depending on mState. An early return after
     * mIsPlayCalled is set leaves the request pending, and onPrepared or onSurfaceTextureAvailable
     * calls play() again once the missing condition is met.
     */
    public void play() {
        if (!mIsDataSourceSet) {
            LOG.d("play() was called but data source was not set.");
            return;
        }
        mIsPlayCalled = true;

        if (!mIsVideoPrepared) {
            LOG.d("play() was called but video is not "
                + "prepared yet, waiting.");
            return;
        }

        if (!mIsViewAvailable) {
            LOG.d("play() was called but view is not "
                + "available yet, waiting.");
            return;
        }

        if (mState == State.PLAY) {
            LOG.d("play() was called but video is already playing.");
            return;
        } else if (mState == State.PAUSE) {
            LOG.d("play() was called but video is paused, resuming.");
            mState = State.PLAY;
            mMediaPlayer.start();
            return;
        } else if (mState == State.END || mState == State.STOP) {
            LOG.d("play() was called but video already ended, "
                + "starting over.");
            mState = State.PLAY;
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
            return;
        }

        mState = State.PLAY;
        mMediaPlayer.start();
    }

    /**
     * Does nothing when there is no player; completion is reported through
     * MediaPlayerListener.onSeekComplete().
     */
    public void seekTo(int time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(time);
        }

    }

    /**
     * Pauses at once when the player is actually playing.
     */
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mState = State.PAUSE;
            mMediaPlayer.pause();
            return;
        }

        if (mState == State.PAUSE) {
            LOG.d("pause() was called but video already paused.");
            return;
        } else if (mState == State.STOP) {
            LOG.d("pause() was called but video already stopped.");
            return;
        } else if (mState == State.END) {
            LOG.d("pause() was called but video already ended.");
            return;
        }

        // Reached when the player is not playing and mState is UNINITIALIZED or PLAY; recording
        // PAUSE makes the next play() take the resume branch and call start().
        mState = State.PAUSE;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Releases the media player and resets the cached view size.
     */
    public void release() {
        LOG.i("release()");
        if (mMediaPlayer != null) {
            // A released MediaPlayer can no longer be used, so the field is cleared and later null
            // checks treat the view as having no player.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mIsDataSourceSet = false;

        mBeforeViewWidth = 0;
        mBeforeViewHeight = 0;
    }

    /**
     * The view owns at most one Surface. The previous one is released when a different Surface, or
     * null, replaces it, and passing the same object keeps it alive.
     */
    private void replaceSurface(Surface surface) {
        if (mSurface != null && mSurface != surface) {
            mSurface.release();
        }
        mSurface = surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        LOG.i("onSurfaceTextureAvailable()");
        // Each new SurfaceTexture gets a new Surface, which is attached to any existing player;
        // setDataSource() attaches it to players created later.
        Surface surface = new Surface(st);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
        replaceSurface(surface);
        mIsViewAvailable = true;
        // Completes a play() that was deferred only because the surface was missing.
        if (mIsDataSourceSet && mIsPlayCalled && mIsVideoPrepared) {
            LOG.d("View is available and play() was called.");
            play();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LOG.i("onSurfaceTextureSizeChanged()");
        // A surface size change re-runs the fit against the current view size.
        updateTextureViewSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LOG.i("onSurfaceTextureDestroyed()");
        // Detaching first means the player no longer holds the Surface that replaceSurface
        // releases on the next line.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        replaceSurface(null);
        // Returning true tells TextureView to release the SurfaceTexture itself.
        // mIsViewAvailable stays true.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputes the fit after every layout, because getWidth and getHeight hold their final
        // values only once the view is laid out.
        updateTextureViewSize();
    }
}
