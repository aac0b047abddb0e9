/*
 * Wraps an ExoPlayer instance so that every player call runs on one dedicated background thread,
 * and callers on any thread block until their call finishes. The constructor starts that thread
 * and builds the player on it, so ExoPlayer delivers its events there. Those events drive the
 * prepared, completion, size and error callbacks and also feed the seek logic. Seeks go through
 * SeekExecutor, which lets one seek run at a time, keeps only the newest request made meanwhile,
 * and treats the next READY state, or a 500 ms timeout, as the end of a seek. After release, calls
 * return default values without touching the player.
 */
package com.pelvilia.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.jalnevo.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ExoPlayerWrapper {
    private static final Logger LOG = new Logger(ExoPlayerWrapper.class.getSimpleName());
    /**
     * Number of seconds a caller waits for a command posted to the player thread before
     * runCallableBlocking stops waiting and returns whatever value is present.
     */
    private static final int COMMAND_TIMEOUT = 10;

    SimpleExoPlayer exoPlayer;
    Listener listener;
    SeekExecutor seekExecutor;
    /**
     * Set on the first READY after setMediaItem clears it, so onPrepared fires once per item set
     * that way; later READY states, such as those after seeks, don't repeat it.
     */
    boolean isPrepared = false;
    /**
     * Mirrors the player's playlist in the same order so getCurrentMediaItemIndex can find the
     * current item's position; each change is applied to both lists within one task on the player
     * thread.
     */
    List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Once true, runCallableBlocking skips the callable and returns its default, so calls after
     * release never reach the released player or the stopped thread.
     */
    boolean isReleased = false;
    HandlerThread handlerThread = new HandlerThread("ExoPlayerWrapper");
    Handler handler;

    public ExoPlayerWrapper(Context context) {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The player is built on the handler thread, which makes that thread its application
        // looper, so every listener callback below runs there; the constructor returns only after
        // the player exists.
        runCallableBlocking(() -> {
            exoPlayer = (new SimpleExoPlayer.Builder(context)).build();
            seekExecutor = new SeekExecutor();
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    // The seek logic sees every state first, so a READY that ends a seek is
                    // reported as onSeekCompleted before the prepared check below.
                    seekExecutor.handlePlaybackStateChanged(playbackState);
                    if (playbackState == Player.STATE_ENDED) {
                        // Pausing at STATE_ENDED clears play-when-ready, so the player does not
                        // start playing again by itself after a later seek.
                        exoPlayer.pause();
                        if (listener!=null) {
                            listener.onCompletion(ExoPlayerWrapper.this);
                        }
                    } else if (!isPrepared && playbackState == Player.STATE_READY) {
                        isPrepared = true;
                        LOG.i("onPrepared");
                        if (listener != null) {
                            listener.onPrepared(ExoPlayerWrapper.this);
                        }
                    }
                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                    LOG.d(String.format("onPositionDiscontinuity %d -> %d  current:%d reason:%d",
                            oldPosition.positionMs,newPosition.positionMs,exoPlayer.getCurrentPosition(),reason));
                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    Player.Listener.super.onVideoSizeChanged(videoSize);
                    LOG.i(String.format("onVideoSizeChanged %d x %d ",videoSize.width,videoSize.height));
                    if (listener != null) {
                        listener.onVideoSizeChanged(ExoPlayerWrapper.this, videoSize.width,videoSize.height);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    LOG.e("onPlayerError " + error.errorCode + " " + error.getErrorCodeName());
                    if (listener != null) {
                        // ExoPlayer's numeric error code and its name are passed on as the what
                        // and message arguments.
                        listener.onError(ExoPlayerWrapper.this, error.errorCode, error.getErrorCodeName());
                    }
                }
            });
            return null;
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMediaItem(Uri path) {
        isPrepared = false;
        LOG.i("setMediaItem " + path);
        // setMediaItems only reads this list and replaces the whole playlist with this one item.
        List<Uri> paths = new ArrayList<>(Collections.singletonList(path));
        setMediaItems(paths);
    }

    public void setMediaItems(List<Uri> paths) {
        runCallableBlocking(() -> {
            List<MediaItem> mediaItems = new ArrayList<>();
            for (Uri p : paths) {
                // Each item gets a random media id, so two entries with the same URI are not
                // equal, and indexOf in getCurrentMediaItemIndex can tell them apart.
                mediaItems.add(new MediaItem.Builder().setUri(p).setMediaId(UUID.randomUUID().toString()).build());
            }
            // The mirror is replaced first and then handed to the player, so both hold the same
            // items in the same order.
            this.mediaItems.clear();
            this.mediaItems.addAll(mediaItems);
            exoPlayer.setMediaItems(this.mediaItems);
            return null;
        });
    }

    public void addMediaItem(int position, Uri path) {
        runCallableBlocking(() -> {
            MediaItem mediaItem = new MediaItem.Builder().setUri(path).setMediaId(UUID.randomUUID().toString()).build();
            // position must lie between 0 and the list size. An out-of-range index throws from
            // ArrayList.add before the player is touched, and runCallableBlocking rethrows it as
            // IllegalStateException.
            mediaItems.add(position, mediaItem);
            exoPlayer.addMediaItem(position, mediaItem);
            return null;
        });
    }

    public void removeMediaItem(int position) {
        runCallableBlocking(() -> {
            // The mirror is updated first, so an invalid position throws here and leaves the
            // player's playlist unchanged; the caller sees the error as IllegalStateException.
            mediaItems.remove(position);
            exoPlayer.removeMediaItem(position);
            return null;
        });
    }

    public int getCurrentMediaItemIndex() {
        return runCallableBlocking(() -> {
            MediaItem mediaItem = exoPlayer.getCurrentMediaItem();
            // Returns -1 when the current item is not in the mirror, for example with an empty
            // playlist where getCurrentMediaItem gives null, and returns 0 after release.
            return mediaItems.indexOf(mediaItem);
        }, 0);
    }

    public void skipToPlaylistItem(int index) {
        runCallableBlocking(() -> {
            // C.TIME_UNSET makes the player start the item at its default position.
            exoPlayer.seekTo(index, C.TIME_UNSET);
            return null;
        });
    }

    public void prepare() {
        runCallableBlocking(() -> {
            exoPlayer.prepare();
            return null;
        });
    }

    public void setSurface(Surface surface) {
        runCallableBlocking(() -> {
            exoPlayer.setVideoSurface(surface);
            return null;
        });
    }

    public void play() {
        // A seek queued while another was running is issued at once, so playback starts from the
        // newest requested position instead of waiting for READY.
        seekExecutor.checkSeekAndExecute();
        runCallableBlocking(() -> {
            exoPlayer.play();
            return null;
        });
    }

    public void pause() {
        // A pending seek is flushed the same way as in play, so the pause applies at the newest
        // requested position.
        seekExecutor.checkSeekAndExecute();
        runCallableBlocking(() -> {
            exoPlayer.pause();
            return null;
        });
    }

    public void seekTo(long position) {
        // With no index given, the seek targets the item that is current when the request is made.
        seekExecutor.seekTo(position);
    }

    public void seekTo(int index, long position) {
        LOG.d("seekTo " + index + " " + position);
        seekExecutor.seekTo(index, position);
    }

    /**
     * True from the start of a seek until a READY state, the 500 ms timeout or checkSeekAndExecute
     * ends it.
     */
    public boolean isSeeking() {
        return seekExecutor.isSeeking();
    }

    public void setVolume(float volume) {
        runCallableBlocking(() -> {
            exoPlayer.setVolume(volume);
            return null;
        });
    }

    public long getCurrentPosition() {
        // The default of 0 is returned after release, or when the call does not finish within
        // COMMAND_TIMEOUT; the getters below behave the same way with their own defaults.
        return runCallableBlocking(() -> exoPlayer.getCurrentPosition(), 0l);
    }

    public long getDuration() {
        return runCallableBlocking(() -> exoPlayer.getDuration(), 0l);
    }

    public boolean isPlaying() {
        return runCallableBlocking(() -> exoPlayer.isPlaying(), false);
    }

    public VideoSize getVideoSize() {
        return runCallableBlocking(() -> exoPlayer.getVideoSize(),
                new VideoSize(0,0));
    }

    public boolean isCompletion() {
        return runCallableBlocking(()->{
            return (exoPlayer.getPlaybackState() == Player.STATE_ENDED);
        }, false);
    }

    /**
     * Reports true when any current track has an audio MIME type. After release, or if the call
     * times out, it returns the default true rather than false.
     */
    public boolean hasAudioTrack() {
        return runCallableBlocking(() -> {
            TrackGroupArray groupArray = exoPlayer.getCurrentTrackGroups();
            // Scans every format in every current track group; a sample MIME type such as
            // audio/mp4a-latm contains "audio", which ends the scan with true.
            for (int i = 0; i< groupArray.length; i++) {
                TrackGroup trackGroup = groupArray.get(i);
                for (int index = 0; index<trackGroup.length;index++) {
                    Format format = trackGroup.getFormat(index);
                    if (format.sampleMimeType != null && format.sampleMimeType.contains("audio")) {
                        return true;
                    }
                }
            }
            return false;
        }, true);
    }
    /**
     * Order matters: any queued seek is issued and the seek timeout cancelled, and the listener is
     * dropped so no callback reaches the owner afterwards. The player is then released on its own
     * thread, and only after that is isReleased set, so later calls return defaults before the
     * thread quits.
     */
    public void release() {
        LOG.i("release");
        seekExecutor.checkSeekAndExecute();
        seekExecutor.release();
        listener = null;
        runCallableBlocking(() -> {
            exoPlayer.release();
            return null;
        });
        isReleased = true;
        handlerThread.quit();
        LOG.d("release end");
    }

    private <T> T runCallableBlocking(Callable<T> callable) {
        return runCallableBlocking(callable, null);
    }

    /**
     * Runs callable on the player thread and returns its result, or returns defaultValue after
     * release. Any exception from the callable reaches the caller wrapped in
     * IllegalStateException.
     */
    private <T> T runCallableBlocking(Callable<T> callable, T defaultValue) {
        CallableReturnValue<T> retValue = new CallableReturnValue<>(defaultValue);
        if (isReleased) {
            LOG.d("runCallableBlocking released.");
            retValue.value = defaultValue;
        } else if (handlerThread == Thread.currentThread()) {
            // The caller is already on the player thread, for example inside a listener callback,
            // so the callable runs inline; posting it and waiting would block the very thread that
            // must run the post until the timeout.
            try {
                retValue.value = callable.run();
            } catch (Exception e) {
                e.printStackTrace();
                retValue.exception = e;
            }
        } else {
            // Wait until the process is completed on the handler thread.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            handler.post(() -> {
                try {
                    retValue.value = callable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    retValue.exception = e;
                }
                countDownLatch.countDown();
            });

            try {
                // If the wait ends after COMMAND_TIMEOUT seconds or is interrupted, retValue still
                // holds defaultValue unless the task has finished, and that value is returned; the
                // posted task may still run later.
                countDownLatch.await(COMMAND_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (retValue.exception != null) {
            throw new IllegalStateException(retValue.exception);
        }
        return retValue.value;
    }


    /**
     * The posted task writes its result or exception into this holder, so the waiting caller can
     * read them once the latch opens.
     */
    static class CallableReturnValue<T> {
        Exception exception;
        T value;

        CallableReturnValue() {
        }

        CallableReturnValue(T value) {
            this.value = value;
        }
    }

    /**
     * Unlike java.util.concurrent.Callable, run declares no checked exception.
     */
    interface Callable<T> {
        T run();
    }

    /**
     * Allows one seek in flight at a time. Requests made during a seek overwrite nextSeekPosition,
     * so after seeks to 1000, 2000 and 3000 ms in quick succession only 1000 and then 3000 are
     * performed.
     */
    private class SeekExecutor {
        SeekPosition nextSeekPosition = null;
        boolean isSeeking = false;
        Runnable checkTimeoutTask;

        SeekExecutor() {}

        void seekTo(long position) {
            // Targets the playlist item that is current when the request arrives.
            seekTo(runCallableBlocking(() -> exoPlayer.getCurrentWindowIndex(), 0), position);
        }

        void seekTo(int index, long position) {
            if (isSeeking) {
                nextSeekPosition = new SeekPosition(index, position);
                return;
            }
            // Marked before the seek starts: the player thread may report READY before
            // seekForce returns here.
            isSeeking = true;
            // Fallback for when no READY state follows the seek: after 500 ms the seek counts as
            // done and any pending seek is started. It is posted before the seek so that a READY
            // reported during seekForce can cancel it.
            checkTimeoutTask = () -> {
                checkTimeoutTask = null;
                if (isSeeking) {
                    isSeeking = false;
                }
                // When the timeout fires, a pending request starts as a fresh tracked seek with
                // its own timeout.
                nextSeekTo();
            };
            handler.postDelayed(checkTimeoutTask, 500);
            seekForce(new SeekPosition(index, position));
        }

        /**
         * Issues the seek on the player thread and nothing more; callers handle isSeeking and the
         * timeout.
         */
        private void seekForce(SeekPosition seekPosition) {
            runCallableBlocking(() -> {
                exoPlayer.seekTo(seekPosition.index, seekPosition.position);
                LOG.d(String.format("seekForce() target:%d current:%d",seekPosition.position,exoPlayer.getCurrentPosition()));
                return null;
            });
        }

        private void nextSeekTo() {
            if (hasNext()) {
                LOG.d("nextSeekTo " + nextSeekPosition);
                SeekPosition seekPosition = nextSeekPosition;
                nextSeekPosition = null;
                // isSeeking is already false at this point, so seekTo starts the pending position
                // as a new tracked seek instead of queuing it again.
                seekTo(seekPosition.index, seekPosition.position);
            }
        }

        boolean hasNext() {
            return nextSeekPosition != null;
        }

        boolean isSeeking() {
            return isSeeking;
        }

        /**
         * Called before play, pause and release. A pending seek is issued directly, its timeout is
         * cancelled and isSeeking is cleared, so the READY that follows that seek is not reported
         * as onSeekCompleted.
         */
        void checkSeekAndExecute() {
            if (hasNext()) {
                if (checkTimeoutTask != null) {
                    handler.removeCallbacks(checkTimeoutTask);
                    checkTimeoutTask = null;
                }
                seekForce(nextSeekPosition);
                nextSeekPosition = null;
                isSeeking = false;
            }
        }

        void handlePlaybackStateChanged(int playbackState) {
            LOG.d("handlePlaybackStateChanged " + playbackState);
            // Any READY while a seek is marked ends that seek, even a READY that comes from
            // prepare rather than from the seek.
            if (playbackState == Player.STATE_READY && isSeeking) {
                if (checkTimeoutTask != null) {
                    handler.removeCallbacks(checkTimeoutTask);
                    checkTimeoutTask = null;
                }
                LOG.d("onSeekComplete");
                if (listener != null) {
                    listener.onSeekCompleted(ExoPlayerWrapper.this);
                }
                isSeeking = false;
                // A request queued during this seek starts only after the listener has been told
                // that this seek has finished.
                nextSeekTo();
            }
        }

        /**
         * Drops the timeout and any pending request, so no queued seek starts after release.
         */
        void release() {
            if (checkTimeoutTask != null) {
                handler.removeCallbacks(checkTimeoutTask);
                checkTimeoutTask = null;
            }
            nextSeekPosition = null;
            isSeeking = false;
        }

    }

    private class SeekPosition {
        int index;
        long position;

        public SeekPosition(int index, long position) {
            this.index = index;
            this.position = position;
        }

        public SeekPosition(SeekPosition src) {
            this.index = src.index;
            this.position = src.position;
        }
    }


    /**
     * Called on the player thread, because every call comes from the ExoPlayer listener registered
     * in the constructor or from SeekExecutor's state handling.
     */
    public interface Listener {
        void onError(ExoPlayerWrapper player, int what, String message);

        void onPrepared(ExoPlayerWrapper player);

        void onSeekCompleted(ExoPlayerWrapper player);

        void onCompletion(ExoPlayerWrapper player);

        void onVideoSizeChanged(ExoPlayerWrapper player, int width, int height);
    }


}
