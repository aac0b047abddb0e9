/*
 * Wraps a native audio player loaded from the nativeAudio-lib library: each public method forwards
 * its arguments to a matching native method and returns the native result unchanged. create must
 * be called first, since it passes the fixed 48000 Hz sample rate and the device's output buffer
 * size to the native constructor. Native code reports playback events through the static
 * on...Callback methods. These forward to a single PlayerCallbacks object that setCallbacks stores
 * in a static field.
 */
package jp.co.cyrito.audioplayer360;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class KyoeiAudioPlayer {

    private final String TAG = "KyoeiAudioPlayer";

    private Context mContext;
    private final int SAMPLING_RATE = 48000;

    /* インタフェース */
    public interface PlayerCallbacks {
        public void onCompletion();
        public void onAudioPlayerStarted();
        public void onAudioPlayerStopped();
    }
    /**
     * Because the field is static, it is shared by every instance, and the last setCallbacks call
     * replaces it for all of them.
     */
    private static PlayerCallbacks mPlayerCallbacks;

    /* ライブラリロード */
    static {
        System.loadLibrary("nativeAudio-lib");
    }


    /* C関数プロトタイプ始め */
    private native void ndkCreatePlayer(int samplingRate, int bufferSize);
    private native void ndkDelete();
    private native int ndkSetFile(String filePath);
    private native void ndkAudioPlay();
    private native void ndkAudioStop();
    private native void ndkAudioPause();
    private native void ndkSetVolume(int leftVol, int rightVol);
    private native void ndkSeekTo(int posMsec);
    private native void ndkSetCallbacks();
    private native void ndkSetOutputDevice(int deviceID);
    private native void ndkSetCear(boolean isBinear);
    private native void ndkSetDirection(float yaw, float pitch, float roll, float r, float theta);
    private native void ndkReset();
    private native void ndkSetAmbiOutputCh(int mode);
    private native void ndkSetHRTF(boolean isHRTF);
    private native boolean ndkIsPlaying();
    private native int ndkGetCurrentPosition();
    private native int ndkGetDuration();
    /* C関数プロトタイプ終わり */

    private long mNativeContext;

    /* C++からのコールバック関数始め */
    public static void onCompletionCallback() {
        // The static listener is dereferenced directly, so setCallbacks must run before native
        // code fires any of these three callbacks.
        mPlayerCallbacks.onCompletion();
    }

    public static void onStartCallback() {
        mPlayerCallbacks.onAudioPlayerStarted();
    }

    public static void onStopCallback() {
        mPlayerCallbacks.onAudioPlayerStopped();
    }
    /* C++からのコールバック関数終わり */


    /* メンバ関数始め */

    /* データソースを設定した時に返ってくるエラーコード */
    public final int MP4_READ_SUCCESS = 0;
    /**
     * These are instance constants, not static ones; URI_ERROR is the only one that the Java code
     * itself returns.
     */
    public final int MP4_READ_ERROR = 1;
    public final int MP4_FORMAT_UNSUPPORTED = 2;
    public final int URI_ERROR = 3;

    /**
     * コンストラクタ
     */
    public KyoeiAudioPlayer(){
    }


    /**
     * プレイヤーを生成する
     */
    public void create(Context activityContext) {
        mContext = activityContext;

        AudioManager MyAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The property is a decimal string of frames, such as "192", which is parsed to 192 and
        // passed as the native buffer size.
        String sBufferSize = MyAudio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        int bufSize = Integer.parseInt(sBufferSize);

        Log.d(TAG, "bufSize = " + bufSize);
        ndkCreatePlayer(SAMPLING_RATE, bufSize);
    }


    /**
     * ファイルパスからデータソースを設定する
     * @param filePath 再生するファイルのパス
     * @return エラーコード
     */
    public int setDataSource(String filePath) {
        return ndkSetFile(filePath);
    }


    /**
     * URIからデータソースを設定する
     * @param uri 再生するファイルのURI
     * @return エラーコード（URIを開けない場合はURI_ERROR）
     */
    public int setDataSource(Uri uri, ContentResolver contentResolver) {
        // The native side takes a path rather than a descriptor. Opening /proc/self/fd/N reaches a
        // descriptor that is already open in this process; for example, fd 57 gives
        // "/proc/self/fd/57".
        String filePath = "/proc/self/fd/";
        ParcelFileDescriptor parcelFd;
        try {
            parcelFd = contentResolver.openFileDescriptor(uri, "r");
            // The ParcelFileDescriptor keeps ownership of the descriptor and closes it once the
            // native side has opened the path.
            filePath += parcelFd.getFd();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The native player is not called at all when the URI cannot be opened.
            return URI_ERROR;
        }

        try {
            return ndkSetFile(filePath);
        } finally {
            try {
                parcelFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 再生を開始する
     */
    public void start() {
        ndkAudioPlay();
    }

    /**
     * 再生を停止する
     */
    public void stop() {
        ndkAudioStop();
    }

    /**
     * 再生を一時停止する
     */
    public void pause() {
        ndkAudioPause();
    }


    /**
     * 再生に使用している変数やインスタンスをリセットし、データソースを未設定にする
     */
    public void reset() {
        ndkReset();
    }


    /**
     * プレイヤーを破棄する
     */
    public void release() {
        ndkDelete();
    }

    /**
     * ボリュームを設定する
     * @param leftVol 左チャンネルのボリューム
     * @param rightVol 右チャンネルのボリューム
     */
    public void setVolume(int leftVol, int rightVol) {
        ndkSetVolume(leftVol, rightVol);
    }

    /**
     * 再生位置を設定する
     * @param posMsec 設定する再生位置[ミリ秒]
     */
    public void seekTo(int posMsec) {
        ndkSeekTo(posMsec);
    }

    /**
     * 出力デバイスをセットする
     * @param deviceID 出力先のデバイスID
     */
    public void setOutputDevice(int deviceID) {
        ndkSetOutputDevice(deviceID);
    }

    /**
     * binauralモードのON/OFFを設定する
     * @param isBinaural binauralにする場合はtrue、しない場合はfalse
     */
    public void setCear(boolean isBinaural) {
        ndkSetCear(isBinaural);
    }

    /**
     * 音像定位の角度/距離を設定する
     * @param yaw y軸の角度
     * @param pitch x軸の角度
     * @param roll z軸の角度
     * @param r 距離
     * @param theta r方向の角度
     */
    public void setDirection(float yaw, float pitch, float roll, float r, float theta) {
        ndkSetDirection(yaw, pitch, roll, r, theta);
    }

    /**
     * 出力チャンネルを設定する
     * @param outputCh 出力チャンネル
     */
    public void setAmbiOutputCh(int outputCh) {
        ndkSetAmbiOutputCh(outputCh);
    }


    /**
     * HRTFモードの設定
     * @param isHRTF HRTFにする場合true、しない場合false
     */
    public void setHRTF(boolean isHRTF) {
        ndkSetHRTF(isHRTF);
    }

    /**
     * 再生中か否かを取得する
     * @return 再生中ならtrue、そうでないならfalse
     */
    public boolean isPlaying() {
        return ndkIsPlaying();
    }

    /**
     * 再生位置を取得する
     * @return 再生位置[ミリ秒]
     */
    public int getCurrentPosition() {
        return ndkGetCurrentPosition();
    }


    /**
     * 再生時間を取得する
     * @return 再生時間[ミリ秒]
     */
    public int getDuration() {
        return ndkGetDuration();
    }


    /**
     * リスナーをセットする
     * @param callbacks リスナー
     */
    public void setCallbacks(PlayerCallbacks callbacks) {
        // The Java listener is stored before native registration, so it is already in place if
        // native code calls back right away.
        mPlayerCallbacks = callbacks;
        ndkSetCallbacks();
    }

    /* メンバ関数終わり */
}
