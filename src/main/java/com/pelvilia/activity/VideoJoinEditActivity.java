/*
 * Runs the editor that joins several videos into one timeline, previews them through an OpenGL
 * renderer and exports the result. onCreate loads the chosen items on a worker thread: it resolves
 * URIs, reads metadata into FileInfo, checks free storage, converts dual-fish files one at a time
 * with convertDualFish, and builds the VideoJoinInfo model. Back on the UI thread it creates the
 * VideoListPlayer, then the PrimeRenderer that reads from it, then the bottom timeline menu, a
 * background thumbnail thread and a chain of first-run hints. VideoJoinInfo is the shared state:
 * each edit updates it, and the player playlist or the renderer transition list is then rebuilt
 * from it.
 */
package com.pelvilia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.galvitro.convertlibrary.values.ConvertResult;
import com.calnotor.R;
import com.calnotor.edit.ShareType;
import com.calnotor.model.MediaItem;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.HintView;
import com.calnotor.view.RepeatableToast;
import com.calnotor.view.SeamlessProgressDialog;
import com.pelvilia.export.videojoin.VideoJoinExporter;
import com.pelvilia.model.SightOfTime;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;
import com.pelvilia.model.videojoin.VideoJoinThemeType;
import com.pelvilia.utils.DualFish2EquiAsyncTask;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.utils.Mp4Util;
import com.pelvilia.utils.videolist.PlayItem;
import com.pelvilia.utils.videolist.VideoListPlayer;
import com.pelvilia.view.VideoJoinBottomMenuView;
import com.pelvilia.view.VideoJoinViewPointMarkerView;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.movie.transition.Transition;
import com.bellatra.theta.opengl.filter.FilterType;
import com.bellatra.theta.opengl.model.SightPosition;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Playback, the renderer and the timeline are driven from UI callbacks. Loading, adding,
 * converting and thumbnail work run on plain threads that post their results back with
 * runOnUiThread.
 */
public class VideoJoinEditActivity  extends MovieBaseActivity {

    private static final Logger LOG = new Logger(VideoJoinEditActivity.class.getSimpleName());

    /**
     * Intent extra that holds the ArrayList of parcelable MediaItem entries read in onCreate; the
     * order of the entries that can be read becomes the initial timeline order.
     */
    public static final String KEY_VIDEO_JOIN_LIST = "video_join_list";
    /**
     * Request code passed to startActivityForResult in showGallery and matched in
     * onActivityResult, which hands the picked URI to addVideo.
     */
    public static final int REQUEST_SELECT_VIDEO = 104;
    /**
     * Number of getFrameAtTime attempts in getFrameBitmapWithRetry. With a 500 ms pause after each
     * empty result, a frame that never arrives costs about 1.5 s before null is returned.
     */
    private static final int THUMBNAIL_RETRY_COUNT = 3;

    /**
     * Starts empty, so callbacks that run before loading finishes see an empty model. The load
     * thread replaces it with the list from makeVideoJoinItemList, and the player playlist,
     * renderer transitions and bottom menu all take their data from this object.
     */
    private VideoJoinInfo videoJoinInfo = new VideoJoinInfo();
    private VideoJoinExporter exporter;
    VideoListPlayer videoListPlayer;
    private Size videoSize;
    private int displayWidth;
    private int displayHeight;

    private PrimeRenderer renderer;
    private ScaleGestureDetector scaleGesDetector;
    private GestureDetector simpleGesDetector;
    private SphereGestureListener simpleGestureListener;
    private SeamlessProgressDialog mProgressDialog;

    /**
     * Worker that fills the per-second thumbnails. isCancelThumbnailTask is the flag the worker
     * polls between items and frames; cancelMakeThumbnailsTask sets it before joining.
     */
    private Thread makeThumbnailTask;
    private boolean isCancelThumbnailTask = false;

    /**
     * Cleared only while the bottom menu is in the Full sub-mode. Every gesture callback checks it
     * before touching the renderer, so pinch, drag and fling do nothing in that mode.
     */
    boolean mIsGestureEnabled = true;

    private RepeatableToast mToast;

    /**
     * Main-looper handler for the delayed seeks after a start-frame change and the delayed size
     * update after a configuration change.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_join_edit);
        LOG.i("onCreate");


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initClickListener();

        ArrayList<MediaItem> videoList = getIntent().getParcelableArrayListExtra(KEY_VIDEO_JOIN_LIST);

        // Does all file and decoder work off the UI thread. Each early stop hides the progress
        // dialog and finishes with RESULT_CANCELED. The storage and item-building failures do this
        // after an OK dialog; the conversion cancel does it directly.
        Thread loadOrigVideoTask = new Thread(() -> {
            // create blank item
            Uri blankUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.blank_movie);
            // The bundled blank movie becomes an item without first and last frames (isBlank
            // true). It is stored in the static VideoJoinInfo.blankItem before any item list is
            // built.
            VideoJoinInfo.blankItem = makeVideoJoinItem(blankUri, true);

            List<Uri> uriList = createUriList(videoList);
            List<FileInfo> fileInfoList = createFileInfoList(uriList);

            // Storage is checked before conversion, which produces a convertedUri for each
            // dual-fish file; see checkFreeStorage for the amount required.
            boolean checked = checkFreeStorage(fileInfoList);
            if (!checked) {
                // out of free space
                runOnUiThread(() -> {
                    hideProgressDialog();
                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.common_dialog_comfirm_storage_message),
                            (dialog, which) -> {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            });
                });
                return;
            }
            // convertDualFish returns -1 only when a conversion task was cancelled. A result of 0
            // or more continues, and files left without a convertedUri fall back to their original
            // uri in makeVideoJoinItemList.
            int converted = convertDualFish(fileInfoList);
            if (converted < 0) {
                // error
                runOnUiThread(() -> {
                    hideProgressDialog();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                });
                return;
            }

            // makeVideoJoinItemList returns null only when no item at all could be read. If only
            // some files fail, the editor still opens with the readable videos.
            videoJoinInfo = makeVideoJoinItemList(fileInfoList);
            if (videoJoinInfo == null) {
                // occur error on make VideoJoinItem list
                runOnUiThread(() -> {
                    hideProgressDialog();
                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.general_error_occurred), (dialog, which) -> {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    });
                });
                return;
            }

            // Order matters here. The player must exist before prepareGLView hands it to
            // PrimeRenderer. The renderer must exist before menu callbacks call
            // updateRendererTransitionList. The thumbnail thread and hints start last, once the
            // menu has its model.
            runOnUiThread(() -> {
                initVideoTest();
                prepareGLView();
                initTimeline();
                hideProgressDialog();
                startMakeThumbnailsTask();
                checkHintAndShow();
            });
        });
        showProgressDialog();
        loadOrigVideoTask.start();

        for (MediaItem item : videoList) {
            LOG.d(String.format("selected item: %s", item.getUri(this).toString()));
        }

        // Every layout pass records the root view size. Once the gesture listener exists, it also
        // receives the diagonal length as the screen-size argument for scroll and fling.
        final View layoutMain = findViewById(R.id.activity_main);
        ViewTreeObserver observer = layoutMain.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                displayWidth = layoutMain.getWidth();
                displayHeight = layoutMain.getHeight();
                if (simpleGestureListener != null){
                    // Example: a 1080 by 1920 layout gives sqrt(1,166,400 + 3,686,400) =
                    // sqrt(4,852,800), about 2202.9.
                    simpleGestureListener.setGestureModifier((float) Math.sqrt(displayHeight * displayHeight + displayWidth * displayWidth));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes and drops the player, releases the GL view and renderer, then has FileUtil clear
        // the cache-temp and temp areas.
        super.onDestroy();
        if (videoListPlayer != null) {
            videoListPlayer.close();
            videoListPlayer = null;
        }
        releaseGLView();
        FileUtil.clearCacheTemp(this);
        FileUtil.clearTemp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.i("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.i("onPause");
        // Pausing here stops playback while the activity is hidden. It also clears
        // isPlayingVideoCrop, so on return automatic viewpoint following stays off until play is
        // pressed.
        stopVideo();
    }

    /**
     * Returns the GLSurfaceView that prepareGLView put in glContainer as its only child; after
     * releaseGLView empties the container, that child is null.
     */
    public GLSurfaceView getGLSurfaceView() {
        ViewGroup container = findViewById(R.id.glContainer);
        return (GLSurfaceView)container.getChildAt(0);
    }

    //------------------------------------------
    // VideoPlayerView
    //------------------------------------------

    private void initVideoTest() {
        // Builds the player and gives it the playlist from the current model. prepareAsync means
        // readiness comes later. This must run after videoJoinInfo has been replaced by the loaded
        // list.
        videoListPlayer = new VideoListPlayer(this);
        videoListPlayer.setListener(new VideoListPlayer.Listener() {
            @Override
            public void onReBuildPlayer(VideoListPlayer player) {
                LOG.d("onReBuildPlayer");
            }

            @Override
            public void onVideoSizeChanged(VideoListPlayer player, @Nullable Size size) {
                if (size != null && size.getWidth() != 0 && size.getHeight() == 0) {
                }
            }
        });
        List<PlayItem> playlist = videoJoinInfo.createPlayItemList();
        videoListPlayer.setPlayList(playlist);
        videoListPlayer.prepareAsync();
    }

    /**
     * True only while playback started by playVideo should steer the view. stopVideo and every
     * pinch, scroll or fling clear it, and updateViews applies recorded viewpoints only while it
     * is set.
     */
    private boolean isPlayingVideoCrop = false;

    private void prepareGLView() {
        // Releasing first drops any earlier renderer, GL view and gesture detectors, so a second
        // call still leaves one view and one renderer.
        releaseGLView();

        renderer = new PrimeRenderer(this, videoListPlayer, FilterType.NONE);
        renderer.setFrameBufferMode(true);

        // The transition list is pushed before the view is created, so the renderer already has it
        // when the GL surface starts drawing.
        updateRendererTransitionList();
        renderer.setViewPointTargetBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.animation_point));

        ViewGroup container = findViewById(R.id.glContainer);
        container.removeAllViews();
        GLSurfaceView glSurfaceView = new GLSurfaceView(this);
        container.addView(glSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The surface asks for an OpenGL ES 2 context and turns on GL error checking and call
        // logging.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
        glSurfaceView.setRenderer(renderer);

        // Both listeners are built around sight 0, and the gesture calls below also pass index 0,
        // so touch only moves the first sight. Sight 1 is read only when a viewpoint is added.
        SightPosition sight = renderer.getSight(0);

        // releaseGLView has just nulled these detectors, so they are rebuilt on every prepare
        // along with the new renderer.
        if (scaleGesDetector == null) {
            scaleGesDetector = new ScaleGestureDetector(getApplicationContext(), new SphereScaleGestureListener(sight));
        }
        if (simpleGesDetector == null) {
            this.simpleGestureListener = new SphereGestureListener(sight);
            simpleGesDetector = new GestureDetector(getApplicationContext(), simpleGestureListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (simpleGesDetector != null) {
            simpleGesDetector.onTouchEvent(motionEvent);
        }

        if (scaleGesDetector != null) {
            scaleGesDetector.onTouchEvent(motionEvent);
        }

        return false;
    }

    /**
     * Works even when nothing was prepared: a null renderer is skipped, the container is emptied,
     * and both detectors are dropped so no gesture reaches a released renderer.
     */
    private void releaseGLView() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        ViewGroup container = findViewById(R.id.glContainer);
        container.removeAllViews();

        simpleGesDetector = null;
        scaleGesDetector = null;
    }

    /**
     * Turns changes in pinch span into zoom steps for sight 0. comparePos holds the span from the
     * previous callback and is reset on begin and end, so each onScale sends only the change since
     * the last call.
     */
    class SphereScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private static final int PINCH_ADJUST = 5;
        private final SightPosition sight;
        private float comparePos = 0;

        SphereScaleGestureListener(SightPosition sight) {
            this.sight = sight;
        }

        /**
         * ピンチ拡大縮小中に呼ばれる
         * @param detector
         * @return
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mIsGestureEnabled) {
                float currentPos = detector.getCurrentSpan();
                // Example: a previous span of 250 px and a current span of 300 px give (50 / 5) ×
                // -1 = -10. Spreading the fingers sends a negative value and pinching sends a
                // positive one; comparePos only advances while a renderer exists.
                float newScale = ((currentPos - comparePos) / PINCH_ADJUST) * -1.0f;

                if (renderer != null) {
                    isPlayingVideoCrop = false;
                    renderer.onScale(0, newScale);
                    comparePos = currentPos;
                }
                return super.onScale(detector);
            }
            else
                return false;
        }
        /**
         * ピンチ開始時に呼ばれる
         * @param detector
         * @return
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (mIsGestureEnabled) {
                comparePos = detector.getCurrentSpan();
                return super.onScaleBegin(detector);
            }
            else
                return false;
        }

        /**
         * ピンチ修了時に呼ばれる
         * @param detector
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mIsGestureEnabled) {
                comparePos = 0;
                super.onScaleEnd(detector);
            }
        }
    }

    /**
     * Maps drag and fling to sight 0 of the renderer. onDown stops any running fling, so a new
     * touch halts the motion. isDown is set on down and cleared by tap up, scroll, long press and
     * fling.
     */
    class SphereGestureListener implements GestureDetector.OnGestureListener {
        private final SightPosition sight;
        boolean isDown = false;
        /**
         * Screen diagonal in pixels, set by the layout listener; it stays 1.0 until the first
         * layout pass reaches it.
         */
        private float screenSize = 1.0f;

        SphereGestureListener(SightPosition sight) {
            this.sight = sight;
        }


        @Override
        public boolean onDown(MotionEvent motionEvent) {
            isDown = true;
            if (mIsGestureEnabled) {
                if (renderer != null) {
                    renderer.stopFling();
                }
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            isDown = false;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (mIsGestureEnabled) {
                if (renderer != null) {
                    isPlayingVideoCrop = false;
                    // A manual drag stops automatic viewpoint following during playback, so the
                    // user's view stays until play is pressed again.
                    renderer.onScroll(0, distanceX, distanceY, screenSize);
                }
            }
            isDown = false;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            isDown = false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mIsGestureEnabled) {
                if (renderer != null) {
                    isPlayingVideoCrop = false;
                    renderer.onFling(0, velocityX, velocityY, screenSize);
                }
            }
            isDown = false;
            return false;
        }

        public void setGestureModifier(float displayLengh){
            this.screenSize = displayLengh;
        }

    }

    //------------------------------------------
    // BottomMenuView
    //------------------------------------------


    private void initTimeline() {
        // Connects the bottom menu to the player and the model. Handlers that change clip order,
        // transitions or start frames stop playback first, then rebuild the playlist or the
        // renderer transitions from videoJoinInfo. Seek handlers turn menu positions into timeline
        // milliseconds for seekAllTo.
        final VideoJoinBottomMenuView bottomMenu = findViewById(R.id.bottom_menu);
        bottomMenu.setListener(new VideoJoinBottomMenuView.VideoJoinBottomMenuViewListener() {
            @Override
            public void onAddVideoJoin(VideoJoinBottomMenuView view) {
                FAUtil.sendEvent("video_join_movie_add");
                showGallery();
            }

            @Override
            public void onDeleteVideoJoinItem(VideoJoinBottomMenuView view, VideoJoinItem videoJoinItem, int index) {
                VideoJoinEditActivity.this.onDeleteVideoJoinItem(index);
            }

            @Override
            public void onMoveStartVideoJoinItem(VideoJoinBottomMenuView view, VideoJoinItem videoJoinItem) {
                if (videoListPlayer == null) return;
                if (videoListPlayer.isPlaying())
                    stopVideo();
            }

            @Override
            public void onMovedVideoJoinItem(VideoJoinBottomMenuView view, VideoJoinItem videoJoinItem, int index) {
                replaceVideoJoinItem(videoJoinItem, index);
            }

            @Override
            public void onClickPlay(VideoJoinBottomMenuView view) {
                if (videoListPlayer == null) return;
                if (videoListPlayer.isPlaying()) {
                    stopVideo();
                } else {
                    playVideo();
                }
            }

            @Override
            public void onClickPrev(VideoJoinBottomMenuView view) {
                if (videoListPlayer == null) return;

                if (videoListPlayer.isPlaying())
                    stopVideo();

                int playingItemIndex = videoListPlayer.getCurrentMediaItemIndex();
                // Maps the player's current playlist index back to its join item, then to the
                // previous item. A missing item or a negative play index means model and player
                // disagree, and the click is ignored.
                VideoJoinItem videoJoinItem = videoJoinInfo.getVideoJoinItemWithPlayItemIndex(playingItemIndex);
                if (videoJoinItem == null) {
                    // illegal state
                    return;
                }

                VideoJoinItem prevVideoJoinItem = videoJoinInfo.getPrevVideoJoinItem(videoJoinItem);
                if (prevVideoJoinItem == null) return;
                int playItemIndex = videoJoinInfo.getPlayItemIndex(prevVideoJoinItem);
                if (playItemIndex < 0) {
                    // illegal state
                    return;
                }

                // An item that starts from its last frame is reached by seeking the whole timeline
                // to its play start time, not by skipping to its playlist entry.
                if (prevVideoJoinItem.isStartLastFrame()) {
                    int timelineTime = videoJoinInfo.getPlayStartTime(prevVideoJoinItem);
                    videoListPlayer.seekAllTo(timelineTime);
                }
                else {
                    videoListPlayer.skipToPlaylistItem(playItemIndex);
                }
            }

            @Override
            public void onClickNext(VideoJoinBottomMenuView view) {
                if (videoListPlayer == null) return;

                if (videoListPlayer.isPlaying())
                    stopVideo();

                int playingItemIndex = videoListPlayer.getCurrentMediaItemIndex();
                VideoJoinItem videoJoinItem = videoJoinInfo.getVideoJoinItemWithPlayItemIndex(playingItemIndex);
                if (videoJoinItem == null) {
                    // illegal state
                    return;
                }

                // Same steps as onClickPrev, using the next item; when there is no next item
                // nothing happens.
                VideoJoinItem nextVideoJoinItem = videoJoinInfo.getNextVideoJoinItem(videoJoinItem);
                if (nextVideoJoinItem == null) return;

                int playItemIndex = videoJoinInfo.getPlayItemIndex(nextVideoJoinItem);
                if (playItemIndex < 0) {
                    // illegal state
                    return;
                }

                if (nextVideoJoinItem.isStartLastFrame()) {
                    int timelineTime = videoJoinInfo.getPlayStartTime(nextVideoJoinItem);
                    videoListPlayer.seekAllTo(timelineTime);
                }
                else {
                    videoListPlayer.skipToPlaylistItem(playItemIndex);
                }
            }

            @Override
            public void onScrollTimeline(VideoJoinBottomMenuView view, int msec, boolean isManual) {
                if (videoListPlayer == null) return;

                // Only a manual scroll pauses and seeks the player; a non-manual scroll only
                // refreshes the crop target below.
                if (isManual) {
                    if (videoListPlayer.isPlaying()) {
                        videoListPlayer.pause();
                    }
                    videoListPlayer.seekAllTo(msec);
                }

                // When the position is near a viewpoint marker, the renderer shows that marker's
                // recorded target; otherwise the target is hidden.
                VideoJoinViewPointMarkerView marker = view.getNearlyViewPointMarker(msec);
                if (marker != null) {
                    showCropPoint(marker.getTime(), marker.getVideoJoinItem().getSightOfTimeSet());
                }
                else {
                    hideCropPoint();
                }
            }

            @Override
            public void onScrollFullscreenSeekBar(VideoJoinBottomMenuView view, double progress, boolean isManual) {
                if (videoListPlayer == null) return;

                if (isManual) {
                    if (videoListPlayer.isPlaying()) {
                        videoListPlayer.pause();
                    }
                    int allPlayTime = videoJoinInfo.getTotalPlayTime();
                    // Example: progress 0.25 on a 40,000 ms timeline seeks to 10,000 ms. The cast
                    // truncates, so progress just below 1.0 lands slightly before the end.
                    int position = (int)(progress * allPlayTime);
                    videoListPlayer.seekAllTo(position);
                }
            }

            @Override
            public void onBeginTimelineDragging(VideoJoinBottomMenuView view) {
                if (videoListPlayer == null) return;
                if (videoListPlayer.isPlaying()) {
                    stopVideo();
                }
            }

            @Override
            public void onEndTimelineDragging(VideoJoinBottomMenuView view) {
            }

            @Override
            public void onTransitionChanged(VideoJoinBottomMenuView view, VideoJoinItem transitionStartItem) {
                stopVideo();
                updateRendererTransitionList();
            }

            @Override
            public void onTransitionStartLastFrameSelected(VideoJoinBottomMenuView view, VideoJoinItem videoJoinItem, boolean startLastFrame) {
                // Nothing is rebuilt when the selection equals the item's current setting.
                if (videoJoinItem.isStartLastFrame() == startLastFrame) {
                    // no change
                    return;
                }

                showProgressDialog();
                stopVideo();

                // The start-frame setting changes the play items. The playlist is rebuilt for the
                // player and the transitions for the renderer before any seek.
                videoJoinInfo.setStartLastFrame(videoJoinItem, startLastFrame);
                List<PlayItem> playlist = videoJoinInfo.createPlayItemList();
                videoListPlayer.setPlayList(playlist);
                updateRendererTransitionList();

                // Two 500 ms steps. First the player seeks to 0; about a second after the change
                // it seeks to the item's transition start, selects the item in the menu and closes
                // the progress dialog opened above.
                handler.postDelayed(() -> {
                    videoListPlayer.seekAllTo(0);
                    // Wait for seek completion
                    handler.postDelayed(() -> {
                        int timelineTime = videoJoinInfo.getTransitionStartTime(videoJoinItem);
                        videoListPlayer.seekAllTo(timelineTime);
                        bottomMenu.setSelectedItem(videoJoinItem, true);
                        hideProgressDialog();
                    }, 500);
                }, 500);
            }

            @Override
            public void onClickAddViewPoint(VideoJoinBottomMenuView view, int timelineTime) {
                addViewPoint(view, timelineTime);
            }

            @Override
            public void onClickViewPoint(VideoJoinBottomMenuView view, int timelineTime, VideoJoinItem videoJoinItem, int time, boolean isDelete) {
                // Viewpoint markers ignore clicks during playback. A delete click is also ignored
                // unless the sub-menu is closed. A normal click moves the menu and player to the
                // marker and applies its recorded sight.
                if (videoListPlayer.isPlaying()) {
                    return;
                }
                if (isDelete) {
                    if (view.getSubMenuMode() != VideoJoinBottomMenuView.SubMenuMode.Close) {
                        return;
                    }
                    deleteViewPoint(view, videoJoinItem, time);
                }
                else {
                    view.setCurrentTime(timelineTime, true);
                    videoListPlayer.seekAllTo(timelineTime);
                    applySightOfTime(time, videoJoinItem.getSightOfTimeSet());
                }
            }
            @Override
            public void onChangeSubMenuMode(VideoJoinBottomMenuView view, VideoJoinBottomMenuView.SubMenuMode subMenuMode, VideoJoinBottomMenuView.SubMenuMode prevSubMenuMode) {
                if (videoListPlayer != null && videoListPlayer.isPlaying()) {
                    videoListPlayer.pause();
                }
                // Playback is paused on every mode change. Full turns gestures off and hides the
                // crop target. Theme turns them back on and applies the current theme again. Any
                // other mode only turns gestures back on.
                switch (subMenuMode) {
                    case Full: {
                        mIsGestureEnabled = false;
                        hideCropPoint();

                        // The seek to 1 ms on entering Full happens only when coming from another
                        // mode; Theme seeks to 1 ms every time it is chosen.
                        if (prevSubMenuMode != subMenuMode) {
                            videoListPlayer.seekAllTo(1);
                        }
                    } break;
                    case Theme: {
                        mIsGestureEnabled = true;
                        VideoJoinThemeType themeType = videoJoinInfo.getThemeType();
                        setupTheme(themeType);

                        videoListPlayer.seekAllTo(1);
                    } break;
                    default: {
                        mIsGestureEnabled = true;
                    } break;
                }
            }
            @Override
            public void onChangedTheme(VideoJoinBottomMenuView view, VideoJoinThemeType themeType) {
                // Choosing the current theme again does nothing. Otherwise playback stops, the
                // theme is stored in the model and its shader parameters go to the renderer.
                if(themeType == videoJoinInfo.getThemeType()) {
                    return;
                }
                stopVideo();
                videoJoinInfo.setThemeType(themeType);
                renderer.setScreenBoardShaderParams(themeType.getShaderParams());
                setupTheme(themeType);
            }
        });
        bottomMenu.setVideoJoinInfo(videoJoinInfo);
    }

    /**
     * Sets isPlayingVideoCrop so updateViews starts applying recorded viewpoints. A finished
     * timeline is rewound to 0 first, so play after completion restarts from the beginning.
     */
    public void playVideo() {
        isPlayingVideoCrop = true;
        if (videoListPlayer != null) {
            if (videoListPlayer.isCompletion()) {
                videoListPlayer.seekAllTo(0);
            }
            videoListPlayer.play();
        }
    }

    /**
     * Pauses rather than stops, so the player keeps its playlist and position. With no player, the
     * call only clears the flag.
     */
    public void stopVideo() {
        isPlayingVideoCrop = false;
        if (videoListPlayer != null) {
            videoListPlayer.pause();
        }
    }

    /**
     * Opens the system document picker for any video type; the chosen URI comes back in
     * onActivityResult under REQUEST_SELECT_VIDEO.
     */
    public void showGallery() {
        LOG.i("showGallery()");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_SELECT_VIDEO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick that carries a data URI reaches addVideo; a cancel or an empty
        // result leaves the timeline unchanged.
        if (requestCode == REQUEST_SELECT_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                // Intentから戻ってきたURIを取得する
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    LOG.e(String.format("Add video Uri:\u3000%s", uri));
                    addVideo(uri);
                }
            }
        }
    }

    /**
     * Appends one picked video. A worker thread reads metadata, checks storage, converts a
     * dual-fish file and builds the item. The UI thread then adds it at the end of model and
     * playlist and moves the timeline to its start. Each failure hides the progress dialog shown
     * below.
     */
    private void addVideo(Uri movieUri) {
        Thread thread = new Thread(() -> {
            List<FileInfo> fileInfoList = createFileInfoList(Collections.singletonList(movieUri));
            FileInfo fileInfo = fileInfoList.get(0);
            long needFreeSpaceSize = getNeedFreeSpaceSize(fileInfoList);
            View glSurfaceView = findViewById(R.id.glContainer);
            // The forecast covers the whole joined output: the current total play time plus the
            // new file's duration, in seconds. Example: 30,000 ms on the timeline plus a 10,000 ms
            // file gives 40.0 s.
            long videoFileSize = Mp4Util.forecastVideoFileSize(
                    glSurfaceView.getWidth(),
                    glSurfaceView.getHeight(),
                    (float)(videoJoinInfo.getTotalPlayTime() + fileInfo.duration) / 1000f, 30);
            // Free space must be at least this file's conversion need plus twice the forecast
            // output size. A shortfall shows the storage message and adds nothing.
            if (getFilesDir().getFreeSpace() < needFreeSpaceSize + videoFileSize * 2) {
                runOnUiThread(() -> {
                    hideProgressDialog();
                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.common_dialog_comfirm_storage_message),null);
                });
                return;
            }

            int dualFishCount = getDualFishFileCount(fileInfoList);
            if (dualFishCount > 0) {
                int converted = convertDualFish(fileInfoList);
                // A result below 1 stops the add. A result of 0 means no converted file came back
                // and shows an error. A result of -1, a cancelled conversion, returns without a
                // dialog.
                if (converted < 1) {
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        if (converted == 0) {
                            LOG.e("Error. addVideo convert DualFish: " + movieUri);
                            showOkDialog(LocalizationUtil.getLocalizedResource(R.string.general_error_occurred), null);
                        }
                    });
                    return;
                }
            }

            // A converted copy is used when one exists; otherwise the picked file itself.
            Uri uri = fileInfo.convertedUri != null ? fileInfo.convertedUri : fileInfo.uri;
            VideoJoinItem videoJoinItem = makeVideoJoinItem(uri);
            runOnUiThread(() -> {
                if (videoJoinItem == null) {
                    LOG.e("Error. addVideo: " + movieUri);
                    hideProgressDialog();
                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.general_error_occurred), null);
                    return;
                }

                // The new item goes at the end, at an index equal to the old count. The player
                // uses the same index, so model and playlist stay aligned.
                // getPlayStartTime(position) then gives the timeline point where the item begins.
                int position = videoJoinInfo.getVideoJoinItemCount();
                videoJoinInfo.addVideoJoinItem(position, videoJoinItem);
                videoListPlayer.addPlayItem(videoJoinItem.getPlayItem(), position);
                int timelineTime = videoJoinInfo.getPlayStartTime(position);

                VideoJoinBottomMenuView bottomMenu = findViewById(R.id.bottom_menu);
                bottomMenu.updateTimelineView();
                bottomMenu.setCurrentTime(timelineTime, true);

                videoListPlayer.seekAllTo(timelineTime);

                hideProgressDialog();
                checkHintAndShow();
            });
        });

        showProgressDialog();
        thread.start();
    }

    /**
     * Records the current renderer view as a viewpoint at a timeline time. Items flagged 2D get no
     * viewpoints. A time that already has a marker shows a toast instead of adding a second one.
     */
    private void addViewPoint(VideoJoinBottomMenuView view, int time) {
        VideoJoinItem videoJoinItem = videoJoinInfo.getVideoJoinItemWithTime(time);
        if (videoJoinItem == null) return;
        if (videoJoinItem.is2D()) return;

        if (view.existsAddViewPoint(time)) {
            int delay = 0;
            if (mToast != null) {
                mToast.cancel();
                // When an earlier toast is being replaced, the new one shows after 200 ms;
                // otherwise it shows at once.
                delay = 200;
            }
            mToast = RepeatableToast.makeText(this,
                    LocalizationUtil.getLocalizedResource(R.string.edit_video_semi_dialog_cannot_delete), Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show(delay);
            return;
        }

        // Turns timeline time into item time. Example: timeline 7,500 ms in an item whose video
        // starts at 5,000 ms gives 2,500 ms, stored under key 2,500,000 after the long multiply by
        // 1000L.
        int videoTime = time - videoJoinInfo.getVideoStartTime(videoJoinItem);
        SightOfTimeSet sightOfTimeSet = videoJoinItem.getSightOfTimeSet();
        SightPosition sight1 = renderer.getSight(0);
        SightPosition sight2 = renderer.getSight(1);
        // Sights 0 and 1 are both saved under the key. showCropPoint, applySightOfTime and
        // deleteViewPoint use the same ×1000 scaling, so keys must keep matching it.
        sightOfTimeSet.addTime(videoTime * 1000L, sight1, sight2,true);

        view.addViewPointMarker(videoJoinItem, videoTime);
    }

    /**
     * Removes the viewpoint at an item-relative millisecond time from the model and its marker
     * from the menu. videoTime is item time, not timeline time.
     */
    private void deleteViewPoint(VideoJoinBottomMenuView view, VideoJoinItem videoJoinItem, int videoTime) {
        SightOfTimeSet sightOfTimeSet = videoJoinItem.getSightOfTimeSet();
        sightOfTimeSet.deleteSightOfTime(videoTime * 1000L);

        view.deleteViewPointMarker(videoJoinItem, videoTime);
    }

    /**
     * Turns selected media into URIs, in order. Items with an identifier are looked up in the
     * edit-entry database and use the exported file if the entry was exported, else the original.
     * Missing entries and null URIs are dropped, so the result can be shorter than the input.
     */
    public List<Uri> createUriList(List<MediaItem> itemList) {
        List<Uri> uriList = new ArrayList<>();
        for (MediaItem item : itemList) {
            Uri uri = null;
            String id = item.getIdentifier();
            if (id != null && id.length() > 0) {
                MediaEditEntryDbAdapter adapter = MediaEditEntryDbAdapter.getInstance(this.getApplicationContext());
                MediaEditEntry entry = adapter.select(id);
                if (entry == null) {
                    LOG.e(String.format("Not found Edit Entry. id:%s", id));
                    continue;
                }

                if(entry.isExported()) {
                    uri = UriUtil.getUri(this, new File(entry.exportedFilePath));
                }
                else {
                    uri = UriUtil.getUri(this, new File(entry.origFilePath));
                }
            }
            else {
                uri = item.getUri(this);
            }

            if (uri != null) {
                uriList.add(uri);
            }
        }
        return uriList;
    }

    /**
     * Builds a new model from the file list, preferring each converted URI. Unreadable files are
     * logged and skipped. An empty result comes back as null, so the caller can tell total failure
     * from partial success.
     */
    private VideoJoinInfo makeVideoJoinItemList(List<FileInfo> fileInfoList) {
        VideoJoinInfo videoJoinInfo = new VideoJoinInfo();

        for (FileInfo fileInfo : fileInfoList) {
            Uri uri = fileInfo.convertedUri != null ? fileInfo.convertedUri : fileInfo.uri;
            VideoJoinItem videoJoinItem = makeVideoJoinItem(uri);
            if (videoJoinItem == null) {
                LOG.e("Error. makeVideoJoinItemList: " + uri);
                continue;
            }
            videoJoinInfo.addVideoJoinItem(videoJoinItem);
        }
        if (videoJoinInfo.getVideoJoinItemCount() == 0) {
            return null;
        }
        return videoJoinInfo;
    }

    private VideoJoinItem makeVideoJoinItem(Uri uri) {
        return makeVideoJoinItem(uri, false);
    }
    /**
     * Reads duration and pixel size with MediaMetadataRetriever; a source the retriever rejects
     * gives null. Blank items are built from metadata alone. Real items also carry their first and
     * last frames, fetched with retries, and any exception there gives null.
     */
    private VideoJoinItem makeVideoJoinItem(Uri uri, boolean isBlank) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(this, uri);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        // METADATA_KEY_DURATION is reported in milliseconds, the unit getFrameBitmapWithRetry
        // expects when the last frame is requested at this duration.
        int duration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int pixelWidth = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int pixelHeight = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        if (isBlank) {
            return new VideoJoinItem(this, uri, duration, new Size(pixelWidth, pixelHeight));
        }
        else {
            try {
                Bitmap firstFrameBmp = getFrameBitmapWithRetry(metadataRetriever, 0);
                Bitmap lastFrameBmp = getFrameBitmapWithRetry(metadataRetriever, duration);

                return new VideoJoinItem(this, uri, duration, new Size(pixelWidth, pixelHeight), firstFrameBmp, lastFrameBmp);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Back goes through onBackPressed and its confirmation. Save pauses playback and checks that
     * free space exceeds twice the forecast output size for the current timeline. Only then does
     * it ask for confirmation.
     */
    private void initClickListener() {
        findViewById(R.id.back_btn).setOnClickListener(view-> {
            LOG.i("click back button");
            onBackPressed();
        });
        findViewById(R.id.write_btn).setOnClickListener(view-> {
            LOG.i("click write button");
            if (videoListPlayer.isPlaying()) {
                stopVideo();
            }

            boolean checked = checkFreeStorage(videoJoinInfo);
            if (!checked) {
                showOkDialog(LocalizationUtil.getLocalizedResource(R.string.common_dialog_comfirm_storage_message),null);

                return;
            }
            saveConfirm();
        });
    }

    /**
     * Overrides the base activity's view refresh. While playback started by playVideo runs, it
     * finds the item under the current timeline position. If that item is not 2D and has recorded
     * viewpoints, the matching sight is applied to the renderer.
     */
    @Override
    public void updateViews() {
        if (isDestroyed()) return;

        if (renderer != null
                && isPlayingVideoCrop
                && videoListPlayer.isPlaying()) {

            int currentTime = (int) videoListPlayer.getCurrentAllPosition();
            VideoJoinItem videoJoinItem = videoJoinInfo.getVideoJoinItemWithTime(currentTime);
            if (videoJoinItem != null && !videoJoinItem.is2D() && videoJoinItem.getSightOfTimeSet().isRecorded()) {
                int startTime = videoJoinInfo.getVideoStartTime(videoJoinItem);
                // The item is found with the whole-timeline position, while the sight is picked
                // with getCurrentPosition.
                applySightOfTime(videoListPlayer.getCurrentPosition(), videoJoinItem.getSightOfTimeSet());
            }
        }

        // Menu updates are posted to the UI thread. While the user drags the timeline the position
        // is not pushed, so the drag is not overwritten. In Full mode the position is shown
        // against the total play time.
        runOnUiThread(() -> {
            VideoJoinBottomMenuView bottomMenu = findViewById(R.id.bottom_menu);

            if (videoListPlayer == null) return;

            bottomMenu.setPlayVideo(videoListPlayer.isPlaying());
            if (bottomMenu.getSubMenuMode() == VideoJoinBottomMenuView.SubMenuMode.Full) {
                if (!bottomMenu.isDraggingTimeline()) {
                    int allPlayTime = videoJoinInfo.getTotalPlayTime();
                    int position = (int) videoListPlayer.getCurrentAllPosition();
                    bottomMenu.setCurrentTimeForFullScreen(position, allPlayTime);
                }
            }
            else {
                if (!bottomMenu.isDraggingTimeline()) {
                    int position = (int) videoListPlayer.getCurrentAllPosition();
                    bottomMenu.setCurrentTime(position);
                }
            }
        });
    }

    //------------------------------------------
    // camera crop
    //------------------------------------------

    public void hideCropPoint() {
        // Hides the viewpoint target that the renderer draws.
        renderer.visibleViewPointTarget(false, 0, 0, 0, 0);
    }

    /**
     * Shows the recorded target for an item-relative time, except in Full mode. A null set, or a
     * time with no recorded sight, leaves the target as it was.
     */
    public void showCropPoint(int currentTime, SightOfTimeSet sightOfTimeSet) {
        VideoJoinBottomMenuView bottomMenu = findViewById(R.id.bottom_menu);
        if (bottomMenu != null) {
            if (bottomMenu.getSubMenuMode() == VideoJoinBottomMenuView.SubMenuMode.Full) return;
        }

        if (sightOfTimeSet != null) {
            SightOfTime sot = sightOfTimeSet.getSightOfTime((long) currentTime * 1000);
            if (sot != null) {
                renderer.visibleViewPointTarget(true, sot.yaw, sot.pitch, sot.posX, sot.posY);
            }
        }
    }

    /**
     * Moves sight 0 to the yaw, pitch, angle and position stored at an item-relative time. Without
     * a renderer, or without a recording at that key, nothing changes.
     */
    public void applySightOfTime(int time, SightOfTimeSet sightOfTimeSet) {
        if (renderer == null) return;

        SightOfTime sot = sightOfTimeSet.getSightOfTime((long) time * 1000);
        if (sot == null) return;

        renderer.updateSight(0, sot.yaw, sot.pitch, sot.angle, sot.posX, sot.posY);
    }

    //------------------------------------------
    // Overrides
    //------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Playback is paused on a configuration change, and videoSizeUpdate is posted to the main
        // handler 100 ms later.
        super.onConfigurationChanged(config);
        LOG.i("onConfigurationChanged");
        if (videoListPlayer != null) {
            stopVideo();
        }
        handler.postDelayed(() -> {
            VideoJoinEditActivity.this.videoSizeUpdate();
        }, 100);
    }

    private void videoSizeUpdate() {
    }

    @Override
    public void onBackPressed() {
        // Back never closes the editor directly. The confirmation's positive button finishes with
        // RESULT_CANCELED; its negative button only closes the dialog.
        LOG.i("onBackPressed()");
        cancelConfirm();
    }

    private void cancelConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
        builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.common_dialog_comfirm_exit_edit_message));
        builder.setPositiveButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button), (DialogInterface dialog, int which) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        builder.setNegativeButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_negative_button), null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The save button leads here. Confirming starts exportVideo; cancelling sets the requested
     * orientation back to unspecified.
     */
    private void saveConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.encode_dialog_save_confirm_message)));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.save)),
                (DialogInterface dialog, int which) -> {
                    FAUtil.sendEvent("video_join_save");
                    exportVideo();
                });
        builder.setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                (DialogInterface dialog, int which) -> {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Runs the export with the screen kept on and the orientation held to its current portrait or
     * landscape family. A non-cancellable progress dialog tracks 0 to 100. Its cancel button
     * cancels the exporter and shows a cancelled message.
     */
    private void exportVideo() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(LocalizationUtil.getLocalizedResource(R.string.video_in_saving)));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                (DialogInterface dialog, int which) -> {
                    exporter.cancel();
                    exporter = null;
                    dialog.cancel();
                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege), null);
                });

        // The joined video is written to a cache temp file first and copied to the gallery only on
        // success.
        File dstFile = FileUtil.getCacheTempFile(this, "video_join.mp4");

        View glSurfaceView = getGLSurfaceView();

        // The export size equals the on-screen GL surface; for example, a 1080 by 1500 surface
        // gives a 1080 by 1500 export.
        Size exportSize = new Size(glSurfaceView.getWidth(), glSurfaceView.getHeight());
        exporter = new VideoJoinExporter(this, videoJoinInfo, dstFile, exportSize, renderer,
                new VideoJoinExporter.OnConvertListener() {
                    @Override
                    public void onComplete(ConvertResult result) {
                        LOG.d("onComplete:" + result);

                        switch (result) {
                            case SUCCESS: {
                                // The file name carries a timestamp to the millisecond, in the
                                // form calnotor_yyyyMMddHHmmssSSS.MP4.
                                String filename = "calnotor" + new SimpleDateFormat("_yyyyMMddHHmmssSSS").format(new Date()) + ".MP4";
                                String filename_folder = getString(R.string.calnotor_save_file_path);
                                // On success the temp file is saved to the gallery under the
                                // timestamped name, in the folder from resources. The returned URI
                                // opens MoviePreviewActivity with the video-join share type.
                                Uri movieUri = FileUtil.saveGalleryFromLocalFile(VideoJoinEditActivity.this, dstFile, filename, filename_folder);

                                LOG.d("End export. " + movieUri);
                                runOnUiThread(() -> {
                                    Toast toast = Toast.makeText(getApplicationContext(),
                                            LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_success_messege), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    Intent intent = new Intent(getApplicationContext(), MoviePreviewActivity.class);
                                    intent.setData(movieUri);
                                    intent.putExtra(MoviePreviewActivity.EXTRA_BACK_TO_HOME, false);
                                    intent.putExtra(ShareType.getParamName(), ShareType.VIDEO_JOIN.ordinal());
                                    startActivityForResult(intent, MoviePreviewActivity.REQUEST_MOVIE_PREVIEW);
                                });
                            }
                            break;
                            case ERROR: {
                                runOnUiThread(() -> {
                                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege), null);
                                });
                            }
                            break;
                            default:
                                break;
                        }
                        // Runs for every result delivered to onComplete. On the UI thread it
                        // closes the progress dialog, releases the orientation lock and clears
                        // keep-screen-on.
                        exporter = null;
                        runOnUiThread(() -> {
                            progressDialog.dismiss();
                            VideoJoinEditActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        });
                    }

                    @Override
                    public void onProgress(double progress) {
                        LOG.d("progress " + progress);
                        runOnUiThread(() -> {
                            // Progress arrives as a fraction: 0.37 becomes 37 on the 0 to 100 bar,
                            // and the cast truncates 0.999 to 99.
                            progressDialog.setProgress((int)(progress * 100));
                        });
                    }
                });
        progressDialog.show();
    }

    //------------------------------------------
    // Helper
    //------------------------------------------

    public void showProgressDialog() {
        LOG.i("showProgressDialog()");
        // Calls made while a dialog is showing are ignored, so one hide closes it however many
        // shows came before.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            LOG.i("showProgressDialog() already showing");
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new SeamlessProgressDialog(this);
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        LOG.i("hideProgressDialog()");
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The dialog is dropped after dismissal, so the next show builds a new one.
            mProgressDialog = null;
        }
    }

    /**
     * Restarts thumbnail work from the first item. Any running worker is stopped and joined first;
     * then the flag is cleared and a new thread started, so one worker fills thumbnails at a time.
     */
    private void startMakeThumbnailsTask() {
        cancelMakeThumbnailsTask();
        isCancelThumbnailTask = false;
        makeThumbnailTask = new Thread(this::makeThumbnails);
        makeThumbnailTask.start();
    }

    /**
     * Blocks the caller until the worker sees the flag. The worker checks it only before each item
     * and each frame, so the wait can last one item's setup or one frame fetch with its retries.
     */
    private void cancelMakeThumbnailsTask() {
        if (makeThumbnailTask == null) return;
        isCancelThumbnailTask = true;
        try {
            makeThumbnailTask.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        makeThumbnailTask = null;
    }

    /**
     * For each item in order, opens a retriever and fills one thumbnail per started second,
     * skipping slots already filled; a restart after a move or delete only fetches what is
     * missing. Each item's menu refresh is posted to the UI thread and skipped if the task was
     * cancelled or the activity destroyed.
     */
    @lombok.SneakyThrows
    private void makeThumbnails() {
        LOG.d("makeThumbnails() start.");
        VideoJoinBottomMenuView bottomMenu = findViewById(R.id.bottom_menu);

        int videoJoinItemCount = videoJoinInfo.getVideoJoinItemCount();
        for (int i=0; i<videoJoinItemCount; i++) {
            if (isDestroyed() || isCancelThumbnailTask) {
                LOG.d("makeThumbnails() cancel.");
                return;
            }

            VideoJoinItem videoJoinItem = videoJoinInfo.getVideoJoinItem(i);

            MediaMetadataRetriever metadataRetriever = null;
            try {
                metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(this, videoJoinItem.getVideoUri());

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Example: a 4,500 ms item gives ceil(4.5) = 5 slots, taken at 0, 1,000, 2,000,
                // 3,000 and 4,000 ms.
                int second = (int) Math.ceil(((double)videoJoinItem.getDuration() / 1000));
                Bitmap[] list = videoJoinItem.getThumbnailList();

                int scaledWidth = VideoJoinItem.THUMBNAIL_WIDTH;
                int scaledHeight = -1;

                for (int j=0; j<second; j++) {
                    if (isDestroyed() || isCancelThumbnailTask) {
                        LOG.d("makeThumbnails() cancel.");
                        return;
                    }
                    if (list[j] != null) continue;

                    Bitmap frame = getFrameBitmapWithRetry(metadataRetriever, j * 1000);
                    if (frame != null) {
                        if (scaledHeight < 0) {
                            // The scaled height is set from the first frame that arrives for this
                            // item and reused for its later frames. For example, a 1920 by 960
                            // frame gives half of THUMBNAIL_WIDTH.
                            scaledHeight = (int) (((double)frame.getHeight() / (double) frame.getWidth()) * scaledWidth);
                        }
                        Bitmap scaledFrame = Bitmap.createScaledBitmap(frame, scaledWidth, scaledHeight, true);
                        list[j] = scaledFrame;
                    }
                }

                // The loop index is copied to a final local because the lambda can only capture an
                // effectively final value.
                final int itemIndex = i;
                runOnUiThread(() -> {
                    if (!isCancelThumbnailTask && makeThumbnailTask != null && !isDestroyed()) {
                        bottomMenu.updateThumbnails(itemIndex);
                    }
                });
            } finally {
                // The retriever is released in finally, including on the early returns for
                // cancellation.
                if (metadataRetriever != null) {
                    metadataRetriever.release();
                }
            }
        }
        LOG.d("makeThumbnails() end.");
    }

    /**
     * Fetches the frame at a millisecond time, trying up to THUMBNAIL_RETRY_COUNT times with a 500
     * ms pause after each null. It returns null early once the activity is destroyed.
     */
    private Bitmap getFrameBitmapWithRetry(MediaMetadataRetriever metadataRetriever, int timeMilli) {
        Bitmap frame = null;
        for (int i=0; i<THUMBNAIL_RETRY_COUNT; i++) {
            if (isDestroyed()) return null;
            // getFrameAtTime takes microseconds, so the millisecond time is multiplied by 1000L;
            // 4,000 ms becomes 4,000,000.
            frame = metadataRetriever.getFrameAtTime(timeMilli * 1000L);
            if (frame == null) {
                LOG.d(String.format("getFrameBitmapWithRetry time:%d  retry:%d", timeMilli, i+1));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                break;
            }
        }
        return frame;
    }

    /**
     * Rebuilds everything derived from the model after a delete: the player playlist, the
     * thumbnails, the renderer transitions and the timeline view.
     */
    private void onDeleteVideoJoinItem(int index) {
        List<PlayItem> playlist = videoJoinInfo.createPlayItemList();
        videoListPlayer.setPlayList(playlist);

        startMakeThumbnailsTask();
        updateRendererTransitionList();
        VideoJoinBottomMenuView bottomMenu = findViewById(R.id.bottom_menu);
        bottomMenu.updateTimelineView();
    }

    /**
     * After a reorder, the playlist, thumbnails and transitions are rebuilt from the model; unlike
     * the delete path, the timeline view is not redrawn here.
     */
    private void replaceVideoJoinItem(VideoJoinItem item, int index) {
        List<PlayItem> playlist = videoJoinInfo.createPlayItemList();
        videoListPlayer.setPlayList(playlist);

        startMakeThumbnailsTask();
        updateRendererTransitionList();
    }

    /**
     * Transitions come from the model. This must run again after any change to order, start frames
     * or transition choice, and it needs the renderer made in prepareGLView.
     */
    private void updateRendererTransitionList() {
        List<Transition> transitionList = videoJoinInfo.createTransitionList();
        renderer.setTransitionList(transitionList);
    }

    private void setupTheme(VideoJoinThemeType themeType) {

        if (themeType == VideoJoinThemeType.None) {
        }

    }

    /**
     * Shows a non-cancellable message with a single button; a null listener just closes it.
     * Nothing is shown once the activity is finishing.
     */
    private void showOkDialog(int messageId, DialogInterface.OnClickListener onClickListener) {
        if (isFinishing()) return;
        (new AlertDialog.Builder(this))
                .setMessage(getString(messageId))
                .setCancelable(false)
                .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), onClickListener)
                .create().show();
    }

    /**
     * Shows at most one first-run hint per call, in the order viewpoint, theme, fullscreen,
     * transition, save. Each hint's OK marks its key and calls this again for the next hint. Theme
     * and transition hints are skipped but stay unmarked while fewer than two items exist, so they
     * can appear after addVideo brings the count to two.
     */
    private void checkHintAndShow() {
        SharedPreferences prefs = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

        // Viewpoint hint
        boolean isViewpointChecked = prefs.getBoolean("hintVideoJoinViewpointKey", false);
        if (!isViewpointChecked) {
            showViewpointHint(() -> {
                setHintPreferencesCheck("hintVideoJoinViewpointKey");
                checkHintAndShow();
            });
            return;
        }

        // Theme hint
        boolean isThemeChecked = prefs.getBoolean("hintVideoJoinThemeKey", false);
        if (!isThemeChecked) {
            if (videoJoinInfo.getVideoJoinItemCount() > 1) {
                showThemeHint(() -> {
                    setHintPreferencesCheck("hintVideoJoinThemeKey");
                    checkHintAndShow();
                });
                return;
            }
        }

        // Fullscreen hint
        boolean isFullscreenChecked = prefs.getBoolean("hintVideoJoinFullscreenKey", false);
        if (!isFullscreenChecked) {
            showFullscreenHint(() -> {
                setHintPreferencesCheck("hintVideoJoinFullscreenKey");
                checkHintAndShow();
            });
            return;
        }

        // Transition hint
        boolean isTransitionChecked = prefs.getBoolean("hintVideoJoinTransitionKey", false);
        if (!isTransitionChecked) {
            if (videoJoinInfo.getVideoJoinItemCount() > 1) {
                showTransitionHintWithCheckTime(() -> {
                    setHintPreferencesCheck("hintVideoJoinTransitionKey");
                    checkHintAndShow();
                });
                return;
            }
        }

        // Save hint
        boolean isSaveChecked = prefs.getBoolean("hintVideoJoinSaveKey", false);
        if (!isSaveChecked) {
            // The save hint is the last one, so its callback only marks the key and does not call
            // again.
            showSaveHint(() -> {
                setHintPreferencesCheck("hintVideoJoinSaveKey");
            });
            return;
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before the next hint check reads it.
     */
    private void setHintPreferencesCheck(String key) {
        SharedPreferences.Editor e = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit();
        e.putBoolean(key, true);
        e.commit();
    }

    /**
     * Resets all five hint flags, so the whole sequence shows again on the next check.
     */
    void unsetHintPreferencesCheck() {
        SharedPreferences.Editor e = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit();
        e.putBoolean("hintVideoJoinViewpointKey", false);
        e.putBoolean("hintVideoJoinThemeKey", false);
        e.putBoolean("hintVideoJoinFullscreenKey", false);
        e.putBoolean("hintVideoJoinTransitionKey", false);
        e.putBoolean("hintVideoJoinSaveKey", false);
        e.commit();
    }

    /**
     * Shows the hint overlay around an ellipse centred on the target. Orientation is held to its
     * current portrait or landscape family until finishHintView. Both OK buttons share one
     * listener that hides the overlay and then runs the callback.
     */
    private void showHintView(int centerX, int centerY, int radisuX, int radiusY, HintView.HintType type, Runnable okCallback) {

        HintView hintView = findViewById(R.id.hint_view);
        if (hintView == null) return;

        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        hintView.setVisibility(View.VISIBLE);
        hintView.setCenterPoint(centerX,  centerY, radisuX, radiusY, type);

        View.OnClickListener listener = v -> {
            finishHintView(hintView);
            if (okCallback != null) {
                okCallback.run();
            }
        };

        View bottomOkButton = findViewById(R.id.hint_ok_button_bottom);
        if (bottomOkButton != null) {
            bottomOkButton.setOnClickListener(listener);
        }

        View topOkButton = findViewById(R.id.hint_ok_button_top);
        if (topOkButton != null) {
            topOkButton.setOnClickListener(listener);
        }
    }

    public void finishHintView(View hintView) {
        if (hintView == null) return;

        hintView.setVisibility(View.INVISIBLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void showViewpointHint(Runnable okCallback) {
        View targetView = findViewById(R.id.add_view_point_button);
        int[] viewPosition = new int[2];
        targetView.getLocationInWindow(viewPosition);

        // The centre is the middle of the target in window coordinates. The horizontal radius is
        // 1.5 times half the width, so an 80 px button gives 60; the vertical radius is fixed at
        // 100.
        showHintView(viewPosition[0] + (targetView.getWidth()/2), viewPosition[1] + (targetView.getHeight()/2), (int)((float) (targetView.getWidth()/2) * 1.5f), 100,  HintView.HintType.VIDEO_JOIN_VIEWPOINT, okCallback);
    }

    private void showThemeHint(Runnable okCallback) {
        View targetView = findViewById(R.id.theme_button);
        int[] viewPosition = new int[2];
        targetView.getLocationInWindow(viewPosition);

        showHintView(viewPosition[0] + (targetView.getWidth()/2), viewPosition[1] + (targetView.getHeight()/2), (int)((float) (targetView.getWidth()/2) * 1.5f), 100,  HintView.HintType.VIDEO_JOIN_THEME, okCallback);
    }

    private void showFullscreenHint(Runnable okCallback) {
        View targetView = findViewById(R.id.fullscreen_button);
        int[] viewPosition = new int[2];
        targetView.getLocationInWindow(viewPosition);

        showHintView(viewPosition[0] + (targetView.getWidth()/2), viewPosition[1] + (targetView.getHeight()/2), (int)((float) (targetView.getWidth()/2) * 1.5f), 100,  HintView.HintType.VIDEO_JOIN_FULLSCREEN, okCallback);
    }

    private void showSaveHint(Runnable okCallback) {
        View targetView = findViewById(R.id.write_btn);
        int[] viewPosition = new int[2];
        targetView.getLocationInWindow(viewPosition);

        showHintView(viewPosition[0] + (targetView.getWidth()/2), viewPosition[1] + (targetView.getHeight()/2), (int)((float) (targetView.getWidth()/2) * 1.5f), 100,  HintView.HintType.VIDEO_JOIN_SAVE, okCallback);
    }

    /**
     * The transition hint points at the centre line, so the timeline is first moved to where the
     * second item starts, getPlayStartTime(1). When a move is needed, the hint waits 500 ms before
     * showing.
     */
    private void showTransitionHintWithCheckTime(Runnable okCallback) {
        int time = videoJoinInfo.getPlayStartTime(1);
        VideoJoinBottomMenuView bottomMenu = findViewById(R.id.bottom_menu);
        if (bottomMenu.getCurrentTime() != time) {
            bottomMenu.setCurrentTime(time, true);
            videoListPlayer.seekAllTo(time);
            bottomMenu.postDelayed(() -> showTransitionHint(okCallback), 500);
        }
        else {
            showTransitionHint(okCallback);
        }
    }

    private void showTransitionHint(Runnable okCallback) {
        View targetView = findViewById(R.id.center_line_view);
        int[] viewPosition = new int[2];
        targetView.getLocationInWindow(viewPosition);

        // Both radii equal half the centre line's height, giving a circle around its middle.
        showHintView(viewPosition[0] + targetView.getWidth()/2, viewPosition[1] + targetView.getHeight()/2, targetView.getHeight()/2, targetView.getHeight()/2,  HintView.HintType.VIDEO_JOIN_TRANSITION, okCallback);
    }

    //------------------------------------------
    // Create List
    //------------------------------------------

    private List<FileInfo> createFileInfoList(List<Uri> uriList) {
        // Files whose metadata could not be read are left out, so the list can be shorter than the
        // URIs; every later step works only on the readable files.
        List<FileInfo> fileInfoList = new ArrayList<>();
        for (Uri uri : uriList) {
            FileInfo fileInfo = new FileInfo(this, uri);
            if (!fileInfo.isError) {
                fileInfoList.add(fileInfo);
            }
        }
        return fileInfoList;
    }

    /**
     * Metadata for one input file, read once through MovieExtractor and UriUtil. Any exception
     * while reading sets isError. convertedUri stays null until convertDualFish fills it.
     */
    private static class FileInfo {
        Uri uri;
        Uri convertedUri;
        boolean isError = false;
        MovieExtractor.MovieType movieType;
        int duration;
        boolean hasAudio;
        long fileSize;

        FileInfo(Context context, Uri uri) {
            this.uri = uri;
            try {
                MovieExtractor extractor = new MovieExtractor(context, uri);
                this.movieType = extractor.getMovieType();
                this.duration = extractor.getDuration();
                this.hasAudio = extractor.hasAudio();
                this.fileSize = UriUtil.getUriFileSize(context, uri);
            } catch (Exception e) {
                LOG.e("", e);
                this.isError = true;
            }
        }
    }

    /**
     * Sums the space needed per file. A file without audio counts its size once, a dual-fish file
     * with audio counts twice, and other files with audio count nothing. Example: a 100 MB silent
     * file plus a 200 MB dual-fish file with audio needs 100 + 400 = 500 MB.
     */
    private long getNeedFreeSpaceSize(List<FileInfo> fileInfoList) {
        long freeSpaceSize = 0;
        for (FileInfo fileInfo : fileInfoList) {
            if (! fileInfo.hasAudio) {
                freeSpaceSize += fileInfo.fileSize;
            }
            else if (fileInfo.movieType == MovieExtractor.MovieType.DUAL_FISH) {
                freeSpaceSize += fileInfo.fileSize * 2;
            }
        }
        return freeSpaceSize;
    }

    private long getTotalDuration(List<FileInfo> fileInfoList) {
        long duration = 0;
        for (FileInfo fileInfo : fileInfoList) {
            duration += fileInfo.duration;
        }
        return duration;
    }

    /**
     * Requires the per-file space plus twice the forecast output size. The forecast duration adds
     * the file count to the total milliseconds: 12,000 ms over 3 files gives 12.003 s. Free space
     * must be strictly greater than the sum.
     */
    private boolean checkFreeStorage(List<FileInfo> fileInfoList) {
        long freeSpaceSize = getNeedFreeSpaceSize(fileInfoList);

        long totalTime = getTotalDuration(fileInfoList);
        View glSurfaceView = findViewById(R.id.glContainer);
        long videoFileSize = Mp4Util.forecastVideoFileSize(
                glSurfaceView.getWidth(),
                glSurfaceView.getHeight(),
                (float)(totalTime + fileInfoList.size()) / 1000f, 30);

        return getFilesDir().getFreeSpace() > freeSpaceSize + videoFileSize * 2;
    }

    /**
     * Export check for the current model: free space must be strictly greater than twice the
     * forecast output size for the total play time.
     */
    private boolean checkFreeStorage(VideoJoinInfo videoJoinInfo) {
        long totalTime = videoJoinInfo.getTotalPlayTime();
        View glSurfaceView = findViewById(R.id.glContainer);
        long videoFileSize = Mp4Util.forecastVideoFileSize(
                glSurfaceView.getWidth(),
                glSurfaceView.getHeight(),
                (float)totalTime / 1000f, 30);

        return getFilesDir().getFreeSpace() > videoFileSize * 2;
    }

    /**
     * Counts the dual-fish inputs; addVideo runs a conversion only when this is above zero.
     */
    private int getDualFishFileCount(List<FileInfo> fileInfoList) {
        int count = 0;
        for (FileInfo fileInfo : fileInfoList) {
            if (fileInfo.movieType == MovieExtractor.MovieType.DUAL_FISH) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Converts the dual-fish files one at a time, each finishing before the next starts. Returns
     * -1 as soon as a task reports cancellation; otherwise returns how many files got a converted
     * URI.
     */
    private int convertDualFish(List<FileInfo> fileInfoList) {
        int[] converted = new int[1];
        // Each file blocks this thread on a latch, while the task's completion callbacks are
        // delivered on the main thread. Run on the main thread, the latch would never open, so
        // that case throws instead.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalArgumentException("It should not be executed in the main thread.");
        }

        List<FileInfo> dualFishList = new ArrayList<>();
        // Single-element arrays let the anonymous task write results that this thread reads after
        // the latch opens.
        boolean[] isCancel = new boolean[1];
        for (FileInfo fileInfo : fileInfoList) {
            if (fileInfo.movieType == MovieExtractor.MovieType.DUAL_FISH) {
                dualFishList.add(fileInfo);
            }
        }
        for (FileInfo fileInfo : dualFishList) {
            if (isCancel[0]) break;

            // A new latch for each file. Both onPostExecute and onCancelled count it down, so the
            // wait ends on success, on a null result and on cancel.
            CountDownLatch latch = new CountDownLatch(1);
            DualFish2EquiAsyncTask task = new DualFish2EquiAsyncTask(this, false) {
                @Override
                protected void onPostExecute(Uri uri) {
                    super.onPostExecute(uri);
                    if (uri != null) {
                        fileInfo.convertedUri = uri;
                        converted[0] ++;
                    }
                    latch.countDown();
                }
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    isCancel[0] = true;
                    latch.countDown();
                }
            };

            // The task is started from the UI thread, as AsyncTask requires, on its shared thread
            // pool; this worker thread then waits on the latch.
            runOnUiThread(() -> task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileInfo.uri));

            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (isCancel[0]) return -1;
        else return converted[0];
    }
}
