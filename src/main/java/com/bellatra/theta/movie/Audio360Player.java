/*
 * Wraps KyoeiAudioPlayer for spatial audio playback. The constructor creates the player and
 * installs a forwarding callback that relays completion, start and stop events to whatever
 * callbacks setCallbacks last stored. setDataSource loads the media and, only on success, applies
 * fixed output settings. Playback calls pass straight through to the wrapped player. release is
 * one-shot: it stops playback if it is running, then after 500 ms on the main thread frees the
 * player and drops the callbacks.
 */
package com.bellatra.theta.movie;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalnevo.util.Logger;

import jp.co.cyrito.audioplayer360.KyoeiAudioPlayer;

public class Audio360Player {

    private static final Logger LOG = new Logger(Audio360Player.class.getSimpleName());
    // 解放が走ってる間に解放が走った時の処理
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // releasedの場合はreleaseを通さない
    private boolean mIsReleased = false;
    // 解放が走ってる間に解放が走った時の処理の待ち時間
    private static final int RELEASE_SLEEP_TIME_AT_STOP = 500;



    private KyoeiAudioPlayer mKyoeiAudioPlayer;
    /**
     * Set only when a non-file Uri loads successfully; the file-scheme path leaves it unchanged.
     */
    private Uri mMovieUri;
    /**
     * Client callbacks; while null, player events are only logged.
     */
    private KyoeiAudioPlayer.PlayerCallbacks mPlayerCallbacks;

    public Audio360Player(Context context) {
        init(context);
    }

    private void init(Context context) {
        mKyoeiAudioPlayer = new KyoeiAudioPlayer();
        mKyoeiAudioPlayer.create(context);
        // The forwarder reads mPlayerCallbacks when each event fires, so setCallbacks works
        // whether it is called before or after playback starts.
        mKyoeiAudioPlayer.setCallbacks(new KyoeiAudioPlayer.PlayerCallbacks() {
            @Override
            public void onCompletion() {
                LOG.d("PlayerCallbacks onCompletion()");
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onCompletion();
                }
            }
            @Override
            public void onAudioPlayerStarted() {
                LOG.d("PlayerCallbacks onAudioPlayerStarted()");
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onAudioPlayerStarted();
                }
            }
            @Override
            public void onAudioPlayerStopped() {
                LOG.d("PlayerCallbacks onAudioPlayerStopped()");
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onAudioPlayerStopped();
                }
            }
        });
    }

    /**
     * Applied after every successful load, so each new source gets the same HRTF, Cear and
     * two-channel output settings.
     */
    private void initKyoeiAudioPlayerSetting() {
        mKyoeiAudioPlayer.setHRTF(true);
        mKyoeiAudioPlayer.setCear(false);
        mKyoeiAudioPlayer.setAmbiOutputCh(2);
    }

    /** MP4読み込みに成功した場合の戻り値 */
    public static final int MP4_READ_SUCCESS = 0;

    /**
     * Returns the player's raw status code; success is checked against the wrapped player's own
     * MP4_READ_SUCCESS field.
     */
    public int setDataSource(String url) {
        int init = mKyoeiAudioPlayer.setDataSource(url);
        if (init == mKyoeiAudioPlayer.MP4_READ_SUCCESS) {
            LOG.i("setDataSource() success.");
            initKyoeiAudioPlayerSetting();
        } else {
            LOG.e("setDataSource() error.");
        }
        return init;
    }

    public int setDataSource(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return setDataSource(uri.getPath());
        }
        int init = mKyoeiAudioPlayer.setDataSource(uri, context.getContentResolver());
        if (init == mKyoeiAudioPlayer.MP4_READ_SUCCESS) {
            LOG.i("setDataSource() success.");
            mMovieUri = uri;
            initKyoeiAudioPlayerSetting();
        } else {
            LOG.e("setDataSource() error.");
        }
        return init;
    }

    public void start() {
        mKyoeiAudioPlayer.start();
    }

    public void seekTo(int msec) {
        // getDuration is queried on every seek, only for this log line.
        LOG.d(String.format("seekTo() %d/%d", msec, getDuration()));
        mKyoeiAudioPlayer.seekTo(msec);
    }

    public void pause() {
        mKyoeiAudioPlayer.pause();
    }

    public void stop() {
        mKyoeiAudioPlayer.stop();
    }

    public void release() {
        if (mIsReleased) {
            // 既にreleaseされてる場合は何もしない
            return;
        }

        // The flag is set before any other work, so a second call returns at once even while the
        // delayed release is still pending.
        mIsReleased = true;/* まず先に処理されてない事をチェックして
                              処理の終わりにある処理で
             「AudioPlayerリリース中にAudioPlayerリリースを行った場合」
             の判定を行う*/

        // 多重release対策
        if (mKyoeiAudioPlayer != null) {
            if (mKyoeiAudioPlayer.isPlaying()) {
                mKyoeiAudioPlayer.stop();
            }
            // stopの後にhandlerによる処理を行う
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mKyoeiAudioPlayer.release();
                    mPlayerCallbacks = null;
                }
            }, RELEASE_SLEEP_TIME_AT_STOP);
        }
    }

    public int getCurrentPosition() {
        return mKyoeiAudioPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mKyoeiAudioPlayer.isPlaying();
    }

    /**
     * 音源の方向と空間サイズをセットする.
     */
    public void setDirection(float pitch, float roll, float yaw, float horizontalSize, float verticalSize) {
        mKyoeiAudioPlayer.setDirection(pitch, roll, yaw, horizontalSize, verticalSize);
    }

    public void setVolume(int leftVolume, int rightVolume) {
        mKyoeiAudioPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * Replaces the current callbacks at any time; passing null stops forwarding.
     */
    public void setCallbacks(KyoeiAudioPlayer.PlayerCallbacks callbacks) {
        mPlayerCallbacks = callbacks;
    }

    public int getDuration() {
        return mKyoeiAudioPlayer.getDuration();
    }

}
