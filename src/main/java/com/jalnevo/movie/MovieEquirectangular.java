/*
 * Wraps one Android MediaPlayer for a movie URI and tracks its lifecycle in a PlayerStatus, so
 * callers can start, pause, seek and rebuild without handling MediaPlayer states themselves.
 * newInstance builds the player and prepares it. URIs in the app's own scheme get no player.
 * Content and file URIs are prepared with a blocking call, and other URIs are prepared
 * asynchronously. onPrepared then restores the saved position and looping flag, dismisses the
 * loading dialog and may autostart. release saves the position and play state before freeing the
 * player, and rebuild makes a fresh player that picks them up again. Each status change goes to
 * one optional listener, and playerLock guards the swaps of the player field.
 */
package com.jalnevo.movie;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.jalnevo.util.Logger;
import com.calnotor.R;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as the prepared, error and info listener of its player, so the status follows
 * the player's own callbacks.
 */
public class MovieEquirectangular implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    /**
     * play is true only for Prepared, Started and Paused, the states in which start, seekTo and
     * getDuration touch the player. pause is true only for Started and Paused.
     */
    public static enum PlayerStatus {
        Null(false, false),
        Initialized(false, false),
        Preparing(false, false),
        Prepared(true, false),
        Started(true, true),
        Paused(true, true),
        Stopped(false, false),
        Error(false, false),
        ;

        private final boolean play;
        private final boolean pause;

        private PlayerStatus(final boolean play, final boolean pause) {
            this.play = play;
            this.pause = pause;
        }

        public boolean canPlay() {
            return play;
        }

        public boolean canPause() {
            return pause;
        }

        /**
         * rebuild re-prepares an already existing player only in this state.
         */
        public boolean canPrepare() {
            return Stopped == this;
        }
    }

    public static interface OnPlayerStatusChangedListener {
        public void OnPlayerStatusChanged(PlayerStatus status);
    }

    /**
     * If prepare throws, the player the constructor made is released before the exception goes on.
     * If the constructor itself throws, no player exists to release.
     */
    public static MovieEquirectangular newInstance(final Context context, final Uri movieFile) throws IOException {
        final MovieEquirectangular movie = new MovieEquirectangular(context, movieFile);
        try {
            return movie.prepare();
        } catch (IOException e) {
            movie.release();
            throw e;
        }
    }

    private static final Logger LOG = new Logger("MovieEquirectangular");

    /**
     * Error and info labels share one map because toMessage looks up both what and extra in it. It
     * is used only to make log lines readable.
     */
    private static final Map<Integer, String> MEDIAPLAYER_MESSAGES;

    static {
        final Map<Integer, String> messages = new HashMap<>();

        messages.put(MediaPlayer.MEDIA_ERROR_IO, "IO");
        messages.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "Malformed");
        messages.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "Not valid for progressive");
        messages.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "Server died");
        messages.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "Timeout");
        messages.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "UNKNOWN");
        messages.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "Unsupported");

        messages.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "Bad interleaving");
        messages.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "Buffering end");
        messages.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "Buffering start");
        messages.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "Metadata update");
        messages.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "Not seekable");
        messages.put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "Rendering start");
        messages.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "Video track lagging");

        messages.put(0, "");

        MEDIAPLAYER_MESSAGES = Collections.unmodifiableMap(messages);
    }

    /**
     * Installed on every new player so these four events are at least logged. prepare replaces the
     * completion and seek handlers when the caller has supplied its own.
     */
    private static class DefaultListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            LOG.d("Buffer updated: " + percent);
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            LOG.d("Complete!");
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            LOG.d("Video size changed " + width + "x" + height);
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            LOG.d("Seek complete");
        }
    }

    /**
     * prepare uses the blocking prepare for these schemes and prepareAsync for any other scheme,
     * such as http.
     */
    private static final Set<String> LOCAL_SCHEMES;

    static {
        final Set<String> set = new HashSet<>();

        set.add(ContentResolver.SCHEME_CONTENT);
        set.add(ContentResolver.SCHEME_FILE);

        LOCAL_SCHEMES = Collections.unmodifiableSet(set);
    }

    /**
     * Returns null without error for a URI in the app's own scheme, which marks the movie as
     * unresolved and playerless. If setDataSource fails, the new player is released before
     * rethrowing, so callers only ever receive a player with its data source set.
     */
    private static MediaPlayer newPlayer(final Context context, final Uri movieFile) throws IOException {
        if (movieFile == null) {
            // A null URI surfaces as an IOException, not as a NullPointerException further on.
            throw LOG.d("No URI specified.", new IOException("No movie file."));
        }
        if (context.getString(R.string.app_scheme).equals(movieFile.getScheme())) {
            return null;
        }

        final MediaPlayer player = new MediaPlayer();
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
     * One DefaultListener instance serves all four callbacks.
     */
    private static void initializePlayer(final MediaPlayer player) {
        LOG.d("Initialize MediaPlayer " + player.hashCode());

        final DefaultListener listener = new DefaultListener();

        player.setOnBufferingUpdateListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnVideoSizeChangedListener(listener);
        player.setOnSeekCompleteListener(listener);
    }

    /**
     * A mapped code prints its label and an unmapped one prints its number, e.g. what
     * MEDIA_ERROR_IO with an unmapped extra of 42 gives "IO, extra: 42".
     */
    private static String toMessage(final int what, final int extra) {
        final String whatMessage = MEDIAPLAYER_MESSAGES.get(what);
        final String extraMessage = MEDIAPLAYER_MESSAGES.get(extra);

        return (whatMessage == null ? "what: " + what : whatMessage)
                + ", " + (extraMessage == null ? "extra: " + extra : extraMessage);
    }

    private final Context context;
    private Uri movieFile;

    /**
     * Playback state carried across release and rebuild. release records the position and whether
     * the player was playing. onPrepared seeks to that position and starts only if autoplay is
     * set. A new instance begins at 0 and plays.
     */
    private boolean autoplay = true;
    /**
     * Kept so that onPrepared gives a rebuilt player the same looping flag.
     */
    private boolean looping;
    private int position = 0;

    /**
     * Null while released or while the URI is unresolved. It is replaced under playerLock in
     * rebuild and release.
     */
    private MediaPlayer player;
    private PlayerStatus status = PlayerStatus.Null;
    /**
     * Set by setSurface and cleared by setPlayer, so the renderer attaches its Surface again to
     * every replacement player (see isSurfacePreparing).
     */
    private boolean surfacePrepared;

    private ProgressDialog loadingIndicator;

    /**
     * prepared, info and error are called from this object's own handlers. seek and completion are
     * set on the player directly and applied again on each prepare.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnErrorListener errorListener;

    private final Object playerLock = new Object();
    private OnPlayerStatusChangedListener mOnPlayerStatusChangedListener;

    /**
     * The player is created first, so a bad URI throws before any field is assigned.
     */
    private MovieEquirectangular(final Context context, final Uri movieFile) throws IOException {
        final MediaPlayer player = newPlayer(context, movieFile);

        this.context = context;
        this.movieFile = movieFile;
        this.player = player;
    }

    /**
     * Hooks this object's callbacks and the caller's seek and completion listeners onto the
     * current player, then prepares it. For a non-local URI, status becomes Preparing and
     * readiness arrives later through onPrepared. With no player, as for an unresolved URI, it
     * only returns this.
     */
    private MovieEquirectangular prepare() throws IOException {
        final MediaPlayer player = getPlayer();


        if (player != null) {
            // callbacks
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);

            if (seekCompleteListener != null) {
                player.setOnSeekCompleteListener(seekCompleteListener);
            }
            if (completionListener != null) {
                player.setOnCompletionListener(completionListener);
            }

            // movieFile is non-null here, because newPlayer throws on null before any player
            // exists.
            if (LOCAL_SCHEMES.contains(movieFile.getScheme())) {
                player.prepare();
                LOG.d("#prepare " + movieFile);
            } else {
                LOG.d("#prepareAsync " + movieFile);
                setPlayerStatus(PlayerStatus.Preparing);
                player.prepareAsync();
            }
        }

        return this;
    }

    private MediaPlayer getPlayer() {
        return player;
    }

    private void setPlayer(final MediaPlayer player) {
        // Any replacement, including clearing, resets status to Initialized or Null. It also marks
        // the surface as not attached, so the next frame hands the new player a Surface.
        setPlayerStatus(player != null ? PlayerStatus.Initialized : PlayerStatus.Null);
        surfacePrepared = false;

        this.player = player;
    }

    private void setPlayerStatus(final PlayerStatus status) {
        // Setting the same status twice reports it only once.
        if (this.status != status) {
            this.status = status;
            if (mOnPlayerStatusChangedListener != null) {
                mOnPlayerStatusChangedListener.OnPlayerStatusChanged(this.status);
            }
        }
    }

    public void setSurface(final Surface surface) {
        final MediaPlayer player = getPlayer();

        // Without a player the Surface is dropped, and isSurfacePreparing stays false.
        if (player != null) {
            player.setSurface(surface);
            surfacePrepared = true;
        }
    }

    public boolean isValid() {
        final MediaPlayer player = getPlayer();

        // An unresolved movie counts as valid. Otherwise the video must be exactly twice as wide
        // as it is tall, the 2:1 shape of an equirectangular frame: 3840x1920 passes and 1920x1080
        // fails. While no size is known the player reports 0x0, and 0 == 0 * 2 also passes.
        return isUnresolved() || (player != null && player.getVideoWidth() == player.getVideoHeight() * 2);
    }

    public boolean isSurfacePreparing() {
        final MediaPlayer player = getPlayer();

        // The renderer polls this every frame and calls setSurface once it turns true.
        return !surfacePrepared && player != null;
    }

    public boolean isUnresolved() {
        // Only the scheme is compared with the app's scheme string.
        return context.getString(R.string.app_scheme).equals(movieFile.getScheme());
    }

    public boolean isPrepared() {
        return getPlayerStatus().canPlay();
    }

    public void setLooping(final boolean looping) {
        final MediaPlayer player = getPlayer();

        // Stored even without a player, so onPrepared applies it to the next one.
        if (player != null) {
            player.setLooping(looping);
        }
        this.looping = looping;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        // Set on the current player now and again by every prepare, so it survives rebuild. The
        // completion listener below works the same way.
        seekCompleteListener = listener;

        final MediaPlayer player = getPlayer();

        if (player != null) {
            player.setOnSeekCompleteListener(listener);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;

        final MediaPlayer player = getPlayer();

        if (player != null) {
            player.setOnCompletionListener(listener);
        }
    }

    public void setOnErrorListener(final MediaPlayer.OnErrorListener onErrorListener) {
        // Its return value becomes onError's return value. With no listener set, onError returns
        // true.
        this.errorListener = onErrorListener;
    }

    public void start() {

        // Ignored unless status allows play. From Prepared or Paused the status moves to Started.
        if (getPlayerStatus().canPlay()) {
            player.start();
            setPlayerStatus(PlayerStatus.Started);
        }

    }

    public void pause() throws IllegalStateException {
        // Does nothing unless the status is Started or Paused.
        if (getPlayerStatus().canPause()) {
            player.pause();
            setPlayerStatus(PlayerStatus.Paused);
        }
    }

    public void seekTo(int msec) {
        // A seek is dropped unless the status allows play.
        if (getPlayerStatus().canPlay()) {
            player.seekTo(msec);
        }
    }

    /**
     * Makes a new player when the last one was released, or re-prepares the existing one only when
     * it is Stopped; otherwise nothing happens. The lock covers only the decision and the swap,
     * and prepare runs outside it. The loading dialog shown here is dismissed in onPrepared. For
     * an unresolved URI, newPlayer yields null and nothing is prepared.
     */
    public void rebuild() throws IOException {
        LOG.d("rebuild()");

        boolean start;
        synchronized (playerLock) {
            if (player == null) {
                setPlayer(newPlayer(context, movieFile));
                start = player != null;
            } else {
                start = getPlayerStatus().canPrepare();
            }
        }

        if (start) {
            if (loadingIndicator != null && !loadingIndicator.isShowing()) {
                loadingIndicator.show();
            }
            prepare();
        }
    }

    public void release() {
        LOG.d("release()");

        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }

        final MediaPlayer player;
        final boolean playable;

        // The old player is taken and the field cleared under the lock, then the old player is
        // used outside it. A second call finds no player and only dismisses the dialog again.
        synchronized (playerLock) {
            player = this.player;
            playable = getPlayerStatus().canPlay();
            setPlayer(null);
        }

        if (player != null) {
            // Position and play state are read only in a playable status. The next rebuild resumes
            // from them through onPrepared.
            if (playable) {
                position = player.getCurrentPosition();
                autoplay = player.isPlaying();
            }

            player.release();
        }
    }

    public int getCurrentPosition() {
        final MediaPlayer player = getPlayer();

        // Returns 0 with no player, e.g. after release.
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // Returns -1 until the movie is prepared.
        return getPlayerStatus().canPlay() ? player.getDuration() : -1;
    }

    public PlayerStatus getPlayerStatus() {
        return status;
    }

    public boolean isPlaying() {
        final MediaPlayer player = getPlayer();

        return player != null && player.isPlaying();
    }

    public void setLoadingIndicator(final ProgressDialog loadingIndicator) {
        // A dialog set after preparation is dismissed at once, because onPrepared will not run
        // again to do it.
        if (getPlayerStatus().canPlay() && loadingIndicator != null) {
            loadingIndicator.dismiss();
        }

        this.loadingIndicator = loadingIndicator;
    }

    public void setOnPlayerStatusChangedListener(OnPlayerStatusChangedListener listener) {
        mOnPlayerStatusChangedListener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOG.w("Error happened: " + toMessage(what, extra));

        // Error allows neither play nor a fresh prepare, so start, seekTo and rebuild of this
        // player do nothing until release. Returning true tells MediaPlayer the error was handled,
        // so its completion callback is not called.
        setPlayerStatus(PlayerStatus.Error);
        return errorListener == null || errorListener.onError(mp, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LOG.i("Info received: " + toMessage(what, extra));

        // Returns true when no info listener is set.
        return infoListener == null || infoListener.onInfo(mp, what, extra);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        LOG.d("Movie is prepared.");
        // Status must be Prepared before start at the end, or start's canPlay check would fail.
        // Position and looping are applied before the caller's listener sees the player.
        setPlayerStatus(PlayerStatus.Prepared);

        mp.seekTo(position);
        mp.setLooping(looping);
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }

        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }

        if (autoplay) {
            start();
        }
    }
}
