// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.SimpleExoPlayer (not on Maven Central): a playlist player over Android's MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the items of its playlist one after another with one MediaPlayer for the current item.
 * Call it from one thread with a Looper; listener callbacks arrive on that thread.
 */
public class SimpleExoPlayer implements Player {
    private final Context context;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private int currentIndex = 0;
    private MediaPlayer mediaPlayer;
    private boolean prepared = false;
    private boolean seeking = false;
    private int state = STATE_IDLE;
    private boolean playWhenReady = false;
    private Surface surface;
    private float volume = 1f;
    private long pendingSeekMs = 0;
    private VideoSize videoSize = new VideoSize(0, 0);
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

    private SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        items.clear();
        items.addAll(mediaItems);
        currentIndex = 0;
        pendingSeekMs = 0;
        if (state != STATE_IDLE) {
            prepareCurrent();
        }
    }

    public void addMediaItem(int index, MediaItem mediaItem) {
        boolean wasEmpty = items.isEmpty();
        items.add(index, mediaItem);
        if (!wasEmpty && index <= currentIndex) {
            currentIndex++;
        } else if (wasEmpty && state == STATE_ENDED) {
            prepareCurrent();
        }
    }

    public void removeMediaItem(int index) {
        items.remove(index);
        if (index < currentIndex) {
            currentIndex--;
        } else if (index == currentIndex) {
            if (currentIndex >= items.size()) {
                currentIndex = Math.max(0, items.size() - 1);
            }
            pendingSeekMs = 0;
            if (state != STATE_IDLE) {
                prepareCurrent();
            }
        }
    }

    public MediaItem getCurrentMediaItem() {
        return items.isEmpty() ? null : items.get(currentIndex);
    }

    public int getCurrentWindowIndex() {
        return currentIndex;
    }

    public void seekTo(int mediaItemIndex, long positionMs) {
        long target = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        PositionInfo oldPosition = new PositionInfo(currentIndex, getCurrentPosition());
        // Out-of-range indices, and any seek on an empty playlist, are dropped here with no change
        // or callback; ExoPlayer throws IllegalSeekPositionException for an index past a non-empty
        // playlist and keeps a seek made on an empty one.
        if (mediaItemIndex < 0 || mediaItemIndex >= items.size()) {
            return;
        }
        if (mediaItemIndex != currentIndex || state == STATE_ENDED && !prepared) {
            currentIndex = mediaItemIndex;
            pendingSeekMs = target;
            if (state != STATE_IDLE) {
                prepareCurrent();
            }
        } else if (prepared) {
            seeking = true;
            setState(STATE_BUFFERING);
            mediaPlayer.seekTo((int) target);
        } else {
            pendingSeekMs = target;
        }
        PositionInfo newPosition = new PositionInfo(currentIndex, target);
        for (Listener l : listeners) {
            l.onPositionDiscontinuity(oldPosition, newPosition, DISCONTINUITY_REASON_SEEK);
        }
    }

    public void prepare() {
        if (items.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        if (state == STATE_IDLE) {
            prepareCurrent();
        }
    }

    private void prepareCurrent() {
        releasePlayer();
        if (items.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        MediaItem item = items.get(currentIndex);
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            if (mp != mediaPlayer) return;
            onPrepared();
        });
        player.setOnCompletionListener(mp -> {
            if (mp != mediaPlayer) return;
            onCompletion();
        });
        player.setOnSeekCompleteListener(mp -> {
            if (mp != mediaPlayer || !seeking) return;
            seeking = false;
            setState(STATE_READY);
            if (playWhenReady && !mp.isPlaying()) mp.start();
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mp != mediaPlayer) return;
            updateVideoSize(width, height);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp != mediaPlayer) return true;
            // Every MediaPlayer error is reported as ERROR_CODE_DECODING_FAILED, and any exception
            // while setting up the source below as ERROR_CODE_IO_UNSPECIFIED, whereas ExoPlayer
            // picks the code from the actual cause.
            fail(new PlaybackException("MediaPlayer error " + what + "/" + extra, null,
                    PlaybackException.ERROR_CODE_DECODING_FAILED));
            return true;
        });
        try {
            player.setDataSource(context, item.uri);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (Exception e) {
            fail(new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        }
    }

    private void onPrepared() {
        prepared = true;
        trackGroups = readTrackGroups(items.get(currentIndex));
        updateVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
        }
        pendingSeekMs = 0;
        setState(STATE_READY);
        if (playWhenReady) {
            mediaPlayer.start();
        }
    }

    private void onCompletion() {
        if (currentIndex + 1 < items.size()) {
            PositionInfo oldPosition = new PositionInfo(currentIndex, getDuration());
            currentIndex++;
            pendingSeekMs = 0;
            prepareCurrent();
            PositionInfo newPosition = new PositionInfo(currentIndex, 0);
            for (Listener l : listeners) {
                l.onPositionDiscontinuity(oldPosition, newPosition, DISCONTINUITY_REASON_AUTO_TRANSITION);
            }
        } else {
            setState(STATE_ENDED);
        }
    }

    private void fail(PlaybackException error) {
        releasePlayer();
        setState(STATE_IDLE);
        for (Listener l : listeners) {
            l.onPlayerError(error);
        }
    }

    private TrackGroupArray readTrackGroups(MediaItem item) {
        List<TrackGroup> groups = new ArrayList<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, item.uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                groups.add(new TrackGroup(new Format(format.getString(MediaFormat.KEY_MIME))));
            }
        } catch (Exception e) {
            groups.clear();
            try {
                // When the extractor can't read the item, MIME types here are placeholders (or
                // null) taken from MediaPlayer track types, not the sample MIME types ExoPlayer
                // reports.
                for (MediaPlayer.TrackInfo info : mediaPlayer.getTrackInfo()) {
                    int type = info.getTrackType();
                    String mime = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? "audio/unknown"
                            : type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO ? "video/unknown" : null;
                    groups.add(new TrackGroup(new Format(mime)));
                }
            } catch (Exception ignored) {
                // no track information
            }
        } finally {
            extractor.release();
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    /** As ExoPlayer, the size is told only once the item is prepared and a video surface is set (before its first frame). */
    private void updateVideoSize(int width, int height) {
        if (!prepared || surface == null || width == videoSize.width && height == videoSize.height) return;
        videoSize = new VideoSize(width, height);
        for (Listener l : listeners) {
            l.onVideoSizeChanged(videoSize);
        }
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        for (Listener l : listeners) {
            l.onPlaybackStateChanged(newState);
        }
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
        if (prepared) {
            updateVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    public void play() {
        playWhenReady = true;
        if (prepared && state == STATE_READY && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void setVolume(float volume) {
        // The volume is passed on unchanged; ExoPlayer clamps it to the range 0 to 1 first.
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public long getCurrentPosition() {
        if (prepared) {
            return state == STATE_ENDED ? mediaPlayer.getDuration() : mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : C.TIME_UNSET;
    }

    public boolean isPlaying() {
        return prepared && state == STATE_READY && playWhenReady && mediaPlayer.isPlaying();
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    public int getPlaybackState() {
        return state;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    public void release() {
        releasePlayer();
        listeners.clear();
        state = STATE_IDLE;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        seeking = false;
        trackGroups = TrackGroupArray.EMPTY;
    }
}
