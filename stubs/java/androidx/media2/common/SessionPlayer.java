// Stand-in for androidx.media2 SessionPlayer (not served on Maven Central): the states and callback the app uses.
package androidx.media2.common;

import java.util.concurrent.Executor;

public abstract class SessionPlayer implements AutoCloseable {
    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PAUSED = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_ERROR = 3;

    public abstract void registerPlayerCallback(Executor executor, PlayerCallback callback);

    public abstract void unregisterPlayerCallback(PlayerCallback callback);

    public abstract static class PlayerCallback {
        public void onPlayerStateChanged(SessionPlayer player, int playerState) {
        }
    }
}
