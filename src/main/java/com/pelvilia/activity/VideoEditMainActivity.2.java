package com.pelvilia.activity;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.VideoSurfaceView;
import com.pelvilia.edit.BgmEditState;
import com.pelvilia.edit.BgmMainState;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditState;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.ShareEditState;
import com.pelvilia.edit.StateContext;
import com.pelvilia.edit.WipeEditState;
import com.pelvilia.export.Exporter;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.WipeType;
import com.pelvilia.utils.ExporterBlackListUtil;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.view.VideoDecorationView;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.opengl.model.SightPosition;

import java.io.File;

public class VideoEditMainActivity extends MovieBaseActivity implements StateContext, Editable, MenuBarHideable, SurfaceHolder.Callback {
    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());

    private final Handler mHandler = new Handler();
    private MovieEquirectangular movie;
    public PrimeRenderer renderer;
    private SightPosition sight;

    private GestureDetector simpleGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    private SphereGestureListener simpleGestureListener;
    private boolean onPaused;

    // encode
    private Uri mMovieUri;
    private int mRecordingVideoDuration;
    private EditType mEditType;
    private MediaEditEntry mEditEntry;
    private SaveVideoFileTask mSaveVideoFileTask;

    private boolean mIsBgmRestored;

    private View mPlaySeekFrame;
    private SeamlessProgressDialog mProgressDialog;
    private VideoSurfaceView mVideoPreviewView = null;
    private SurfaceHolder mHolder = null;
    private MediaPlayer mMediaPlayer = null;
    private Bitmap mBackgroundImage = null;
    private int saveWidth;
    private int saveHeight;

    /**
     * Waits 75 ms on a pool thread, then seeks the movie to its current position. The movie is
     * read before the delay, so the seek goes to the instance that existed when the task started.
     * The task holds the activity until it finishes.
     */
    public static class PauseEnforcer extends AsyncTask<Void, Void, Void> {
        private static final int DELAY_TIME_MSEC = 75;

        private final VideoEditMainActivity mActivity;

        public PauseEnforcer(final VideoEditMainActivity activity) {
            mActivity = activity;
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            MovieEquirectangular mv = mActivity.getMovie();
            try {
                Thread.sleep(DELAY_TIME_MSEC);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mv != null) {
                mv.seekTo(mv.getCurrentPosition());
            }
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        LOG.i(String.format("onDestroy() %d", getTaskId()));

        // The running save task is cancelled with interruption. The loading indicator is cleared
        // before the movie is released.
        super.onDestroy();

        if (mSaveVideoFileTask != null) {
            mSaveVideoFileTask.cancel(true);
            mSaveVideoFileTask = null;
        }

        sight = null;

        scaleGesDetector = null;
        simpleGesDetector = null;
        simpleGestureListener = null;

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        mBackgroundImage = null;

        if (movie != null) {
            movie.setLoadingIndicator(null);
            movie.release();
            movie = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVideoPreviewView != null) {
            mVideoPreviewView = null;
        }

        if (mHolder != null) {
            mHolder = null;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // The edit states live in the Editor singleton, so they are reset for the next activity.
        Editor.getEditor().initEditStates();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Exported media plays through mMediaPlayer, which onStop paused.
        if (isMediaExported()) {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }
        LOG.i("onRestart()");
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LOG.i("onConfigurationChanged()");
        changeSeekMenuLayout(newConfig.orientation);
        // Both fields default to 0, so this branch runs unless one of them has been set negative.
        // Only the other branch repositions the wipe.
        if (saveHeight >= 0 && saveWidth >= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeConteinerViewSize();
                }
            });
        } else {
            VideoDecorationView decorationView = (VideoDecorationView) findViewById(R.id.sphere_main_wipe);
            if (decorationView != null) {
                decorationView.screenSizeChanged();
            }
            final WipeType wipeType = getWipeType();
            final Rect wipeRect = getWipeRect();
            if(wipeType != WipeType.NONE && wipeRect != null) {
                final int wipeRectWidth = wipeRect.width();
                final int wipeRectHeight = wipeRect.height();
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                final int width = size.x;
                final int height = size.y;
                // Move the wipe back inside the screen when it sticks out after rotation
                if (wipeRect.bottom > height || wipeRect.right > width) {
                    int bottom = wipeRect.bottom;
                    if (wipeRect.bottom > height) {
                        bottom = height - 50;
                    }
                    int top = bottom - wipeRectHeight;

                    int right = wipeRect.right;
                    if (wipeRect.right > width) {
                        right = width - 50;
                    }
                    int left = right - wipeRectWidth;
                    final Rect rect = new Rect(left, top, right, bottom);

                    final Handler handler = new Handler();
                    // The 100 ms delay means the edit state is read when the runnable runs, not at
                    // rotation time. The wipe is redrawn in the decoration view only while
                    // WipeEditState is active; otherwise only the stored rect is updated. Each use
                    // gets its own copy of the rect.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EditState state = getState();
                            if (decorationView != null && state instanceof WipeEditState) {
                                decorationView.showWipe(wipeType, new Rect(rect));
                            } else {
                                setWipeRect(new RectF(rect));
                            }
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LOG.i("onResume()");

        movieEnabled(true);

        if (!isMediaExported()) {
            getGLSurfaceView().onResume();
        }

        // onStop releases the movie, so this branch is taken after the activity was stopped, and
        // onPaused stays set. onResume runs on the UI thread, so runOnUiThread runs this block at
        // once and the 80 ms sleep delays the rest of onResume.
        if (movie != null && movie.isReleased()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    onRebuild();
                }
            });
        } else if (onPaused) {
            onPaused = false;
            PauseEnforcer task = new PauseEnforcer(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(mIsBgmRestored) {
            mIsBgmRestored = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(movie != null) {
                        movie.release();
                        movie.setAutoPlay(true);
                        movie.setLooping(true);
                        onRebuild();
                    }
                }
            });
        }

        // mPlaySeekFrame must already be set here. BgmEditState is resumed only while the seek
        // frame is visible.
        if(mPlaySeekFrame.getVisibility() != View.VISIBLE) {
            return;
        }
        EditState state = getState();
        if(state instanceof BgmEditState) {
            ((BgmEditState)state).onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        LOG.i("onPause()");

        // The GL surface is paused only for media that was not exported, matching onResume.
        // Playback is turned off after the BGM state has handled the pause.
        if (!isMediaExported()) {
            getGLSurfaceView().onPause();
        }

        onPaused = true;

        EditState state = getState();
        if(state instanceof BgmEditState) {
            ((BgmEditState)state).onPause(this);
        }
        movieEnabled(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        LOG.i("onStop()");

        if (movie != null) {
            movie.release();
        }
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (simpleGesDetector != null) {
            simpleGesDetector.onTouchEvent(event);
        }

        if (scaleGesDetector != null) {
            scaleGesDetector.onTouchEvent(event);
        }

        // Both detectors see every event. Returning false leaves the event unconsumed.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        return getState() != null ? getState().onCreateOptionsMenu(this, menu) : result;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);
        return getState() != null ? getState().onPrepareOptionsMenu(this, menu) : result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Unlike the other menu callbacks, this one needs a non-null state.
        return getState().onMenuItemClicked(this, item);
    }

    public void writeVideo() {
        if (isMediaExported()) {
            writeVideoForExportedMedia();
            return;
        }

        // The non-exported path requires movie to be non-null. Playback is paused while the dialog
        // is open and resumed on cancel only if it was playing before.
        final boolean isPlayingBeforeShowDialog = movie.isPlaying();
        if (isPlayingBeforeShowDialog) {
            doPause(false);
        }

        final int recordingWidth = movie.getVideoWidth();
        final int recordingHeight = movie.getVideoHeight();
        final int recordingFps = (int)(Editor.getEditor().getFrameRate());

        mRecordingVideoDuration = getVideoPlayDuration();
        final ExporterBlackListUtil blacklist = new ExporterBlackListUtil();

        boolean canExport = blacklist.canExport(Build.MODEL, Build.VERSION.SDK_INT, recordingWidth, recordingHeight, recordingFps, mRecordingVideoDuration);
        ((CalnoTorApplication) getApplication()).pauseMovieThumbnails(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (canExport) { // commit save
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
            builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.encode_dialog_save_confirm_message)));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.save)), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    Editor.getEditor().getEditable();

                    Editor.getEditor().setEdited(true);

                    // Sphere videos larger than 1920x960 have playback turned off before encoding.
                    // The same size rule decides whether the dialog gets the 2K checkbox layout.
                    if (mEditType == EditType.SPHERE && (movie.getVideoWidth() > 1920 || movie.getVideoHeight() > 960)) {
                        movieEnabled(false);
                    }

                    boolean isEncode2K = false;
                    // The checkbox exists only when the encode_dialog layout was set, so for other
                    // videos isEncode2K stays false.
                    CheckBox checkBox = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.encode_2k_checkbox);
                    if (checkBox != null) {
                        isEncode2K = checkBox.isChecked();
                    }
                    final boolean isEncode2KSave = isEncode2K;

                    // The save task starts 500 ms after the click. The task is stored so that
                    // onDestroy can cancel it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSaveVideoFileTask = new SaveVideoFileTask(isEncode2KSave);
                            mSaveVideoFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 500);
                }
            });
            builder.setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    if (isPlayingBeforeShowDialog) {
                        doPlay(false);
                    }
                    ((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (isPlayingBeforeShowDialog) {
                        doPlay(false);
                    }
                    ((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
                }
            });
        } else { // Can't save, too long duration.
            // The limit is converted from milliseconds to whole minutes and rounded down, so 90000
            // ms shows as 1.
            int durationInmin = blacklist.getMaxDurationInMsec(Build.MODEL, Build.VERSION.SDK_INT) / 60000;
            builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.video_too_long_to_save), durationInmin));
            builder.setCancelable(true);
            // In the too-long case the Save button exports nothing; it only restores playback and
            // thumbnails.
            builder.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.save)), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    if (isPlayingBeforeShowDialog) {
                        doPlay(false);
                    }
                    ((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (isPlayingBeforeShowDialog) {
                        doPlay(false);
                    }
                    ((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
                }
            });
        }
        AlertDialog dialog = builder.create();
        if (mEditType == EditType.SPHERE && (movie.getVideoWidth() > 1920 || movie.getVideoHeight() > 960)) {
            dialog.setView(getActivity().getLayoutInflater().inflate(R.layout.encode_dialog, null));
        }
        dialog.show();
    }

    /**
     * Already exported media is shared from its existing file without encoding. This happens only
     * when the current state is ShareEditState.
     */
    private void writeVideoForExportedMedia() {
        final EditState state = getState();
        if (state instanceof ShareEditState) {
            final Uri uri = UriUtil.getUri(this, new File(mEditEntry.exportedFilePath));
            ((ShareEditState) state).setWriteData(uri, null, "video/mp4", null);
            ((ShareEditState) state).showShareMenu();
        }
    }

    public void onFinishEncode(final Integer result, final Uri outputFilePath) {
        LOG.i("onFinishEncode(Integer " + result + ", String " + outputFilePath);

        // result must not be null, because comparing it with an int unboxes it. An RESULT_OK with
        // a null path takes the error branch below.
        if (result == Activity.RESULT_OK && outputFilePath != null) {
            MovieExtractor extractor = null;
            try {
                // Playback is turned off before the output is opened. Only the failure paths turn
                // it back on.
                movieEnabled(false);
                extractor = new MovieExtractor(this, outputFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final AlertDialog.Builder finalBuilder = new AlertDialog.Builder(this);
            finalBuilder.setCancelable(false);

            // A null extractor means the MovieExtractor constructor threw, and that case is
            // handled like a missing output file.
            if (!UriUtil.uriFileExists(this, outputFilePath) || extractor == null) {
                // Write NG
                finalBuilder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege)))
                        .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        });
                // Back and search keys are swallowed, so the dialog closes only through its OK
                // button.
                finalBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                });
                finalBuilder.create().show();

                movieEnabled(true);
                ((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
                return;
            }

            // Write OK
            final BgmType bgmType = getBgmType();
            Uri bgmUri = null;
            if (getBgm() != null) {
                bgmUri = getBgm().uri;
            }
            ImageCorrectionItems imageCorrection = Editor.getEditor().getImageCorrectionItems();
            // Times and duration are multiplied by 1000 before they go to Exporter.Parameters. A
            // start time of 12 becomes 12000.
            final Exporter.Parameters parameters =
                    new Exporter.Parameters(mEditType, getVideoStartTime() * 1000, getVideoEndTime() * 1000, getProjection(), getFilterType(),
                            bgmType, bgmUri, getBgmStartTime() * 1000, isMute(bgmType),
                            getBackgroundType(), getBackgroundColor(), null, 0, movie.isAudio360(),
                            imageCorrection, isCutVideo(), getDuration() * 1000);
            final EditState state = getState();

            if (state instanceof ShareEditState) {
                ((ShareEditState) state).setWriteData(outputFilePath, mEditType == EditType.SPHERE ? null : mMovieUri, "video/mp4", parameters);
                ((ShareEditState) state).showShareMenu();
            }

            // Edit info is saved only for CROP edits.
            if (mEditType == EditType.CROP) {
                saveEditInfo(outputFilePath);
            }
            Toast toast = Toast.makeText(getApplicationContext(), LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_success_messege), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int resultMsg = 0;
            // Any result other than RESULT_OK or RESULT_CANCELED shows the write error message.
            if (result == Activity.RESULT_CANCELED) {

                // Write cancel
                resultMsg = LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege);
            } else {

                // Write NG
                resultMsg = LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege);
            }

            builder.setCancelable(false);
            builder.setMessage(getString(resultMsg)).setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                                                                           public void onClick(final DialogInterface dialog, final int id) {

                                                                           }
                                                                       }
            );
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            builder.create().show();
            movieEnabled(true);
            ((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        LOG.i("onActivityResult()");

        if (resultCode == Activity.RESULT_OK) {
            // Request codes 201 and 202 both return a BGM choice. It is applied only when both
            // extras are present, and always with start 0.
            if ((requestCode == 201 || requestCode == 202) && data != null) {
                BgmType type = (BgmType) data.getSerializableExtra(BgmType.class.getName());
                Bgm bgm = data.getParcelableExtra(Bgm.class.getName());
                if (type != null && bgm != null) {
                    setBgm(type, bgm, 0);
                    setState(BgmEditState.getInstance());
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Any cancelled result resets the play button. For the BGM requests, the edit state is
            // kept when a BGM is already set, and the main BGM state is shown otherwise.
            changePlayButton(false);
            if (requestCode == 201 || requestCode == 202) {
                if (getBgm() != null && getBgmType() != null) {
                    setState(BgmEditState.getInstance());
                } else {
                    setState(BgmMainState.getInstance());
                }
            }
        }
    }

    @Override
    public void updateViews() {
        // Views refresh only during playback. The update is posted to the UI thread, so callers
        // may be on any thread.
        if (isPlaying()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdate();
                }
            });
        }
    }

}
