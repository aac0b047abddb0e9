/*
 * Plays one video, taken from the launching intent's data URI, on a SurfaceView, with a
 * MovieController fragment for play, pause, seek and repeat, and a menu action for sharing.
 * onCreate builds the MovieEquirectangular player while a spinner is shown, then wires its
 * completion, seek and prepared listeners into the controller and attaches the surface through a
 * SurfaceHolder callback. While the activity is resumed, a Timer posts the controller to the UI
 * thread every 30 ms so it can refresh. onStop releases the player. onResume then calls the
 * controller's onRestart, or, after a pause without release, runs PauseEnforcer to start and pause
 * playback briefly while muted.
 */
package com.pelvilia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.InvokeMediaPlayerStartRunnable;
import com.calnotor.utils.ToolBarUtil;
import com.pelvilia.edit.Editor;
import com.pelvilia.utils.MediaPlayerWrapper;
import com.jalnevo.movie.MovieController;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the MovieController's change and status callbacks; the status methods read directly
 * from the player, and the change methods forward to it.
 */
public class MoviePreviewActivity extends MovieBaseActivity
        implements MovieController.OnControllerChangeListener,
        MovieController.OnControllerStatusListener
{
    private static final Logger LOG = new Logger( MoviePreviewActivity.class.getSimpleName());

    /**
     * Set from the intent data; prepareMovie fails when it is null, and the share action sends
     * this same URI.
     */
    private Uri mMovieUri;
    /**
     * Copied onto the share intent only when the launching intent carried an action.
     */
    private String mAction;

    private GestureDetector simpleGesDetector;
    private GestureDetector.SimpleOnGestureListener simpleGestureListener;

    /**
     * Created or looked up in onCreate; updateViews checks it for null before posting it.
     */
    private MovieController controller;

    public static final int REQUEST_MOVIE_PREVIEW = 204;
    /**
     * Set when sharing starts during playback; the next onPrepared call clears it and starts the
     * player once.
     */
    private boolean resumeAutoPlay = false;

    /**
     * Non-null only between onResume and onPause, because a cancelled Timer cannot be scheduled
     * again.
     */
    private Timer mTimer;
    private boolean mIsRepeat = true;
    /**
     * Defaults to VIDEO and is replaced by the ordinal passed in the intent extra, then forwarded
     * unchanged to ShareActivity.
     */
    private ShareType shareType = ShareType.VIDEO;


    public static final String EXTRA_BACK_TO_HOME = "EXTRA_BACK_TO_HOME";
    /**
     * When true, leaving this screen brings LaunchActivity to the top instead of only finishing.
     */
    private boolean isBackToHome;
    /**
     * Assigned from prepareMovie; onCreate returns early if that call throws, so the field stays
     * null only on that path.
     */
    private MovieEquirectangular movie;

    /**
     * Set by onPause and cleared by onResume when the player is still alive, which triggers
     * PauseEnforcer.
     */
    private boolean onPaused;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.tpv_activity_preview);
        Toolbar toolbar = (Toolbar) findViewById( R.id.preview_tool_bar );
        setSupportActionBar( toolbar );

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back );

        findViewById(R.id.activity_main).getRootView().setBackgroundColor( getResources().getColor( android.R.color.black ) );

        //Change to SurfaceView decoding.
        findViewById( R.id.glSurfaceView ).setVisibility( View.GONE );

        Intent intent = getIntent();
        if (intent != null)
        {
            mAction = intent.getAction();
            mMovieUri = intent.getData();
            isBackToHome = intent.getBooleanExtra( EXTRA_BACK_TO_HOME, false );
            // A missing extra falls back to VIDEO's own ordinal, so fromOrdinal receives a valid
            // value.
            shareType = ShareType.fromOrdinal(intent.getIntExtra(ShareType.getParamName(), ShareType.VIDEO.ordinal()));
        }

        // A null URI makes prepareMovie throw; finish is used here instead of finishCleanly
        // because there is no player to release.
        try
        {
            movie = prepareMovie( mMovieUri );
        } catch (IOException ex)
        {
            showMovieOpenError(ex);
            finish();
            return;
        }

        // A player that reports itself invalid is released and its surface removed before the
        // activity finishes.
        if ( !movie.isValid() )
        {
            LOG.e("The movie is not valid." );
            Toast.makeText( getApplicationContext(), getString( LocalizationUtil.getLocalizedResource( R.string.general_error_occurred ) ), Toast.LENGTH_LONG).show();
            finishCleanly();
            return;
        }

        findViewById( R.id.glSurfaceView ).setVisibility( View.GONE );
        ((SurfaceView)findViewById( R.id.SurfaceView )).setVisibility( View.VISIBLE);

        // Must run after movie is assigned, because the surface callback passes the surface to
        // this player.
        prepareGLView();

        // On a fresh start the repeat preference is forced on and a new controller fragment is
        // added. On recreation the fragment manager has already restored the fragment, so it is
        // looked up instead of adding a second one.
        if ( savedInstanceState == null )
        {
            MovieController.setPreferenceRepeating(this, true);

            controller = new MovieController();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout_movie_controller_area_container, controller)
                    .commit();
        } else {
            controller = (MovieController) getFragmentManager()
                    .findFragmentById( R.id.layout_movie_controller_area_container );
        }

        movie.setOnCompletionListener( new MediaPlayerWrapper.OnCompletionListener()
        {
            @Override
            public void onCompletion( final MediaPlayerWrapper mp )
            {
                // The completion work runs on the UI thread because it updates controller views.
                runOnUiThread(  new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // When looping, playback restarts from 0 here, and the start is also
                        // posted again through InvokeMediaPlayerStartRunnable.
                        if( mp.isLooping() )
                        {
                            LOG.d( "onCompletion() was called but isLooping() returned true. Restart the movie." );
                            movie.seekTo( 0 );
                            movie.start();
                            runOnUiThread( new InvokeMediaPlayerStartRunnable( movie ) );
                        } else
                        {
                            // When not looping, the controller is reset to position 0 and marked
                            // completed, and the player is rewound so the next play starts from
                            // the beginning.
                            controller.enablePlayButton();
                            LOG.cv(
                                    "Finished pos: %d/%d",
                                    mp.getCurrentPosition(),
                                    mp.getDuration() );

                            controller.setPositionSeekerPos( 0 );
                            controller.setCompleted(true);
                            movie.seekTo( 0 );
                        }
                    }
                } );
            }
        } );

        movie.setOnSeekCompleteListener( new MediaPlayerWrapper.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete( MediaPlayerWrapper mp )
            {
                // Moves the seeker to the position the player actually reached and ends the
                // controller's seeking state.
                controller.setPositionSeekerPos(movie.getCurrentPosition());
                controller.setSeeking( false );
            }
        } );

        movie.setOnPreparedListener(new MediaPlayerWrapper.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayerWrapper mp) {
                // The duration is read only once the player is prepared, and is then handed to the
                // controller for its seek range.
                final int duration = movie.getDuration();
                LOG.d("Duration: " + duration);
                controller.setDuration(duration);
                if ( resumeAutoPlay )
                {
                    resumeAutoPlay = false;
                    movie.start();
                }
                // Video dimensions are known only after preparation, so the surface is resized
                // here.
                changeVideoSize();
            }
        });

        ToolBarUtil.setVirticalCenterLayout( toolbar );
    }

    /**
     * Scales the surface to fit inside the root view with the video's aspect ratio kept. For
     * example, a 1920x960 video in a 1080x1920 container gives ratios 0.5625 and 2.0; the smaller
     * one gives 1080x540. Dimensions of zero or less skip the resize, which also avoids dividing
     * by zero.
     */
    private void changeVideoSize() {
        final MovieEquirectangular movie = getMovie();
        if (movie == null) {
            return;
        }
        SurfaceView surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        final int videoWidth = movie.getVideoWidth();
        final int videoHeight = movie.getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            final View rootView = findViewById(R.id.activity_main);
            final int containerWidth = rootView.getWidth();
            final int containerHeight = rootView.getHeight();

            final double wRatio = (double) containerWidth / videoWidth;
            final double hRatio = (double) containerHeight / videoHeight;
            final double minRatio = Math.min(wRatio, hRatio);

            final ViewGroup.LayoutParams lp = surface.getLayoutParams();
            lp.width = (int) (videoWidth * minRatio);
            lp.height = (int) (videoHeight * minRatio);
            surface.setLayoutParams(lp);
        }
    }

    private MovieEquirectangular getMovie() {
        return movie;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        LOG.d( "onRestart()" );

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged( newConfig );
        LOG.d( "onConfigurationChanged()" );
        // Posting makes the resize run after this callback returns, not inside it.
        new Handler( Looper.getMainLooper() )
                .post(()->changeVideoSize());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LOG.i("onResume()");

        if(mTimer == null )
        {
            // Non-daemon timer whose first tick comes after 100 ms and then every 30 ms;
            // updateViews moves each tick onto the UI thread.
            mTimer = new Timer(false);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateViews();
                }
            }, 100, 30);
        }

        // After onStop has released the player, runOnUiThread runs this at once, because onResume
        // is already on the main thread. The 80 ms sleep therefore happens before onResume
        // returns, and a failed restart shows an error and finishes.
        if ( movie.isReleased() ) {
            // The player has been released; let the controller rebuild it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        if ( controller != null )
                        {
                            controller.onRestart();
                        }
                    } catch (IOException ex) {
                        showMovieOpenError(ex);
                        finishCleanly();
                    }
                }
            });
        } else if (onPaused) {
            onPaused = false;
            new PauseEnforcer(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LOG.i("onPause()");
        onPaused = true;

        if(mTimer != null )
        {
            // Stops the refresh ticks while the activity is not in the foreground.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        LOG.i("onStop()");

        // Releasing under the activity's monitor means this cannot happen in the middle of
        // PauseEnforcer's sequence, which holds the same lock.
        if(movie != null )
        {
            synchronized (this) {
                movie.release();
            }
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Only tap detection is wanted here; returning false leaves the event marked unhandled.
        simpleGesDetector.onTouchEvent( event );
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.tpv_menu_select_preview, menu );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.menu_moviespherevideo_menu_share:
            {
                // Remembers that playback was running so the next onPrepared call resumes it.
                if ( isPlaying() )
                {
                    resumeAutoPlay = true;
                }

                showShareMenu( mMovieUri );

                return true;
            }
            case android.R.id.home:
            {
                gotoHome();
                return true;
            }
            default:
                return super.onOptionsItemSelected( item );
        }

    }

    private void showShareMenu(Uri uri)
    {
        // A null URI leaves the share request silently ignored.
        if ( uri != null )
        {
            Editor.getEditor().setEdited( true );
            Intent intent = new Intent( getApplicationContext(), ShareActivity.class );
            if(mAction != null)
            {
                intent.setAction(mAction);
            }
            // The share intent carries the video URI as a stream, the MIME type and the share type
            // ordinal.
            intent.setType( "video/mp4" );
            intent.putExtra( Intent.EXTRA_STREAM, uri );
            intent.putExtra(ShareType.getParamName(), shareType.ordinal());
            startActivity( intent );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
            {
                gotoHome();
                result = true;
                break;
            }
        }
        return result;
    }

    private void gotoHome()
    {
        // RESULT_OK is set before finishing, on both branches.
        setResult( RESULT_OK );
        if(isBackToHome)
        {
            Intent launchTopIntent = new Intent(this, LaunchActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing LaunchActivity and removes the
            // activities above it, instead of stacking a new one.
            launchTopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchTopIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchTopIntent.setAction(CalnoTorApplication.ACTION_LAUNCH_TOP);
            startActivity(launchTopIntent);
        }
        finish();
    }

    @Override
    public void updateViews()
    {
        if ( controller != null )
        {
            runOnUiThread(controller);
        }
    }


    /**
     * Sets up tap handling that toggles the UI, and hands the SurfaceView's surface to the player
     * once it exists.
     */
    private void prepareGLView()
    {
        final SurfaceView surface = getSurfaceView();

        final MovieEquirectangular movie = getMovie();

        simpleGestureListener = new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp( MotionEvent e )
            {
                // While CheckClickable reports that taps are blocked, the tap is consumed without
                // toggling the UI.
                if (!CheckClickable.isClickable()) {
                    // not clickable
                    return true;
                } else {
                    // clickable
                    toggleUi();
                    return false;
                }
            }
        };
        simpleGesDetector = new GestureDetector( getApplicationContext(), simpleGestureListener );

        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player can draw only after this callback supplies the Surface.
                movie.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
                LOG.d(String.format("surfaceChanged %d x %d", width, height));
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // In this situation, we don't detach surface.
            }
        });
    }

    private MovieEquirectangular prepareMovie( Uri uri ) throws IOException
    {
        // The check comes before any dialog is shown, so a missing URI leaves no spinner behind.
        if ( uri == null )
        {
            throw new IOException( "Intent data isn't set.");
        }
        LOG.d("Intent data: " + uri);

        // Here `movie` is the activity field, which is assigned only after this method returns.
        // Back closes the spinner and, if the dialog was showing and the player is not yet
        // prepared, leaves the screen. isShowing is read before super.onBackPressed, which closes
        // the dialog.
        final ProgressDialog progress = new ProgressDialog(MoviePreviewActivity.this) {
            @Override
            public void onBackPressed() {
                boolean isShowing = this.isShowing();
                super.onBackPressed();
                if (isShowing && movie != null && !movie.isPrepared()) {
                    // Back key was pressed when the progress was shown.
                    LOG.d("Finish by Back key.");
                    finishCleanly();
                }
            }
        };

        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        final MovieEquirectangular movie = MovieEquirectangular.newInstance(MoviePreviewActivity.this, uri);
        // The player takes the spinner as its loading indicator.
        movie.setLoadingIndicator(progress);

        movie.setOnErrorListener( new MediaPlayerWrapper.OnErrorListener()
        {
            @Override
            public void onError( MediaPlayerWrapper mp, int what, String extra )
            {
                // Any player error shows the same generic message and closes the screen.
                final int errorMessage = LocalizationUtil
                        .getLocalizedResource(R.string.general_error_occurred );
                showMovieOpenError(errorMessage);
                finishCleanly();
            }
        });
        return movie;
    }

    /**
     * The surface is removed from its parent before the player is released and the activity
     * finishes. The code reads the movie field without a null check.
     */
    private void finishCleanly() {
        SurfaceView surface = getSurfaceView();
        if (surface != null) {
            ViewGroup parent = (ViewGroup)surface.getParent();
            if (parent != null) {
                parent.removeView(surface);
            }
        }
        movie.release();
        finish();
    }

    private void showMovieOpenError( int resourceId )
    {
        Toast.makeText( getApplicationContext(), resourceId, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs the exception, then shows the same generic error message as the resource-ID overload.
     */
    private void showMovieOpenError( Exception exception )
    {
        LOG.e( "Failed to open the movie", exception );
        int resourceId = LocalizationUtil.getLocalizedResource(R.string.general_error_occurred);
        showMovieOpenError(resourceId);
    }
    private SurfaceView getSurfaceView()
    {
        return (SurfaceView) findViewById( R.id.SurfaceView );
    }

    /**
     * Toggles between full screen, with the action bar and controller hidden, and the normal
     * layout. Nothing happens when there is no action bar.
     */
    private void toggleUi() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
                controller.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                controller.show();
            }
        }
    }

    @Override
    public boolean isPrepared()
    {
        return movie.isPrepared();
    }

    @Override
    public int getCurrentPosition()
    {
        return movie.getCurrentPosition();
    }

    @Override
    public int getDuration()
    {
        return movie.getDuration();
    }

    @Override
    public boolean isPlaying()
    {
        return movie.isPlaying();
    }

    @Override
    public boolean isMovieControllerVisibleInitially()
    {
        ActionBar bar = getSupportActionBar();
        // If the action bar is not present, always show movie controller.
        return bar == null || bar.isShowing();
    }

    /**
     * An IOException while rebuilding the player ends the activity with an error message.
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
    }

    @Override
    public void onPlayChanged(boolean isPlay) {
        if (isPlay) {
            movie.start();
        } else {
            movie.pause();
        }
    }

    @Override
    public void onRepeatChanged(boolean isRepeat) {
        // The player's looping flag decides which branch the completion listener takes.
        movie.setLooping(isRepeat);
        if (mIsRepeat != isRepeat) {
            mIsRepeat = isRepeat;
        }

        // Every repeat change disables the controller's reset button, whether or not the value
        // changed.
        controller.setResetButtonDisable();
    }

    @Override
    public void seekTo(int msec) {
        movie.seekTo(msec);
    }

    /**
     * Starts playback muted for 150 ms and pauses it, holding the activity's monitor so onStop
     * cannot release the player in between. It does nothing if the player is already released.
     */
    public class PauseEnforcer extends AsyncTask<Void, Void, Void> {
        private static final int DELAY_TIME_MSEC = 150;
        private final MoviePreviewActivity mActivity;
        public PauseEnforcer(MoviePreviewActivity activity){
            mActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mActivity) {
                if (mActivity.movie.isReleased()) {
                    return null;
                }
                // The current sound source is saved so it can be restored after the muted start.
                MovieEquirectangular.SoundType soundType = mActivity.movie.getSoundSourceType();
                mActivity.movie.setAllMute();

                mActivity.movie.start();
                try {
                    Thread.sleep(DELAY_TIME_MSEC);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ( mActivity.movie.isPlaying() ) {
                    mActivity.movie.pause();
                    // Steps back by the sleep time to roughly where playback began. For example,
                    // if it started at 5000 ms and reached about 5150 ms, it seeks back to about
                    // 5000.
                    int pos = mActivity.movie.getCurrentPosition();
                    int seekPos = pos - DELAY_TIME_MSEC;
                    mActivity.movie.seekTo(seekPos);
                }
                mActivity.movie.setSoundSourceType(soundType);
            }
            return null;
        }
    }
}
