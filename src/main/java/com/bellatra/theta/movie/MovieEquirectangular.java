/*
 * Plays an equirectangular movie through a MediaPlayerWrapper for the picture, and can add one of
 * two extra sound paths: a separate background MediaPlayer, or a 360 audio player paired with a
 * MediaPlayer that plays a WAV file exported from the same movie. Calls move through a fixed
 * sequence: newInstance builds the players and prepares them, onPrepared moves the status to
 * Prepared, and then it autoplays or resumes. PlayerStatus gates start, pause, seekTo and
 * getDuration. updateVolume sends the master volume to exactly one source, chosen by the
 * SoundType. When 360 audio is active it is the master clock, and a Timer posts a runnable every
 * 500 ms to pull the video and WAV players back in line with it. release records where playback
 * stopped, so a later rebuild can recreate every player and continue from that point.
 */
package com.bellatra.theta.movie;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.FileUtil;
import com.pelvilia.utils.Audio360Util;
import com.pelvilia.utils.MediaPlayerWrapper;
import com.pelvilia.utils.Mp4Audio360Info;
import com.bellatra.theta.opengl.util.MathUtil;
import com.bellatra.theta.util.QuaternionDataTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyrito.audioplayer360.KyoeiAudioPlayer;

/**
 * Acts as the prepared and error listener of its own video player, so prepare() and onError drive
 * the status machine shared with the control methods.
 */
public class MovieEquirectangular
        implements PrimeMoviePlayer, MediaPlayerWrapper.OnPreparedListener, MediaPlayerWrapper.OnErrorListener {

    private static final Logger LOG = new Logger(MovieEquirectangular.class.getSimpleName());
    /**
     * Drift in milliseconds that syncMediaplayer tolerates in either direction before it corrects
     * a target player; a lag of 301 ms triggers a correction, a lag of 300 ms does not.
     */
    private final int SYNC_PERMISSION_TIME = 300;

    /**
     * Picks which source updateVolume makes audible: ORIGINAL is the 360 audio player when one
     * exists and otherwise the video's own track, BGM is the separate sound player, MUTE is none,
     * and MONO_3D is the exported WAV player.
     */
    public enum SoundType {
        ORIGINAL,
        BGM,
        MUTE,
        MONO_3D
    }

    public interface OnMovieStartedListener {
        void onMovieStarted(MovieEquirectangular movie);
    }

    /**
     * Read-only lookup from MediaPlayer error and info codes to short labels; unmodifiableMap
     * makes any later put throw.
     */
    private static final Map<Integer, String> MEDIAPLAYER_MESSAGES;

    static {
        Map<Integer, String> map = new HashMap<>();
        map.put(MediaPlayer.MEDIA_ERROR_IO, "IO");
        map.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "Malformed");
        map.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "Not valid for progressive");
        map.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "Server died");
        map.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "Timeout");
        map.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "UNKNOWN");
        map.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "Unsupported");
        map.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "Bad interleaving");
        map.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "Buffering end");
        map.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "Buffering start");
        map.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "Metadata update");
        map.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "Not seekable");
        map.put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "Rendering start");
        map.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "Video track lagging");
        map.put(0, "");

        MEDIAPLAYER_MESSAGES = Collections.unmodifiableMap(map);
    }

    /**
     * URI schemes whose movies prepare() prepares synchronously; every other scheme goes through
     * prepareAsync and the Preparing status.
     */
    private static final Set<String> LOCAL_SCHEMES;

    static {
        Set<String> set = new HashSet<>();
        set.add(ContentResolver.SCHEME_CONTENT);
        set.add(ContentResolver.SCHEME_FILE);

        LOCAL_SCHEMES = Collections.unmodifiableSet(set);
    }

    /**
     * If prepare throws, the half-built instance is released before the exception is rethrown, so
     * its native players are not left open. An exception thrown by the constructor escapes before
     * any instance exists.
     */
    public static MovieEquirectangular newInstance(Context context, Uri movieFile) throws IOException {
        MovieEquirectangular movie = new MovieEquirectangular(context, movieFile);
        try {
            return movie.prepare();
        } catch (IOException e) {
            movie.release();
            throw e;
        }
    }

    /**
     * Lifecycle of the video player: setPlayer gives Initialized or Null, async prepare gives
     * Preparing, onPrepared gives Prepared, start and pause give Started and Paused, and onError
     * gives Error. canPlay holds for Prepared, Started and Paused. canPause holds only for Started
     * and Paused. canPrepare holds only for Stopped.
     */
    private enum PlayerStatus {
        Null(false, false),
        Initialized(false, false),
        Preparing(false, false),
        Prepared(true, false),
        Started(true, true),
        Paused(true, true),
        Stopped(false, false),
        Error(false, false);

        private final boolean play;
        private final boolean pause;

        PlayerStatus(boolean play, boolean pause) {
            this.play = play;
            this.pause = pause;
        }

        public boolean canPlay() {
            return this.play;
        }

        public boolean canPause() {
            return this.pause;
        }

        public boolean canPrepare() {
            return Stopped == this;
        }
    }

    /**
     * A single instance is installed on each new video player by initializePlayer and kept in
     * mListener, so onReachEndPosition can reuse the same completion path.
     */
    private class DefaultListener implements MediaPlayerWrapper.OnCompletionListener,
            MediaPlayerWrapper.OnVideoSizeChangedListener, MediaPlayerWrapper.OnSeekCompleteListener {

        /**
         * The video player's own looping is switched off in onPrepared, so looping happens here.
         * The player is restarted, and then SeekEnforcerTask calls startFromStartPos(0) about 80
         * ms later on the main thread, which honours the trim start instead of returning to zero.
         */
        @Override
        public void onCompletion(MediaPlayerWrapper player) {
            LOG.d("Complete!");
            // With 360 audio, completion is handled by the audio player callbacks.
            if (isAudio360()) {
                return;
            }

            if (isLooping()) {
                LOG.d("onCompletion() was called but isLooping() returned true. Restart the movie.");
                LOG.d("player pos:" + player.getCurrentPosition() + " / " + player.getDuration());

                // mBeforeCompleteTime starts at -1, so the first completion never waits. Two
                // completions 200 ms apart make the second one block its calling thread for 500 ms
                // before it restarts.
                if (mBeforeCompleteTime > 0) {
                    if ((System.currentTimeMillis() - mBeforeCompleteTime) < 500) {

                        // Wait when the previous completion was very recent
                        LOG.d("wait Complete");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mBeforeCompleteTime = System.currentTimeMillis();
                player.start();
                // The task captures the current player field, which is the same object as the
                // callback's player unless a rebuild has swapped it.
                new SeekEnforcerTask(MovieEquirectangular.this.player)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getPlayStartPosition());
            } else {
                // Without looping, the end is only reported; the player is left where it stopped.
                if (completionListener != null) {
                    completionListener.onCompletion(player);
                }
            }
        }


        /**
         * The values stored here back getVideoWidth and getVideoHeight. getCurrentVideoSize asks
         * the live player instead, so the two can differ after a rebuild.
         */
        @Override
        public void onVideoSizeChanged(MediaPlayerWrapper player, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            LOG.d("***** Video size changed " + width + "x" + height);
        }

        /**
         * The client listener is reached here only while DefaultListener is still the seek
         * listener; prepare() installs the client's listener directly on the player when one is
         * set.
         */
        @Override
        public void onSeekComplete(MediaPlayerWrapper player) {
            LOG.d("Seek complete. pos:" + player.getCurrentPosition());
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(player);
            }
        }
    }

    /**
     * fadeoutSound maps the milliseconds left to ten volume levels. At 1000 ms the BGM is at full
     * volume, and each 100 ms less removes one SOUND_FADEOUT_STEP.
     */
    public static final int REMAINING_MSEC_TO_START_SOUND_FADEOUT = 1000;
    private static final float SOUND_FADEOUT_STEP = 0.1f;

    // Volume range of the 360 audio player
    private static final int AUDIO360_VOLUME_MAX = 0;
    /**
     * setKyoeiAudioPlayerVolume maps a linear 0..1 volume onto this range, with full volume at 0.
     */
    private static final int AUDIO360_VOLUME_MIN = -60000;

    /**
     * isUnresolved, rebuild, setUseQuaternion and getQuaternionLabel dereference get() directly,
     * so they expect the context to still be reachable when they are called.
     */
    private final WeakReference<Context> mWeakContext;

    private Uri movieFile;
    /**
     * Null after release, and also for movies with the app's own scheme, because newPlayer creates
     * no player for them. Only rebuild and release swap it, under playerLock.
     */
    private MediaPlayerWrapper player;
    /**
     * Bound to the Looper of the thread that constructs this object. The started listener, the
     * error recovery, the looping restart of 360 audio and each sync pass are posted here.
     */
    private Handler mHandler = new Handler();
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Set only by setSurface and cleared by every setPlayer. A rebuilt player therefore reports
     * isSurfacePreparing until a surface is attached again.
     */
    private boolean surfacePrepared;
    private MediaPlayerWrapper.OnPreparedListener preparedListener;
    private MediaPlayerWrapper.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayerWrapper.OnCompletionListener completionListener;
    private MediaPlayerWrapper.OnErrorListener errorListener;
    /**
     * Shown by rebuild while preparing, and dismissed by onPrepared and release.
     */
    private ProgressDialog loadingIndicator;
    /**
     * Read by both completion handlers to decide between restarting from the play start position
     * and reporting completion.
     */
    private boolean looping;

    @Override
    public void setSurface(Surface surface) {
        MediaPlayerWrapper player = getPlayer();

        if (player != null) {
            player.setSurface(surface);
            surfacePrepared = true;
        }
    }

    @Override
    public Size getCurrentVideoSize() {
        MediaPlayerWrapper player = getPlayer();
        return player != null ? new Size(player.getVideoWidth(), player.getVideoHeight()) : null;
    }

    /**
     * Movies with the app scheme always count as valid. Any other movie needs a 2:1 frame, so
     * 3840x1920 passes and 1920x1080 fails.
     */
    public boolean isValid() {
        MediaPlayerWrapper player = getPlayer();
        return (isUnresolved())
                || (player != null && player.getVideoWidth() == (player.getVideoHeight() * 2));
    }

    @Override
    public boolean isSurfacePreparing() {
        MediaPlayerWrapper player = getPlayer();
        // True only while a player exists and no surface has been given to it since the last
        // setPlayer.
        return !surfacePrepared && player != null;
    }

    /**
     * A URI whose scheme matches the app scheme string gets no video player, so many methods here
     * return early or report defaults for it.
     */
    public boolean isUnresolved() {
        return mWeakContext.get().getString(R.string.app_scheme).equals(movieFile.getScheme());
    }

    public boolean isPrepared() {
        return status.canPlay();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Source of the BGM player. It is read only when rebuild recreates the players, and
     * setSoundSourceType clears it for every type except BGM.
     */
    private Uri soundFile = null;
    /**
     * Point in the BGM that matches the movie's play start. seekTo and startFromStartPos offset
     * from it, and SoundCompletionListener loops back to it.
     */
    private int soundStartPositionMsec = 0;
    private SoundType soundSourceType = SoundType.ORIGINAL;
    private MediaPlayer soundPlayer = null;

    // Audio 360
    private Audio360Player mKyoeiAudioPlayer = null;
    /**
     * Shared by the 360 audio player and onReachEndPosition, which calls its onCompletion
     * directly. release clears it to null.
     */
    private KyoeiAudioPlayer.PlayerCallbacks mKyoeiAudioPlayerCallbacks;
    /**
     * Set from the movie's metadata in the constructor, and cleared when the 360 player rejects
     * the data source, so later rebuilds do not try again.
     */
    private boolean mIsAudio360 = false;
    /**
     * Plays the WAV exported from the movie and is the audible source for MONO_3D. After
     * initKyoeiAudioPlayer returns, a non-null 360 player always comes with this player too, which
     * start, pause and seekTo rely on.
     */
    private MediaPlayer mKyoeiWavPlayer = null;
    /**
     * Temporary file in the app cache that holds the exported audio. release deletes it.
     */
    private File mKyoeiWavFile = null;

    /**
     * The last volumes applied to the three players. They are kept only for the log line in
     * updateVolume.
     */
    private float mPlayerVolume = 1.0f;
    private int mKyoeiAudioPlayerVolume = 0;
    private float mKyoeiWavPlayerVolume = 1.0f;

    /**
     * Master volume chosen by the user. updateVolume gives it to one source and sets every other
     * source to zero.
     */
    private float mVolume = 1.0f;

    /**
     * Three shorts per sample (roll, pitch, combo) at 30 samples per second, read by
     * calcAudio360TopBottomCorrection. It is only assigned when the 360 player exists.
     */
    private short[] mAudio360TopBottomCorrectionTable;
    private float mAudio360TopBottomCorrectionRoll = 0.0f;
    private float mAudio360TopBottomCorrectionPitch = 0.0f;
    /**
     * Present only when the metadata carries a quaternion and the zenith is not already adjusted.
     * isQuaternionTable and getQuaternionDataTable read it.
     */
    private float[] mAudio360QuaternionTable;
    /**
     * Whether zenith correction is applied. It starts from the saved preference and is written
     * back by setUseQuaternion.
     */
    private boolean mIsCheckQuaternion = false;
    /**
     * Wall-clock time of the last looping restart, shared by both completion paths so that
     * restarts closer together than 500 ms are throttled.
     */
    private long mBeforeCompleteTime = -1;
    private String mThetaModel;

    /**
     * MONO_3D falls back to ORIGINAL when there is no WAV player. The log shows the requested
     * type, not the type actually used.
     */
    public void setSoundSourceType(SoundType soundType) {
        soundSourceType = soundType;

        // MONO_3D is only available when the wav player exists
        if (SoundType.MONO_3D.equals(soundSourceType)) {
            if (null == mKyoeiWavPlayer) {
                soundSourceType = SoundType.ORIGINAL;
            }
        }

        LOG.d("setSoundSourceType():" + soundType);

        // Every type except BGM releases the BGM player and forgets soundFile. Going back to BGM
        // later needs setSoundSource followed by release and rebuild.
        switch (soundSourceType) {
            case ORIGINAL:
                if (soundPlayer != null) {
                    soundPlayer.release();
                    soundPlayer = null;
                    soundFile = null;
                }
                break;
            case BGM:
                if (soundPlayer != null) {
                    soundPlayer.setVolume(mVolume, mVolume);
                }
                break;
            case MUTE:
                if (soundPlayer != null) {
                    soundPlayer.release();
                    soundPlayer = null;
                    soundFile = null;
                }
                break;
            case MONO_3D:
                if (soundPlayer != null) {
                    soundPlayer.release();
                    soundPlayer = null;
                    soundFile = null;
                }
                break;
            default:
                if (soundPlayer != null) {
                    soundPlayer.release();
                    soundPlayer = null;
                    soundFile = null;
                }
                break;

        }

        updateVolume(soundSourceType);
    }

    /**
     * Exactly one source receives mVolume. For ORIGINAL it is the 360 player if present, otherwise
     * the video. For BGM it is the sound player, for MONO_3D the WAV player, and for MUTE nothing.
     * Because of this, BGM with no sound player leaves everything silent.
     */
    private void updateVolume(SoundType soundType) {

        switch (soundType) {
            case ORIGINAL:
            default:
                if (mKyoeiAudioPlayer != null) {
                    setPlayerVolume(0.0f);
                    setKyoeiAudioPlayerVolume(mVolume);
                    setKyoeiWavPlayerVolume(0.0f);
                } else {
                    setPlayerVolume(mVolume);
                }
                if (soundPlayer != null) {
                    soundPlayer.setVolume(0.0f, 0.0f);
                }

                break;
            case BGM:
                setPlayerVolume(0.0f);
                if (mKyoeiAudioPlayer != null) {
                    setKyoeiAudioPlayerVolume(0.0f);
                    setKyoeiWavPlayerVolume(0.0f);
                }
                if (soundPlayer != null) {
                    soundPlayer.setVolume(mVolume, mVolume);
                }
                break;
            case MUTE:
                setPlayerVolume(0.0f);
                if (mKyoeiAudioPlayer != null) {
                    setKyoeiAudioPlayerVolume(0.0f);
                    setKyoeiWavPlayerVolume(0.0f);
                }
                if (soundPlayer != null) {
                    soundPlayer.setVolume(0.0f, 0.0f);
                }
                break;
            case MONO_3D:
                setPlayerVolume(0.0f);
                if (mKyoeiAudioPlayer != null) {
                    setKyoeiAudioPlayerVolume(0.0f);
                    setKyoeiWavPlayerVolume(mVolume);
                }
                if (soundPlayer != null) {
                    soundPlayer.setVolume(0.0f, 0.0f);
                }

                break;
        }

        LOG.d(String.format("updateVolume player:%f 3D:%d Mono:%f", mPlayerVolume, mKyoeiAudioPlayerVolume, mKyoeiWavPlayerVolume));
    }

    /**
     * Silences every source without changing soundSourceType. The next start or setVolume calls
     * updateVolume with the stored type and restores the routing.
     */
    public void setAllMute() {
        updateVolume(SoundType.MUTE);
    }

    public SoundType getSoundSourceType() {
        return soundSourceType;
    }

    /**
     * Only stores the source. The BGM player is built by rebuild, and only when the video player
     * was released.
     */
    public void setSoundSource(Uri sound, int startPositionMsec) throws IOException {
        soundFile = sound;
        soundStartPositionMsec = startPositionMsec;
    }

    public void setOnPreparedListener(MediaPlayerWrapper.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnSeekCompleteListener(MediaPlayerWrapper.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    public void setOnCompletionListener(MediaPlayerWrapper.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnErrorListener(MediaPlayerWrapper.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Trim window in movie milliseconds. An end of 0 is replaced by the duration in onPrepared,
     * and with 360 audio the constructor sets it from the audio duration instead.
     */
    private int startPositionMsec, endPositionMsec;

    /**
     * A cut removes the span between these two positions from the timeline. -1 means no cut, and
     * isCut checks only the start.
     */
    private int cutStartMsec = -1, cutEndMsec = -1;

    /**
     * true until release captures a resume state. The next onPrepared then seeks to the saved
     * position instead of restarting from the play start.
     */
    private boolean autoplay = true;

    /**
     * Does nothing unless the status can play. With 360 audio, the audio and WAV players are first
     * moved to the video's position. Their started callback, onAudioPlayerStarted, notifies the
     * started listener later, so that happens here only without 360 audio.
     */
    public void start() {
        LOG.d("start()");
        if (status.canPlay()) {
            player.start();
            status = PlayerStatus.Started;

            if (soundPlayer != null) {
                soundPlayer.start();
            }

            if (mKyoeiAudioPlayer != null) {
                int posi = player.getCurrentPosition();
                mKyoeiAudioPlayer.seekTo(posi);
                mKyoeiAudioPlayer.start();
                mKyoeiWavPlayer.seekTo(posi);
                mKyoeiWavPlayer.start();
                LOG.d("mKyoeiWavPlayer.isPlaying()=" + mKyoeiWavPlayer.isPlaying());
            } else if (mOnMovieStartedListener != null){
                //Audio 360の場合は、onAudioPlayerStartedで呼ばれるのでここでは呼ばない
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnMovieStartedListener.onMovieStarted(MovieEquirectangular.this);
                    }
                });
            }
            // Reapplies the routing for the stored sound type, which also undoes a previous
            // setAllMute.
            updateVolume(soundSourceType);
        }
    }

    /**
     * Clears any resume state so a later release or prepare cannot pull playback back to an old
     * position. The BGM position wraps over the part after soundStartPositionMsec. With a 60000 ms
     * BGM, a start of 10000 and an offset of 75000, it seeks to 10000 + 25000 = 35000. The BGM
     * must be longer than soundStartPositionMsec, or the modulo divides by zero.
     */
    public void startFromStartPos(int offsetMsec) {
        int position = getPlayStartPosition();
        LOG.d("startFromStartPos() " + position + " + " + offsetMsec);
        resetResumePosition();
        if (status.canPlay()) {
            player.seekTo(position + offsetMsec);
            if (soundPlayer != null) {
                // A false fade restores the full BGM volume and schedules a reapply of the routing
                // 80 ms later.
                fadeoutSound(false, 0);
                int duration = soundPlayer.getDuration();
                soundPlayer.seekTo(soundStartPositionMsec +
                        ((offsetMsec) % (duration - soundStartPositionMsec)));
            }
            if (mKyoeiAudioPlayer != null) {
                LOG.d("mKyoeiWavPlayer before pos:" + mKyoeiWavPlayer.getCurrentPosition() + " / " + mKyoeiWavPlayer.getDuration());
                // seekTo for audioPlayer before start
                mKyoeiAudioPlayer.seekTo(position + offsetMsec);
                // only start wav player, is started together with mKyoeiAudioPlayer in start() method
                if (mKyoeiWavPlayer != null) {
                    // The WAV player is started before it seeks, and start() below moves it and
                    // the 360 player once more to the video's current position.
                    mKyoeiWavPlayer.start();
                }
                mKyoeiWavPlayer.seekTo(position + offsetMsec);
                LOG.d("mKyoeiWavPlayer after  pos:" + mKyoeiWavPlayer.getCurrentPosition() + " / " + mKyoeiWavPlayer.getDuration());
            }
            start();
        }
    }

    /**
     * Called when playback reaches the end position. It pauses and then goes through the same
     * completion path as a natural end, so looping restarts work for trimmed movies too. The
     * non-360 branch needs mListener, which only exists once a video player was created.
     */
    public void onReachEndPosition() {
        LOG.d("onReachEndPosition()");
        pause();
        if (isAudio360()) {
            mKyoeiAudioPlayerCallbacks.onCompletion();
        } else {
            mListener.onCompletion(getPlayer());
        }
    }

    /**
     * Outside Started and Paused this does nothing. Otherwise every running source is paused
     * together, so a later start resumes them all.
     */
    public void pause() throws IllegalStateException {
        LOG.d("pause()");
        if (status.canPause()) {
            player.pause();
            status = PlayerStatus.Paused;

            if (soundPlayer != null) {
                soundPlayer.pause();
            }

            if (mKyoeiAudioPlayer != null) {
                mKyoeiAudioPlayer.pause();
                mKyoeiWavPlayer.pause();
            }

        }
    }

    /**
     * msec is a raw movie position. The BGM seeks to soundStart + (msec - start); with soundStart
     * 2000, start 1000 and msec 4000 that is 5000. In cut mode, past the cut start, the removed
     * span is skipped: a cut of 3000..5000, soundStart 0 and msec 6000 give 3000 + 1000 = 4000.
     */
    public void seekTo(int msec) {
        LOG.d("seekTo() " + msec);
        if (status.canPlay()) {
            player.seekTo(msec);

            if (soundPlayer != null) {
                int soundSeek = soundStartPositionMsec + (msec - startPositionMsec);
                if (isCut() && msec > cutStartMsec) {
                    soundSeek = soundStartPositionMsec + cutStartMsec + (msec - cutEndMsec);
                }
                soundPlayer.seekTo(soundSeek);
            }

            if (mKyoeiAudioPlayer != null) {
                mKyoeiAudioPlayer.seekTo(msec);
                mKyoeiWavPlayer.seekTo(msec);
            }
        }
    }

    public int getStartPosition() {
        return startPositionMsec;
    }

    public void setStartPosition(int startPositionMsec) {
        this.startPositionMsec = startPositionMsec;
    }

    public int getEndPosition() {
        return endPositionMsec;
    }

    public void setEndPosition(int endPositionMsec) {
        this.endPositionMsec = endPositionMsec;
    }

    public int getSoundStartPosition() {
        return soundStartPositionMsec;
    }

    public void setSoundStartPosition(int soundStartPositionMsec) {
        this.soundStartPositionMsec = soundStartPositionMsec;
    }

    public int getCutStartPosition() {
        return cutStartMsec;
    }

    public void setCutStartPosition(int startTime) {
        cutStartMsec = startTime;
    }

    public int getCutEndPosition() {
        return cutEndMsec;
    }

    public void setCutEndPosition(int endTime) {
        cutEndMsec = endTime;
    }

    /**
     * Switches to cut mode and widens the trim to the whole movie. getDuration returns -1 before
     * the movie is prepared, so this belongs after onPrepared.
     */
    public void setCutPosition(int startTime, int endTime) {
        cutStartMsec = startTime;
        cutEndMsec = endTime;
        startPositionMsec = 0;
        endPositionMsec = getDuration();
    }

    /**
     * Switches to trim mode. Setting both cut ends to -1 makes isCut false again.
     */
    public void setTrimPosition(int startPosition, int endPosition) {
        startPositionMsec = startPosition;
        endPositionMsec = endPosition;
        cutStartMsec = -1;
        cutEndMsec = -1;
    }

    /**
     * Only the cut start decides the mode, so setCutStartPosition alone already turns cut mode on.
     */
    public boolean isCut() {
        return cutStartMsec >= 0;
    }

    /**
     * In cut mode the result is the movie length minus the removed span. With a duration of 10000
     * and a cut of 3000..5000, end is 13000, start is 5000, and the result is 8000.
     */
    public int getPlayDuration() {
        int end = endPositionMsec, start = startPositionMsec;
        if (isCut()) {
            end = cutStartMsec + getDuration();
            start = cutEndMsec;
        }
        return end - start;
    }

    /**
     * Cut mode always plays from 0, because its trim spans the whole movie.
     */
    public int getPlayStartPosition() {
        if (isCut()) {
            return 0;
        } else {
            return startPositionMsec;
        }
    }

    /**
     * remaining is the time left in milliseconds. lv = 10 - remaining / 100 with integer division,
     * so 1000 gives full volume, 700 gives 70 percent of mVolume and 0 gives silence. Values
     * outside 0..1000 are not clamped, so 1500 gives 150 percent.
     */
    public void fadeoutSound(boolean fadeout, int remaining) {
        if (soundPlayer != null) {
            if (fadeout) {
                int lv = 10 - remaining / 100;
                float volume = mVolume * (1 - lv * SOUND_FADEOUT_STEP);
                soundPlayer.setVolume(volume, volume);
            } else {
                soundPlayer.setVolume(mVolume, mVolume);
                // The task reapplies updateVolume 80 ms later, so with a sound type other than BGM
                // the sound player just raised here is muted again.
                new VolumeUpEnforcerTask(soundPlayer)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        autoplay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoplay;
    }

    public void rebuild() throws IOException {
        rebuild(true);
    }

    /**
     * Under playerLock, a released player is rebuilt together with its 360 audio and BGM
     * companions. Preparing is needed only when a video player came out, so movies with the app
     * scheme are never prepared. An existing player is prepared again only from Stopped. prepare
     * runs outside the lock.
     */
    public void rebuild(boolean show) throws IOException {
        LOG.d("rebuild()");
        boolean needPrepare;
        synchronized (playerLock) {
            if (player == null) {
                Context context = mWeakContext.get();
                setPlayer(newPlayer(context, movieFile));
                // Stays true across release, so each rebuild recreates the 360 player and exports
                // the WAV file again.
                if (mIsAudio360) {
                    initKyoeiAudioPlayer(context, movieFile);
                }
                needPrepare = player != null;

                if (soundFile != null) {
                    SoundCompletionListener listener = new SoundCompletionListener();
                    soundPlayer = newSoundPlayer(context, soundFile, listener);
                }
            } else {
                needPrepare = status.canPrepare();
            }
        }
        if (needPrepare) {
            if (show && (loadingIndicator != null) && !loadingIndicator.isShowing()) {
                loadingIndicator.show();
            }
            prepare();
        }
    }

    /**
     * The player is detached under the lock, and setPlayer sets the status to Null. The native
     * release happens afterwards, outside the lock.
     */
    public void release() {
        LOG.i("release()");
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        final MediaPlayerWrapper player;
        final boolean isPlayable;
        synchronized (playerLock) {
            player = this.player;
            isPlayable = status.canPlay();
            setPlayer(null);
        }
        if (player != null) {
            // Only a playable player has a meaningful position. Saving it, and turning autoplay
            // off, makes the next onPrepared seek here and restart only if the movie was playing.
            if (isPlayable) {
                LOG.d("release() set autoplay to " + player.isPlaying() +
                        " current position " + player.getCurrentPosition());
                mResumePosition = player.getCurrentPosition();
                mPlaying = player.isPlaying();
                autoplay = false;
            }
            player.release();
        }
        // soundFile is kept, so the next rebuild recreates the BGM player, while the WAV player
        // and its temporary file are thrown away with the 360 player.
        if (mKyoeiAudioPlayer != null) {
            mKyoeiAudioPlayer.release();
            mKyoeiAudioPlayer.setCallbacks(mKyoeiAudioPlayerCallbacks = null);
            mKyoeiAudioPlayer = null;

            if (mKyoeiWavPlayer != null) {
                mKyoeiWavPlayer.release();
                mKyoeiWavPlayer = null;
                if (mKyoeiWavFile.exists()) {
                    mKyoeiWavFile.delete();
                }
                mKyoeiWavFile = null;
            }
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
                mSyncTimer = null;
            }
        }
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    /**
     * Also true for a movie with the app scheme, which never had a player.
     */
    public boolean isReleased() {
        return getPlayer() == null;
    }

    @Override
    public int getCurrentPosition() {
        if (mKyoeiAudioPlayer == null) {
            MediaPlayerWrapper player = getPlayer();
            return player != null ? player.getCurrentPosition() : 0;
        } else {
            return mKyoeiAudioPlayer.getCurrentPosition();
        }
    }

    @Override
    public int getCurrentPlayPosition() {
        int pos = getCurrentPosition();
        if (isCut()) {
            if (pos <= cutStartMsec) {
                return pos;
            }
            return cutStartMsec + (pos - cutEndMsec);
        }
        return pos - startPositionMsec;
    }

    /**
     * -1 whenever the status cannot play, which covers the time before onPrepared, after release
     * and after an error. With 360 audio the audio duration is used.
     */
    public int getDuration() {
        if (status.canPlay()) {
            if (mKyoeiAudioPlayer == null) {
                return player.getDuration();
            } else {
                return mKyoeiAudioPlayer.getDuration();
            }
        } else {
            return -1;
        }
    }

    public boolean isPlaying() {
        MediaPlayerWrapper player = getPlayer();
        return (player != null) && player.isPlaying();
    }

    /**
     * -1 means there is nothing to resume. release sets it, and resetResumePosition clears it
     * after onPrepared has used it.
     */
    private int mResumePosition = -1;
    private boolean mPlaying = false;

    public void resetResumePosition() {
        mResumePosition = -1;
        mPlaying = false;
    }

    /**
     * A missing position (-1), or one before the trim start, falls back to the play start
     * position.
     */
    private int getResumePosition() {
        return Math.max(getPlayStartPosition(), mResumePosition);
    }

    /**
     * An indicator given after the movie is prepared is dismissed at once, because onPrepared,
     * which would dismiss it, has already run.
     */
    public void setLoadingIndicator(ProgressDialog indicator) {
        if (status.canPlay() && indicator != null) {
            indicator.dismiss();
        }
        loadingIndicator = indicator;
    }

    @Override
    public void onError(MediaPlayerWrapper player, int what, String errorMessage) {
        LOG.w("Error happened: " + what + " " + errorMessage);
        if (what == 4003 && player.isSeeking()) {
            mHandler.post(()->{
                    try {
                        release();
                        rebuild(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = PlayerStatus.Error;
                        if (errorListener != null) {
                            errorListener.onError(player, what, errorMessage);
                        }
                    }
            });
            return;
        }

        // The Error status makes start, pause, seekTo and getDuration do nothing until a rebuild.
        status = PlayerStatus.Error;
        if (errorListener != null) {
            errorListener.onError(player, what, errorMessage);
        }
    }

    @Override
    public void onPrepared(MediaPlayerWrapper player) {
        LOG.d("Movie is prepared. AutoPlay: " + autoplay);
        status = PlayerStatus.Prepared;
        player.setLooping(false);

        if (endPositionMsec == 0) {
            endPositionMsec = player.getDuration();
        }

        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(player);
        }
        if (autoplay) {
            startFromStartPos(0);
        } else {
            seekTo(getResumePosition());
            if (mResumePosition >= 0 && mPlaying) {
                start();
            }
        }

        // Reapplies the sound routing after playback has begun. For types other than BGM this also
        // releases the BGM player.
        setSoundSourceType(soundSourceType);
        resetResumePosition();

        if (mKyoeiAudioPlayer != null) {
            // the 360 audio player outputs the sound
            setPlayerVolume(0.0f);
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * A null URI throws IOException, and a URI with the app scheme yields no player. If
     * setDataSource fails, the new wrapper is released before the exception is rethrown.
     */
    private MediaPlayerWrapper newPlayer(
            Context context, Uri movieFile) throws IOException {
        if (movieFile == null) {
            throw LOG.d("No URI specified.", new IOException("No movie file."));
        }
        if (context.getString(R.string.app_scheme).equals(movieFile.getScheme())) {
            return null;
        }
        MediaPlayerWrapper player = new MediaPlayerWrapper(context);
        try {
            player.setDataSource(context, movieFile);
        } catch (IOException e) {
            player.release();
            throw e;
        }
        initializePlayer(player);

        return player;
    }

    /**
     * A non-zero result from setDataSource means the movie has no 360 audio, and the flag is
     * cleared. Any later failure to create, export or open the WAV file releases the 360 player
     * again, so it is kept only together with a WAV player.
     */
    private void initKyoeiAudioPlayer(Context context, Uri movieFile) {
        mKyoeiAudioPlayer = new Audio360Player(context);
        if (mKyoeiAudioPlayer.setDataSource(context, movieFile) != 0) {
            mKyoeiAudioPlayer = null;
            mIsAudio360 = false;
            LOG.i("not 3D Audio:" + this.movieFile);
            return;
        } else {
            LOG.i("3D Audio:" + this.movieFile);
        }

        // Lives on the 360 player and is also called by onReachEndPosition. Either way it stops
        // the sync timer before deciding whether to loop.
        mKyoeiAudioPlayerCallbacks = new KyoeiAudioPlayer.PlayerCallbacks() {
            @Override
            public void onCompletion() {
                LOG.d("KyoeiAudioPlayer.PlayerCallbacks.onCompletion()");
                if (mSyncTimer != null) {
                    mSyncTimer.cancel();
                    mSyncTimer = null;
                }

                if (player == null) {
                    return;
                }

                // The video is paused at once. The rest of the restart runs on the handler, where
                // the 360 player is stopped and the WAV player rewound, and then SeekEnforcerTask
                // restarts everything from the play start.
                if (isLooping()) {
                    LOG.d("onCompletion() was called but isLooping() returned true. Restart the movie.");
                    LOG.d("player pos:" + player.getCurrentPosition() + " / " + player.getDuration());
                    player.pause();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mKyoeiAudioPlayer == null) {
                                return;
                            }
                            mKyoeiAudioPlayer.stop();
                            mKyoeiWavPlayer.pause();
                            mKyoeiWavPlayer.seekTo(0);

                            // The same 500 ms throttle as in DefaultListener, shared through
                            // mBeforeCompleteTime. It blocks the handler thread while it waits.
                            if (mBeforeCompleteTime > 0) {
                                if ((System.currentTimeMillis() - mBeforeCompleteTime) < 500) {

                                    // Wait when the previous completion was very recent
                                    LOG.d("wait Complete");
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            mBeforeCompleteTime = System.currentTimeMillis();

                            // release may have run while this runnable was queued, so the player
                            // is checked again.
                            if (player == null) {
                                return;
                            }
                            // start and pause the video player, then restart from the start position
                            player.start();
                            player.pause();

                            new SeekEnforcerTask(MovieEquirectangular.this.player)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getPlayStartPosition());
                        }
                    });
                } else {
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                }
            }

            @Override
            public void onAudioPlayerStarted() {
                LOG.d("KyoeiAudioPlayer.PlayerCallbacks.onAudioPlayerStarted()");

                // The video is moved 150 ms ahead of the audio position. Audio at 4000 puts the
                // video at 4150.
                if ((player != null) && PlayerStatus.Started.equals(status)) {
                    if (mKyoeiAudioPlayer.getCurrentPosition() != player.getCurrentPosition()) {
                        player.seekTo(mKyoeiAudioPlayer.getCurrentPosition() + 150);
                    }
                    LOG.d(String.format("  CurrentPosition player:%d kyoei:%d",
                            player.getCurrentPosition(), mKyoeiAudioPlayer.getCurrentPosition()));
                }

                // Posts the sync runnable every 500 ms, starting 500 ms from now, so the
                // correction itself runs on the handler thread and not on the Timer thread.
                mSyncTimer = new Timer();
                mSyncTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.post(mAudio360Sync);
                            }
                        }, 500, 500);

                if (mOnMovieStartedListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnMovieStartedListener.onMovieStarted(MovieEquirectangular.this);
                        }
                    });
                }
            }

            // Stopping the 360 player ends the periodic sync, so no corrections run while it is
            // idle.
            @Override
            public void onAudioPlayerStopped() {
                LOG.d("KyoeiAudioPlayer.PlayerCallbacks.onAudioPlayerStopped()");
                if (mSyncTimer != null) {
                    mSyncTimer.cancel();
                    mSyncTimer = null;
                }
            }
        };
        mKyoeiAudioPlayer.setCallbacks(mKyoeiAudioPlayerCallbacks);

        // 音源をwavに変換して保存
        try {
            mKyoeiWavFile = File.createTempFile("audio3D", ".WAV", FileUtil.getCacheTempDir(context));
        } catch (IOException e) {
            e.printStackTrace();
            mKyoeiWavFile = null;
            mKyoeiAudioPlayer.release();
            mKyoeiAudioPlayer = null;
            return;
        }
        // The WAV player is only created, not prepared, here. prepare() prepares it together with
        // the video player.
        if (Audio360Util.exortWavFrom360Mp4(context, movieFile, mKyoeiWavFile.getAbsolutePath())) {
            mKyoeiWavPlayer = new MediaPlayer();
            try {
                mKyoeiWavPlayer.setDataSource(context, Uri.fromFile(mKyoeiWavFile));
                mKyoeiWavPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // If the WAV player ends while the video is still Started, it rejoins at the
                    // 360 player's position, and the routing is applied again to its new run.
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        LOG.d("mKyoeiWavPlayer onCompletion()");
                        if ((mKyoeiWavPlayer != null) && PlayerStatus.Started.equals(status)) {
                            mKyoeiWavPlayer.seekTo(mKyoeiAudioPlayer.getCurrentPosition());
                            mKyoeiWavPlayer.start();
                            updateVolume(soundSourceType);
                        }
                        LOG.d("    mKyoeiWavPlayer pos:" + mKyoeiWavPlayer.getCurrentPosition() + " / " + mKyoeiWavPlayer.getDuration());
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                mKyoeiWavFile.delete();
                mKyoeiWavFile = null;
                mKyoeiAudioPlayer.release();
                mKyoeiAudioPlayer.setCallbacks(null);
                mKyoeiAudioPlayer = null;
            }
        } else {
            LOG.d("Error. can not export wav file.");
            mKyoeiWavFile.delete();
            mKyoeiWavFile = null;
            mKyoeiAudioPlayer.release();
            mKyoeiAudioPlayer.setCallbacks(null);
            mKyoeiAudioPlayer = null;
        }
    }

    /**
     * When the enable_obb resource flag is set, non-content URIs are opened by path through a file
     * descriptor, which MediaPlayer allows to be closed once setDataSource returns. The player
     * does not loop itself; SoundCompletionListener restarts it.
     */
    private static MediaPlayer newSoundPlayer(
            Context context, Uri soundFile, SoundCompletionListener completionListener) throws IOException {
        MediaPlayer player = new MediaPlayer();

        Resources resources = context.getResources();
        if (resources.getBoolean(R.bool.enable_obb)) {
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(soundFile.getScheme())) {
                player.setDataSource(context, soundFile);
            } else {
                File inputFile = new File(soundFile.getPath());
                FileInputStream fis = new FileInputStream(inputFile);
                try {
                    player.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
        } else {
            player.setDataSource(context, soundFile);
        }
        player.setLooping(false);
        player.setOnCompletionListener(completionListener);

        return player;
    }

    /**
     * The same DefaultListener is stored in mListener and serves completion, size changes and seek
     * completion.
     */
    private void initializePlayer(MediaPlayerWrapper player) {
        LOG.i("Initialize MediaPlayer " + player.hashCode());
        player.setOnCompletionListener(mListener = new DefaultListener());
        player.setOnVideoSizeChangedListener(mListener);
        player.setOnSeekCompleteListener(mListener);
    }

    private static String toMessage(int what, int extra) {
        String whatMessage = MEDIAPLAYER_MESSAGES.get(what);
        whatMessage = (whatMessage != null) ? whatMessage : ("what: " + what);

        String extraMessage = MEDIAPLAYER_MESSAGES.get(extra);
        extraMessage = (extraMessage != null) ? extraMessage : ("extra: " + extra);

        return java.lang.String.format("%s, %s", whatMessage, extraMessage);
    }

    /**
     * newPlayer runs first, so a bad URI throws before any field is set. player is assigned
     * directly and not through setPlayer, so the status stays Null until prepare or onPrepared
     * changes it.
     */
    private MovieEquirectangular(Context context, Uri movieFile) throws IOException {
        MediaPlayerWrapper player = newPlayer(context, movieFile);

        mWeakContext = new WeakReference<>(context);

        this.movieFile = movieFile;
        this.player = player;

        // Audio 360
        Mp4Audio360Info audio360Info = new Mp4Audio360Info();
        Audio360Util.get360AudioInfo(context, movieFile, audio360Info);
        mIsAudio360 = audio360Info.hasAudio360;
        LOG.i(String.format("3D Audio: %b", audio360Info.hasAudio360));

        boolean isAdjZenith = audio360Info.mIsAdjZenith;
        mThetaModel = audio360Info.mModel;

        if (mIsAudio360) {
            initKyoeiAudioPlayer(context, movieFile);
        }
        // Quaternion
        if ((audio360Info.mQuaternion != null) && !isAdjZenith) {
            mAudio360QuaternionTable = audio360Info.mQuaternion;
            // 以前に 補正をONにしているときは即適用
            SharedPreferences prefs = mWeakContext.get().getApplicationContext().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            boolean defaultCheck = prefs.getBoolean("defaultZenithKey", true);
            if (defaultCheck) {
                mIsCheckQuaternion = true;
            }
            LOG.d(String.format("isAdjZenith  exif:%b def:%b set:%b", isAdjZenith, defaultCheck, mIsCheckQuaternion));
        }

        // TopBottom and Volume
        if (mKyoeiAudioPlayer != null) {
            mAudio360TopBottomCorrectionTable = audio360Info.mTopBottomCorrection;
            setPlayerVolume(0.0f);
            endPositionMsec = mKyoeiAudioPlayer.getDuration();
        }
    }

    /**
     * Does nothing for a movie without a video player, but still returns this. Local movies
     * prepare the video, BGM and WAV players synchronously. Other movies set Preparing and prepare
     * each of them asynchronously.
     */
    private MovieEquirectangular prepare() throws IOException {
        MediaPlayerWrapper player = getPlayer();

        if (player != null) {
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            // A client seek listener replaces DefaultListener on the player, so DefaultListener no
            // longer logs or forwards seek completions.
            if (seekCompleteListener != null) {
                player.setOnSeekCompleteListener(seekCompleteListener);
            }
            if (LOCAL_SCHEMES.contains(movieFile.getScheme())) {
                // Local files are prepared synchronously
                player.prepare();
                LOG.d("#prepare " + movieFile);
                if (soundPlayer != null) {
                    soundPlayer.prepare();
                }

                // Audio360が有効の時のみ
                if (mKyoeiWavPlayer != null) {
                    mKyoeiWavPlayer.prepare();
                }
            } else {
                LOG.d("#prepareAsync " + movieFile);

                status = PlayerStatus.Preparing;
                player.prepareAsync();
                if (soundPlayer != null) {
                    soundPlayer.prepareAsync();
                }
                // Audio360が有効の時のみ
                if (mKyoeiWavPlayer != null) {
                    mKyoeiWavPlayer.prepareAsync();
                }
            }
        }
        return this;
    }

    /**
     * Guards only the player swaps in rebuild and release. Every other method reads player without
     * it.
     */
    private final Object playerLock = new Object();
    private PlayerStatus status = PlayerStatus.Null;

    private MediaPlayerWrapper getPlayer() {
        return player;
    }

    /**
     * Every swap resets the status and forces a surface to be set again.
     */
    private void setPlayer(MediaPlayerWrapper player) {
        status = player != null ? PlayerStatus.Initialized : PlayerStatus.Null;
        surfacePrepared = false;

        this.player = player;
    }

    public boolean hasAudioTrack() {
        if (player == null) {
            return false;
        }
        return player.hasAudioTrack();
    }

    @Override
    public void setDirection(float pitchDegree, float yawDegree) {

        if (mKyoeiAudioPlayer == null) {
            return;
        }

        // 音声再生中のみ
        if (!mKyoeiAudioPlayer.isPlaying()) {
            return;
        }

        calcAudio360TopBottomCorrection(mKyoeiAudioPlayer.getCurrentPosition());

        float rollValue = -mAudio360TopBottomCorrectionRoll;

        // The yaw is folded into -180..180 and then negated, so a yaw that in360Degree returns as
        // 270 becomes -90 and is sent as 90.
        float wrapYawDegree = (float) MathUtil.in360Degree(yawDegree);
        if (wrapYawDegree > 180f) {
            wrapYawDegree -= 360f;
        }
        float muteiYawDegree = wrapYawDegree * -1;
        // The pitch correction is added before folding, so a wrapped pitch of 350 with no
        // correction becomes -10 and is sent as 10.
        float pitchValue = ((float) MathUtil.in360Degree(pitchDegree)) + mAudio360TopBottomCorrectionPitch;

        if (pitchValue > 180f) {
            pitchValue -= 360f;
        }

        pitchValue *= -1;

        mKyoeiAudioPlayer.setDirection(0.0f, 0.0f, rollValue, pitchValue, muteiYawDegree);
    }

    public boolean isAudio360() {
        return mIsAudio360;
    }

    public String getThetaModel() {
        return mThetaModel;
    }

    /**
     * The value is recorded even when no player exists, so the log in updateVolume shows the
     * requested level.
     */
    private void setPlayerVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
        mPlayerVolume = volume;
    }

    /**
     * Inputs outside 0..1 are not clamped: 1.5 gives 30000, which is above AUDIO360_VOLUME_MAX.
     */
    private void setKyoeiAudioPlayerVolume(float volume) {
        // 可変幅は 0 - (-60000)のみ。よって、 volume 1.0f -> 0 、 0.5f -> -30000, 0.0f -> -60000 に変換
        mKyoeiAudioPlayerVolume = (int) (volume * -AUDIO360_VOLUME_MIN) + AUDIO360_VOLUME_MIN;
        if (mKyoeiAudioPlayer != null) {
            mKyoeiAudioPlayer.setVolume(mKyoeiAudioPlayerVolume, mKyoeiAudioPlayerVolume);
        }
    }

    private void setKyoeiWavPlayerVolume(float volume) {
        if (mKyoeiWavPlayer != null) {
            mKyoeiWavPlayer.setVolume(volume, volume);
        }
        mKyoeiWavPlayerVolume = volume;
    }

    /**
     * Applies at once through the current sound routing, so only the audible source changes level.
     */
    public void setVolume(float volume) {

        mVolume = volume;
        updateVolume(soundSourceType);
    }

    public float getVolume() {

        return mVolume;
    }

    // Keeps the video and wav players in step with the 360 audio player
    private Runnable mAudio360Sync = new Runnable() {
        // Skipped unless both players are playing with a playable status and the sound type is
        // ORIGINAL. The WAV player is corrected even though it is muted in that mode.
        @Override
        public void run() {
            if (player == null || mKyoeiAudioPlayer == null) {
                return;
            }
            if (!status.canPlay()) {
                return;
            }
            if (!player.isPlaying() || !mKyoeiAudioPlayer.isPlaying()) {
                return;
            }
            if (!SoundType.ORIGINAL.equals(soundSourceType)) {
                return;
            }

            syncMediaplayer(mKyoeiAudioPlayer, player);
            syncMediaplayer(mKyoeiAudioPlayer, mKyoeiWavPlayer);
        }
    };

    /**
     * Created by onAudioPlayerStarted. Completion, audio stop and release each cancel it and set
     * it to null.
     */
    private Timer mSyncTimer;

    /**
     * Sleeps 80 ms on a pool thread. onPostExecute then runs on the main thread and restarts
     * through startFromStartPos(0), which seeks every source and calls start.
     */
    private class SeekEnforcerTask extends AsyncTask<Integer, Void, Void> {
        private final MediaPlayerWrapper player;
        private int mSeekPosition;

        public SeekEnforcerTask(MediaPlayerWrapper player) {
            this.player = player;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                Thread.sleep(80);

                mSeekPosition = params[0];
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            startFromStartPos(0);
        }
    }

    /**
     * Runs its delay on the pool thread and its update on the main thread, so it reapplies volumes
     * without blocking the caller.
     */
    private class VolumeUpEnforcerTask extends AsyncTask<Void, Void, Void> {
        private final MediaPlayer player;

        public VolumeUpEnforcerTask(MediaPlayer player) {
            this.player = player;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Reapplies volumes 80 ms after a BGM seek. This runs on the main thread.
            updateVolume(soundSourceType);
        }
    }

    /**
     * Loops the BGM from soundStartPositionMsec instead of 0, so the beginning before that point
     * is heard only on the first run.
     */
    private class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.seekTo(soundStartPositionMsec);
            player.start();
        }
    }

    /**
     * The sample index is position times 30 per second, and the offset is three times that.
     * Position 2500 gives sample 75, which reads entries 225 to 227. Past the end, the last triple
     * is used: a 300-entry table at position 4000 gives offset 360, clamped to 297. The table
     * needs at least one triple.
     */
    private void calcAudio360TopBottomCorrection(int position){
        if ((mKyoeiAudioPlayer != null) && (mAudio360TopBottomCorrectionTable != null)) {
            final int SAMPLE_RATE = 30;//1秒間のサンプル数 30frame/sec固定
            int elements = mAudio360TopBottomCorrectionTable.length;
            int count = elements / 3;
            int offset = (int) (position / 1000.0 * SAMPLE_RATE) * 3;

            // clamp to the last sample
            if (offset + 2 >= mAudio360TopBottomCorrectionTable.length) {
                offset = mAudio360TopBottomCorrectionTable.length - 3;
            }

            short roll = mAudio360TopBottomCorrectionTable[offset];
            short pitch = mAudio360TopBottomCorrectionTable[offset + 1];
            short combo = mAudio360TopBottomCorrectionTable[offset + 2];

            mAudio360TopBottomCorrectionRoll = Audio360Util.calc360AudioTopBottomCorrectionRoll(roll, pitch, combo);
            mAudio360TopBottomCorrectionPitch = Audio360Util.calc360AudioTopBottomCorrectionPitch(roll, pitch, combo);
        } else {
            mAudio360TopBottomCorrectionRoll = 0.0f;
            mAudio360TopBottomCorrectionPitch = 0.0f;
        }
    }

    /**
     * Saves the choice as the default for the next movie with a quaternion table. commit writes it
     * synchronously on the calling thread.
     */
    public void setUseQuaternion(boolean isCheck) {
        mIsCheckQuaternion = isCheck;

        // 保存する
        Context context = mWeakContext.get();
        SharedPreferences sharedPref = context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("defaultZenithKey", mIsCheckQuaternion);
        editor.commit();
    }

    public String getQuaternionLabel() {
        if (!mIsCheckQuaternion) {
            // EXIFあり、未補正　→メニュー文言「あり」にする
            return mWeakContext.get().getString(R.string.video_menu_top_bottom_on);
        } else {
            // EXIFあり、補正済み　→メニュー文言「なし」にする
            return mWeakContext.get().getString(R.string.video_menu_top_bottom_off);
        }
    }

    /**
     * Reports whether a table exists at all, whether or not the correction is switched on.
     */
    public boolean isQuaternionTable() {
        return (mAudio360QuaternionTable != null) ? true : false;
    }

    /**
     * Notified once per start, through the handler. With 360 audio this happens after the audio
     * player reports that it has started.
     */
    private OnMovieStartedListener mOnMovieStartedListener;
    public void setOnMovieStartedListener(OnMovieStartedListener listener) {
        mOnMovieStartedListener = listener;
    }

    /**
     * Returns a new wrapper on each call, and null when there is no table or the correction is
     * off.
     */
    @Override
    public QuaternionDataTable getQuaternionDataTable() {
        if ((mAudio360QuaternionTable != null) && mIsCheckQuaternion)  {
            QuaternionDataTable table = new QuaternionDataTable(mAudio360QuaternionTable);
            return table;
        } else {
            return null;
        }
    }

    private DefaultListener mListener;


    /**
     * diff is source minus target. A target more than 300 ms behind is sent 150 ms ahead of the
     * source: 10000 against 9600 seeks to 10150. A target more than 300 ms ahead is paused for 150
     * ms on the handler thread, which cuts its lead by about that much.
     */
    private void syncMediaplayer(Audio360Player src, MediaPlayer target) {
        int targetPlayerPositon = target.getCurrentPosition();
        int srcPlayerPositon = src.getCurrentPosition();
        int diffPosition = srcPlayerPositon - targetPlayerPositon;
        if (diffPosition > SYNC_PERMISSION_TIME) {
            LOG.d(String.format("sync pos:%d %d", targetPlayerPositon, srcPlayerPositon));
            //少し余計に実行し、tatgetPlayerPotisonとdiffPositionがぴったり合わないようにする
            int seekpos = srcPlayerPositon + 150;
            target.seekTo(seekpos);
        } else if (diffPosition < -SYNC_PERMISSION_TIME) {
            LOG.d(String.format("sync rev pos:%d %d", targetPlayerPositon, srcPlayerPositon));
            target.pause();
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            target.start();
        }
    }

    /**
     * The same correction for the video player. The 150 ms pause here freezes the picture, while
     * the seek makes it jump.
     */
    private void syncMediaplayer(Audio360Player src, MediaPlayerWrapper target) {
        int targetPlayerPositon = target.getCurrentPosition();
        int srcPlayerPositon = src.getCurrentPosition();
        int diffPosition = srcPlayerPositon - targetPlayerPositon;
        if (diffPosition > SYNC_PERMISSION_TIME) {
            LOG.d(String.format("sync pos:%d %d", targetPlayerPositon, srcPlayerPositon));
            //少し余計に実行し、tatgetPlayerPotisonとdiffPositionがぴったり合わないようにする
            int seekpos = srcPlayerPositon + 150;
            target.seekTo(seekpos);
        } else if (diffPosition < -SYNC_PERMISSION_TIME) {
            LOG.d(String.format("sync rev pos:%d %d", targetPlayerPositon, srcPlayerPositon));
            target.pause();
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            target.start();
        }
    }


}
