/*
 * Presents an ExoPlayerWrapper through a MediaPlayer-style interface: MediaPlayer method names,
 * int positions and durations, stereo volume and one listener interface per event. Player events
 * arrive on the wrapper's player thread, and playerCallback forwards them to the listeners,
 * reposting every event except the video size change onto the main thread. Each call is delegated
 * to the ExoPlayerWrapper, so it blocks until the player thread has run it.
 */
package com.pelvilia.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.jalnevo.util.Logger;

import java.io.IOException;

public class MediaPlayerWrapper {
    private static final Logger LOG = new Logger(MediaPlayerWrapper.class.getSimpleName());

    private ExoPlayerWrapper mediaPlayer;
    OnSeekCompleteListener seekCompleteListener;
    OnPreparedListener preparedListener;
    OnErrorListener errorListener;
    OnVideoSizeChangedListener videoSizeChangedListener;
    OnCompletionListener completionListener;
    private boolean isPrepared = false;
    /**
     * Main-thread handler used to deliver listener events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    ExoPlayerWrapper.Listener playerCallback = new ExoPlayerWrapper.Listener() {
        @Override
        public void onVideoSizeChanged(ExoPlayerWrapper player, int width, int height) {
            // This event is not reposted, so unlike the others this listener is called on the
            // player thread.
            if (videoSizeChangedListener != null) {
                videoSizeChangedListener.onVideoSizeChanged(MediaPlayerWrapper.this, width, height);
            }
        }

        @Override
        public void onError(ExoPlayerWrapper player, int what, String message) {
            handler.post(() -> {
                if (errorListener != null) {
                    errorListener.onError(MediaPlayerWrapper.this, what, message);
                }
            });
        }

        @Override
        public void onPrepared(ExoPlayerWrapper player) {
            // The flag is set once and never cleared in this class, so only the first prepared
            // event in this object's life reaches preparedListener.
            if (!isPrepared) {
                isPrepared = true;
                handler.post(() -> {
                    // Checked when the posted task runs, because release may have happened after
                    // the event was posted.
                    if (mediaPlayer != null && !mediaPlayer.isReleased &&
                            preparedListener != null) {
                        preparedListener.onPrepared(MediaPlayerWrapper.this);
                    }
                });
            }
        }

        @Override
        public void onSeekCompleted(ExoPlayerWrapper player) {
            LOG.d("onSeekCompleted");
            handler.post(() -> {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(MediaPlayerWrapper.this);
                }
            });
        }

        @Override
        public void onCompletion(ExoPlayerWrapper player) {
            handler.post(() -> {
                if (completionListener!= null) {
                    completionListener.onCompletion(MediaPlayerWrapper.this);
                }
            });
        }
    };

    public MediaPlayerWrapper(Context context) {
        mediaPlayer = new ExoPlayerWrapper(context);
        mediaPlayer.setListener(playerCallback);
    }

    public void release() {
        mediaPlayer.release();
    }

    public void setDataSource(Context context, Uri path) throws IOException {
        mediaPlayer.setMediaItem(path);
    }

    /**
     * Both prepare and prepareAsync return once ExoPlayer has been told to prepare; completion is
     * reported later through OnPreparedListener.
     */
    public void prepare() throws IOException, IllegalStateException {
        mediaPlayer.prepare();
    }

    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepare();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setVolume(float left, float right) {
        // ExoPlayer has a single volume, so the two channels are averaged: left 1.0 and right 0.0
        // give 0.5.
        mediaPlayer.setVolume((left + right) / 2f);
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void start() throws IllegalStateException {
        mediaPlayer.play();
    }

    public int getCurrentPosition() {
        // Narrowed to int to match MediaPlayer-style positions.
        return (int) mediaPlayer.getCurrentPosition();
    }

    public void seekTo(int position) throws IllegalStateException {
        // An unknown duration is negative (C.TIME_UNSET), and the seek is skipped. Otherwise the
        // target is clamped: with a 60,000 ms duration, 75,000 becomes 60,000 and -200 becomes 0.
        long duration = mediaPlayer.getDuration();
        if (duration < 0) {
            LOG.i("seekTo() Error. duration is invalid.");
            return;
        }
        int pos = position;
        if (pos < 0) {
            pos = 0;
        } else if (pos >= duration) {
            pos = (int) duration;
        }
        // Seeks within the current playlist item; the request is queued if a seek is still
        // running.
        mediaPlayer.seekTo(pos);
    }

    public boolean isSeeking() {
        return mediaPlayer.isSeeking();
    }

    public void pause() throws IllegalStateException {
        mediaPlayer.pause();
    }

    public int getDuration() {
        return (int) mediaPlayer.getDuration();
    }

    public boolean hasAudioTrack() {
        return mediaPlayer.hasAudioTrack();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isLooping() {
        return false;
    }

    public void setLooping(boolean isLooping) {
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoSize().width;
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoSize().height;
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerWrapper mediaPlayer);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerWrapper mediaPlayer, int width, int height);
    }

    public interface OnErrorListener {
        void onError(MediaPlayerWrapper mediaPlayer, int what, String message);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayerWrapper mediaPlayer);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerWrapper mediaPlayer);
    }

}
