package com.calnotor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.ThetaSCache;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.fragment.ExitApplicationDialogFragment;
import com.calnotor.utils.AssetFileUtil;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.ObbInstaller;
import com.calnotor.utils.TiltCorrectedImage;
import com.calnotor.utils.UriUtil;
import com.pelvilia.utils.MovieExtractor;

import java.util.Objects;

/**
 * Application class for this application.
 *
 */
public class CalnoTorApplication extends Application {

    private static final String TAG = "CalnoTorApplication";

    public static final String ACTION_LAUNCH_TOP = "ACTION_LAUNCH_TOP";
    public static final String ACTION_EVENT_BACK_EDITIMAGE = "ACTION_EVENT_BACK_EDITIMAGE";
    public static final String ACTION_EDITACTIVITY_END = "ACTION_PLUS_EDITACTIVITY_END";

    // custom shader folder name
    private static final String SHADER_FOLDER_NAME = "shader";

    Tracker mTracker;
    // shared instance
    private static CalnoTorApplication app;

    private static CalnoTorApplication mApplication;
    /**
     * Obb install utility
     */
    private ObbInstaller mObbInstaller;
    /**
     * Firebase Analytics
     */
    public FirebaseAnalytics mAnalytics;

    /**
     * Load native library
     */
    static {
        System.loadLibrary("MyLib");
    }

    /**
     * Move custom shader from asset to local
     * Set Default Locale.
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        Log.d(TAG, "onCreate()");

        LocalizationUtil.setDefaultLocale();

        AssetFileUtil.moveAssetFilesToLocal(this.getApplicationContext(), SHADER_FOLDER_NAME);

        UriUtil.deleteGoogleDriveTempFile(this.getApplicationContext());
        TiltCorrectedImage.deleteAllLocalEquirectangular(this.getApplicationContext());
        FileUtil.clearCacheTemp(this);
        FileUtil.clearTemp(this);

        ThetaSCache.init(getApplicationContext());

        // Create ObbInstaller instance
        mObbInstaller = new ObbInstaller(this);

        // Initialize Firebase Analytics
        getAnalytics();

        FAUtil.init(this);
        
        final SharedPreferences sharedPref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        if (sharedPrefEditor != null) {
            sharedPrefEditor.putBoolean("newsChecked", false);
            sharedPrefEditor.commit();
        }

        mApplication = this;
        StoreReviewStatus.init(this);
    }

    /**
     * Get configuration informations for changing Locale.
     * @see android.content.ContextWrapper#attachBaseContext(android.content.Context)
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocalizationUtil.createLocalizedContext(base));
    }

    /**
     * Apply the localized configuration when the configuration changes.
     * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LocalizationUtil.createLocalizedContext(this);
    }

    /**
     * Get FirebaseAnalytics instance
     * @return FirebaseAnalytics instance
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (null == mAnalytics) {
            mAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mAnalytics;
    }

    /**
     * get app instance
     * @return app
     */
    public static CalnoTorApplication getInstance() {
        return app;
    }

    /**
     * Get ObbInstaller instance
     * @return ObbInstaller instance
     */
    public ObbInstaller getObbInstaller() {
        return Objects.requireNonNull(mObbInstaller);
    }

    /**
     * Exit application with displayed dialog.
     * @param activity Activity
     * @param message id
     */
    public void exitApplicationWithDialog(Activity activity, int message) {
        FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
        ExitApplicationDialogFragment dialog = new ExitApplicationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("message", message);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "exitApplicationWithDialog");
    }

    private boolean mIsStartOtherApp = false;

    /**
     * Flag to remember other app launch
     */
    public void startedOtherApp() {
        Log.d(TAG, "startedOtherApp()");
        this.mIsStartOtherApp = true;
    }

    /**
     * Reset flag of other app launch
     */
    public void resetStartedOtherApp() {
        Log.d(TAG, "resetStartedOtherApp()");
        this.mIsStartOtherApp = false;
    }

    /**
     * Get flag of other app launch
     * @return flag
     */
    public boolean isStartedOtherApp() {
        return this.mIsStartOtherApp;
    }

    public static CalnoTorApplication getApplication() {
        return mApplication;
    }

    private MovieExtractor mMovieExtractor = null;

    /**
     * Create Movie Thumbnails.
     * @param uri Uri
     * @param fps fps
     * @param width width
     * @param height height
     */
    public void createMovieThumbnails(Uri uri, int fps, int width, int height) {
        if (mMovieExtractor != null) {
            this.mMovieExtractor.cancelTask();
        }
        this.mMovieExtractor = new MovieExtractor(this, uri, fps, width, height);
    }

    /**
     * Release Movie Thumbnails.
     */
    public void releaseMovieThumbnails() {
        if (mMovieExtractor != null) {
            this.mMovieExtractor.cancelTask();
            this.mMovieExtractor = null;
        }
    }

    /**
     * Pause Movie Thumbnails.
     * @param flag flag to pause movie thumbnail
     */
    public void pauseMovieThumbnails(boolean flag) {
        if (mMovieExtractor != null) {
            this.mMovieExtractor.pauseTask(flag);
        }
    }

    /**
     * Get Frame Rates for Movie Thumbnails.
     */
    public float getMovieFrameRate() {
        if (mMovieExtractor != null) {
            return this.mMovieExtractor.getFrameRate();
        } else {
            return 0;
        }
    }

    /**
     * Get duration for Movie Thumbnails.
     */
    public int getMovieDuration() {
        if (mMovieExtractor != null) {
            return this.mMovieExtractor.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Get the background image for Movie Thumbnails.
     */
    public void getBackgroundImage(MovieExtractor.OnBackgroundCompleteListener listener) {
        if (mMovieExtractor != null)  {
            this.mMovieExtractor.setOnBackgroundCompleteListener(listener);
        }
    }

    /**
     * Get the frame for Movie Thumbnails.
     */
    public void getFirstFrame(MovieExtractor.OnFirstFrameCompleteListener listener) {
        if (mMovieExtractor != null)  {
            this.mMovieExtractor.setOnFirstFrameCompleteListener(listener);
        }
    }

    /**
     * Get thumbnails for Movie Thumbnails.
     */
    public void getMovieThumbnails(MovieExtractor.OnThumbnailCompleteListener listener) {
        if (mMovieExtractor != null)  {
            this.mMovieExtractor.setOnThumbnailCompleteListener(listener);
        }
    }
}
