/*
 * Plays a list of PlayItems back to back through one ExoPlayerWrapper, keeping playList aligned
 * index-for-index with the wrapper's media items. Positions across the whole list are mapped to an
 * item index plus an offset using each item's trimmed duration. Wrapper callbacks update the video
 * size, the prepared flag and the play flag. Every error except one code posts a rebuild to the
 * main thread; the rebuild re-applies the stored surface and playlist, prepares, and then seeks
 * back to the index and position last recorded in playerStatus. close() cancels pending posts and
 * releases the wrapper.
 */
package com.pelvilia.utils.videolist;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.jalnevo.util.Logger;
import com.pelvilia.utils.ExoPlayerWrapper;
import com.bellatra.theta.movie.PrimeMoviePlayer;
import com.bellatra.theta.util.QuaternionDataTable;

import java.util.ArrayList;
import java.util.List;

public class VideoListPlayer implements PrimeMoviePlayer {
    private final static Logger LOG = new Logger(VideoListPlayer.class.getSimpleName());

    /**
     * Replaced by buildMediaPlayer on error, so callers must not keep a reference to it.
     */
    private ExoPlayerWrapper mMediaPlayer;
    /**
     * Its index and position are written by skipToPlaylistItem and skipAndSeekTo, and are what a
     * rebuild seeks back to.
     */
    private PlayerStatus playerStatus;
    private ExoPlayerWrapper.Listener playerCallback;

    private List<PlayItem> playList = new ArrayList<>();
    private Size videoSize;
    private Listener listener;

    private Context context;
    /**
     * Bound to the main looper so rebuilds and restoring seeks run on the main thread and can be
     * cancelled together in close().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    private boolean isClose;

    private boolean isProcessing = false;
    
    /**
     * Set by onPrepared and cleared by each rebuild; isSurfacePreparing reports its negation.
     */
    private boolean isPrepared = false;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private Surface surface;

    public VideoListPlayer(Context context) {
        playerStatus = new PlayerStatus();
        this.context = context;
        isClose = false;
        mMediaPlayer = new ExoPlayerWrapper(context);
        setupPlayerCallback();
    }

    private void buildMediaPlayer() {
        LOG.d("buildMediaPlayer");
        // The listener is detached before release so the old wrapper cannot call back into this
        // object while it is torn down.
        if (mMediaPlayer != null) {
            if (playerCallback != null) {
                mMediaPlayer.setListener(null);
            }
            playerCallback = null;
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isProcessing = false;
        mMediaPlayer = new ExoPlayerWrapper(context);
        isPrepared = false;
        setupPlayerCallback();
        if (surface != null) {
            mMediaPlayer.setSurface(surface);
        }

        if (playList != null) {
            // Reuses the current playList, so items added or deleted since the first setPlayList
            // survive the rebuild.
            setPlayList(playList);
            prepareAsync();
            if (listener != null) {
                listener.onReBuildPlayer(this);
            }
            // restore the last known item and position on the new player
            handler.post(() -> skipAndSeekTo(playerStatus.index, playerStatus.position));
        }
    }

    private void setupPlayerCallback() {
        playerCallback = new ExoPlayerWrapper.Listener() {
            @Override
            public void onVideoSizeChanged(ExoPlayerWrapper player, int width, int height) {
                LOG.d("onVideoSizeChanged " + width + "x" + height);
                // A 0x0 report becomes null so listeners see that no frame size is known.
                if (width == 0 && height == 0) {
                    videoSize = null;
                } else {
                    videoSize = new Size(width, height);
                }
                if (listener != null) {
                    listener.onVideoSizeChanged(VideoListPlayer.this, videoSize);
                }
            }

            @Override
            public void onError(ExoPlayerWrapper player, int what, String extra) {
                LOG.d(String.format("onError what:%d :%s", what, extra));
                // every error except code 2005 rebuilds the player
                if(what != 2005){
                    handler.post(() -> buildMediaPlayer());
                }
            }

            @Override
            public void onPrepared(ExoPlayerWrapper player) {
                if (isPrepared == false){
                    isPrepared = true;
                }
            }

            @Override
            public void onSeekCompleted(ExoPlayerWrapper player) {
                LOG.d(String.format("onSeekCompleted %d %d", player.getCurrentMediaItemIndex(), player.getCurrentPosition()));
            }

            @Override
            public void onCompletion(ExoPlayerWrapper player) {

                LOG.d("onPlaybackCompleted");
                // Keeps playerStatus in step when the list ends without an explicit pause.
                playerStatus.isPlay = false;
            }
        };
        mMediaPlayer.setListener(playerCallback);

    }

    public void close() {
        // Cancels any queued rebuild or restoring seek before the wrapper is released, so none
        // runs against it afterwards.
        handler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            if (playerCallback != null) {
                mMediaPlayer.setListener(null);
                playerCallback = null;
            }
            mMediaPlayer.release();
            listener = null;
        }
        isClose = true;
        context = null;
    }

    @Override
    public void setSurface(Surface surface) {
        // Null surfaces are ignored, so the stored surface is always the last non-null one given.
        if(surface == null){
            LOG.d("setSurface surface == null");
            return;
        }
        if(mMediaPlayer == null){
            LOG.d("setSurface mMediaPlayer == null");
            return;
        }
        // kept so that a rebuilt player draws to it too
        this.surface = surface;
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public QuaternionDataTable getQuaternionDataTable() {
        if (mMediaPlayer == null) {
            return null;
        }
        // Uses the wrapper's index directly on playList, which relies on the two lists staying the
        // same length.
        int idx = mMediaPlayer.getCurrentMediaItemIndex();
        if (idx < 0) {
            return null;
        }
        return playList.get(idx).getQuaternionDataTable();
    }

    public interface Listener {
        void onVideoSizeChanged(VideoListPlayer player, Size videoSize);

        void onReBuildPlayer(VideoListPlayer player);
    }

    public void setPlayList(List<PlayItem> items) {
        // Copies the list so later add or delete calls do not change the caller's list; URIs are
        // passed in the same order so indices match.
        playList = new ArrayList<>(items);
        List<Uri> uriList = new ArrayList<>();
        for (PlayItem item : items) {
            uriList.add(item.getUri());
        }
        mMediaPlayer.setMediaItems(uriList);
    }

    public List<PlayItem> getPlayList() {
        return playList;
    }

    public void addPlayItem(PlayItem item, int index) {
        // Inserts into playList first: an out-of-range index throws IndexOutOfBoundsException
        // before the wrapper is touched, keeping both lists aligned.
        playList.add(index, item);
        mMediaPlayer.addMediaItem(index, item.getUri());
    }

    public boolean deletePlayItem(PlayItem item) {
        if (mMediaPlayer == null) {
            return false;
        }
        // indexOf gives -1 for an item not in the list, which the index overload rejects.
        int index = playList.indexOf(item);
        return deletePlayItem(index);
    }

    public boolean deletePlayItem(int index) {
        if (mMediaPlayer == null) {
            return false;
        }
        // Refuses to remove the only remaining item.
        if (playList.size() <= 1) {
            return false;
        }
        if (index < 0) {
            return false;
        }
        if (index >= playList.size()) {
            return false;
        }
        int nowIndex = mMediaPlayer.getCurrentMediaItemIndex();
        // When the last item is playing, the wrapper first moves to the start of the previous one:
        // with 3 items and index 2 playing, it seeks to index 1 at 0 before removing.
        if (nowIndex == playList.size() - 1){
            mMediaPlayer.seekTo(nowIndex - 1, 0);
        }
        playList.remove(index);
        mMediaPlayer.removeMediaItem(index);
        return true;
    }

    public void prepareAsync() {
        mMediaPlayer.prepare();
    }

    public void seekTo(long seekTargetPosition) {
        mMediaPlayer.seekTo(seekTargetPosition);
    }

    /**
     * Walks the cumulative trimmed durations to find the item containing the target. With
     * durations 5000, 3000, 4000 and target 6500: item 0 ends at 5000, item 1 ends at 8000 > 6500,
     * so it seeks to index 1 at 1500. A target of 12000 or more goes to the last item at its
     * duration, 4000.
     */
    public void seekAllTo(long seekTargetPositionAll) {
        int targetIndex = 0;
        long targetPosition = 0;
        if(seekTargetPositionAll < getDurationAll()){
            long durationStart = 0;
            long durationEnd = 0;
            for(int i = 0; i < playList.size(); i++){
                PlayItem item = playList.get(i);
                durationEnd = durationStart + item.getDuration();
                if(durationEnd > seekTargetPositionAll){
                    targetIndex = i;
                    break;
                }
                durationStart = durationEnd;
            }
            targetPosition = seekTargetPositionAll - durationStart;
        }else{
            targetIndex = playList.size() -1;
            PlayItem item = playList.get(targetIndex);
            targetPosition = item.getDuration();
        }
        mMediaPlayer.seekTo(targetIndex, targetPosition);
    }

    public long getCurrentAllPosition() {
        if (mMediaPlayer == null) {
            return -1;
        }
        int currentIndex = mMediaPlayer.getCurrentMediaItemIndex();
        long currentPosition = mMediaPlayer.getCurrentPosition();
        // Sums the trimmed durations of every item before the current one, then adds the wrapper's
        // offset within the current item.
        return getDurationAll(currentIndex) + currentPosition;
    }

    @Override
    public Size getCurrentVideoSize() {
        int idx = mMediaPlayer.getCurrentMediaItemIndex();
        if (idx < 0) {
            return null;
        }
        if (idx >= playList.size()) {
            return null;
        }
        return playList.get(idx).getSize();
    }

    @Override
    public void setDirection(float x, float y) {
    }

    public void play() {
        playerStatus.isPlay = true;
        mMediaPlayer.play();
        // Volume is reset to full on every play call.
        mMediaPlayer.setVolume(1.0f);
    }

    public void pause() {
        playerStatus.isPlay = false;
        mMediaPlayer.pause();
    }

    public int getCurrentMediaItemIndex() {
        if (mMediaPlayer == null) {
            return -1;
        }
        return mMediaPlayer.getCurrentMediaItemIndex();
    }
    
    public PlayItem getCurrentMediaItem() {
        int idx = getCurrentMediaItemIndex();
        if (idx < 0) {
            return null;
        }
        if (idx >= playList.size()) {
            return null;
        }
        return playList.get(idx);
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer == null) {
            return -1;
        }
        return (int) mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getCurrentPlayPosition() {

        // Narrows the list-wide position to int, and passes -1 through when there is no wrapper.
        return (int) getCurrentAllPosition();
    }

    @Override
    public boolean isSurfacePreparing() {
        return !isPrepared;
    }

    /**
     * Sums the items at indices 0 to end - 1; an end of 0 or less gives 0.
     */
    private long getDurationAll(int end) {
        long durationAll = 0;
        for (int i = 0; i < end; i++) {
            durationAll += playList.get(i).getDuration();
        }
        return durationAll;
    }

    public long getDurationAll() {
        long durationAll = 0;
        for (PlayItem item : playList) {
            durationAll += item.getDuration();
        }
        return durationAll;
    }

    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        }
        return mMediaPlayer.isPlaying();
    }

    public boolean isCompletion() {
        if (mMediaPlayer == null) {
            return false;
        }
        return mMediaPlayer.isCompletion();
    }

    /**
     * This records the passed index and position 0 as the state a rebuild restores.
     */
    public void skipToPlaylistItem(int index) {
        LOG.d("skipToPlaylistItem " + index);
        // Status is recorded before the null check, so a later rebuild still restores it even if
        // the seek is skipped.
        playerStatus.position = 0;
        playerStatus.index = index;
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.seekTo(index, 0);
    }

    /**
     * Used by the rebuild's posted restore, where it rewrites playerStatus with the same values
     * before seeking.
     */
    public void skipAndSeekTo(int index, long position) {
        LOG.d(String.format("skipAndSeekTo %d %d", index, position));
        playerStatus.position = position;
        playerStatus.index = index;
        mMediaPlayer.seekTo(index, position);
    }

    static class PlayerStatus{
        boolean isClose = false;
        boolean isPlay = false;
        int index = 0;
        long position = 0;
    }
}
