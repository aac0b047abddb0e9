/*
 * Plays a spherical (equirectangular) movie on an OpenGL surface and lets the user look around it
 * by touch. onCreate reads the movie Uri and metadata flag from the Intent and builds a
 * MovieEquirectangular that prepares asynchronously. It wires a PrimeRenderer and two gesture
 * detectors that share one SightPosition, and attaches a MovieController fragment whose callbacks
 * (play, repeat, seek, reset, rebuild) are passed on to the movie or renderer. The movie is
 * released in onStop and rebuilt through the controller on the next onResume. After a pause, a
 * PauseEnforcer task briefly plays the movie muted and pauses it again; it locks the same activity
 * monitor as the release in onStop. Open and playback errors show a toast and end the activity
 * through finishCleanly.
 */
package com.pelvilia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.CalnoTorApplication;
import com.calnotor.R;
import com.calnotor.activity.LaunchActivity;
import com.calnotor.activity.ShareActivity;
import com.calnotor.edit.ShareType;
import com.calnotor.model.Projection;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.InvokeMediaPlayerStartRunnable;
import com.calnotor.utils.ToolBarUtil;
import com.pelvilia.edit.Editor;
import com.pelvilia.utils.EnforcerUtil;
import com.pelvilia.utils.MediaPlayerWrapper;
import com.jalnevo.movie.MovieController;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.opengl.model.SightPosition;

import java.io.IOException;

/**
 * Implements the controller listener interfaces so the MovieController fragment can read playback
 * state and push user actions; the overrides near the end hand each call to movie or renderer.
 */
public class SphereMoviePreviewActivity extends MovieBaseActivity implements
        MovieController.OnControllerChangeListener, MovieController.OnControllerStatusListener {
    /**
     * Intent extra read in onCreate and forwarded unchanged to ShareActivity; when true the
     * projection toggle button is shown.
     */
    public static final String EXTRA_MORPHING_METADATA = "EXTRA_MORPHING_METADATA"; //meta登録フラグ用
    public static final int REQUEST_SHARE_MOVIE_PREVIEW = 204;
    private static final Logger LOG = new Logger(SphereMoviePreviewActivity.class.getSimpleName());


    private MovieEquirectangular movie;
    private ScaleGestureDetector scaleGesDetector;
    private GestureDetector simpleGesDetector;
    private SightPosition sight;
    private MovieController controller; //メディアコントローラ
    private PrimeRenderer renderer;
    /**
     * Set when sharing starts during playback; the next onPrepared consumes it and starts playback
     * once.
     */
    private boolean resumeAutoPlay = false;
    /**
     * displayWidth and displayHeight hold the main layout size from its latest global layout pass.
     */
    private int displayWidth;
    private int displayHeight;
    private SphereGestureListener simpleGestureListener;
    /**
     * Set by onPause and cleared whenever a PauseEnforcer is launched, from either onResume or
     * onPrepared.
     */
    private boolean onPaused;
    private boolean mIsRepeat = true;
    private boolean mHasMetadata = false; //meta登録しているか否か
    /**
     * Copied from mHasMetadata in onCreate; it decides whether the projection button is shown at
     * all and whether toggleUi hides and shows it.
     */
    private boolean mIsVisibleProjection = false;
    private String mAction;
    private Uri mMovieUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tpv_activity_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.preview_tool_bar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.arrow_back);

        // Configure background color around the movie view.
        findViewById(R.id.activity_main).getRootView().setBackgroundColor(
                getResources().getColor(android.R.color.black));

        final View layoutMain = findViewById(R.id.activity_main);
        ViewTreeObserver vto = layoutMain.getViewTreeObserver();
        // Runs after every layout pass, so the gesture scale follows rotation and resizing; for a
        // 1080x1920 layout the diagonal is sqrt(1080*1080 + 1920*1920) ≈ 2202.9. The null check
        // covers passes before prepareGLView has created the listener.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                displayWidth = layoutMain.getWidth();
                displayHeight = layoutMain.getHeight();
                if (simpleGestureListener != null) {
                    simpleGestureListener.setGestureModifier((float) Math.sqrt(displayHeight * displayHeight + displayWidth * displayWidth));
                }

            }
        });
        // Without an Intent, mMovieUri stays null and prepareMovie throws, which ends the activity
        // below.
        Intent data = getIntent();
        if (data != null) {
            mAction = data.getAction();
            mMovieUri = data.getData();
            mHasMetadata = data.getBooleanExtra(EXTRA_MORPHING_METADATA, false);
            mIsVisibleProjection = mHasMetadata;
        }

        // The catch shows the error toast and finishes before any GL view or controller exists, so
        // it uses plain finish rather than finishCleanly.
        try {
            movie = prepareMovie(mMovieUri);
        } catch (IOException e) {
            showMovieOpenError(e);
            finish();
            return;
        }

        // finishCleanly is used here because movie now exists and must be released.
        if (!movie.isValid()) {
            LOG.e("The movie is not valid.");
            finishCleanly();
            return;
        }

        // Configure GLSurfaceView
        findViewById(R.id.glSurfaceView).setVisibility(View.VISIBLE);
        findViewById(R.id.SurfaceView).setVisibility(View.GONE);

        // Creates the renderer and both gesture detectors that onTouchEvent, onResume and
        // changeProjection rely on.
        prepareGLView();

        // Configure movie controller UI
        if (savedInstanceState == null) {
            MovieController.setPreferenceRepeating(this, true);

            controller = new MovieController();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout_movie_controller_area_container, controller)
                    .commit();
        } else {
            controller =
                    (MovieController) getFragmentManager()
                            .findFragmentById(R.id.layout_movie_controller_area_container);
        }

        // Configure player
        movie.setOnCompletionListener(new MediaPlayerWrapper.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayerWrapper mp) {
                // The handling is posted to the UI thread because it updates controller views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When looping, the movie is rewound and started directly, and an
                        // InvokeMediaPlayerStartRunnable is also posted. Otherwise the controller
                        // shows position 0 in completed state with the play button enabled, and
                        // the movie is rewound without playing.
                        if (mp.isLooping()) {
                            LOG.d("onCompletion() was called but isLooping() returned true. Restart the movie.");
                            movie.seekTo(0);
                            movie.start();
                            runOnUiThread(new InvokeMediaPlayerStartRunnable(movie));
                        } else {
                            controller.enablePlayButton();

                            LOG.cv("Finished pos: %d/%d",
                                    mp.getCurrentPosition(), mp.getDuration());
                            controller.setPositionSeekerPos(0);
                            controller.setCompleted(true);
                            movie.seekTo(0);
                        }
                    }
                });
            }
        });
        movie.setOnSeekCompleteListener(new MediaPlayerWrapper.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayerWrapper mp) {
                // Pushes the real position reached by the seek into the seek bar and clears the
                // controller's seeking state.
                controller.setPositionSeekerPos(movie.getCurrentPosition());
                controller.setSeeking(false);
            }
        });
        movie.setOnPreparedListener(new MediaPlayerWrapper.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayerWrapper mp) {
                int duration = movie.getDuration();
                LOG.d("Duration: " + duration);
                controller.setDuration(duration);
                EnforcerUtil enforcerUtil = new EnforcerUtil();
                // EnforcerUtil decides from the device model and SDK level whether the muted
                // play-and-pause in PauseEnforcer is needed.
                boolean forceSound = enforcerUtil.needed(Build.MODEL, Build.VERSION.SDK_INT);

                // Auto-resume takes precedence. PauseEnforcer runs only when not resuming, the
                // activity had paused, and the device needs it; clearing onPaused makes it run
                // once per pause.
                if (resumeAutoPlay) {
                    resumeAutoPlay = false;
                    movie.start();
                } else {
                    if (onPaused && forceSound) {
                        onPaused = false;
                        new PauseEnforcer(SphereMoviePreviewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
            }
        });
        ToolBarUtil.setVirticalCenterLayout(toolbar);
        if (mIsVisibleProjection) {
            View projectionButton = findViewById(R.id.projection_button);
            projectionButton.setVisibility(View.VISIBLE);

            projectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeProjection();
                }
            });
        }
    }

    /**
     * Toggles between mirror ball and equirectangular; any type other than MIRROR_BALL switches to
     * MIRROR_BALL. The icon shown is the projection the next tap switches to.
     */
    private void changeProjection() {
        Projection.ProjectionType projectionType = renderer.getProjection();
        ImageView imageView = (ImageView) findViewById(R.id.projection_image);
        if (projectionType == Projection.ProjectionType.MIRROR_BALL) {
            renderer.setProjection(Projection.ProjectionType.EQUIRECTANGULAR);

            // show mirror ball projection icon
            imageView.setImageResource(R.mipmap.video_projection_mirror_ball);
        } else {
            renderer.setProjection(Projection.ProjectionType.MIRROR_BALL);

            // show flat projection icon
            imageView.setImageResource(R.mipmap.video_projection_flat);
        }
    }
    /**
     * Lets PauseEnforcer reach the movie from its background thread.
     */
    private MovieEquirectangular getMovie() {
        return movie;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        LOG.d("onRestart()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.d("onConfigurationChanged()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d("onResume()");
        // The GL thread resumes in both branches. A released movie (onStop releases it) means the
        // controller must restart playback; otherwise, if onPause ran, a PauseEnforcer is started.
        getGLSurfaceView().onResume();
        if (movie.isReleased()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Waits 80 ms on the UI thread before asking the controller to restart; an
                    // IOException there shows the error toast and ends the activity.
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (controller != null) {
                            controller.onRestart();
                        }
                    } catch (IOException e) {
                        showMovieOpenError(e);
                        finishCleanly();
                    }
                }
            });

        } else {
            if (onPaused) {
                onPaused = false;
                new PauseEnforcer(SphereMoviePreviewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        LOG.d("onPause()");

        GLSurfaceView surfaceView = getGLSurfaceView();
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        // Read later by onResume and onPrepared to decide whether a PauseEnforcer must run.
        onPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.d("onStop()");
        if (movie != null) {
            // Locks the activity monitor, the same one PauseEnforcer holds, so release cannot
            // happen inside its mute, start, pause and seek sequence; a later PauseEnforcer then
            // sees isReleased() and returns.
            synchronized (this) {
                movie.release();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both detectors get every event, so drags, flings, taps and pinches are all recognised;
        // returning false leaves the event unconsumed.
        simpleGesDetector.onTouchEvent(event);
        scaleGesDetector.onTouchEvent(event);

        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tpv_menu_select_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                gotoHome();
                return true;
            case R.id.menu_moviespherevideo_menu_share:
                // If sharing starts during playback, resumeAutoPlay makes the next onPrepared
                // start the movie again.
                if (isPlaying()) {
                    resumeAutoPlay = true;
                }
                showShareMenu(mMovieUri);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing for a null Uri. Otherwise it marks the shared Editor as edited and opens
     * ShareActivity with the original Intent action, the mp4 type, the Uri as EXTRA_STREAM, the
     * VIDEO share type ordinal and the metadata flag.
     */
    private void showShareMenu(Uri uri) {
        if (uri != null) {
            Editor.getEditor().setEdited(true);
            Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
            if (mAction != null) {
                intent.setAction(mAction);
            }
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(ShareType.getParamName(), ShareType.VIDEO.ordinal());
            intent.putExtra(EXTRA_MORPHING_METADATA, mHasMetadata);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back goes to gotoHome; every other key returns false without calling super, so the
            // base activity never sees it.
            case KeyEvent.KEYCODE_BACK:
                gotoHome();
                return true;
            default:
                break;
        }
        return false;
    }

    private void gotoHome() {
        setResult(RESULT_OK);
        // CLEAR_TOP with SINGLE_TOP returns to an existing LaunchActivity in the task and removes
        // the activities above it, instead of stacking a new instance.
        Intent i = new Intent(this, LaunchActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setAction(CalnoTorApplication.ACTION_LAUNCH_TOP);
        startActivity(i);
        finish();
    }


    @Override
    public void updateViews() {
        if (controller != null) {
            // controller is run as a Runnable on the UI thread to refresh its views.
            runOnUiThread(controller);
        }
    }

    private void prepareGLView() {
        // One SightPosition is shared by both gesture listeners. The OpenGL ES 2 context version
        // must be set before setRenderer.
        sight = new SightPosition();

        renderer = new PrimeRenderer(this, movie);
        GLSurfaceView glSurfaceView = getGLSurfaceView();

        // Set the Renderer for drawing on the GLSurfaceView
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(renderer);

        scaleGesDetector = new ScaleGestureDetector(getApplicationContext(), new SphereScaleGestureListener(sight));
        simpleGestureListener = new SphereGestureListener(sight) {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                // A tap toggles the toolbar, controller and projection button only when
                // CheckClickable allows it; otherwise the tap is reported as consumed.
                if (CheckClickable.isClickable()) {
                    toggleUi();
                } else {
                    return true;
                }
                return false;
            }
        };
        simpleGesDetector = new GestureDetector(getApplicationContext(), simpleGestureListener);

        // Every start begins in equirectangular projection, so the first changeProjection switches
        // to mirror ball.
        renderer.setProjection(Projection.ProjectionType.EQUIRECTANGULAR);
    }

    private MovieEquirectangular prepareMovie(Uri data) throws IOException {
        // The movie is configured in asynchronous manner.
        // MovieEquirectangular notifies the state via OnPreparedListener.

        if (data == null) {
            throw new IOException("Intent data isn't set.");
        }
        LOG.d("Intent data: " + data);

        // Inside this subclass, movie means the activity field, not the local declared below, so
        // it stays null until prepareMovie has returned and been assigned.
        ProgressDialog progressDialog = new ProgressDialog(this) {
            /**
             * In case of showing progress dialog, when onBackPressed() is called,
             * if movie is not prepared completely,
             * we assume that user finished the activity halfway and consequently finish the activity.
             */
            @Override
            public void onBackPressed() {
                // isShowing is read before super.onBackPressed, which may dismiss the dialog, so
                // the check reflects whether loading was still on screen.
                final boolean isShowing = isShowing();
                super.onBackPressed();
                if (isShowing && movie != null && !movie.isPrepared()) {
                    LOG.d("Finish by Back key.");
                    finishCleanly();
                }
            }
        };
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.moviesphere_msg_loading)));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        MovieEquirectangular movie =
                MovieEquirectangular.newInstance(this, data);
        movie.setLoadingIndicator(progressDialog);
        movie.setOnErrorListener(new MediaPlayerWrapper.OnErrorListener() {
            @Override
            public void onError(MediaPlayerWrapper mpWrapper, int what, String extra) {
                // Every playback error, whatever what and extra hold, shows the same access-failed
                // toast and ends the activity.
                int resId = LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access);
                showMovieOpenError(resId);
                finishCleanly();
            }
        });
        return movie;
    }

    /**
     * Detaches the GL surface view from its parent, then releases the movie and finishes. Requires
     * movie to be non-null.
     */
    private void finishCleanly() {
        GLSurfaceView surfaceView = getGLSurfaceView();
        if (surfaceView != null) {
            ViewGroup parent = (ViewGroup) surfaceView.getParent();
            if (parent != null) {
                parent.removeView(surfaceView);
            }
        }
        movie.release();
        finish();
    }

    /**
     * The int overload toasts a string resource; the Exception overload logs first and always uses
     * the access-failed message.
     */
    private void showMovieOpenError(int id) {
        Toast.makeText(getApplicationContext(),
                id, Toast.LENGTH_LONG).show();
    }

    private void showMovieOpenError(Exception e) {
        LOG.e("Failed to open the movie", e);
        showMovieOpenError(LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access));
    }

    private GLSurfaceView getGLSurfaceView() {
        return (GLSurfaceView) findViewById(R.id.glSurfaceView);
    }

    /**
     * Hides or shows the action bar and controller together and adds or clears the fullscreen
     * flag; without an action bar nothing changes. The projection button is switched only when
     * onCreate made it visible.
     */
    private void toggleUi() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            final boolean shown = ab.isShowing();
            View view = findViewById(R.id.projection_button);

            if (shown) {
                ab.hide();
                controller.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (mIsVisibleProjection) {
                    view.setVisibility(View.INVISIBLE);
                }
            } else {
                ab.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                controller.show();

                if (mIsVisibleProjection) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }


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
     * The controller starts visible unless an action bar exists and is hidden.
     */
    @Override
    public boolean isMovieControllerVisibleInitially() {
        final ActionBar ab = getSupportActionBar();
        return ab == null || ab.isShowing();
    }

    /**
     * Called by the controller to rebuild the movie; failure shows the error toast and ends the
     * activity.
     */
    @Override
    public void onRebuild() {
        try {
            movie.rebuild();
        } catch (IOException e) {
            showMovieOpenError(e);
            finishCleanly();
        }
    }

    @Override
    public void onResetChanged() {
        // The projection is read before the reset so the sight is reset for it and the renderer
        // reapplies the same projection.
        Projection.ProjectionType type = renderer.getProjection();
        renderer.stopFling();
        sight.reset(type);
        renderer.setProjection(type);
    }

    @Override
    public void onPlayChanged(boolean playing) {
        if (playing) {
            movie.start();
        } else {
            movie.pause();
        }
    }

    @Override
    public void onRepeatChanged(boolean repeat) {
        // Playback behaviour comes from setLooping; mIsRepeat only mirrors the value.
        movie.setLooping(repeat);

        if (mIsRepeat != repeat) {
            mIsRepeat = repeat;
        }
    }

    @Override
    public void seekTo(int msec) {
        movie.seekTo(msec);
    }


    /**
     * Turns pinch span changes into renderer zoom steps: each onScale sends the span change since
     * the previous event, divided by PINCH_ADJUST and negated. Example: a span going from 300 to
     * 310 px gives move 10 and scaleFactor -2; pinching in gives positive values.
     */
    class SphereScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final SightPosition sight;
        private static final int PINCH_ADJUST = 5;
        private float comparePos = 0;

        SphereScaleGestureListener(SightPosition sight) {
            super();
            this.sight = sight;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float size = detector.getCurrentSpan();
            float move = size - comparePos;
            float scaleFactor = move / PINCH_ADJUST * -1;

            renderer.onScale(scaleFactor);
            comparePos = size;
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting from the current span keeps the first onScale from sending the whole span
            // as one jump.
            comparePos = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            comparePos = 0;
            super.onScaleEnd(detector);
        }
    }

    /**
     * Sends drags and flings to the renderer with screenSize, the layout diagonal set by
     * setGestureModifier; it stays 1.0 until the first layout pass. onDown calls stopFling on
     * every new touch.
     */
    class SphereGestureListener implements GestureDetector.OnGestureListener {
        private final SightPosition sight;
        private float screenSize = 1.0f;

        SphereGestureListener(SightPosition sight) {
            super();
            this.sight = sight;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            renderer.stopFling();
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            renderer.onScroll(distanceX, distanceY, screenSize);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            renderer.onFling(velocityX, velocityY, screenSize);

            return false;
        }

        public void setGestureModifier(float diagonalLine) {
            screenSize = diagonalLine;
        }

    }

    /**
     * Runs on the thread pool while holding the activity monitor: saves the sound source type,
     * mutes all sound and starts the movie, then waits DELAY_TIME_MSEC. If the movie is still
     * playing, it pauses and seeks back by the same amount; the saved sound type is then restored.
     * Example: at 5200 ms after the wait it seeks to 5050 ms.
     */
    public class PauseEnforcer extends AsyncTask<Void, Void, Void> {
        private final SphereMoviePreviewActivity mActivity;
        private static final int DELAY_TIME_MSEC = 150;

        public PauseEnforcer(SphereMoviePreviewActivity activity) {
            super();
            mActivity = activity;
        }


        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mActivity) {
                // Returns without touching the movie if onStop already released it; the shared
                // lock keeps that state from changing during the sequence.
                if (mActivity.getMovie().isReleased()) {
                    return null;
                }
                MovieEquirectangular.SoundType soundType = mActivity.getMovie().getSoundSourceType();

                mActivity.getMovie().setAllMute();
                mActivity.getMovie().start();
                try {
                    Thread.sleep(DELAY_TIME_MSEC);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mActivity.getMovie().isPlaying()) {
                    mActivity.getMovie().pause();
                    int pos = mActivity.getMovie().getCurrentPosition();
                    mActivity.getMovie().seekTo(pos - DELAY_TIME_MSEC);
                }
                mActivity.getMovie().setSoundSourceType(soundType);
            }

            return null;
        }

    }


}
