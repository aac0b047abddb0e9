// Stand-in for androidx.media2 MediaPlayer (not served on Maven Central): the members the app calls, played by android.media.MediaPlayer.
package androidx.media2.player;

import android.content.Context;
import android.view.Surface;

import androidx.media2.common.MediaItem;
import androidx.media2.common.SessionPlayer;
import androidx.media2.common.UriMediaItem;
import androidx.media2.common.VideoSize;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Unlike androidx.media2, where setMediaItem, setSurface, prepare, play, pause and setPlayerVolume
 * return a ListenableFuture and finish asynchronously, these methods return nothing and run on the
 * caller's thread; prepare blocks in the platform MediaPlayer until the item is ready.
 */
public class MediaPlayer extends SessionPlayer {

    private final Context context;
    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private final Map<SessionPlayer.PlayerCallback, Executor> callbacks = new ConcurrentHashMap<>();

    public MediaPlayer(Context context) {
        this.context = context;
        player.setOnErrorListener((mp, what, extra) -> {
            notifyState(PLAYER_STATE_ERROR);
            return true;
        });
    }

    @Override
    public void registerPlayerCallback(Executor executor, SessionPlayer.PlayerCallback callback) {
        callbacks.put(callback, executor);
    }

    @Override
    public void unregisterPlayerCallback(SessionPlayer.PlayerCallback callback) {
        callbacks.remove(callback);
    }

    private void notifyState(int state) {
        for (Map.Entry<SessionPlayer.PlayerCallback, Executor> e : callbacks.entrySet()) {
            e.getValue().execute(() -> e.getKey().onPlayerStateChanged(this, state));
        }
    }

    public void setMediaItem(MediaItem item) {
        try {
            player.setDataSource(context, ((UriMediaItem) item).getUri());
        } catch (IOException | RuntimeException e) {
            notifyState(PLAYER_STATE_ERROR);
        }
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void prepare() {
        try {
            player.prepare();
            notifyState(PLAYER_STATE_PAUSED);
        } catch (IOException | RuntimeException e) {
            notifyState(PLAYER_STATE_ERROR);
        }
    }

    public void setPlayerVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public void play() {
        try {
            player.start();
            notifyState(PLAYER_STATE_PLAYING);
        } catch (RuntimeException e) {
            notifyState(PLAYER_STATE_ERROR);
        }
    }

    public void pause() {
        try {
            player.pause();
            notifyState(PLAYER_STATE_PAUSED);
        } catch (RuntimeException e) {
            notifyState(PLAYER_STATE_ERROR);
        }
    }

    public VideoSize getVideoSize() {
        return new VideoSize(player.getVideoWidth(), player.getVideoHeight());
    }

    @Override
    public void close() {
        callbacks.clear();
        player.release();
    }

    public abstract static class PlayerCallback extends SessionPlayer.PlayerCallback {
    }
}
