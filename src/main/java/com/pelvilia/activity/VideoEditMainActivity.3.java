package com.pelvilia.activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.activity.LaunchActivity;
import com.calnotor.gestureexclusion.GestureExclusion;
import com.calnotor.model.Projection;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.TiltCorrectedImage;
import com.calnotor.utils.UriUtil;
import com.pelvilia.edit.BgmEditState;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditState;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.StateContext;
import com.pelvilia.edit.TypeCropEditState;
import com.pelvilia.model.Bgm;
import com.pelvilia.utils.MediaPlayerWrapper;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.utils.MovieUtil;
import com.pelvilia.view.TrimSlider;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.opengl.filter.FilterType;
import com.bellatra.theta.opengl.model.SightPosition;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

public class VideoEditMainActivity extends MovieBaseActivity implements StateContext, Editable, MenuBarHideable,
        SurfaceHolder.Callback {

    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());
    private Uri mMovieUri;
    private View mPlaySeekFrame;
    private View positionSeeker;
    private MovieEquirectangular movie;
    private ViewGroup mMenuContainer;
    private final Handler mHandler = new Handler();
    private boolean mIsGestureEnabled = true;
    private boolean mIsSingleTapEnabled = true;
    private GestureDetector simpleGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    private SphereGestureListener simpleGestureListener;
    private EditType mEditType;
    private EditState mEditState;
    private EditState mBeforeEditState;
    private float yawForPreview;
    private float pitchForPreview;
    private float rollForPreview;
    private float angleForPreview;
    private float yawForPreview2;
    private float pitchForPreview2;
    private float rollForPreview2;
    private float angleForPreview2;
    private boolean isAngleSaved = false;
    private Projection.BackgroundType mBackgroundType = Projection.BackgroundType.NONE;
    private int mBackgroundColor = Color.BLACK;
    private Bitmap mBackgroundImage = null;
    private boolean mIsTrimmed;
    private BgmType mBgmType = BgmType.NONE;
    private Bgm mBgm = null;
    private long mBgmStartTime = 0;
    private String mAction;
    private boolean mIsEditEntryDeleted;
    private boolean mIsEditEntryAdded;
    private boolean mIsEditEntryUpdated;
    private String mThetaModelName;
    private MediaEditEntry mEditEntry;

    public PrimeRenderer renderer;
    private SightPosition sight;

    /**
     * Reads as 0 while no movie exists.
     */
    private int getCurrentPosition() {
        return movie == null ? 0 : movie.getCurrentPosition();
    }

    private int getDuration() {
        return movie == null ? 0 : movie.getDuration();
    }

    public boolean isPlaying() {
        if (movie != null) return movie.isPlaying();
        return false;
    }

    private void prepareGLView(FilterType filterType) {
        if (sight == null) sight = new SightPosition();
        renderer = new PrimeRenderer(this, movie, filterType);
        renderer.setViewPointTargetBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.animation_point));
        GLSurfaceView view = getGLSurfaceView();
        // The GLES version has to be set before setRenderer, which GLSurfaceView requires.
        view.setEGLContextClientVersion(2);
        view.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
        view.setRenderer(renderer);

        // Gesture detectors and the shared sight are created only once. The renderer is recreated
        // on every call.
        if (scaleGesDetector == null)
            scaleGesDetector =
                    new ScaleGestureDetector(this.getApplicationContext(), new SphereScaleGestureListener(sight));
        if (simpleGesDetector == null) {
            simpleGestureListener = new SphereGestureListener(sight) {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    // A tap is consumed without effect while clicks are blocked. ObjectTappable
                    // states are notified even when single taps are disabled.
                    if (!CheckClickable.isClickable())
                        return true;

                    if (getState() instanceof EditState.ObjectTappable) {
                        EditState.ObjectTappable objectTappable = (EditState.ObjectTappable) getState();
                        objectTappable.singleTapped(VideoEditMainActivity.this, null);
                    }
                    if (!mIsSingleTapEnabled) return true;
                    if (getState() instanceof TypeCropEditState) {
                        //タッチ位置にセンターハンドルを合わせる
                        TypeCropEditState.loadCenterHandle(e, VideoEditMainActivity.this);
                    }

                    // The header and footer are hidden when paused with the menu shown, or when
                    // playing with the menu gone; otherwise they are shown. A tap during playback
                    // also pauses.
                    if ((!isPlaying()) && (mMenuContainer.getVisibility() == View.VISIBLE)
                            || (isPlaying()) && (mMenuContainer.getVisibility() == View.GONE)) {
                        hideHeaderAndFooter();
                    } else {
                        showHeaderAndFooter();
                    }
                    if (isPlaying()) toggleUi();
                    return false;
                }
            };
            simpleGesDetector = new GestureDetector(this.getApplicationContext(), simpleGestureListener);
        }
    }

    /**
     * A null Uri is reported as an IOException. The loading dialog is shown before the movie is
     * created and is handed to the movie as its loading indicator.
     */
    private MovieEquirectangular prepareMovie(Uri movieUri) throws IOException {
        if (movieUri == null) {
            throw new IOException("Intent data isn't set.");
        }
        LOG.d("Intent data: " + movieUri);
        // The dialog is checked for visibility before super.onBackPressed, because the super call
        // cancels it. The activity finishes only if Back arrived while the dialog was up and the
        // movie had not finished preparing.
        final ProgressDialog progressDialog = new ProgressDialog(this) {
            @Override
            public void onBackPressed() {
                boolean shown = isShowing();
                super.onBackPressed();
                if (shown && movie != null && !movie.isPrepared()) {
                    LOG.d("Finish by Back key.");
                    finishCleanly();
                }
            }
        };
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.moviesphere_msg_loading)));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        final MovieEquirectangular movie = MovieEquirectangular.newInstance(this, movieUri);
        movie.setLoadingIndicator(progressDialog);
        movie.setOnErrorListener(new MediaPlayerWrapper.OnErrorListener() {

            @Override
            public void onError(MediaPlayerWrapper mp, int category, String message) {
                int res;

                res = LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access);
                showMovieOpenError(res);
                finishCleanly();
            }
        });
        mThetaModelName = movie.getThetaModel();
        return movie;
    }

    /**
     * The movie is released before finishing so that player resources are not held past the
     * activity.
     */
    private void finishCleanly() {
        if (movie != null) movie.release();
        finish();
    }

    private void showMovieOpenError(int resId) {
        Toast.makeText(this.getApplicationContext(), resId, Toast.LENGTH_LONG).show();
    }

    private void showMovieOpenError(Exception e) {
        LOG.e("Failed to open the movie", e);
        final int resId = LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access);
        showMovieOpenError(resId);
    }

    public String getmThetaModelName() {
        return mThetaModelName;
    }

    /**
     * Disabling pauses playback and resets the play button only while the play/seek frame is
     * shown, then releases the movie. Enabling rebuilds only a released movie.
     */
    public void movieEnabled(boolean enable) {
        if (movie == null) return;
        if (enable) {
            if (movie.isReleased()) {
                onRebuild();
            }
        } else if (!movie.isReleased()) {
            if (mPlaySeekFrame.getVisibility() == View.VISIBLE) {
                movie.pause();
                changePlayButton(false);
            }
            movie.release();
        }
    }

    public GLSurfaceView getGLSurfaceView() {
        return findViewById(R.id.glSurfaceView);
    }

    /**
     * Falls back to 25 dp when the system dimen is absent. For example, density 2.75 gives
     * ceil(68.75) = 69 px.
     */
    private int getStatusBarHeight() {
        int result = 0;
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId == 0) {
            result = (int) Math.ceil(25 * displayMetrics.density);
        } else {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void toggleUi() {
        if (isPlaying()) {
            doPause(false);
        } else {
            doPlay(false);
        }
    }

    public boolean isPrepared() {
        return movie != null ? movie.isPrepared() : false;
    }

    private void onRebuild() {
        // The sound source must be set before rebuild. With no BGM, the sound type is restored
        // after rebuild unless the rebuilt movie is muted. With a BGM, the BGM sound type is
        // forced after rebuild. IOException is only printed.
        if (movie == null) return;
        try {
            if (mBgmType == BgmType.NONE) {
                movie.setSoundSource(null, (int) mBgmStartTime);
                movie.rebuild();
                if (movie.getSoundSourceType() != MovieEquirectangular.SoundType.MUTE)
                    setSoundOriginalOrMono3D();
            } else {
                movie.setSoundSource(mBgm.uri, (int) mBgmStartTime);
                LOG.i("mBgm uri = " + mBgm.uri + " mBgmStartTime = " + mBgmStartTime);
                movie.rebuild();
                movie.setSoundSourceType(MovieEquirectangular.SoundType.BGM);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onPlayChanged(boolean isPlaying, boolean isAuto) {
        if (movie == null) return;
        if (isPlaying) {
            movie.start();
        } else {
            movie.pause();
        }
        // Automatic play changes leave the play button as it is. The BGM state's button is always
        // refreshed.
        if (!isAuto) {
            changePlayButton(isPlaying);
        }
        EditState editState = getState();
        if (editState instanceof BgmEditState) {
            ((BgmEditState) editState).changePlayButton();
        }
    }

    /**
     * Maps a seek request to a movie position. A SeekBar reports positions relative to the edit,
     * while a TrimSlider already reports absolute movie positions. Requests that fall outside the
     * range are only logged.
     */
    public void seekTo(int position) {
        if (movie == null) return;
        int trimStart = getVideoEditStart();
        int trimEnd = getVideoEditEnd();
        if (positionSeeker instanceof SeekBar) {
            if (isCutVideo()) {
                //プログレスのpositionがtrimStartより大きければ、現在位置はtrimEndとtrimStartの差分足したところになる
                if (position > trimStart) {
                    // In a cut video the span between trimStart and trimEnd is skipped. For
                    // example, with trimStart 2000 and trimEnd 5000, a SeekBar position of 3000
                    // lands at 3000 - 2000 + 5000 = 6000, and positions up to 2000 stay unchanged.
                    position = (position - trimStart) + trimEnd;
                }
                movie.seekTo(position);
            } else {
                // A kept range starts the SeekBar's zero at trimStart. With trimStart 2000,
                // position 500 seeks to 2500, and the seek happens only if the result is at most
                // trimEnd.
                position += trimStart;
                if (position <= trimEnd) {
                    movie.seekTo(position);
                } else {
                    LOG.cd("SeekBar: seekTo(%d) is out of range(%d, %d)", position, trimStart, trimEnd);
                }
            }
        } else if (positionSeeker instanceof TrimSlider) {
            if (isCutVideo()) {
                movie.seekTo(position);
            } else {
                if ((trimStart <= position) && (position <= trimEnd)) {
                    movie.seekTo(position);
                } else {
                    LOG.cd("TrimSlider: seekTo(%d) is out of range(%d, %d)", position + trimStart,
                            trimStart, trimEnd);
                }
            }
        }
    }

    private void stop() {
        if (movie == null) return;
        movie.onReachEndPosition();
    }

    private void fadeout(int duration) {
        if (movie == null) return;
        movie.fadeoutSound(true, duration);
    }

    private void onProgress(int position) {
        EditState editState = getState();
        if (editState instanceof BgmEditState) {
            ((BgmEditState) editState).updateSoundProgress(position);
        }
    }

    @Override
    public JSONObject getSettingJson(EditType editType) {
        JSONObject json = null;
        Projection.ProjectionType projectionType;
        try {
            json = new JSONObject();
            json.put("type", editType.toString());

            projectionType = getProjection();
            json.put("view", projectionType.toString());

            FilterType filterType = getFilterType();
            json.put("filter", filterType.toString());

            if (EditType.CROP.equals(editType) && (Projection.ProjectionType.MIRROR_BALL.equals(projectionType) ||
                    Projection.ProjectionType.EQUIRECTANGULAR.equals(projectionType))) {
                Projection.BackgroundType backgroundType = getBackgroundType();
                json.put("background", backgroundType.toString());
                if (Projection.BackgroundType.COLOR.equals(backgroundType)) {
                    int color = getBackgroundColor();
                    // Alpha is dropped here and only RGB is written. For example, red 255, green
                    // 128, blue 0 gives "#FF8000".
                    String colorString = String.format("#%02X%02X%02X", Color.red(color),
                            Color.green(color), Color.blue(color));
                    json.put("background_color", colorString);
                }
            }

            int videoStartTime = getVideoStartTime();
            // start_time is written only when the edit starts after 0, and end_time only when it
            // ends before the full movie duration.
            if (videoStartTime > 0) {
                json.put("start_time", videoStartTime);
            }

            int videoEndTime = getVideoEndTime();
            long duration = MovieUtil.getDuration(this, mMovieUri);
            if (videoEndTime < duration) {
                json.put("end_time", videoEndTime);
            }

            BgmType bgmType = getBgmType();
            if (BgmType.NONE.equals(bgmType)) {
                String muteParam = isMute(bgmType) ? "on" : "off";
                json.put("mute", muteParam);
            } else {
                json.put("bgm_type", bgmType.toString());
                if (BgmType.SAMPLE.equals(bgmType)) {
                    Bgm bgm = getBgm();
                    json.put("bgm_sample", bgm.title != null ? bgm.title : "");
                }
                long bgmStartTime = getBgmStartTime();
                if (bgmStartTime > 0) {
                    json.put("bgm_start_time", bgmStartTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public void onBackPressed() {

        // Back does nothing while a hint is visible. Otherwise the current state gets the first
        // chance to handle it, and fullscreen is cleared before leaving.
        if (isHintVisible()) {
            return;
        }

        if (!getState().onBackClicked(this, null)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setActivityResult();
            super.onBackPressed();
        }
    }

    /**
     * Temporary files are deleted before leaving. A shared launch returns to LaunchActivity
     * through CLEAR_TOP and SINGLE_TOP, and no activity result is set on that path.
     */
    public void performBackPressed() {

        //終了時にgoogleドライブから一時保存したtempファイルを削除
        UriUtil.deleteGoogleDriveTempFile(getApplicationContext());
        //終了時に傾き補正をした素材を削除
        TiltCorrectedImage.deleteAllLocalEquirectangular(getApplicationContext());

        //共有の場合はLaunchActivityに戻る
        if (mAction != null && mAction.equals(Intent.ACTION_SEND)) {
            LOG.d(String.format("start LaunchActivity. %d", this.getTaskId()));
            Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
            intent.setAction("ACTION_EVENT_BACK_EDITIMAGE");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            setActivityResult();
            super.onBackPressed();
        }
    }

    private void setActivityResult() {
        // Added takes priority over updated, and updated over deleted. The entry uuid is attached
        // only when an entry exists.
        if (mIsEditEntryAdded) {
            Intent intent = new Intent();
            if (mEditEntry != null) {
                intent.putExtra("edit_entry_uuid", mEditEntry.uuid);
            }
            setResult(300, intent);
        } else if (mIsEditEntryUpdated) {
            Intent intent = new Intent();
            if (mEditEntry != null) {
                intent.putExtra("edit_entry_uuid", mEditEntry.uuid);
            }
            setResult(301, intent);
        } else if (mIsEditEntryDeleted) {
            setResult(302);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    public void setGestureEnabled(boolean isGestureEnabled) {
        this.mIsGestureEnabled = isGestureEnabled;
    }

    public void setSingleTapEnabled(boolean isSingleTapEnabled) {
        this.mIsSingleTapEnabled = isSingleTapEnabled;
    }

    @Override
    public EditType getEditType() {
        return mEditType;
    }

    @Override
    public void setEditType(EditType type) {
        mEditType = type;
    }

    @Override
    public EditState getState() {
        return mEditState;
    }

    public EditState getBeforeState() {
        LOG.i(String.format("getBeforeState() mBeforeEditState:%s", mBeforeEditState));
        return mBeforeEditState;
    }

    @Override
    public void setState(EditState editState) {
        LOG.i("setState()");

        // The outgoing state is recorded as the previous state before its onExit runs. Gesture
        // exclusion rects are cleared so the new state starts with none, and the menu is forced
        // visible whatever the previous state left.
        mBeforeEditState = mEditState;
        if (mEditState != null) mEditState.onExit(this);
        mEditState = editState;
        GestureExclusion.setSystemGestureExclusionRects(getWindow(), Collections.emptyList());
        getState().onCreateView(this, mMenuContainer);
        mMenuContainer.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    /**
     * Saves the orientation of both viewpoints, indices 0 and 1, so that revertAngle can restore
     * them.
     */
    public void saveCurrentAngle() {
        yawForPreview = renderer.getYaw(0);
        pitchForPreview = renderer.getPitch(0);
        rollForPreview = renderer.getRoll(0);
        angleForPreview = renderer.getAngle(0);
        yawForPreview2 = renderer.getYaw(1);
        pitchForPreview2 = renderer.getPitch(1);
        rollForPreview2 = renderer.getRoll(1);
        angleForPreview2 = renderer.getAngle(1);
        isAngleSaved = true;
    }

    public void revertAngle() {
        // setAngle takes roll, pitch, yaw, angle in that order. The values restored come from the
        // last saveCurrentAngle call.
        renderer.setAngle(0, rollForPreview, pitchForPreview, yawForPreview, angleForPreview);
        renderer.setAngle(1, rollForPreview2, pitchForPreview2, yawForPreview2, angleForPreview2);
    }

    @Override
    public void setStateDelay(final EditState state, long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(state);
            }
        }, delayMillis);
    }

    @Override
    public int getEditableType() {
        return (!mIsTrimmed ? 15 : 11);
    }

    @Override
    public void setFilter(FilterType filterType) {
        if (renderer != null) renderer.setFilterType(filterType);
    }

    @Override
    public FilterType getFilterType() {
        if (renderer == null) return FilterType.NONE;
        else return renderer.getFilterType();
    }

    @Override
    public void setProjection(Projection.ProjectionType projectionType,
            Projection.BackgroundType backgroundType, int color) {

        // Every branch hides the progress dialog immediately, except IMAGE. There the dialog is
        // hidden by the asynchronous load callback once the image arrives.
        boolean shouldHideDialog = false;
        // apply background; loading an image hides the dialog when it completes
        if (Arrays.asList(Projection.ProjectionType.MIRROR_BALL, Projection.ProjectionType.EQUIRECTANGULAR)
                .contains(projectionType)) {
            if (backgroundType == null || backgroundType == Projection.BackgroundType.NONE) {
                resetBackground();
                shouldHideDialog = true;
            } else if (backgroundType == Projection.BackgroundType.COLOR) {
                setBackgroundColor(color);
                shouldHideDialog = true;
            } else if (backgroundType == Projection.BackgroundType.IMAGE) {
                applyBackgroundImage();
            } else {
                shouldHideDialog = true;
            }
        } else {
            shouldHideDialog = true;
        }

        if (shouldHideDialog) {
            hideProgressDialog();
        }
        // The projection and its sound type are applied after the background. Nothing is applied
        // when there is no renderer or the projection type is null.
        if (renderer != null && projectionType != null) {
            renderer.setProjection(projectionType);
            setSoundTypeAtChangeProjectionType(projectionType);
        }
    }

    private void applyBackgroundImage(Bitmap bitmap) {
        if (renderer != null) {
            renderer.applyBackground(bitmap);
            // The image is remembered only when a renderer exists to show it.
            mBackgroundImage = bitmap;
        }
    }

    public void applyBackgroundImage() {
        if (renderer != null) {
            // The type becomes IMAGE before the load completes. If the extractor returns no
            // bitmap, resetBackground sets it back to NONE.
            mBackgroundType = Projection.BackgroundType.IMAGE;
            CalnoTorApplication application = (CalnoTorApplication) this.getApplication();
            application.getBackgroundImage(new MovieExtractor.OnBackgroundCompleteListener() {
                @Override
                public void onCompleted(MovieExtractor extractor) {
                    // The load can complete after the activity has started finishing, and in that
                    // case nothing is applied and the dialog is left alone.
                    if (isFinishing()) {
                        return;
                    }
                    Bitmap bitmap = extractor.getBackgroundImage();
                    if (bitmap == null) {
                        resetBackground();
                    } else {
                        applyBackgroundImage(bitmap);
                    }
                    hideProgressDialog();
                }
            });
        }
    }

    public void setBackgroundColor(int color) {
        // 4096 is 64 x 64, so the solid-colour background is a 64x64 bitmap in which every pixel
        // holds the same colour.
        int[] values = new int[4096];
        Arrays.fill(values, color);
        Bitmap bitmap = Bitmap.createBitmap(values, 64, 64, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            mBackgroundType = Projection.BackgroundType.COLOR;
            mBackgroundColor = color;
            renderer.applyBackground(bitmap);
        }
    }

    public void setBackgroundColor(float r, float g, float b, float a) {
        // Components run from 0 to 1 and are scaled to 0..255 with truncation, so 0.5 becomes 127.
        setBackgroundColor(Color.argb((int) (255 * a), (int) (255 * r), (int) (255 * g), (int) (255 * b)));
    }

    public void resetBackground() {
        mBackgroundType = Projection.BackgroundType.NONE;
        renderer.resetBackground();
    }

    //画像補正の値をrendererに適用
    public void applyImageCorrectionItems() {
        LOG.i("applyImageCorrectionItems()");

        if (renderer != null) {
            renderer.getmCorrectionItems().setValues(Editor.getEditor().getImageCorrectionItems());
        }
    }

    public void setSphereBackgroundColor(int r, int g, int b) {
        // Integer channels 0..255 are converted to the 0..1 form, with full opacity.
        setBackgroundColor(r / 255f, g / 255f, b / 255f, 1f);
    }

    public void setSphereBackgroundImage() {
        applyBackgroundImage();
    }

    public void resetSphereBackground() {
        resetBackground();
    }
}
