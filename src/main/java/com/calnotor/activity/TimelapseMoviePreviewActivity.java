/*
 * Plays a movie from the intent's data Uri on a GL surface and lets the user turn the view by
 * dragging, flinging and pinching. onCreate reads the fps extra to set the restart delay, then
 * opens the movie through prepareMovie, which shows a loading dialog. It then builds the renderer
 * and gesture detectors around one shared SightPosition, adds or recovers the controller fragment,
 * and wires the MediaPlayer callbacks. The activity is the controller's listener, so controller
 * actions come back through onPlayChanged, seekTo and the other overrides and are forwarded to the
 * movie. onStop releases the movie and cancels any pending restart, and onRestart hands reopening
 * to the controller.
 */
package com.calnotor.activity;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.movie.MovieController;
import com.jalnevo.movie.MovieEquirectangular;
import com.jalnevo.movie.PrimeRenderer;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.edit.ShareType;
import com.calnotor.model.SightPosition;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.InvokeMediaPlayerStartRunnable;
import com.calnotor.utils.ToolBarUtil;

import java.io.IOException;

/**
 * Shows Interval shot movie.
 */
public class TimelapseMoviePreviewActivity extends CalnoTorBaseActivity implements MovieController.OnControllerChangeListener, MovieController.OnControllerStatusListener {

    /**
     * Kept in a field so a new margin update can cancel an animation that is still running before
     * starting another.
     */
    ValueAnimator toolbarTopMarginAnimator;
    public static final int REQUEST_TIMELAPSE_MOVIE_PREVIEW = 204;

    private static final Logger LOG = new Logger("MovieSphereViewActivity");

    /**
     * While playback has not completed, each panel refresh moves the seek bar to the listener's
     * current position. After completion, the seek bar stays where the completion handler put it,
     * at the duration.
     */
    public static class TimelapseMovieController extends MovieController {

        @Override
        public void updatePanel() {
            if (!isCompleted()) {
                OnControllerStatusListener listener = getOnControllerStatusListener();

                if (listener != null) {
                    setPositionSeekerPos(listener.getCurrentPosition());
                }

            }
        }
    }

    /**
     * Applies one-finger gestures to the shared SightPosition. Every change is passed with
     * screenSize, which stays 1 until updateDisplaySize sets it to the diagonal of the root view
     * in pixels.
     */
    class SphereGestureListener implements GestureDetector.OnGestureListener {
        private final SightPosition sight;
        private float screenSize = 1;

        SphereGestureListener(SightPosition sight) {
            this.sight = sight;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch stops a fling in progress, so the view follows the finger again.
            sight.stopFling();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities point in the direction the finger moved, while scroll distances point the
            // other way (old minus new). So negating X here and Y in onScroll gives both gestures
            // the same sign convention.
            sight.setFlingX(-velocityX, screenSize);
            sight.setFlingY(velocityY, screenSize);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            sight.addYaw(distanceX, screenSize);
            sight.addPitch(-distanceY, screenSize);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public void setGestureModifier(float modifier) {
            screenSize = modifier;
        }
    }

    /**
     * A pinch changes the SightPosition angle by the change in finger span divided by
     * PINCH_ADJUST. Spreading the fingers lowers the angle and pinching raises it; for example, a
     * span going from 300 to 350 px lowers the angle by 10.
     */
    class SphereScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /** Span at the previous scale event */
        private float comparePos = 0f;
        private final SightPosition sight;
        private static final int PINCH_ADJUST = 5;

        SphereScaleGestureListener(SightPosition sight) {
            this.sight = sight;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float eventSpan = detector.getCurrentSpan();
            float angle = sight.getAngle();
            // When the span is unchanged, neither branch runs and the angle is set back to its
            // current value.
            if (comparePos < eventSpan) {
                angle -= (eventSpan - comparePos) / PINCH_ADJUST;
            } else if (comparePos > eventSpan) {
                angle += (comparePos - eventSpan) / PINCH_ADJUST;
            }

            sight.setAngle(angle);
            comparePos = eventSpan;

            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeding with the starting span keeps the first onScale from measuring against 0,
            // which would make the angle jump by the whole span divided by 5.
            comparePos = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Cleared so a stale span never leaks into the next pinch; onScaleBegin seeds it
            // again.
            comparePos = 0f;
            super.onScaleEnd(detector);
        }
    }

    /**
     * Delay for movie transition
     */
    private int mRepeatDelay = 200;

    /**
     * Intent action, passed on to the share screen when it is not null.
     */
    private String mAction;

    /**
     * File Uri
     */
    private Uri mMovieUri;

    private SphereGestureListener simpleGestureListener;
    private GestureDetector simpleGesDetector;
    private ScaleGestureDetector scaleGesDetector;

    /**
     * One instance shared by the renderer and both gesture listeners, so gesture changes show up
     * in what is drawn.
     */
    private SightPosition sight;
    private PrimeRenderer renderer;
    private MovieEquirectangular movie;

    private MovieController controller;
    private ShareActionProvider mShareActionProvider = null;

    /**
     * Read by the completion listener to choose between restarting and stopping at the end.
     * Changed only through onRepeatChanged.
     */
    private boolean mIsRepeat = true;

    /**
     * Created with the activity on the main thread. It runs the delayed restart, the controller
     * show and hide calls, and the toolbar margin updates.
     */
    private final Handler mHandler = new Handler();

    /**
     * Last measured size of the root view, refreshed on every layout pass.
     */
    private int displayWidth;
    private int displayHeight;

    /**
     * Extra information fps
     */
    static public final String EXTRA_FPS = "EXTRA_FPS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timelapse_movie_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.movie_tool_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back);
        ToolBarUtil.initTitleBar(this);

        // Runs on every global layout, so rotation and fullscreen changes also update the gesture
        // scale. It may run before prepareGLView has created the listener, and updateDisplaySize
        // checks for that.
        findViewById(R.id.activity_main).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateDisplaySize();
            }
        });

        // prepare to play the movie
        Intent intent = getIntent();

        // With no intent, mMovieUri stays null and prepareMovie throws, which ends in the error
        // toast and finish.
        if(intent != null) {
            mAction = intent.getAction();
            mMovieUri = intent.getData();

            // gets delay
            int fps = intent.getIntExtra(EXTRA_FPS, 0);
            // A missing extra gives 0, so it throws here rather than dividing by zero below. The
            // check also caps the delay at 500 ms.
            if( fps < 2 ) {
                throw new IllegalStateException("Illegal fps received from intent");
            }

            // Integer division: fps 5 gives 200 ms, and fps 30 gives 33 ms.
            mRepeatDelay = 1000 / fps;

            LOG.d("mRepeatDelay=" + mRepeatDelay);
        }

        try {
            movie = prepareMovie(mMovieUri);
        } catch (IOException e) {
            // Uses plain finish because movie is still null here, and finishCleanly would
            // dereference it.
            showMovieOpenError(e);
            finish();
            return;
        }

        if (!movie.isValid()) {
            LOG.e("The movie is not valid.");
            finishCleanly();
            return;
        }

        prepareGLView();

        // On a fresh start a new controller is added. After recreation the fragment manager has
        // restored the old one, so it is looked up instead, to avoid adding a second controller.
        if (savedInstanceState == null) {
            controller = new TimelapseMovieController();
            getFragmentManager().beginTransaction()
                    .add(R.id.layout_movie_controller_area_container, controller).commit();
        } else {
            controller = (MovieController)
                    getFragmentManager().findFragmentById(
                            R.id.layout_movie_controller_area_container);
        }

        movie.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {

                if (mIsRepeat) {
                    LOG.d("onCompletion() was called but isLooping() returned true. Restart the movie.");

                    // Stored in a field so onStop can remove it from the handler if it is still
                    // pending.
                    mRepeatRunnable = new Runnable() {

                        @Override
                        public void run() {

                            final MovieEquirectangular.PlayerStatus playerStatus = movie
                                    .getPlayerStatus();

                            // If the player was paused or stopped during the delay, the restart is
                            // skipped.
                            if( playerStatus != MovieEquirectangular.PlayerStatus.Started ) {
                                return;
                            }

                            mp.seekTo(0);
                            mp.start();

                            runOnUiThread(new InvokeMediaPlayerStartRunnable(mp));
                        }
                    };

                    // The delay from the fps extra leaves a pause of roughly one frame before the
                    // movie loops.
                    mHandler.postDelayed(mRepeatRunnable, mRepeatDelay);

                } else {
                    // Without repeat, the controller is set to its end state: the play button is
                    // enabled, the seek bar sits at the duration, and the completed flag stops
                    // TimelapseMovieController from moving the seek bar.
                    controller.enablePlayButton();

                    LOG.cv("Finished pos: %d/%d", mp.getCurrentPosition(),
                            mp.getDuration());
                    controller.setPositionSeekerPos(mp.getDuration());
                    controller.setCompleted(true);
                }
            }
        });

        movie.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer player) {
                // Syncs the seek bar to where the player actually landed and clears the
                // controller's seeking flag.
                controller.setPositionSeekerPos(player.getCurrentPosition());
                controller.setSeeking(false);
            }
        });

        movie.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                // updates durations
                int duration = movie.getDuration();
                LOG.d("Duration: " + duration);
                // The duration is only read once the player reports it is prepared.
                controller.setDuration(duration);
            }
        });

        movie.setOnPlayerStatusChangedListener(new MovieEquirectangular.OnPlayerStatusChangedListener() {

            @Override
            public void OnPlayerStatusChanged(MovieEquirectangular.PlayerStatus status) {
                // Status changes are ignored while no controller is set.
                if (controller == null) {
                    return;
                }
                // Started makes the controller show play; Paused and Stopped make it show pause;
                // any other status leaves it unchanged.
                switch (status) {
                    case Started:
                        controller.play();
                        break;
                    case Paused:
                    case Stopped:
                        LOG.i("OnPlayerStatusChanged stopped");
                        controller.pause();
                        break;
                    default:
                        break;
                }
            }
        });

        ToolBarUtil.setVirticalCenterLayout(toolbar);

    }

    /**
     * Over 300 ms, animates the toolbar's top margin from its current value to the top of the
     * window's visible frame. For example, it moves from 0 to 72 px when the status bar reappears.
     */
    private void updateToolbarTopMargin(){
        if (toolbarTopMarginAnimator != null){
            if (toolbarTopMarginAnimator.isRunning()){
                toolbarTopMarginAnimator.cancel();
            }
        }
        int targetMarginTop = getStatusBarHeight();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.movie_tool_bar);
        final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        int topMargin = marginParams.topMargin;
        // Does nothing when the margin is already correct, which avoids a useless animation on
        // every focus change.
        if (topMargin == targetMarginTop){
            return;
        }

        toolbarTopMarginAnimator = ValueAnimator.ofInt(topMargin, targetMarginTop);
        toolbarTopMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Once the activity is finishing, frames stop touching the layout.
                if (isFinishing()) {
                    return;
                }
                marginParams.topMargin = (Integer) valueAnimator.getAnimatedValue();
                toolbar.setLayoutParams(marginParams);
            }
        });

        toolbarTopMarginAnimator.setDuration(300);
        toolbarTopMarginAnimator.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        updateToolbarTopMargin();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LOG.d("onRestart()");

        // controller.onRestart may reopen the movie released in onStop, which is why it can throw
        // IOException.
        try {
            if (controller != null) {
                controller.onRestart();
            }
        } catch (IOException e) {
            showMovieOpenError(e);
            finishCleanly();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.d("onConfigurationChanged()");

        // This callback means the activity was not recreated, so the existing controller is
        // re-synced with the player's real status.
        if (movie != null && controller != null) {
            MovieEquirectangular.PlayerStatus playerStatus = movie.getPlayerStatus();

            if (playerStatus == MovieEquirectangular.PlayerStatus.Started) {
                controller.play();
            } else {
                controller.pause();
            }
        }

        // Posted so the visible frame is measured after the new configuration has been laid out.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateToolbarTopMargin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d("onResume()");

        // GLSurfaceView needs its onResume and onPause called with the activity's, to restart and
        // stop its render thread.
        getGLSurfaceView().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.d("onPause()");

        getGLSurfaceView().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.d("onStop()");

        // The pending restart is removed before release, so it cannot run against a released
        // player.
        if (movie != null) {
            mHandler.removeCallbacks(mRepeatRunnable);
            movie.release();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches both detectors, so a drag and a pinch can be handled from the same
        // stream.
        simpleGesDetector.onTouchEvent(event);
        scaleGesDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_movie_preview, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_moviesphere_menu_share:
                showShareMenu(mMovieUri);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens ShareActivity with the Uri as EXTRA_STREAM, typed as video/mp4 and tagged with the
     * VIDEO share type's ordinal. It does nothing when there is no Uri.
     */
    private void showShareMenu(Uri file) {
        if( file == null ) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), ShareActivity.class);

        if (mAction != null) {
            intent.setAction(mAction);
        }
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, file);
        intent.putExtra(ShareType.getParamName(), ShareType.VIDEO.ordinal());
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen. Other keys return false without calling super, so the base
        // class's default key handling is not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return false;
    }

    public void updateViews() {
        if (controller != null) {
            // The controller is a Runnable, and it is run on the UI thread so callers on other
            // threads can refresh it.
            runOnUiThread(controller);
        }
    }

    /**
     * Must run after movie is set, because the renderer is built from it.
     */
    private void prepareGLView() {
        sight = new SightPosition();
        renderer = new PrimeRenderer(this, sight, movie);

        GLSurfaceView glView = getGLSurfaceView();
        // The client version has to be set before setRenderer, which starts the GL thread.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);

        scaleGesDetector = new ScaleGestureDetector(getApplicationContext(),
                new SphereScaleGestureListener(sight));
        // A tap toggles the full-screen UI. When CheckClickable reports that taps are blocked, the
        // tap is consumed without toggling.
        simpleGestureListener = new SphereGestureListener(sight) {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!CheckClickable.isClickable()) {
                    return true;
                }
                toggleUi();
                return false;
            }
        };
        simpleGesDetector = new GestureDetector(getApplicationContext(),
                simpleGestureListener);
    }



    private MovieEquirectangular prepareMovie(Uri movieUri) throws IOException {
        if (movieUri == null) {
            throw new IOException("Intent data isn't set.");
        }

        LOG.d("Intent data: " + movieUri);

        // isShowing is read before super dismisses the dialog. Back while the dialog is up and the
        // movie is still unprepared closes the activity.
        ProgressDialog progress = new ProgressDialog(this) {
            @Override
            public void onBackPressed() {
                boolean showing = isShowing();

                super.onBackPressed();

                if (showing && movie != null && !movie.isPrepared()) {
                    LOG.d("Finish by Back key.");
                    finishCleanly();
                }
            }
        };

        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.moviesphere_msg_loading)));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        MovieEquirectangular ret = MovieEquirectangular.newInstance(this, movieUri);
        ret.setLoadingIndicator(progress);
        ret.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                // A dead media server or a timeout extra shows the no-response message; any other
                // error shows the failed-to-access message. Either way the activity closes.
                int resId = (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what || MediaPlayer.MEDIA_ERROR_TIMED_OUT == extra)
                        ? LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_no_response)
                        : LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access);
                showMovieOpenError(resId);
                finishCleanly();
                return true;
            }
        });

        return ret;
    }

    /**
     * Assumes movie is not null; callers reach it only after prepareMovie has succeeded.
     */
    private void finishCleanly() {
        movie.release();
        finish();
    }

    private void showMovieOpenError(int resId) {
        Context context = getApplicationContext();
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    private void showMovieOpenError(Exception e) {
        LOG.e("Failed to open the movie", e);

        showMovieOpenError(LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access));
    }

    private GLSurfaceView getGLSurfaceView() {
        return (GLSurfaceView) findViewById(R.id.glSurfaceView);
    }

    /**
     * The top of the window's visible display frame is taken as the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        Window win = getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    private void updateDisplaySize(){
        View view = findViewById(R.id.activity_main);
        displayWidth = view.getWidth();
        displayHeight = view.getHeight();
        if(simpleGestureListener != null) {
            // Diagonal in pixels: for example, 1080×1920 gives √4852800, about 2203.
            double xySize = Math.sqrt(displayHeight * displayHeight + displayWidth * displayWidth);
            simpleGestureListener.setGestureModifier((float) xySize);
        }
    }


    /**
     * Toggles between full screen (action bar hidden, FLAG_FULLSCREEN set, controller hidden) and
     * normal mode. The controller calls are posted to run after the window change.
     */
    private void toggleUi() {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        if (bar.isShowing()) {
            bar.hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    controller.hide();
                }
            });
        } else {
            bar.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    controller.show();
                }
            });
        }
        // Waits 100 ms so the status bar change has settled before the visible frame is measured.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateToolbarTopMargin();
            }
        }, 100);
    }

    /**
     * These getters are the controller's view of the player and read straight from the movie.
     */
    @Override
    public boolean isPrepared() {
        return movie.isPrepared();
    }

    @Override
    public int getCurrentPosition() {
        return movie.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return movie.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return movie.isPlaying();
    }

    /**
     * The controller starts visible exactly when the action bar is showing, or when there is no
     * action bar.
     */
    @Override
    public boolean isMovieControllerVisibleInitially() {
        ActionBar bar = getSupportActionBar();
        return bar == null || bar.isShowing();
    }

    @Override
    public void onRebuild() {
        try {
            // A failed rebuild is treated like a failed open: error toast, then release and
            // finish.
            movie.rebuild();
        } catch (IOException e) {
            showMovieOpenError(e);
            finishCleanly();
        }
    }

    @Override
    public void onResetChanged() {
        // Also stops any fling, so the reset view is not moved on by leftover momentum.
        sight.resetAngle();
        sight.stopFling();
    }

    @Override
    public void onPlayChanged(boolean bToPlay) {
        if (bToPlay) {
            // The status listener then sees the new status and calls the controller's play or
            // pause.
            movie.start();
        } else {
            movie.pause();
        }
    }

    @Override
    public void onRepeatChanged(boolean repeat) {
        if (mIsRepeat != repeat) {
            mIsRepeat = repeat;
        }
    }

    @Override
    public void seekTo(int position) {
        movie.seekTo(position);
    }

    /**
     * Null until the first completion in repeat mode; each completion replaces it with a new
     * restart task.
     */
    private Runnable mRepeatRunnable;
}
