package com.pelvilia.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.InvokeMediaPlayerStartRunnable;
import com.calnotor.utils.ObbInstaller;
import com.calnotor.view.HintTutorialView;
import com.calnotor.view.HintView;
import com.calnotor.view.VideoSurfaceView;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.StateContext;
import com.pelvilia.export.Exporter;
import com.pelvilia.model.BgmVO;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.model.WipeType;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.opengl.model.SightPosition;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class VideoEditMainActivity extends MovieBaseActivity implements StateContext, Editable, MenuBarHideable, SurfaceHolder.Callback {
    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());

    private MediaEditEntry mEditEntry;
    private EditType mEditType;
    private boolean mIsEditEntryDeleted;
    private boolean mIsRecordingVideoCrop;
    private boolean mIsPlayingVideoCrop;
    private Uri mMovieUri;
    private SightOfTimeSet mSightOfTimeSet;
    private MovieEquirectangular movie;
    public PrimeRenderer renderer;
    private ScaleGestureDetector scaleGesDetector;
    private SightPosition sight;
    private GestureDetector simpleGesDetector;
    private SphereGestureListener simpleGestureListener;
    private String mHeaderDate = "";
    private final Handler mHandler = new Handler();
    private VideoSurfaceView mVideoPreviewView = null;
    private SurfaceHolder mHolder = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Both crop points are -1 until setPoints is called.
     */
    public int startPointForVideoCrop = -1;
    public int endPointForVideoCrop = -1;
    private Bitmap mBackgroundImage = null;

    private SaveVideoFileTask mSaveVideoFileTask;

    private boolean isShrinkRootView;

    private int saveWidth;
    private int saveHeight;

    public interface OnHintOKClickListener {
        public void onHintOKClickListener(HintView.HintType hintType);
    }

    private void hideSnapshotView() {
        // 表示領域の非表示
        findViewById(R.id.snapshot_view).setVisibility(View.GONE);
        findViewById(R.id.snapshot_progress).setVisibility(View.GONE);
        findViewById(R.id.snapshot_image).setVisibility(View.GONE);
    }

    private void startSnapshotEffect(final Bitmap image, final Rect imageRect) {
        final ImageView imageView = (ImageView) findViewById(R.id.snapshot_image);
        final int bmpWidth = image.getWidth();
        final int bmpHeight = image.getHeight();
        imageView.setImageBitmap(image);
        // 開始時の大きさと位置を設定
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
        params.width = bmpWidth;
        params.height = bmpHeight;
        params.setMargins(imageRect.left, imageRect.top, 0, 0);
        imageView.setLayoutParams(params);
        // 画像を表示
        imageView.setVisibility(View.VISIBLE);
        // プログレスバー非表示
        findViewById(R.id.snapshot_progress).setVisibility(View.GONE);
        // 終点の大きさを計算
        final GLSurfaceView glSurfaceView = getGLSurfaceView();
        // The end size fits the bitmap inside a square of 20% of the larger GL surface side. For a
        // 1920x1080 surface, endDimen is 384. A 1600x900 bitmap ends at 384x216. A 900x1600 bitmap
        // first gives a height of 682, which exceeds 384, so it ends at 216x384 instead.
        int endDimen = (int)(Math.max(glSurfaceView.getWidth(), glSurfaceView.getHeight()) * 0.2d);
        int endWidth = endDimen;
        int endHeight = (int)((double)endDimen * bmpHeight / bmpWidth);
        if (endHeight > endDimen) {
            endWidth = (int)((double)endDimen * bmpWidth / bmpHeight);
            endHeight = endDimen;
        }
        final int finalEndWidth = endWidth;
        final int finalEndHeight = endHeight;
        // The end rectangle sits on the bottom edge of the surface. Its top margin is the surface
        // height minus the end height, and the left margin shrinks to 0 in the update listener, so
        // the image lands in the bottom-left corner.
        final int finalEndTopMargin = glSurfaceView.getHeight() - endHeight;
        // アニメーションの開始
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0.0f);
        anim.setDuration(500);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // 500ms後に非表示に
                getHandler().postDelayed(VideoEditMainActivity.this::hideSnapshotView, 500);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // The animated value runs from 1 to 0. At 1 the image has its start size and position. At
        // 0 it has the end size and position. Each frame interpolates linearly between the two.
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
                params.width = finalEndWidth + (int)((bmpWidth - finalEndWidth) * value);
                params.height = finalEndHeight + (int)((bmpHeight - finalEndHeight) * value);
                params.setMargins(
                        (int)(imageRect.left * value),
                        (finalEndTopMargin + (int)((imageRect.top - finalEndTopMargin) * value)),
                        0, 0);
                imageView.setLayoutParams(params);
            }
        });
        // The image stays at full size for 500 ms before it starts to shrink. The shrink takes 500
        // ms, and the view is hidden 500 ms after that, so the whole effect lasts about 1.5 s.
        anim.setStartDelay(500);
        anim.start();
    }

    private void showSaveTemporallyDialog(String fileName) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
        builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.share_temp_saving)));
        // The OK button only dismisses the dialog.
        builder.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * get bgm by sampleId
     */
    private BgmVO getSampleBgmVO(long sampleId) {
        Resources resources = getResources();
        String[] titles = resources.getStringArray(R.array.bgm_sample_title_array);
        TypedArray ta = resources.obtainTypedArray(R.array.bgm_sample_id_array);
        int max = Math.min(titles.length, ta.length());

        // Sample IDs are 1-based, so sampleId 1 reads index 0. Any ID outside the shorter of the
        // title and ID arrays returns null.
        int i = (int) sampleId - 1;
        if (i < 0 || i >= max) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.mipmap.bgm_icon_samplemusic);
        Uri uri;
        // With OBB enabled, the same index selects a file from the installer's music list instead
        // of a raw resource.
        if (getResources().getBoolean(R.bool.enable_obb)) {
            uri = Uri.fromFile((File) getObbInstaller().getMusicFileList().get(i));
        } else {
            uri = Uri.parse("android.resource://" + getPackageName() + "/" + ta.getResourceId(i, 0));
        }

        BgmVO vo = new BgmVO(sampleId, uri, titles[i], null, bitmap);
        return vo;
    }

    private void restartWithSavedMediaEntry(String serializedString) {
        Intent intent = new Intent(getApplicationContext(), VideoEditMainActivity.class);
        // The new instance receives the serialized entry under the "MediaEditEntry" key. finish()
        // leaves only that instance on the stack.
        intent.putExtra("MediaEditEntry", serializedString);
        startActivity(intent);
        finish();
    }

    /**
     * SurfaceViewを動画再生用に用意
     */
    private void setupPreview(final boolean externalOrientation) {

        // 既存リソースを壊す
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
        GLSurfaceView glsv = getGLSurfaceView();
        if (glsv != null) {
            glsv.setVisibility(View.GONE);
        }

        mVideoPreviewView = new VideoSurfaceView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.gravity = Gravity.CENTER;
        mVideoPreviewView.setLayoutParams(params);
        mHolder = mVideoPreviewView.getHolder();
        mHolder.addCallback(this);

        FrameLayout fl = (FrameLayout) findViewById(R.id.video_main_container);
        fl.addView(mVideoPreviewView);

        hideProgressDialog();
    }

    private void createNewPlayer() {
        LOG.i("createNewPlayer()");
        // A new player is created for each surface and released in surfaceDestroyed, so the player
        // never outlives the surface it draws to.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // While looping, the player is started again on completion. It is also re-started
                // from the main handler.
                if (mp.isLooping()) {
                    mp.seekTo(0);
                    mp.start();
                    mHandler.post(new InvokeMediaPlayerStartRunnable(mp));
                } else {
                    mp.seekTo(0);
                }
            }
        });
        // Every prepare reports back here. The player always rewinds, loops and starts, so
        // preparing it again restarts playback from 0.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mMediaPlayer.seekTo(0);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LOG.i("surfaceCreated()");
        createNewPlayer();
        try {
            Uri uriToPlay = mMovieUri;
            try {
                mMediaPlayer.setDataSource(getActivity(), uriToPlay);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.setDisplay(surfaceHolder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepare();
            // The video size is read only after prepare, because the player reports its dimensions
            // once it is prepared.
            mVideoPreviewView.setVideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        LOG.i("surfaceChanged()");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LOG.i("surfaceDestroyed()");
        // The field is nulled so gotoTop does not release the same player a second time.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void revertEditInfo() {
        // The activity is restarted with its original intent, which drops all in-memory edit
        // state.
        finish();
        startActivity(getIntent());
    }

    public void showOriginalMedia() {
        if (mEditEntry != null) {
            Intent intent = getIntent();
            intent.putExtra("MediaEditEntryShowOriginal", true);
            // setFlags replaces every flag on the intent. When FORWARD_RESULT is not already set,
            // the intent ends up carrying only that flag.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != Intent.FLAG_ACTIVITY_FORWARD_RESULT) {
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(intent);
            finish();
        } else {
            startActivity(getIntent());
            finish();
        }
    }

    /**
     * Delete the media file.
     */
    public void deleteMedia() {
        if (mEditEntry != null) {
            try {
                Context context = getApplicationContext();
                // Files are removed before the database row. If an IOException occurs, the deleted
                // flag stays false and the screen is not left.
                mEditEntry.deleteAllFile(context);
                MediaEditEntryDbAdapter.getInstance(context).delete(mEditEntry);
                mIsEditEntryDeleted = true;
                gotoTop();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the playback resources and goes back.
     */
    public void gotoTop() {
        // A pending save task is cancelled first, so it cannot run against resources released
        // below.
        if (mSaveVideoFileTask != null) {
            mSaveVideoFileTask.cancel(true);
            mSaveVideoFileTask = null;
        }
        ((CalnoTorApplication) getApplication()).releaseMovieThumbnails();
        this.sight = null;
        this.scaleGesDetector = null;
        this.simpleGesDetector = null;
        this.simpleGestureListener = null;
        if (renderer != null) {
            GLSurfaceView glsv = getGLSurfaceView();
            if (glsv != null) {
                // Drawing switches to on-demand before the renderer is released, so the GL view
                // stops redrawing continuously.
                glsv.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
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
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVideoPreviewView != null) {
            mVideoPreviewView = null;
        }
        if (mHolder != null) {
            mHolder = null;
        }
        // Posted rather than called directly, so the back press runs after gotoTop has returned.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                performBackPressed();
            }
        });
    }

    /**
     * Copy media file data to the user's media folder.
     */
    public void copyToGallery(final Uri src) {
        // Nothing is copied unless the edit entry has already been exported. A random UUID names
        // the cache file, so concurrent copies do not collide.
        if (isMediaExported()) {
            File temp = FileUtil.getCacheTempFile(this, UUID.randomUUID().toString() + ".MP4");
            FileUtil.copyContent(this, src, temp);
            String fname = Exporter.getExporterFileName(this, src);
            try {
                Uri dstFile = FileUtil.saveGalleryFromLocalFile(this, temp, fname, getString(R.string.calnotor_save_file_path));
                LOG.i("copy from " + src.getPath() + " to " + dstFile);
                showOkDialog(LocalizationUtil.getLocalizedResource(R.string.share_finish_saving), null);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("copyToGallery failed");
            } finally {
                // The temporary copy is removed even when saving to the gallery fails.
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }
    }

    public void startVideoCrop() {
        // Starting a recording replaces any earlier sight set.
        mSightOfTimeSet = new SightOfTimeSet(getProjection(), false);
        mIsRecordingVideoCrop = true;
    }

    public void stopVideoCrop() {
        mIsRecordingVideoCrop = false;
    }

    public void playVideoCrop() {
        mIsPlayingVideoCrop = true;
    }

    public void clearVideoCrop() {
        mSightOfTimeSet = null;
        mIsRecordingVideoCrop = false;
        mIsPlayingVideoCrop = false;
    }

    //region VideoCrop AddPoint
    public void setCropPointInit(){
        setCropPointEditing();
        // The renderer must be non-null here. Sights 0 and 1 become the initial points of the new
        // set.
        mSightOfTimeSet = new SightOfTimeSet(getProjection(), false);
        LOG.d("setCropPointInit getVideoStartTime:" + getVideoStartTime() + ", getVideoEditStart:" + getVideoEditStart());
        mSightOfTimeSet.setInitSightOfTime(renderer.getSight(0),renderer.getSight(1));
    }

    public void setCropPointPlayback(){
        mIsRecordingVideoCrop = false;
        mIsPlayingVideoCrop = true;
    }

    public void setCropPointEditing(){
        mIsRecordingVideoCrop = false;
        mIsPlayingVideoCrop = false;
    }

    public int getCropPointIndex(long position){
        // mSightOfTimeSet must exist here. It is created by startVideoCrop or setCropPointInit and
        // set to null by clearVideoCrop.
        return mSightOfTimeSet.getIndex(position);
    }
    //endregion

    public void setPoints(int startPoint, int endPoint) {
        startPointForVideoCrop = startPoint;
        endPointForVideoCrop = endPoint;
    }

    public int[] getPoints() {
        // A new array is returned on each call, so callers cannot change the stored points through
        // it. A value of -1 means the point is unset.
        return new int[]{startPointForVideoCrop, endPointForVideoCrop};
    }

    /**
     * Returns editing parameters when processing video.
     *
     * @return editing parameters dedicated to video processing
     */
    public Exporter.Parameters getExporterParams() {
        BgmType bgmType = getBgmType();
        Uri uri = (getBgm() != null) ? getBgm().uri : null;
        ImageCorrectionItems imageCorrectionItems = Editor.getEditor().getImageCorrectionItems();
        // The times are scaled by 1000 for the exporter. The BGM start time uses 1000L so that
        // product is computed as a long. The movie field must be non-null here.
        Exporter.Parameters p = new Exporter.Parameters(mEditType, getVideoEditStart() * 1000,
                getVideoEditEnd() * 1000, getProjection(), getFilterType(),
                bgmType, uri, getBgmStartTime() * 1000L, isMute(bgmType),
                getBackgroundType(), getBackgroundColor(), null, 0, movie.isAudio360(),
                imageCorrectionItems, isCutVideo(), getDuration() * 1000);
        return p;
    }

    /**
     * @return the URI of the original movie file, or null when editing a sphere
     */
    public Uri getOrgMovieUri() {
        // SPHERE edits have no original URI and return null.
        if (mEditType != EditType.SPHERE) {
            return mMovieUri;
        }
        return null;
    }

    /**
     * The wipe setters and getters are no-ops without a renderer, and the getters return null.
     */
    public void setWipeRect(final RectF rect) {
        if (renderer != null) {
            renderer.setWipeRect(rect);
        }
    }

    public Rect getWipeRect() {
        if (renderer != null) {
            return renderer.getWipeRect();
        }
        return null;
    }

    public void setWipeType(final WipeType wipeType) {
        if (renderer != null) {
            renderer.setWipeType(wipeType);
        }
    }

    public WipeType getWipeType() {
        if (renderer != null) {
            return renderer.getWipeType();
        }
        return null;
    }

    public void setWipeMoving(final boolean isMove) {
        if (renderer != null) {
            renderer.setWipeMoving(isMove);
        }
    }

    public void wipeFling(final float startX, final float startY, final float velocity) {
        if (renderer != null) {
            renderer.onFling(1, startX, startY, velocity);
        }
    }

    public void wipeScale(final float scale) {
        if (renderer != null) {
            renderer.onScale(1, scale);
        }
    }

    /**
     * The editing context.
     *
     * @return MediaEditEntry (for editing)
     */
    public MediaEditEntry getMediaEditEntry() {
        return mEditEntry;
    }

    public boolean isMediaExported() {
        return mEditEntry != null && mEditEntry.isExported();
    }

    public boolean isPortrait() {
        // A square size, including 0x0, counts as portrait.
        if (saveWidth <= saveHeight) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isShrinkRootView() {
        return isShrinkRootView;
    }

    public Point getRootPoint() {
        FrameLayout fl = (FrameLayout) findViewById(R.id.video_main_container);
        return new Point(fl.getWidth(), fl.getHeight());
    }

    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public String getHeaderDate() {
        return mHeaderDate;
    }

    private ObbInstaller getObbInstaller() {
        return ((CalnoTorApplication) getApplication()).getObbInstaller();
    }

    /**
     * Shows the hint overlay.
     */
    public void showHintView(int imageResId, int msgResId, int textViewId, int buttonTextResId, HintView.HintType hintType, OnHintOKClickListener onHintOKClickListener) {
        showHintView(imageResId, msgResId, textViewId, buttonTextResId, hintType, false, onHintOKClickListener);
    }

    public void showHintViewWithHowtouse(int imageResId, int msgResId, int textViewId, int buttonTextResId, HintView.HintType hintType, OnHintOKClickListener onHintOKClickListener) {
        showHintView(imageResId, msgResId, textViewId, buttonTextResId, hintType, true, onHintOKClickListener);
    }

    private void showHintView(int imageResId, int msgResId, int textViewId, int buttonTextResId, HintView.HintType hintType, boolean has_howtouse, OnHintOKClickListener onHintOKClickListener) {
        final HintView hintView = (HintView) findViewById(R.id.hint_view);
        if (hintView == null) {
            return;
        }

        // Keep the current orientation while the hint is shown
        final Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        hintView.setVisibility(View.VISIBLE);
        if (has_howtouse) {
            hintView.setCenterPointWithHowtouse(imageResId, msgResId, textViewId, buttonTextResId, hintType);
        } else {
            hintView.setCenterPoint(imageResId, msgResId, textViewId, buttonTextResId, hintType);
        }

        // Terminate the hint
        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishHintView(hintView);
                onHintOKClickListener.onHintOKClickListener(hintType);
            }
        };
        View button = findViewById(R.id.hint_ok_button_bottom);
        if (button != null) {
            button.setOnClickListener(click);
        }
        button = findViewById(R.id.hint_ok_button_top);
        if (button != null) {
            button.setOnClickListener(click);
        }

        View howtouselayout = findViewById(R.id.how_to_use_button_top);
        if (howtouselayout != null) {
            setupHowToUseBtn(howtouselayout, hintView, hintType, onHintOKClickListener);
        }
        howtouselayout = findViewById(R.id.how_to_use_button_bottom);
        if (howtouselayout != null) {
            setupHowToUseBtn(howtouselayout, hintView, hintType, onHintOKClickListener);
        }

    }

    private void setupHowToUseBtn(
            View view, final HintView hintView, final HintView.HintType hintType, final OnHintOKClickListener onHintOKClickListener
    ) {
        if (view == null) return;

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tutorial opens before the hint closes. The OK listener fires only
                        // when the tutorial is closed, not on this click.
                        showHintTutorial(hintType, onHintOKClickListener);
                        finishHintView(hintView);
                    }
                }
        );


    }

    public void finishHintView(View hintView) {
        if (hintView == null) return;

        hintView.setVisibility(View.INVISIBLE);

        // Return the screen orientation to the system
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void showHintTutorial(final HintView.HintType hintType, final OnHintOKClickListener onHintOKClickListener) {
        final HintTutorialView hintTutorialView = (HintTutorialView) findViewById(R.id.hint_tutorial_view);

        HintTutorialView.Listener listener = new HintTutorialView.Listener() {
            @Override
            public void onHintTutorialViewClose() {
                onHintOKClickListener.onHintOKClickListener(hintType);
            }

            @Override
            public void onHintTutorialViewError() {
                // On error, the OK listener is never called. Dismissing the dialog releases and
                // hides the tutorial instead.
                showOkDialog(R.string.general_error_occurred, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hintTutorialView.release();
                        hintTutorialView.setVisibility(View.GONE);
                    }
                });
            }
        };
        hintTutorialView.setListener(listener);
        hintTutorialView.setup(HintTutorialView.getSampleUrl(this), R.string.tutorial_hint_video_telop);
        hintTutorialView.setVisibility(View.VISIBLE);
    }
}
