package com.pelvilia.activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.model.Projection;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.VideoSurfaceView;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditState;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.PreviewEditState;
import com.pelvilia.edit.ShareEditState;
import com.pelvilia.edit.StateContext;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.model.Telop;
import com.pelvilia.utils.EnforcerUtil;
import com.pelvilia.utils.MediaPlayerWrapper;
import com.pelvilia.utils.ToolBarUtil;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.opengl.filter.FilterType;
import com.bellatra.theta.opengl.model.SightPosition;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.pelvilia.edit.BgmEditState;
import com.pelvilia.edit.BgmMainState;
import com.pelvilia.edit.WipeEditState;
import com.pelvilia.export.Exporter;
import com.pelvilia.model.WipeType;
import com.pelvilia.utils.ExporterBlackListUtil;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.view.VideoDecorationView;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import com.calnotor.activity.LaunchActivity;
import com.calnotor.gestureexclusion.GestureExclusion;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.TiltCorrectedImage;
import com.pelvilia.edit.TypeCropEditState;
import com.pelvilia.utils.MovieUtil;
import com.pelvilia.view.TrimSlider;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONObject;
import com.calnotor.model.TextStamp;
import com.calnotor.model.Trimming;
import com.calnotor.view.TrimmingFrameView;
import com.pelvilia.model.VideoTrimType;
import java.util.Timer;
import java.util.TimerTask;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.pelvilia.edit.ProjectionEditState;
import com.pelvilia.edit.TrimEditState;
import com.pelvilia.edit.VideoCropManualEditState;
import com.pelvilia.edit.VideoCropSemiAutoEditState;
import com.pelvilia.edit.VideoTelopFullScreenEditState;
import com.pelvilia.model.SightOfTime;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.entity.MediaType;
import com.calnotor.utils.FileUtil;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.edit.Memento;
import com.pelvilia.model.BgmVO;
import com.pelvilia.model.telop.TelopEditHistoryStack;
import com.bellatra.theta.movie.TelopModel;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.TimeZone;
import lombok.SneakyThrows;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import com.calnotor.utils.InvokeMediaPlayerStartRunnable;
import com.calnotor.utils.ObbInstaller;
import com.calnotor.view.HintTutorialView;
import com.calnotor.view.HintView;
import java.util.UUID;
import com.pelvilia.utils.Mp4Util;
import com.calnotor.activity.MenuBarHideable;

/**
 * Edit entry activity
 *
 */
public class VideoEditMainActivity extends MovieBaseActivity
        implements StateContext, Editable, MenuBarHideable, SurfaceHolder.Callback {
    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());

    // Video size : 2K
    public static final int VIDEO_2K_WIDTH = 1920;
    /**
     * VIDEO_2K_WIDTH and this height serve two purposes: a SPHERE edit whose source is wider or
     * taller than them gets the encode_dialog checkbox in writeVideo and has its movie released
     * before export, and SaveVideoFileTask encodes at exactly 1920x960 when that checkbox was
     * ticked.
     */
    public static final int VIDEO_2K_HEIGHT = 960;

    /**
     * Result codes set by setActivityResult on the way back; it checks added first, then updated,
     * then deleted, and falls back to RESULT_CANCELED. The added and updated results carry the
     * entry uuid under ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID when an entry exists.
     */
    public static final int ACTIVITY_RESULT_ADDED = 300;
    public static final int ACTIVITY_RESULT_UPDATED = 301;
    public static final int ACTIVITY_RESULT_DELETED = 302;
    public static final String ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID = "edit_entry_uuid";

    /**
     * Request codes for the picker activities; onActivityResult handles the music and sample codes
     * together, reading a BgmType and a Bgm from the returned extras.
     */
    public static final int REQUEST_TO_SELECT_MUSIC = 201;
    public static final int REQUEST_TO_SELECT_SAMPLE = 202;
    public static final int REQUEST_TO_SELECT_SAVE = 203;
    public static final String PARAM_VIDEO_ORIGINAL = "PARAM_VIDEO_ORIGINAL";
    public static final String PARAM_VIDEO_PARAMETERS = "PARAM_VIDEO_PARAMETERS";
    /**
     * Fallback status bar height in dp, used by getStatusBarHeight only when the system dimen
     * cannot be found; at density 2.0 it becomes ceil(25 * 2.0) = 50 px.
     */
    private static final int DEFAULT_STATUS_BAR_HEIGHT = 25;
    private static final int TIME_WAIT_INTERVAL = 200;

    // JSON keys to save/restore edit entry
    private static final String JSON_TYPE = "type";
    /**
     * Keys for the summary written by getSettingJson. Start and end times, background colour, BGM
     * sample and BGM start time are written only when they differ from the defaults, so readers
     * have to treat every key as optional.
     */
    private static final String JSON_VIEW = "view";
    private static final String JSON_FILTER = "filter";
    private static final String JSON_BACKGROUND = "background";
    private static final String JSON_BACKGROUND_COLOR = "background_color";
    private static final String JSON_BGM_TYPE = "bgm_type";
    private static final String JSON_BGM_SAMPLE = "bgm_sample";
    private static final String JSON_MUTE = "mute";
    private static final String JSON_START_TIME = "start_time";
    private static final String JSON_END_TIME = "end_time";
    private static final String JSON_MUTE_OFF = "off";
    private static final String JSON_MUTE_ON = "on";
    private static final String JSON_BGM_START_TIME = "bgm_start_time";

    /**
     * Both gesture detectors and the scroll listener are created once in prepareGLView, share the
     * same SightPosition, and are cleared in onDestroy and gotoTop; onTouchEvent skips whichever
     * is null.
     */
    private GestureDetector simpleGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    private SphereGestureListener simpleGestureListener;
    /**
     * Public so edit states can reach it; it stays null for exported media and after release,
     * which is why most methods here check it before use.
     */
    public PrimeRenderer renderer;
    /**
     * Viewpoint object handed to both gesture listeners; created lazily in prepareGLView so a
     * second call keeps the same instance.
     */
    private SightPosition sight;
    /**
     * mIsGestureEnabled gates scroll, fling and pinch; mIsSingleTapEnabled only gates the header
     * and menu toggling in onSingleTapUp, which still forwards taps to an ObjectTappable state
     * first.
     */
    private boolean mIsGestureEnabled = true;
    private boolean mIsSingleTapEnabled = true;
    /**
     * Read from the "MediaEditEntryShowOriginal" extra; when set, onCreate opens the entry's
     * original file, skips restoring its edit data and marks the editor as edited.
     */
    private boolean mRevertedToOriginal;
    private String mHeaderDate = "";
    /**
     * Intent action; ACTION_SEND makes onCreate read the video from EXTRA_STREAM and makes
     * performBackPressed return to LaunchActivity instead of finishing with a result.
     */
    private String mAction;
    private Uri mMovieUri;
    private MovieEquirectangular movie;
    /**
     * Shorter side of the display measured in onCreate, used by shrinkPortrait to size the
     * container; getMenuWidth exposes it to edit states.
     */
    private int mMenuWidth;
    private ViewGroup mMenuContainer;
    private int mMenuAnimationDuration;

    private View mPlaySeekFrame;
    private SeekBar mPlaySeekBar;
    private ImageView mPlayPauseImageView;

    /**
     * Viewpoints saved by saveCurrentAngle and put back by revertAngle. The plain set is renderer
     * index 0, the main view, and the "2" set is index 1, which the wipe methods below drive.
     */
    private float yawForPreview;
    private float pitchForPreview;
    private float rollForPreview;
    private float angleForPreview;
    private float yawForPreview2;
    private float pitchForPreview2;
    private float rollForPreview2;
    private float angleForPreview2;
    private boolean isAngleSaved = false;
    /**
     * Pinch focus recorded by SphereScaleGestureListener.onScaleBegin.
     */
    private float firstFocusX;
    private float firstFocusY;

    /**
     * Formats a millisecond count as minutes and seconds; setTimeForTextView switches it to UTC
     * first so the value reads as elapsed time, e.g. 83000 ms shows as 01:23.
     */
    private final SimpleDateFormat mSimpleTimeFormatter = new SimpleDateFormat("mm:ss");
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while true the seek bar's touch
     * listener lets every touch through, not only those near the thumb.
     */
    private boolean seekBarTracking;
    /**
     * Comes from the launch intent, but the delayed runnable in onCreate overwrites it with CROP
     * 200 ms later.
     */
    private EditType mEditType;
    private EditState mEditState;
    /**
     * State that was current before the latest setState, kept for states that need to go back.
     */
    private EditState mBeforeEditState;

    /**
     * Set when a user-driven seek starts and cleared in onSeekComplete, so onProgressChanged
     * issues at most one pending seek and drops progress events until it lands.
     */
    private boolean seeking;
    /**
     * Set when a non-looping movie completes; doUpdate does nothing while it is true, and doPlay
     * and the start of seek bar tracking clear it.
     */
    private boolean completed;
    /**
     * Size of activity_main, refreshed on every layout pass by the listener in onCreate;
     * mDisplayShort and mDisplayLong are its shorter and longer sides and feed the container
     * scaling methods.
     */
    private int displayWidth;
    private int displayHeight;
    private int mDisplayShort;
    private int mDisplayLong;
    /**
     * Created with the activity, so its runnables run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Either mPlaySeekBar or a TrimSlider; its type chooses the timeline mapping in seekTo,
     * setPositionSeekerPos and getPositionSeekerPos, since the seek bar counts from the edit start
     * while the slider works in file positions.
     */
    private View positionSeeker;
    /**
     * Set in onPause and consumed once, either by onResume starting a PauseEnforcer or by
     * onPrepared starting a DisplayEnforcer.
     */
    private boolean onPaused;
    /**
     * Held in a field so the one-shot listener can remove itself after its first layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * A simple AsyncTask to enforce the mediaPlayer to display video while activity
     * is paused.
     */
    private static class DisplayEnforcer extends AsyncTask<Void, Void, Void> {
        /**
         * Length of the muted playback burst and the amount the position is stepped back
         * afterwards.
         */
        private static final int DELAY_TIME_MSEC = 40;
        private final VideoEditMainActivity mActivity;

        public DisplayEnforcer(VideoEditMainActivity a) {
            mActivity = a;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread; locking the activity matches the synchronized release in
            // onStop, so the movie cannot be released in the middle of this start and pause.
            final MovieEquirectangular movie = mActivity.getMovie();

            synchronized (mActivity) {
                if (movie.isReleased()) {
                    return null;
                }
                // The sound type is saved and everything muted so the short playback makes no
                // sound; the original type is restored at the end even when the movie did not
                // start.
                final MovieEquirectangular.SoundType soundSourceType = movie.getSoundSourceType();
                movie.setAllMute();

                // Plays for about 40 ms to make the player put a frame on screen while the
                // activity is resuming.
                movie.start();
                try {
                    Thread.sleep(DELAY_TIME_MSEC);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only a movie that really advanced is paused and rewound; from a paused position
                // of 5000 ms the burst reaches roughly 5040 ms and the seek goes to the current
                // position minus 40, back near 5000.
                if (movie.isPlaying()) {
                    movie.pause();
                    movie.seekTo(movie.getCurrentPosition() - DELAY_TIME_MSEC);
                }

                movie.setSoundSourceType(soundSourceType);
            }

            return null;
        }
    }

    // For video cut
    private VideoSurfaceView mVideoPreviewView = null;
    /**
     * mHolder and mMediaPlayer, with mVideoPreviewView above them, are used only for exported
     * media: setupPreview creates the view, surfaceCreated builds and prepares the player, and
     * surfaceDestroyed, onDestroy and gotoTop release it.
     */
    private SurfaceHolder mHolder = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Start and end points stored by setPoints and returned by getPoints; -1 means none have been
     * set.
     */
    public int startPointForVideoCrop = -1;
    public int endPointForVideoCrop = -1;
    /**
     * Cut playback flags. isCutSeeked becomes true once doUpdate has jumped over the cut section
     * in the current pass and is reset on completion, on a trim change and when playback restarts
     * before the cut; isCutSeeking is true while that jump seek is still in flight.
     */
    boolean isCutSeeking = false;
    boolean isCutSeeked = false;
    /**
     * Video crop mode for doUpdate: recording adds a viewpoint sample per update, playing applies
     * stored samples to the renderer.
     */
    private boolean mIsPlayingVideoCrop;
    private boolean mIsRecordingVideoCrop;
    /**
     * Play duration captured by writeVideo; saveEditInfoImpl prefers it over the movie's current
     * play duration as the entry duration.
     */
    private int mRecordingVideoDuration;
    /**
     * Reused by showProgressDialog until hideProgressDialog dismisses and nulls it.
     */
    private SeamlessProgressDialog mProgressDialog;
    private SaveVideoFileTask mSaveVideoFileTask;
    /**
     * Set by setTrimming for any type other than ORIGINAL; getEditableType picks its return value
     * from it.
     */
    private boolean mIsTrimmed;
    /**
     * Background state mirrored into the renderer; the setters below keep it in step, and
     * getSettingJson, the exporter parameters and saveEditInfoImpl read it back.
     */
    private Projection.BackgroundType mBackgroundType = Projection.BackgroundType.NONE;
    // Opaque black
    private int mBackgroundColor = 0xFF000000;
    private Bitmap mBackgroundImage = null;
    /**
     * BGM choice set by setBgm; whenever the type is not NONE, onRebuild expects mBgm to be
     * non-null with a uri.
     */
    private BgmType mBgmType = BgmType.NONE;
    private Bgm mBgm = null;
    /**
     * BGM offset in milliseconds; the exporter parameters multiply it by 1000 to get microseconds.
     */
    private long mBgmStartTime = 0;
    /**
     * Captions in insertion order; addTelop can insert at an index, and saveEditInfoImpl stores
     * this list into the entry's teropList.
     */
    private List<Telop> mTelopList;
    /**
     * Set by restoreEditInfo after it attaches a restored BGM; the next onResume that reaches that
     * branch clears it and releases and rebuilds the movie with autoplay and looping.
     */
    private boolean mIsBgmRestored;
    /**
     * Entry being edited; null for a fresh video until saveEditInfoImpl creates one.
     */
    private MediaEditEntry mEditEntry;
    /**
     * mIsEditEntryAdded is set when saveEditInfoImpl creates a new entry; mIsEditEntryUpdated only
     * when it saves an entry that existed before this activity; mIsEditEntryDeleted by
     * deleteMedia.
     */
    private boolean mIsEditEntryAdded;
    private boolean mIsEditEntryUpdated;
    private boolean mIsEditEntryDeleted;
    /**
     * Timeline of recorded viewpoints for video crop; null until startVideoCrop or
     * setCropPointInit, and cleared by clearVideoCrop.
     */
    private SightOfTimeSet mSightOfTimeSet;
    /**
     * Model name read from the movie in prepareMovie and exposed by getmThetaModelName.
     */
    private String mThetaModelName;

    /**
     * Both are assigned in the constructor: 1000 ms and 10 ms.
     */
    private final int SOUNDTYPE_SET_TIMEOUT;
    private final int SOUNDTYPE_SET_POLING_TIME;
    private boolean mMovieStarted;
    /**
     * Layout params of video_main_container saved before adjustVideoMainContainer or
     * adjustVideoMainContainerForShare replace them; resetVideoMainContainer puts them back and
     * clears the field.
     */
    private ViewGroup.LayoutParams mPreviewParams;
    /**
     * Record which layout change has been applied so changeConteinerViewSize, backShareToPreview
     * and resetViewRatio know what to undo.
     */
    private boolean isShrinkRootView;
    private boolean isLandscapeRootView;
    /**
     * Saved container size; -1 means nothing saved, which keeps
     * setContainerSizeGlobalLayoutListener and the resize branch of onConfigurationChanged from
     * running, and makes isPortrait report true.
     */
    private int saveWidth;
    private int saveHeight;
    /**
     * Rect captured by the first of two reloadWipeView runs and applied and cleared by the next.
     */
    private Rect mWipeViewRect;

    /**
     * Sets the initial field values: 1000 ms and 10 ms for the sound type constants, no movie
     * started, no saved params or sizes, no layout changes applied.
     */
    public VideoEditMainActivity() {
        this.SOUNDTYPE_SET_TIMEOUT = 1000;
        this.SOUNDTYPE_SET_POLING_TIME = 10;
        this.mMovieStarted = false;
        this.mPreviewParams = null;
        this.isShrinkRootView = false;
        this.isLandscapeRootView = false;
        this.saveWidth = -1;
        this.saveHeight = -1;
        this.mWipeViewRect = null;
    }

    /**
     * Registers a listener that resizes the container once, after the next layout pass when the
     * activity_main size is known, and then removes itself; onCreate calls it only when a restored
     * entry supplied a saved size. A missing activity_main view means nothing is registered.
     */
    public void setContainerSizeGlobalLayoutListener()
    {
        View v = findViewById(R.id.activity_main);
        if(v != null) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeConteinerViewSize();
                        }
                    });
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(VideoEditMainActivity.this.mGlobalLayoutListener);
                }
            };
            v.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    /**
     * Builds the screen in a fixed order: views and seek bar, then the video source from the
     * intent or a stored MediaEditEntry, then either the GL movie with its listeners or the
     * exported-media preview, then a delayed initial edit state and finally the restore of saved
     * edit data. Each failure to find or open the video shows a message and finishes the activity
     * early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.i(String.format("onCreate() %d", getTaskId()));
        super.onCreate(savedInstanceState);

        // Created before anything else because restoreEditInfo, run near the end of this method,
        // adds restored captions to it.
        mTelopList = new ArrayList<>();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This dialog stays up until hideProgressDialog runs: at the end of onCreate when no edit
        // data is restored, otherwise once setProjection or the background image callback finishes
        // during the restore.
        showProgressDialog();
        overridePendingTransition(0, 0);
        setContentView(R.layout.tpv_activity_video_edit_main);

        Toolbar toolbar = findViewById(R.id.edit_tool_bar);
        toolbar.setVisibility(View.GONE);

        // Black behind all content so the letterboxed video area has no light edges.
        findViewById(R.id.activity_main).getRootView().setBackgroundColor(getResources().getColor(android.R.color.black));

        final View layoutMain = findViewById(R.id.activity_main);
        // Stays registered for every layout pass; with a 1080 x 1920 layout the gesture modifier
        // is sqrt(1920² + 1080²) ≈ 2202.9, which SphereGestureListener passes to the renderer's
        // scroll and fling.
        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                displayWidth = layoutMain.getWidth();
                displayHeight = layoutMain.getHeight();
                mDisplayLong = displayWidth < displayHeight ? displayHeight : displayWidth;
                mDisplayShort = displayWidth < displayHeight ? displayWidth : displayHeight;
                if(simpleGestureListener != null) {
                    simpleGestureListener.setGestureModifier((float)Math.sqrt(displayHeight * displayHeight + displayWidth * displayWidth));
                }
            }
        });

        // Display size at creation; only its shorter side is kept, as mMenuWidth.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        mMenuWidth = width < height ? width : height;

        mPlaySeekFrame = findViewById(R.id.movie_seek_frame);

        mPlaySeekBar = (SeekBar) findViewById(R.id.movie_seek);
        // Pausing on touch start and resuming on release keeps the movie still while the user
        // drags; played remembers whether it was playing so release resumes only in that case.
        mPlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean played;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarTracking = false;
                if (played) {
                    try {
                        // Blocks the UI thread for 200 ms before playback resumes after a drag.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // doPlay(true) counts as automatic, so onPlayChanged leaves the play and pause
                    // icon as it is, matching the doPause(true) at touch start.
                    doPlay(true); // Seekbar for preview
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                played = isPlaying();
                doPause(true);
                completed = false;
                seekBarTracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes on a prepared movie seek; seeking stays true until
                // onSeekComplete, so changes arriving before then are dropped rather than queued.
                if (fromUser && !seeking && isPrepared()) {
                    seeking = true;
                    seekTo(progress);

                }
            }
        });

        // Returning true consumes the touch so the SeekBar never sees it; only touches within 1.5
        // thumb widths of the thumb centre reach it. With a 1000 px bar at progress 250 of 1000
        // and a 40 px thumb, the centre is 250 and only x from 190 to 310 is accepted.
        mPlaySeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SeekBar seekBar = (SeekBar) v;
                float thumbLength = seekBar.getThumb().getIntrinsicWidth() * 1.5f;
                float thumbCenter = seekBar.getWidth() * (seekBar.getProgress() / (float) seekBar.getMax());
                if (!seekBarTracking
                        && !(thumbCenter - thumbLength <= event.getX() && event.getX() <= thumbCenter + thumbLength)) {
                    // When the touch is not on the thumb, do not move it
                    return true;
                } else {
                    return false;
                }
            }
        });

        setPositionSeeker(mPlaySeekBar);

        // Starts with the pause icon; changePlayButton switches it when playback changes.
        mPlayPauseImageView = (ImageView) findViewById(R.id.play_pause);
        mPlayPauseImageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
        mPlayPauseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUi();
            }
        });

        // A shared video comes in EXTRA_STREAM, any other launch in the intent data; the edit type
        // extra is applied here but overwritten by the delayed runnable below.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("create_image_time")) {
                mHeaderDate = intent.getStringExtra("create_image_time");
            }

            mAction = intent.getAction();
            if (mAction != null && mAction.equals(Intent.ACTION_SEND)) {
                mMovieUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else {
                mMovieUri = intent.getData();
            }
            setEditType((EditType) intent.getSerializableExtra(EditType.class.getName()));
        }

        // Check if the Edit Entry exists
        String editEntryUuid = intent.getStringExtra("MediaEditEntry");
        // With an entry uuid the video is taken from the stored entry, and an unknown uuid ends
        // the activity.
        if (editEntryUuid != null) {
            LOG.d("Loading MediaEditEntry: " + editEntryUuid);
            mRevertedToOriginal = intent.getBooleanExtra("MediaEditEntryShowOriginal", false);
            MediaEditEntry entry = MediaEditEntryDbAdapter.getInstance(this
                    .getApplicationContext()).select(editEntryUuid);
            if (entry == null) {
                LOG.w("MediaEditEntry: " + editEntryUuid + " not found");
                finishCleanly();
                return;
            }
            mEditEntry = entry;

            // Use the original video file without any edit info
            if (mRevertedToOriginal) {
                mMovieUri = UriUtil.getUri(this, new File(entry.origFilePath));
            } else {
                // The original file wins over the exported file; with neither path set, mMovieUri
                // keeps the value read from the intent.
                if (entry.origFilePath != null) {
                    mMovieUri = UriUtil.getUri(this, new File(entry.origFilePath));
                } else {
                    if (entry.exportedFilePath != null) {
                        mMovieUri = UriUtil.getUri(this, new File(entry.exportedFilePath));
                    }
                }
            }

            // A stored entry whose video cannot be found is removed together with its files from
            // the database, then the activity reports the error and finishes.
            if (mMovieUri == null || !UriUtil.uriFileExists(this, mMovieUri)) {
                // No movieUri provided or file does not exist
                try {
                    mEditEntry.deleteAllFile(this);
                    MediaEditEntryDbAdapter.getInstance(this).delete(mEditEntry);
                } catch (IOException e) {
                    e.printStackTrace();
                    LOG.e("delete fail failed");
                }
                showMovieOpenError(
                        LocalizationUtil.getLocalizedResource(R.string.moviesphere_err_failed_to_access));
                finishCleanly();
                return;
            }
        }

        // Entries not yet exported are edited on the GL movie; exported entries go straight to
        // setupPreview, which plays the file without the renderer.
        if (!isMediaExported()) {
            try {
                // prepareMovie throws IOException when the uri is null, which lands in the catch
                // below.
                movie = prepareMovie(mMovieUri);
                // Loop playback
                movie.setLooping(true);
            } catch (IOException e) {
                showMovieOpenError(e);
                finish();
                return;
            }

            if (!movie.isValid()) {
                LOG.e("The movie is not valid.");
                finishCleanly();
                return;
            } else {
                // Filter applied to the new renderer; NONE unless a restored entry supplies one.
                FilterType filterTypeVideo = FilterType.NONE;

                boolean isOneShot = false;

                // EditEntry exists
                if (mEditEntry != null && !mEditEntry.isExported() && !mRevertedToOriginal) {
                    isOneShot = true;
                    restoreEditInfoToGlView();

                    if (mEditEntry.editData != null) {
                        filterTypeVideo = mEditEntry.editData.filterTypeVideo;
                    }
                }

                // The renderer and gesture detectors must exist before the listeners below fire
                // and before restoreEditInfo updates sights and wipe.
                prepareGLView(filterTypeVideo);

                // Only a fresh start resets the process-wide Editor; after recreation the existing
                // edit states are kept and just re-linked to this activity.
                if (savedInstanceState == null) {
                    Editor editor = Editor.getEditor();
                    if (!isOneShot) {
                        // Start with a fresh edit state
                        editor.clear(); // NOPMD
                        editor.initEditStates(); // NOPMD
                        // Showing the original of a saved edit starts out flagged as edited.
                        if (mRevertedToOriginal) {
                            editor.setEdited(true);
                        }
                    }
                    editor.setEditable(this); // NOPMD
                } else {
                    Editor.getEditor().setEditable(this);
                }
                // Looping was switched on above, so the position and completion update runs only
                // after something turns looping off; the cut flags are reset on every completion
                // so the next pass jumps the cut again.
                movie.setOnCompletionListener(new MediaPlayerWrapper.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayerWrapper mediaPlayer) {
                        if (!movie.isLooping()) {
                            LOG.cv("Finished pos: %d/%d", movie.getCurrentPosition(),
                                    movie.getDuration());
                            setPositionSeekerPos(movie.getDuration());
                            setCompleted(true);
                        }
                        isCutSeeking = false;
                        isCutSeeked = false;
                    }
                });

                movie.setOnSeekCompleteListener(new MediaPlayerWrapper.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayerWrapper mediaPlayer) {
                        // Syncs the seeker to where the seek landed, then allows the next user
                        // seek and ends an in-flight cut jump.
                        setPositionSeekerPos(movie != null ? movie.getCurrentPosition() : 0);
                        setSeeking(false);
                        isCutSeeking = false;
                    }
                });

                movie.setOnPreparedListener(new MediaPlayerWrapper.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayerWrapper mp) {

                        int videoEditStart;
                        int videoEditEnd;

                        mp.seekTo(1);
                        mp.seekTo(0);

                        // The seek bar range comes from the trim or cut times already set on the
                        // movie, restored ones included.
                        videoEditStart = getVideoEditStart();
                        videoEditEnd = getVideoEditEnd();

                        setMinMaxForSeekBar(videoEditStart, videoEditEnd);

                        LOG.d("onPrepared() " + videoEditStart + " - " + videoEditEnd);
                        // Force a frame to be displayed after a pause on devices that need it
                        EnforcerUtil enforcerUtil = new EnforcerUtil();
                        // DisplayEnforcer runs only when coming back from onPause on a model and
                        // SDK that EnforcerUtil reports as needing it, and the flag is consumed
                        // here.
                        boolean needed = enforcerUtil.needed(Build.MODEL, Build.VERSION.SDK_INT);
                        if (onPaused && needed) {
                            onPaused = false;
                            new DisplayEnforcer(VideoEditMainActivity.this).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });

                // doUpdate ignores playback until this marks the movie started. In cut mode, with
                // a cut from 3000 to 7000 ms, starting at 1000 ms clears both flags so the cut is
                // jumped again, while starting at 8000 ms marks the jump as done.
                movie.setOnMovieStartedListener(new MovieEquirectangular.OnMovieStartedListener() {
                    @Override
                    public void onMovieStarted(MovieEquirectangular movie) {
                        setMovieStarted(true);
                        if (isCutVideo()) {
                            int currentPosition = getCurrentPosition();
                            if (currentPosition <= getVideoCutStartTime()) {
                                isCutSeeking = false;
                                isCutSeeked = false;
                            } else if (currentPosition > getVideoCutEndTime()) {
                                isCutSeeked = true;
                            }
                        }
                    }
                });

            }
        } else {
            setupPreview(true);
        }

        // UI menu
        mMenuContainer = (ViewGroup) findViewById(R.id.edit_effect_menu);
        mMenuAnimationDuration = getResources().getInteger(R.integer.edit_menu_animation_duration);

        // Playback waits for the user or for an edit state to start it.
        if(!isMediaExported()) {
            movie.setAutoPlay(false);
        }

        // Set the initial edit type and state after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setEditType(EditType.CROP);
                Boolean isShare = getIntent().getBooleanExtra("share_screen", false);
                if(isShare) {
                    visibleShareHeaderView(true);
                    visiblePreviewHeaderView(false);
                    visibleVideoHeaderView(false);
                    setPositionSeekerVisibility(false);
                    setState(ShareEditState.getInstance());
                } else {
                    setState(PreviewEditState.getInstance());
                }
            }
        }, 200);

        Toolbar bar = (Toolbar) findViewById(R.id.edit_tool_bar_light);
        ToolBarUtil.setVirticalCenterLayout(bar);

        // Saved edit data is restored only for an unexported entry that is not being shown as its
        // original; the container is resized once layout is known when the entry stored a view
        // size.
        if(mEditEntry != null && mRevertedToOriginal == false && !mEditEntry.isExported()) {
            restoreEditInfo();
            if(saveHeight >= 0 && saveWidth >= 0) {
                setContainerSizeGlobalLayoutListener();
            }
        } else {
            hideProgressDialog();
        }
        // Snapshot button saves the currently rendered frame to the gallery.
        findViewById(R.id.snapshot_button).setOnClickListener(view -> {
            FAUtil.sendEvent("video_screenshot");
            saveCaptureCurrentFrame();
        });

        // An expansion file that was delivered but not installed ends the application with a
        // dialog.
        if (getObbInstaller().expansionFileDelivered() && !getObbInstaller().isInstalled()) {
            ((CalnoTorApplication) getApplication()).exitApplicationWithDialog(this, R.string.download_obb_incompleted);
        }
    }


    /**
     * After resume, waits 75 ms on a pool thread and then seeks the movie to its own current
     * position, which leaves the playback position unchanged; a released or missing movie is
     * skipped.
     */
    public static class PauseEnforcer extends AsyncTask<Void, Void, Void> {
        private static final int DELAY_TIME_MSEC = 75;

        private final VideoEditMainActivity mActivity;

        public PauseEnforcer(final VideoEditMainActivity activity) {
            mActivity = activity;
        }

        @Override
        protected Void doInBackground(final Void... params) {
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

    /**
     * Releases everything this activity owns, in this order: the save task, gesture objects,
     * renderer, movie, preview player and view, and progress dialog. The Editor's edit states are
     * re-initialised last so a later edit session does not start from this session's states.
     */
    @Override
    protected void onDestroy() {
        LOG.i(String.format("onDestroy() %d", getTaskId()));

        super.onDestroy();

        // cancel(true) interrupts the export thread; the task's onCancelled then sees isFinishing
        // and only clears its reference.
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

        Editor.getEditor().initEditStates();
    }

    /**
     * For exported media the player paused in onStop is started again here; the GL movie is
     * rebuilt in onResume instead.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (isMediaExported()) {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }
        LOG.i("onRestart()");
    }

    /**
     * Rotation relayouts the seek frame for the new orientation, then either rescales the
     * container when a saved size exists or keeps an on-screen wipe inside the new bounds.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LOG.i("onConfigurationChanged()");
        changeSeekMenuLayout(newConfig.orientation);
        // With a saved size the container layout is recomputed for the new orientation instead of
        // moving the wipe.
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
            // getWipeType returns null without a renderer, so that case also passes the NONE check
            // and relies on getWipeRect being null.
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
                    // A wipe sticking out is moved back 50 px inside the edge it crosses, keeping
                    // its size. On a 1920 x 1080 screen a 400 x 400 wipe at (800, 1500, 1200,
                    // 1900) gets bottom 1030 and top 630, while left and right stay 800 and 1200.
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

                    // The moved rect is applied after 100 ms; in WipeEditState through the
                    // decoration view so its handles move too, otherwise straight to the renderer.
                    final Handler handler = new Handler();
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

    /**
     * movieEnabled(true) runs first and rebuilds a released movie; the branches below then handle
     * a still released movie, a return from onPause and a pending BGM restore, in that order of
     * priority.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LOG.i("onResume()");

        movieEnabled(true);

        // The GL view exists only for unexported media; exported media has no renderer to resume.
        if (!isMediaExported()) {
            getGLSurfaceView().onResume();
        }

        if (movie != null && movie.isReleased()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The rebuild is posted to the UI thread and waits 80 ms there first.
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    onRebuild();
                }
            });
        } else if (onPaused) {
            // Returning from a pause refreshes the shown frame through PauseEnforcer instead of
            // rebuilding.
            onPaused = false;
            PauseEnforcer task = new PauseEnforcer(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(mIsBgmRestored) {
            // Rebuilding once after restoreEditInfo attached a BGM, with autoplay and looping,
            // starts playback of the restored sound source.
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

        // The BGM state is resumed only while the normal seek frame is visible.
        if(mPlaySeekFrame.getVisibility() != View.VISIBLE) {
            return;
        }
        EditState state = getState();
        if(state instanceof BgmEditState) {
            ((BgmEditState)state).onResume();
        }
    }

    /**
     * Pauses the GL thread, marks the pause for onResume or onPrepared, lets a BGM state pause its
     * own playback, and finally releases the movie through movieEnabled(false).
     */
    @Override
    protected void onPause() {
        super.onPause();

        LOG.i("onPause()");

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

    /**
     * Locks on the activity so a running DisplayEnforcer finishes its start and pause before the
     * movie is released.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LOG.i("onStop()");

        if (movie != null) {
            synchronized (this) {
                movie.release();
            }
        }
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Every event goes to both detectors so scroll, fling, tap and pinch can all be recognised;
     * returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (simpleGesDetector != null) {
            simpleGesDetector.onTouchEvent(event);
        }

        if (scaleGesDetector != null) {
            scaleGesDetector.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Menu creation and preparation are delegated to the current state when there is one; item
     * clicks below assume a state is already set.
     */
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
        return getState().onMenuItemClicked(this, item);
    }

    /**
     * Exported media is shared straight away. Otherwise playback is paused, ExporterBlackListUtil
     * checks this model, SDK, size, frame rate and duration, and either a save confirmation or a
     * too-long message is shown; each way of leaving a dialog without saving resumes playback if
     * it was playing and un-pauses the thumbnails.
     */
    public void writeVideo() {
        if (isMediaExported()) {
            writeVideoForExportedMedia();
            return;
        }

        final boolean isPlayingBeforeShowDialog = movie.isPlaying();
        if (isPlayingBeforeShowDialog) {
            doPause(false);
        }

        // Source size and the Editor frame rate feed the blacklist check together with the play
        // duration.
        final int recordingWidth = movie.getVideoWidth();
        final int recordingHeight = movie.getVideoHeight();
        final int recordingFps = (int)(Editor.getEditor().getFrameRate());

        // Kept in a field so saveEditInfoImpl can record the exported duration.
        mRecordingVideoDuration = getVideoPlayDuration();
        final ExporterBlackListUtil blacklist = new ExporterBlackListUtil();

        // Thumbnail work is paused for the time the dialog and any export run; every dialog exit
        // and the task's cancel path un-pause it.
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

                    // A SPHERE edit larger than 2K has its movie released before the export
                    // starts.
                    if (mEditType == EditType.SPHERE && (movie.getVideoWidth() > VIDEO_2K_WIDTH || movie.getVideoHeight() > VIDEO_2K_HEIGHT)) {
                        movieEnabled(false);
                    }

                    // The checkbox exists only when the encode_dialog view was set below, which
                    // happens under the same over-2K SPHERE condition; otherwise findViewById
                    // returns null and the export keeps the source size.
                    boolean isEncode2K = false;
                    CheckBox checkBox = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.encode_2k_checkbox);
                    if (checkBox != null) {
                        isEncode2K = checkBox.isChecked();
                    }
                    final boolean isEncode2KSave = isEncode2K;

                    // SaveVideoFileTask starts 500 ms after the confirmation on the thread pool.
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
            // The limit is shown in whole minutes; 300000 ms becomes 5.
            int durationInmin = blacklist.getMaxDurationInMsec(Build.MODEL, Build.VERSION.SDK_INT) / 60000;
            builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.video_too_long_to_save), durationInmin));
            builder.setCancelable(true);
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
        // Sphere videos larger than 2K get the layout holding the 2K checkbox read by the save
        // button.
        if (mEditType == EditType.SPHERE && (movie.getVideoWidth() > VIDEO_2K_WIDTH || movie.getVideoHeight() > VIDEO_2K_HEIGHT)) {
            dialog.setView(getActivity().getLayoutInflater().inflate(R.layout.encode_dialog, null));
        }
        dialog.show();
    }

    /**
     * Exported media needs no encoding: the stored exported file is handed to the share state and
     * its menu shown; any other state ignores the call.
     */
    private void writeVideoForExportedMedia() {
        final EditState state = getState();
        if (state instanceof ShareEditState) {
            final Uri uri = UriUtil.getUri(this, new File(mEditEntry.exportedFilePath));
            ((ShareEditState) state).setWriteData(uri, null, "video/mp4", null);
            ((ShareEditState) state).showShareMenu();
        }
    }

    /**
     * Called with the export result. Success needs both RESULT_OK and a uri that exists and opens
     * in a MovieExtractor; then export parameters are built for the share state and, for CROP
     * edits, the edit entry is saved with a thumbnail from the output. Every failure or cancel
     * path shows a message dialog, re-enables the movie and un-pauses thumbnails.
     */
    public void onFinishEncode(final Integer result, final Uri outputFilePath) {
        LOG.i("onFinishEncode(Integer " + result + ", String " + outputFilePath);

        if (result == Activity.RESULT_OK && outputFilePath != null) {
            // The extractor only proves the output can be opened; a failure leaves it null and is
            // reported as a write error below.
            MovieExtractor extractor = null;
            try {
                movieEnabled(false);
                extractor = new MovieExtractor(this, outputFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final AlertDialog.Builder finalBuilder = new AlertDialog.Builder(this);
            finalBuilder.setCancelable(false);

            if (!UriUtil.uriFileExists(this, outputFilePath) || extractor == null) {
                // Write NG
                finalBuilder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege)))
                        .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        });
                // Back and search are swallowed so the dialog closes only through OK.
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
            // Bgm uri is passed only when a Bgm is set; the type is passed regardless.
            Uri bgmUri = null;
            if (getBgm() != null) {
                bgmUri = getBgm().uri;
            }
            ImageCorrectionItems imageCorrection = Editor.getEditor().getImageCorrectionItems();
            // Millisecond times are multiplied into microseconds for the exporter; the background
            // image is null and the bitrate 0 because these parameters describe the finished file
            // for sharing.
            final Exporter.Parameters parameters =
                    new Exporter.Parameters(mEditType, getVideoStartTime() * 1000L, getVideoEndTime() * 1000L, getProjection(), getFilterType(),
                            bgmType, bgmUri, getBgmStartTime() * 1000, isMute(bgmType),
                            getBackgroundType(), getBackgroundColor(), null, 0, movie.isAudio360(),
                            imageCorrection, isCutVideo(), getDuration() * 1000L);
            final EditState state = getState();

            // The original movie uri goes along only for non-SPHERE edits, matching
            // getOrgMovieUri.
            if (state instanceof ShareEditState) {
                ((ShareEditState) state).setWriteData(outputFilePath, mEditType == EditType.SPHERE ? null : mMovieUri, "video/mp4", parameters);
                ((ShareEditState) state).showShareMenu();
            }

            // CROP exports become the stored entry, which also switches this screen to previewing
            // the exported file.
            if (mEditType == EditType.CROP) {
                saveEditInfo(outputFilePath);
            }
            Toast toast = Toast.makeText(getApplicationContext(), LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_success_messege), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int resultMsg = 0;
            // RESULT_CANCELED gets the cancel message; any other code, and RESULT_OK with a null
            // uri, gets the error message.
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
            // REQUEST_TO_SELECT_MUSIC and REQUEST_TO_SELECT_SAMPLE both return a BGM choice. It is
            // applied only when both extras are present, and always with start 0.
            if ((requestCode == REQUEST_TO_SELECT_MUSIC || requestCode == REQUEST_TO_SELECT_SAMPLE) && data != null) {
                BgmType type = (BgmType) data.getSerializableExtra(BgmType.class.getName());
                Bgm bgm = data.getParcelableExtra(Bgm.class.getName());
                if (type != null && bgm != null) {
                    setBgm(type, bgm, 0);
                    setState(BgmEditState.getInstance());
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled picker leaves playback stopped and returns to the BGM edit state when a
            // BGM is already chosen, otherwise to the BGM main menu.
            changePlayButton(false);
            if (requestCode == REQUEST_TO_SELECT_MUSIC || requestCode == REQUEST_TO_SELECT_SAMPLE) {
                if (getBgm() != null && getBgmType() != null) {
                    setState(BgmEditState.getInstance());
                } else {
                    setState(BgmMainState.getInstance());
                }
            }
        }
    }

    /**
     * Runs doUpdate on the UI thread only while playing, so it can be called from any thread.
     */
    @Override
    public void updateViews() {
        if (isPlaying()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdate();
                }
            });
        }
    }

    /**
     * Both helpers return 0 when no movie exists, e.g. for exported media or after onDestroy.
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

    /**
     * Builds the renderer on the current movie with an OpenGL ES 2 context, GL error checking and
     * call logging, and creates the gesture detectors on first use. The renderer is replaced on
     * every call while the detectors and sight are kept.
     */
    private void prepareGLView(FilterType filterType) {
        if (sight == null) sight = new SightPosition();
        renderer = new PrimeRenderer(this, movie, filterType);
        renderer.setViewPointTargetBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.animation_point));
        GLSurfaceView view = getGLSurfaceView();
        view.setEGLContextClientVersion(2);
        view.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
        view.setRenderer(renderer);

        // Pinch and scroll listeners share the sight created above.
        if (scaleGesDetector == null)
            scaleGesDetector =
                    new ScaleGestureDetector(this.getApplicationContext(), new SphereScaleGestureListener(sight));
        if (simpleGesDetector == null) {
            simpleGestureListener = new SphereGestureListener(sight) {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    // CheckClickable decides whether this tap is handled at all; when it refuses,
                    // the tap is consumed with no effect.
                    if (!CheckClickable.isClickable())
                        return true;

                    // Tappable states see the tap before the single-tap switch is checked, so they
                    // still get it when header toggling is disabled.
                    if (getState() instanceof EditState.ObjectTappable) {
                        EditState.ObjectTappable objectTappable = (EditState.ObjectTappable) getState();
                        objectTappable.singleTapped(VideoEditMainActivity.this, null);
                    }
                    if (!mIsSingleTapEnabled) return true;
                    // In TypeCropEditState the crop's centre handle is moved to the tap position.
                    if (getState() instanceof TypeCropEditState) {
                        //タッチ位置にセンターハンドルを合わせる
                        TypeCropEditState.loadCenterHandle(e, VideoEditMainActivity.this);
                    }

                    // The header and menu are hidden when paused with the menu shown or playing
                    // with it gone, and shown in the other two cases.
                    if ((!isPlaying()) && (mMenuContainer.getVisibility() == View.VISIBLE)
                            || (isPlaying()) && (mMenuContainer.getVisibility() == View.GONE)) {
                        hideHeaderAndFooter();
                    } else {
                        showHeaderAndFooter();
                    }
                    // A tap during playback also pauses it through toggleUi.
                    if (isPlaying()) toggleUi();
                    return false;
                }
            };
            simpleGesDetector = new GestureDetector(this.getApplicationContext(), simpleGestureListener);
        }
    }

    /**
     * Creates the movie for the uri behind a loading spinner that the movie is given as its
     * loading indicator. Back on the spinner finishes the activity if the movie is not yet
     * prepared, and any playback error shows the access error and finishes.
     */
    private MovieEquirectangular prepareMovie(Uri movieUri) throws IOException {
        if (movieUri == null) {
            throw new IOException("Intent data isn't set.");
        }
        LOG.d("Intent data: " + movieUri);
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
        // Other code waits for the movie's prepared callback before using playback.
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
        // Read once per created movie; onRebuild does not refresh it.
        mThetaModelName = movie.getThetaModel();
        return movie;
    }

    /**
     * Releases the movie before finishing so its player does not outlive the activity.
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
     * Enabling rebuilds a released movie; disabling releases it, pausing it and switching the icon
     * to play first only when the normal seek frame is visible. With no movie both are ignored.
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
     * Uses the system status_bar_height dimen, or 25 dp rounded up when the dimen id cannot be
     * resolved.
     */
    private int getStatusBarHeight() {
        int result = 0;
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId == 0) {
            result = (int) Math.ceil(DEFAULT_STATUS_BAR_HEIGHT * displayMetrics.density);
        } else {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Play and pause toggle of the centre button and of taps during playback.
     */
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

    /**
     * Rebuilds the released movie with the current sound source. Without BGM the extra source is
     * cleared and, unless the movie is muted, ORIGINAL or MONO_3D is picked for the projection;
     * with BGM its uri is attached at mBgmStartTime and BGM becomes the sound type. An IOException
     * is only logged, leaving the movie as rebuild left it.
     */
    private void onRebuild() {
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

    /**
     * isAuto marks calls made for seeking, which leave the play and pause icon as it is; a BGM
     * state is told every time so its own button follows.
     */
    private void onPlayChanged(boolean isPlaying, boolean isAuto) {
        if (movie == null) return;
        if (isPlaying) {
            movie.start();
        } else {
            movie.pause();
        }
        if (!isAuto) {
            changePlayButton(isPlaying);
        }
        EditState editState = getState();
        if (editState instanceof BgmEditState) {
            ((BgmEditState) editState).changePlayButton();
        }
    }

    /**
     * Maps a seeker value to a movie position. For the seek bar without a cut, the value counts
     * from the trim start: start 2000 and end 8000 turn 3000 into 5000, and values past the end
     * are only logged. With a cut from 3000 to 7000, values after 3000 skip the cut, so 4000 seeks
     * to 8000 and 2000 to 2000. TrimSlider values are already file positions; in trim mode only
     * those inside the range are used.
     */
    public void seekTo(int position) {
        if (movie == null) return;
        int trimStart = getVideoEditStart();
        int trimEnd = getVideoEditEnd();
        if (positionSeeker instanceof SeekBar) {
            if (isCutVideo()) {
                //プログレスのpositionがtrimStartより大きければ、現在位置はtrimEndとtrimStartの差分足したところになる
                if (position > trimStart) {
                    position = (position - trimStart) + trimEnd;
                }
                movie.seekTo(position);
            } else {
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

    /**
     * End of playback is delegated to the movie's onReachEndPosition.
     */
    private void stop() {
        if (movie == null) return;
        movie.onReachEndPosition();
    }

    /**
     * Starts the movie's sound fade-out over the given milliseconds; doUpdate calls it with the
     * time left.
     */
    private void fadeout(int duration) {
        if (movie == null) return;
        movie.fadeoutSound(true, duration);
    }

    /**
     * Only a BGM state shows sound progress.
     */
    private void onProgress(int position) {
        EditState editState = getState();
        if (editState instanceof BgmEditState) {
            ((BgmEditState) editState).updateSoundProgress(position);
        }
    }

    /**
     * Summarises the edit as JSON: type, projection and filter always; background only for CROP
     * with MIRROR_BALL or EQUIRECTANGULAR; start and end only when they trim the file; then either
     * the mute flag or the BGM fields. Any exception while building it returns null instead of a
     * partial object.
     */
    @Override
    public JSONObject getSettingJson(EditType editType) {
        JSONObject json = null;
        Projection.ProjectionType projectionType;
        try {
            json = new JSONObject();
            json.put(JSON_TYPE, editType.toString());

            projectionType = getProjection();
            json.put(JSON_VIEW, projectionType.toString());

            FilterType filterType = getFilterType();
            json.put(JSON_FILTER, filterType.toString());

            if (EditType.CROP.equals(editType) && (Projection.ProjectionType.MIRROR_BALL.equals(projectionType) ||
                    Projection.ProjectionType.EQUIRECTANGULAR.equals(projectionType))) {
                Projection.BackgroundType backgroundType = getBackgroundType();
                json.put(JSON_BACKGROUND, backgroundType.toString());
                if (Projection.BackgroundType.COLOR.equals(backgroundType)) {
                    int color = getBackgroundColor();
                    // Alpha is dropped from the colour, so 0xFF336699 is written as "#336699".
                    String colorString = String.format("#%02X%02X%02X", Color.red(color),
                            Color.green(color), Color.blue(color));
                    json.put(JSON_BACKGROUND_COLOR, colorString);
                }
            }

            // In cut mode getVideoStartTime is 0 and getVideoEndTime the full duration, so neither
            // key is written for a cut.
            int videoStartTime = getVideoStartTime();
            if (videoStartTime > 0) {
                json.put(JSON_START_TIME, videoStartTime);
            }

            // End time is written only when it comes before the file duration read from mMovieUri.
            int videoEndTime = getVideoEndTime();
            long duration = MovieUtil.getDuration(this, mMovieUri);
            if (videoEndTime < duration) {
                json.put(JSON_END_TIME, videoEndTime);
            }

            // The mute flag is written only without BGM, since isMute is false whenever a BGM type
            // is set.
            BgmType bgmType = getBgmType();
            if (BgmType.NONE.equals(bgmType)) {
                String muteParam = isMute(bgmType) ? JSON_MUTE_ON : JSON_MUTE_OFF;
                json.put(JSON_MUTE, muteParam);
            } else {
                json.put(JSON_BGM_TYPE, bgmType.toString());
                // A sample BGM without a title is written as an empty string.
                if (BgmType.SAMPLE.equals(bgmType)) {
                    Bgm bgm = getBgm();
                    json.put(JSON_BGM_SAMPLE, bgm.title != null ? bgm.title : "");
                }
                long bgmStartTime = getBgmStartTime();
                if (bgmStartTime > 0) {
                    json.put(JSON_BGM_START_TIME, bgmStartTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * While a hint is showing, back does nothing; otherwise the state may consume it, and only if
     * it does not is fullscreen cleared, the result set and the activity closed.
     */
    @Override
    public void onBackPressed() {

        if (isHintVisible()) {
            return;
        }

        // getState must be non-null here, which holds once the delayed runnable in onCreate has
        // run.
        if (!getState().onBackClicked(this, null)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setActivityResult();
            super.onBackPressed();
        }
    }

    /**
     * Deletes temporary files from the cloud drive copy and tilt-corrected images, then either
     * returns to LaunchActivity for shared videos, reusing an existing instance through CLEAR_TOP
     * and SINGLE_TOP, or finishes with the edit result.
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
            intent.setAction(CalnoTorApplication.ACTION_EVENT_BACK_EDITIMAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            setActivityResult();
            super.onBackPressed();
        }
    }

    /**
     * Tells the caller what happened to the entry; added wins over updated, and updated over
     * deleted.
     */
    private void setActivityResult() {
        if (mIsEditEntryAdded) {
            Intent intent = new Intent();
            if (mEditEntry != null) {
                intent.putExtra(ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID, mEditEntry.uuid);
            }
            setResult(ACTIVITY_RESULT_ADDED, intent);
        } else if (mIsEditEntryUpdated) {
            Intent intent = new Intent();
            if (mEditEntry != null) {
                intent.putExtra(ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID, mEditEntry.uuid);
            }
            setResult(ACTIVITY_RESULT_UPDATED, intent);
        } else if (mIsEditEntryDeleted) {
            setResult(ACTIVITY_RESULT_DELETED);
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

    /**
     * Returns the state recorded by the most recent setState and logs it.
     */
    public EditState getBeforeState() {
        LOG.i(String.format("getBeforeState() mBeforeEditState:%s", mBeforeEditState));
        return mBeforeEditState;
    }

    /**
     * Order matters: the old state is recorded, then exits, and gesture exclusion rects are
     * cleared before the new state builds its menu view, so each state starts from none and sets
     * its own. The menu is then made visible and the options menu rebuilt for the new state.
     */
    @Override
    public void setState(EditState editState) {
        LOG.i("setState()");

        // The previous state is kept even when it equals the new one.
        mBeforeEditState = mEditState;
        // onExit runs before the new state's onCreateView, so the old state can tear down views in
        // the shared container first.
        if (mEditState != null) mEditState.onExit(this);
        mEditState = editState;
        GestureExclusion.setSystemGestureExclusionRects(getWindow(), Collections.emptyList());
        getState().onCreateView(this, mMenuContainer);
        mMenuContainer.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    /**
     * Stores roll, pitch, yaw and angle of renderer views 0 and 1 for revertAngle; requires a
     * renderer.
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

    /**
     * Applies the viewpoints saved by saveCurrentAngle; before any save it applies the fields'
     * initial zero values.
     */
    public void revertAngle() {
        renderer.setAngle(0, rollForPreview, pitchForPreview, yawForPreview, angleForPreview);
        renderer.setAngle(1, rollForPreview2, pitchForPreview2, yawForPreview2, angleForPreview2);
    }

    /**
     * The switch happens on the UI thread after the delay, through the same setState.
     */
    @Override
    public void setStateDelay(final EditState state, long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(state);
            }
        }, delayMillis);
    }

    /**
     * The value depends only on whether setTrimming last applied a type other than ORIGINAL.
     */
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

    /**
     * A background applies only to MIRROR_BALL and EQUIRECTANGULAR; for other projections it is
     * left untouched. The progress dialog is hidden here except when a background image is
     * loading, whose callback hides it. The projection itself is then set, followed by a sound
     * type update for it.
     */
    @Override
    public void setProjection(Projection.ProjectionType projectionType,
            Projection.BackgroundType backgroundType, int color) {

        // An IMAGE background loads asynchronously, so the dialog stays until
        // applyBackgroundImage's callback hides it.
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
        // A null projection type changes neither the renderer nor the sound type.
        if (renderer != null && projectionType != null) {
            renderer.setProjection(projectionType);
            setSoundTypeAtChangeProjectionType(projectionType);
        }
    }

    /**
     * The bitmap is recorded only when a renderer took it; getBackgroundImage returns this copy to
     * the exporter.
     */
    private void applyBackgroundImage(Bitmap bitmap) {
        if (renderer != null) {
            renderer.applyBackground(bitmap);
            mBackgroundImage = bitmap;
        }
    }

    /**
     * Sets the type to IMAGE at once and asks the application for a background image; the callback
     * is skipped while finishing, falls back to no background when no bitmap is returned, and
     * hides the progress dialog after either outcome. Without a renderer nothing changes.
     */
    public void applyBackgroundImage() {
        if (renderer != null) {
            mBackgroundType = Projection.BackgroundType.IMAGE;
            CalnoTorApplication application = (CalnoTorApplication) this.getApplication();
            application.getBackgroundImage(new MovieExtractor.OnBackgroundCompleteListener() {
                @Override
                public void onCompleted(MovieExtractor extractor) {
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

    /**
     * The colour is sent to the renderer as a 64 x 64 bitmap, so the array needs 64 * 64 = 4096
     * pixels; type and colour are recorded only after the bitmap is created. This overload calls
     * the renderer without a null check.
     */
    public void setBackgroundColor(int color) {
        int[] values = new int[4096];
        Arrays.fill(values, color);
        Bitmap bitmap = Bitmap.createBitmap(values, 64, 64, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            mBackgroundType = Projection.BackgroundType.COLOR;
            mBackgroundColor = color;
            renderer.applyBackground(bitmap);
        }
    }

    /**
     * Channels from 0 to 1 become 0 to 255 by truncation, so 0.5 becomes 127 and 1.0 becomes 255.
     */
    public void setBackgroundColor(float r, float g, float b, float a) {
        setBackgroundColor(Color.argb((int) (255 * a), (int) (255 * r), (int) (255 * g), (int) (255 * b)));
    }

    /**
     * Records NONE and clears the renderer's background; requires a renderer.
     */
    public void resetBackground() {
        mBackgroundType = Projection.BackgroundType.NONE;
        renderer.resetBackground();
    }

    //画像補正の値をrendererに適用
    public void applyImageCorrectionItems() {
        // Copies the Editor's image correction values into the renderer's own correction items;
        // nothing happens without a renderer.
        LOG.i("applyImageCorrectionItems()");

        if (renderer != null) {
            renderer.getmCorrectionItems().setValues(Editor.getEditor().getImageCorrectionItems());
        }
    }

    /**
     * Integer channels from 0 to 255 are scaled to 0..1 and passed on with full alpha.
     */
    public void setSphereBackgroundColor(int r, int g, int b) {
        setBackgroundColor(r / 255f, g / 255f, b / 255f, 1f);
    }

    public void setSphereBackgroundImage() {
        applyBackgroundImage();
    }

    public void resetSphereBackground() {
        resetBackground();
    }

    /**
     * Waits for the renderer to show the new projection before choosing the sound type. A Timer
     * polls every 10 ms off the UI thread; once the renderer reports the target projection, or 1 s
     * has passed, polling stops and the sound type is set on the UI thread through mHandler. A
     * renderer that became null stops polling without changing the sound.
     */
    private void setSoundTypeAtChangeProjectionType(final Projection.ProjectionType targetProjectionType) {
        final long startTime = System.currentTimeMillis();

        final Timer timerSetSoundType = new Timer();
        timerSetSoundType.schedule(new TimerTask() {
            @Override
            public void run() {
                if (renderer == null) {
                    timerSetSoundType.cancel();
                    return;
                }
                // A switch that the renderer applies 40 ms later gets its sound type after about
                // 40 ms.
                if (renderer.getProjection().equals(targetProjectionType)) {
                    timerSetSoundType.cancel();
                    applySound();
                }
                //1秒以内に完了しない場合は、サウンドの設定だけを行う
                else if (System.currentTimeMillis() - startTime > 1 * 1000) {
                    timerSetSoundType.cancel();
                    applySound();
                }
            }

            // Re-applying the current sound type lets setSoundType recompute ORIGINAL or MONO_3D
            // for the new projection.
            private void applySound() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (movie != null) {
                            setSoundType(movie.getSoundSourceType());
                        }
                    }
                });

            }
        }, 0, 10);
    }

    /**
     * With 360 audio, MIRROR_BALL plays ORIGINAL and every other projection MONO_3D; without 360
     * audio it is ORIGINAL. Needs both movie and renderer.
     */
    private void setSoundOriginalOrMono3D() {
        if (this.movie != null && this.renderer != null) {
            if (this.movie.isAudio360()) {
                if (Projection.ProjectionType.MIRROR_BALL.equals(this.renderer.getProjection())) {
                    this.movie.setSoundSourceType(MovieEquirectangular.SoundType.ORIGINAL);
                } else {
                    this.movie.setSoundSourceType(MovieEquirectangular.SoundType.MONO_3D);
                }
            } else {
                this.movie.setSoundSourceType(MovieEquirectangular.SoundType.ORIGINAL);
            }
        }
    }

    /**
     * ORIGINAL and MONO_3D requests are both recomputed from audio and projection, so callers
     * cannot force one of them; other types such as MUTE or BGM are applied as given.
     */
    public void setSoundType(MovieEquirectangular.SoundType soundType) {
        if (this.movie == null) {
            return;
        }

        List<MovieEquirectangular.SoundType> targetSoundType = Arrays.asList(MovieEquirectangular.SoundType.ORIGINAL, MovieEquirectangular.SoundType.MONO_3D);

        if (targetSoundType.contains(soundType)) {
            setSoundOriginalOrMono3D();
        } else {
            this.movie.setSoundSourceType(soundType);
        }
    }

    /**
     * MIRROR_BALL is reported when no renderer exists.
     */
    @Override
    public Projection.ProjectionType getProjection() {
        if (renderer == null) {
            return Projection.ProjectionType.MIRROR_BALL;
        }
        return renderer.getProjection();
    }

    @Override
    public Projection.BackgroundType getBackgroundType() {
        return mBackgroundType;
    }

    @Override
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public Bitmap getBackgroundImage() {
        return mBackgroundImage;
    }

    /**
     * Marks the edit trimmed for every type other than ORIGINAL, forwards the frame to the trim
     * view, and gives the renderer the rectangle as fractions of the GL surface. On a 1000 x 2000
     * surface, (100, 200, 900, 1800) becomes (0.1, 0.1, 0.9, 0.9); ORIGINAL clears the renderer's
     * rectangle.
     */
    @Override
    public void setTrimming(Trimming.TrimmingType type, int width, int height, Rect rectangle) {
        mIsTrimmed = (type != Trimming.TrimmingType.ORIGINAL);
        TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
        if (trimView != null) {
            trimView.setTrimming(type, width, height, rectangle);
        }
        GLSurfaceView surfaceView = getGLSurfaceView();
        if (renderer != null && surfaceView != null) {
            if (type == Trimming.TrimmingType.ORIGINAL) {
                renderer.setTrimRect(null);
            } else {
                double w = surfaceView.getWidth();
                double h = surfaceView.getHeight();
                renderer.setTrimRect(new RectF(
                        (float) (rectangle.left / w), (float) (rectangle.top / h),
                        (float) (rectangle.right / w), (float) (rectangle.bottom / h)));
            }
        }
        LOG.i("setTrimming()");
    }

    /**
     * These getters read the trim view only in CROP edits and return the defaults, ORIGINAL or 0,
     * otherwise.
     */
    @Override
    public Trimming.TrimmingType getTrimmingType() {
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            if (trimView != null) {
                return trimView.getTrimmingType();
            }
        }
        return Trimming.TrimmingType.ORIGINAL;
    }


    @Override
    public int getTrimmingOrientationOriginal() {
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            if (trimView != null) {
                return trimView.getTrimmingOriginalOrientation();
            }
        }
        return 0;
    }

    @Override
    public int getTrimmingOrientation() {
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            if (trimView != null) {
                return trimView.getTrimmingOrientation();
            }
        }
        return 0;
    }

    /**
     * In CROP edits the rectangle comes from the trim view and only while it is visible; other
     * edit types report the GL surface bounds, or null for exported media.
     */
    @Override
    public Rect getTrimmingRect() {
        Rect trimmingRect = null;
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            if (trimView != null && trimView.getVisibility() == View.VISIBLE) {
                trimmingRect = trimView.getTrimmingRect();
            }
        } else {
            GLSurfaceView surfaceView = getGLSurfaceView();
            if (!isMediaExported()) {
                trimmingRect = new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
            } else {
                trimmingRect = null;
            }
        }
        return trimmingRect;
    }

    /**
     * @param startTime ミリ秒
     */
    @Override
    public void setBgm(BgmType type, Bgm bgm, long startTime) {
        // The start time is in milliseconds; choosing NONE puts the original or 3D sound back at
        // once, while a BGM choice is applied by the next onRebuild.
        mBgmType = type;
        mBgm = bgm;
        mBgmStartTime = startTime;

        if(mBgmType == BgmType.NONE) {
            setSoundOriginalOrMono3D();
        }
    }

    @Override
    public BgmType getBgmType() {
        return mBgmType;
    }

    @Override
    public Bgm getBgm() {
        return mBgm;
    }

    @Override
    public long getBgmStartTime() {
        return mBgmStartTime;
    }

    @Override
    public void addTelop(Telop telop) {
        addTelop(telop, -1);
    }

    /**
     * Out-of-range positions, -1 included, append: with three captions, position 5 becomes 3.
     */
    public void addTelop(Telop telop, int position) {
        if (position < 0 || position >= mTelopList.size()) {
            position = mTelopList.size();
        }
        mTelopList.add(position, telop);
    }

    public int getTelopIndex(Telop telop) {
        return mTelopList.indexOf(telop);
    }

    public List<Telop> getTelopList() {
        return mTelopList;
    }

    @Override
    public void removeTelop(Telop telop) {
        mTelopList.remove(telop);
    }

    /**
     * Matches by identity, not equals, and returns the first caption holding this TextStamp
     * object, or null.
     */
    public Telop getTelopWithTextStamp(TextStamp textStamp) {
        Telop retTelop = null;

        for (Telop telop : mTelopList) {
            if (telop.getTextStamp() == textStamp) {
                retTelop = telop;
                break;
            }
        }

        return retTelop;
    }

    public MovieEquirectangular getMovie() {
        return movie;
    }

    /**
     * null selects the normal seek bar. The seek frame is visible only for that bar, so a
     * TrimSlider hides it, and the range is set on the new seeker only when the movie has a
     * non-empty edit range.
     */
    public void setPositionSeeker(View positionSeeker) {
        if (positionSeeker == null) {
            positionSeeker = mPlaySeekBar;
        }
        if (positionSeeker == mPlaySeekBar) {
            mPlaySeekFrame.setVisibility(View.VISIBLE);
        } else {
            mPlaySeekFrame.setVisibility(View.INVISIBLE);
        }
        this.positionSeeker = positionSeeker;
        if (this.movie != null) {
            int start = getVideoEditStart();
            int end = getVideoEditEnd();
            if (start < end) {
                setMinMaxForSeekBar(start, end);
            }
        }
    }

    public View getPositionSeeker() {
        return positionSeeker;
    }

    /***
     * トリミング中は動画の再生を止める
     */
    public void onChangeVideoTrim(int start, int end, VideoTrimType videoTrimType) {
        LOG.d("onChangeVideoTrim: " + videoTrimType.name());
        // Applies the new range to the TrimSlider and clears the cut-jump flag so doUpdate jumps
        // the new cut; trimming also stops playback and marks the movie not started.
        setEditVideoTimeForTrimSlider(videoTrimType, start, end);
        isCutSeeked = false;
        if (videoTrimType == VideoTrimType.TRIMMING) {
            setMovieStarted(false);
            doStop();
        } else {
            //Cutで時間の指定を変更した際はスタート位置からループに入る
            seekTo(0);

        }
    }

    /**
     * Chooses how much to reapply from what changed against the current edit range: both bounds,
     * only the start or only the end. Moving the start from 1000 to 1500 with the end unchanged
     * goes to the start-only path; an unchanged range does nothing.
     */
    public void onChangeVideoStartEndFromTrimEdit(int start, int end, VideoTrimType videoTrimType) {
        LOG.d(String.format("onChangeVideoStartEnd: %s: time:%d, %d", videoTrimType.name(), start, end));
        if (getVideoEditStart() != start && getVideoEditEnd() != end) {  // start,end同時変更
            setEditVideoTimeForTrimSlider(videoTrimType, start, end);
        } else if (getVideoEditStart() != start) {  // 開始位置
            setEditVideoStartTimeForTrimSlider(videoTrimType, start);
        } else if (getVideoEditEnd() != end) {  // 終了位置
            setEditVideoEndTimeForTrimSlider(videoTrimType, end);
        }
    }

    public void onSeekFromTrimEdit(int pos, VideoTrimType videoTrimType) {
        // Marks the seek pending, then seeks and moves the slider's current value; positionSeeker
        // must be a TrimSlider here.
        this.setSeeking(true);
        // 指定位置にシークする
        this.seekTo(pos);
        // シークバー位置を設定
        ((TrimSlider) this.positionSeeker).setSelectedCurValue(pos);
    }

    /**
     * Uses the Editor's current trim type and dispatches by seeker type.
     */
    public void setMinMaxForSeekBar(final int min, final int max) {
        setEditVideoTime(Editor.getEditor().getVideoTrimType(), min, max);
    }

    /**
     * Without a movie, or with a seeker of another type, nothing changes.
     */
    private void setEditVideoTime(VideoTrimType videoTrimType, int start, int end) {
        if (movie == null) {
            return;
        }
        if (this.positionSeeker instanceof SeekBar) {
            setEditVideoTimeForSeekBar(videoTrimType, start, end);
        } else if (this.positionSeeker instanceof TrimSlider) {
            setEditVideoTimeForTrimSlider(videoTrimType, start, end);
        }
    }

    public boolean isCutVideo() {
        return VideoTrimType.CUT == Editor.getEditor().getVideoTrimType();
    }

    /**
     * 動画の時間設定（シークバー用）
     *
     * @param start         ms
     * @param end           ms
     */
    private void setEditVideoTimeForSeekBar(VideoTrimType videoTrimType, int start, int end) {
        if (movie == null) {
            return;
        }

        // The seek bar counts from 0 up to the movie's play duration, so it is re-ranged after the
        // movie's trim or cut positions are set. A negative start or a start not before the end
        // resets the movie start to 0 and disables the bar.
        if (this.positionSeeker instanceof SeekBar) { // シークバー

            // 範囲が不正な場合、シークバーを無効化する
            if (0 <= start && start < end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {  // トリミング
                    movie.setTrimPosition(start, end);
                    ((SeekBar) this.positionSeeker).setEnabled(true);
                    ((SeekBar) this.positionSeeker).setMax(movie.getPlayDuration());
                } else {  // カット
                    movie.setCutPosition(start, end);
                    ((SeekBar) this.positionSeeker).setEnabled(true);
                    ((SeekBar) this.positionSeeker).setMax(movie.getPlayDuration());
                }
            } else {
                movie.setStartPosition(0);
                ((SeekBar) this.positionSeeker).setEnabled(false);
            }
        }
    }

    private void setEditVideoTimeForTrimSlider(VideoTrimType videoTrimType, int start, int end) {
        if (movie == null) {
            return;
        }

        if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            // Unlike the seek bar version, an empty range with start equal to end is accepted
            // here. The slider spans the whole file from 0 to getDuration with the edit bounds as
            // selected min and max.
            if (0 <= start && start <= end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {
                    // 現在のシーク位置が開始時間より前の場合の対策
                    int cur = getPositionSeekerPos();
                    // Trimming moves a current position before the new start up to that start.
                    if (cur < start) {
                        cur = start;
                        setPositionSeekerPos(cur);
                    }
                    movie.setTrimPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setRangeValues(0, cur, getDuration());
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                } else {
                    movie.setCutPosition(start, end);
                    // 現在のシーク位置がカット中に含まれる場合
                    // カット位置に合わせて調整する
                    int cur = getPositionSeekerPos();
                    // A current position inside the cut is moved to the cut end: with a cut from
                    // 3000 to 7000, 5000 becomes 7000.
                    if (cur > start && cur < end) {
                        cur = end;
                        setPositionSeekerPos(cur);
                    }
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setRangeValues(0, cur, getDuration());
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                }
            } else {
                // An invalid range resets the movie start to 0 and disables the slider.
                movie.setStartPosition(0);
                ((TrimSlider) this.positionSeeker).setEnabled(false);
            }
        }
    }

    private void setEditVideoStartTimeForTrimSlider(VideoTrimType videoTrimType, int start) {
        if (movie == null) {
            return;
        }
        final int end = getVideoEditEnd();

        if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            if (0 <= start && start <= end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {
                    // 現在のシーク位置が開始時間より前の場合の対策
                    if (getPositionSeekerPos() < start) {
                        // Seeks to the new start when the slider sits before it, marking the seek
                        // pending first.
                        setSeeking(true);
                        seekTo(start);
                        setPositionSeekerPos(start);
                    }
                    movie.setTrimPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);
                } else {
                    movie.setCutPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);

                    // 現在のシーク位置がカット中に含まれる場合
                    // カット位置に合わせて調整する
                    int cur = getPositionSeekerPos();
                    // A current position within 100 ms before the new cut start, or inside the
                    // cut, is moved 1 s before the start and the cut flags cleared so the jump
                    // plays again: with a start of 3000, 2950 moves to 2000, and with a start of
                    // 500 the position becomes 0.
                    if (cur > start - 100 && cur < end) {
                        cur = start - 1000;  // 開始位置の少し手前にシークする
                        if (cur < 0) cur = 0;
                        isCutSeeked = false;
                        isCutSeeking = false;
                        setSeeking(true);
                        seekTo(cur);
                        setPositionSeekerPos(cur);
                    }
                }
            } else {
                movie.setStartPosition(0);
                ((TrimSlider) this.positionSeeker).setEnabled(false);
            }
        }
    }

    private void setEditVideoEndTimeForTrimSlider(VideoTrimType videoTrimType, int end) {
        if (movie == null) {
            return;
        }
        final int start = getVideoEditStart();

        if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            if (0 <= start && start <= end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {
                    // 現在のシーク位置が終了時間を超えている場合の対策
                    if (getPositionSeekerPos() > end) {
                        // A position past the new trim end goes 100 ms before it, never below 0.
                        int cur = end - 100;
                        if (cur < 0) {
                            cur = 0;
                        }
                        seekTo(cur);
                        setPositionSeekerPos(cur);
                    }
                    movie.setTrimPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                } else {
                    movie.setCutPosition(start, end);
                    // 現在のシーク位置がカット中に含まれる場合
                    // カット終了位置に合わせて調整する
                    int cur = getPositionSeekerPos();
                    // A position inside the cut goes to the cut end; isCutSeeked is set first so
                    // doUpdate does not jump again from there.
                    if (cur > start && cur < end) {
                        setSeeking(true);
                        isCutSeeked = true;
                        seekTo(end);
                        setPositionSeekerPos(end);
                    }
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                }
            } else {
                movie.setStartPosition(0);
                ((TrimSlider) this.positionSeeker).setEnabled(false);
            }
        }
    }

    /**
     * @return msec
     */
    public int getVideoStartTime() {
        if (movie == null) {
            return 0;
        }
        // A cut keeps the whole file, so its timeline starts at 0.
        if (isCutVideo()) {
            return 0;
        }
        return movie.getStartPosition();
    }

    /**
     * @return msec
     */
    public int getVideoCutStartTime() {
        if (movie == null) {
            return 0;
        }
        return movie.getCutStartPosition();
    }

    /**
     * @return msec
     */
    public int getVideoCutEndTime() {
        if (movie == null) {
            return 0;
        }
        return movie.getCutEndPosition();
    }

    /**
     * @return ms
     */
    public int getVideoEditStart() {
        if (movie == null) {
            return 0;
        }
        // Edit bounds as the movie holds them: the cut start and end in cut mode, the trim start
        // and end otherwise.
        return (isCutVideo())? movie.getCutStartPosition() : movie.getStartPosition();
    }

    /**
     * @return ms
     */
    public int getVideoEditEnd() {
        if (movie == null) {
            return 0;
        }
        return (isCutVideo())? movie.getCutEndPosition() : movie.getEndPosition();
    }

    /**
     * @return ms
     */
    public int getVideoEndTime() {
        if (movie == null) {
            return 0;
        }
        // In cut mode the whole file plays to its duration.
        if (isCutVideo()) {
            return movie.getDuration();
        }
        return movie.getEndPosition();
    }

    /**
     * @return msec
     */
    public int getVideoPlayDuration() {
        if (movie == null) {
            return 0;
        }
        return movie.getPlayDuration();
    }

    /**
     * @return ms
     */
    public int getVideoPlayCurrentPosition() {
        if (movie == null) {
            return 0;
        }
        // Converts a file position to a timeline position. In cut mode positions after the cut
        // start lose the cut length: with a cut from 3000 to 7000, 8000 becomes 4000. In trim mode
        // the start is subtracted and negatives clamp to 0, so with a start of 2000, 1500 gives 0.
        int current = movie.getCurrentPosition();
        if (isCutVideo()) {
            if (current > movie.getCutStartPosition()) {
                current -= (movie.getCutEndPosition() - movie.getCutStartPosition());
            }
        } else {
            current -= movie.getStartPosition();
            if (current < 0) {
                current = 0;
            }
        }
        return current;
    }

    /**
     * Inverse of the seekTo mapping. For the seek bar in cut mode, positions after the cut start
     * lose the cut length, so 8000 becomes 4000 with a cut from 3000 to 7000; doUpdate passes the
     * cut end for positions inside the cut. In trim mode the start time is subtracted. For the
     * TrimSlider, a cut position inside the cut snaps to the cut end and a trim position is
     * clamped to the range.
     */
    public void setPositionSeekerPos(int progress) {
        if (movie == null) {
            return;
        }
        int cutStart = getVideoEditStart();
        int cutEnd = getVideoEditEnd();
        int start = getVideoStartTime();
        if (this.positionSeeker instanceof SeekBar) { // シークバー
            if (isCutVideo()) { // カットの場合
                if (progress > cutStart) {
                    progress = progress - cutEnd + cutStart;
                }
            } else { // トリミングの場合
                progress = progress - start;
            }
            ((SeekBar) this.positionSeeker).setProgress(progress);
        } else if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            if (isCutVideo()) { // カットの場合
                if (progress <= cutStart || progress >= cutEnd) {  // カットの範囲外
                    ;
                } else {
                    progress = cutEnd;  // カット範囲の中間にある場合は、停止するポイントを終端に合わせる
                }
            } else {  // トリミングの場合
                // The original request is checked against the end so a position beyond the end is
                // clamped to the end.
                int requested = progress;
                if (progress < cutStart) {
                    progress = cutStart;  // 開始位置より前の場合は開始位置に合わせる
                }
                if (requested > cutEnd) {
                    progress = cutEnd;    // 終了位置を超える場合は終了位置に合わせる
                }
            }
            ((TrimSlider) this.positionSeeker).setSelectedCurValue(progress);
        }
    }

    /**
     * @return ミリ秒
     */
    public int getPositionSeekerPos() {
        if (movie == null) {
            return 0;
        }
        if (this.positionSeeker instanceof SeekBar) { // シークバー
            // Converts seek bar progress back to a file position by adding the start time, which
            // is 0 in cut mode.
            return ((SeekBar) this.positionSeeker).getProgress() + getVideoStartTime();
        } else if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            return (Integer) ((TrimSlider) this.positionSeeker).getSelectedCurValue();
        }
        return 0;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public void setPositionSeekerVisibility(boolean visibility) {
        if (visibility) {
            mPlaySeekFrame.setVisibility(View.VISIBLE);
        } else {
            mPlaySeekFrame.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Plays only once the movie is prepared, clearing the completed flag so doUpdate runs again.
     */
    public void doPlay(boolean seek) {
        LOG.d("doPlay()");
        if (isPrepared()) {
            this.completed = false;
            onPlayChanged(true, seek);
        }
    }

    public void doPause(boolean seek) {
        LOG.d("doPause()");
        if (isPrepared()) {
            onPlayChanged(false, seek);
        }
    }

    /**
     * Refinds the view each time, but only after onCreate has set the field.
     */
    public void changePlayButton(boolean isPlayingMovie) {

        if (mPlayPauseImageView != null) {
            mPlayPauseImageView = (ImageView) findViewById(R.id.play_pause);
            if (isPlayingMovie) {
                mPlayPauseImageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
            } else {
                mPlayPauseImageView.setImageResource(R.mipmap.icon_mv_cont_play);
            }
        }
    }

    public void doStop() {
        if (isPrepared()) {
            stop();
        }
    }

    /**
     * doUpdate ignores playback until this is true; onMovieStarted sets it and trimming or
     * reaching the end clears it.
     */
    public void setMovieStarted(boolean mMovieStarted) {
        this.mMovieStarted = mMovieStarted;
    }

    /**
     * update for video playing
     */
    public void doUpdate() {
        // Nothing is updated after completion or before the movie has reported its start.
        if (this.completed || !this.mMovieStarted) {
            return;
        }

        int currentPosition = getCurrentPosition();
        int endPos = getVideoEndTime();
        getVideoStartTime();
        // Cut values come from the movie even in trim mode; they are used only when isCut is true.
        boolean isCut = isCutVideo();
        int cutStartPos = getVideoCutStartTime();
        int cutEndPos = getVideoCutEndTime();
        int totalTime = getVideoPlayDuration();

        // cut video preview
        if (isCut && cutStartPos < cutEndPos) {
            if (!this.isCutSeeked) { // first time only
                // Once per pass, playback crossing the cut start jumps to the cut end. The method
                // returns at once so the seeker is not set to the pre-jump position;
                // onSeekComplete later syncs it.
                if (currentPosition > cutStartPos) {
                    this.isCutSeeking = true;
                    this.isCutSeeked = true;
                    movie.seekTo(cutEndPos);
                    return;
                }
            }
        }

        // skip playing position in cut section
        int timeLinePos;
        // Positions inside the cut, or after the jump but before landing, show the cut end, so the
        // seeker does not step back while the jump seek is in flight.
        if (isCut && ((currentPosition > cutStartPos && currentPosition < cutEndPos)
                || (this.isCutSeeked && currentPosition != 0 && currentPosition < cutEndPos))) {
            timeLinePos = cutEndPos;
        } else {
            timeLinePos = currentPosition;
        }
        setPositionSeekerPos(timeLinePos);
        onProgress(currentPosition);

        // Fade-out time is what remains until the end. In trim mode with an end of 8000 at 7300
        // that is 700 ms. In cut mode, before the cut it is the play duration minus the position,
        // inside the cut the play duration minus the cut start, and after the cut the file
        // duration minus the position, e.g. 10000 - 9500 = 500 ms.
        int fadeoutDuration;
        if (movie != null) {
            if (isCut) {
                if (currentPosition <= cutStartPos) {
                    fadeoutDuration = totalTime - currentPosition;
                } else if (currentPosition > cutStartPos && currentPosition < cutEndPos) {
                    fadeoutDuration = totalTime - cutStartPos;
                } else {
                    fadeoutDuration = getDuration() - currentPosition;
                }
            } else {
                fadeoutDuration = endPos - currentPosition;
            }

            // The fade starts within the last second and is called again on each following update
            // with the smaller remainder.
            if (fadeoutDuration <= 1000) {
                this.fadeout(fadeoutDuration);
            }
        } else {
            fadeoutDuration = 0;
        }

        // for auto VC
        if (mIsRecordingVideoCrop && mSightOfTimeSet != null) {
            // record points
            long now = currentPosition * 1000L;

            // check PlayingTime and LastRecordedTime
            if (now < mSightOfTimeSet.getLastRecordedTime()) {
                // A sample older than the last recorded one is skipped, e.g. after looping back,
                // so recorded times only increase.
                return;
            }

            // Positions are stored in microseconds: 1234 ms is recorded as 1234000, with the
            // current sights of both renderer views.
            mSightOfTimeSet.addTime(now, renderer.getSight(0), renderer.getSight(1));
        } else if (mIsPlayingVideoCrop && mSightOfTimeSet != null) {
            applySightOfTime(currentPosition);
        }

        // stop at the end when the video is not cut
        if (!isCut && fadeoutDuration <= 0) {
            // Without a cut, reaching or passing the end stops playback and marks it not started
            // until the next start callback; cut playback is left running.
            setMovieStarted(false);
            doStop();
        }
    }

    /**
     * Looks up the viewpoint for the position in microseconds and applies it to view 0, and to
     * view 1 only while a wipe is shown.
     */
    public void applySightOfTime(int msec) {
        if (renderer == null || mSightOfTimeSet == null) {
            return;
        }
        SightOfTime sightOfTime = mSightOfTimeSet.getSightOfTime(msec * 1000L);
        if (sightOfTime == null) {
            return;
        }
        renderer.updateSight(0, sightOfTime.yaw, sightOfTime.pitch, sightOfTime.angle, sightOfTime.posX, sightOfTime.posY);
        if (getWipeType() != WipeType.NONE) {
            renderer.updateSight(1, sightOfTime.yaw2, sightOfTime.pitch2, sightOfTime.angle2, sightOfTime.posX2, sightOfTime.posY2);
        }
    }

    /**
     * Only the semi-automatic crop state adds points. The timeline time is converted to a file
     * position and stored in microseconds with both current sights.
     */
    public void AddCropPoint(int milliSecondInTimeline) {
        if (!(getState() instanceof VideoCropSemiAutoEditState)) {
            return;
        }
        if (mSightOfTimeSet != null) {
            int moviePosition = convToMoviePosition(milliSecondInTimeline);
            LOG.d(String.format("AddCropPoint milliSecond:%d moviePos:%d", milliSecondInTimeline, moviePosition));
            mSightOfTimeSet.addTime(moviePosition * 1000L, renderer.getSight(0), renderer.getSight(1), true);
        }
    }

    /**
     * Deletes the point at the file position for this timeline time; without a recorded set
     * nothing happens.
     */
    public void deleteCropPoint(int milliSecInTimeline) {
        if (mSightOfTimeSet == null) {
            return;
        }
        int msec = convToMoviePosition(milliSecInTimeline);
        LOG.d(String.format("deleteCropPoint milliSecInTimeline:%d moviePos:%d", milliSecInTimeline, msec));
        mSightOfTimeSet.deleteSightOfTime(msec * 1000L);
    }

    /**
     * Hides the viewpoint marker; requires a renderer.
     */
    public void hideCropPoint() {
        renderer.visibleViewPointTarget(false, 0f, 0f, 0f, 0f);
    }

    /**
     * Shows the marker at the recorded viewpoint for this timeline time; no set or no point at
     * that time leaves the marker unchanged.
     */
    public void showCropPoint(int milliSecInTimeline) {
        if (mSightOfTimeSet == null) {
            return;
        }
        int moviePosition = convToMoviePosition(milliSecInTimeline);
        LOG.d(String.format("showCropPoint milliSecInTimeline:%d moviePos:%d", milliSecInTimeline, moviePosition));
        SightOfTime sightOfTime = mSightOfTimeSet.getSightOfTime(moviePosition * 1000L);
        if (sightOfTime == null) {
            return;
        }
        LOG.d("showCropPoint sightOfTime:" + sightOfTime.toString());
        renderer.visibleViewPointTarget(true, sightOfTime.yaw, sightOfTime.pitch, sightOfTime.posX, sightOfTime.posY);
    }

    /**
     * Inverse of getVideoPlayCurrentPosition. With a cut from 3000 to 7000, timeline 4000 maps to
     * 8000 and 2000 stays 2000; with a trim start of 2000, timeline 1500 maps to 3500.
     */
    private int convToMoviePosition(int milliSecondInTimeline) {
        if (movie == null) {
            return 0;
        }
        int timeLinePos;
        if (isCutVideo()) {
            if (milliSecondInTimeline > movie.getCutStartPosition()) {
                timeLinePos = milliSecondInTimeline + (movie.getCutEndPosition() - movie.getCutStartPosition());
            } else {
                timeLinePos = milliSecondInTimeline;
            }
        } else {
            timeLinePos = milliSecondInTimeline + movie.getStartPosition();
            if (timeLinePos < 0) {
                timeLinePos = 0;
            }
        }
        return timeLinePos;
    }

    /**
     * A dialog that is already showing is left alone; hideProgressDialog drops the instance, so
     * the next call creates a new one.
     */
    public void showProgressDialog() {
        LOG.d("showProgressDialog()");
        if (isShowProgressDialog()) {
            LOG.d("showProgressDialog() already showing");
            return;
        }

        if (null == mProgressDialog) {
            mProgressDialog = new SeamlessProgressDialog(this);
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Dismisses if showing and always drops the instance.
     */
    public void hideProgressDialog() {
        LOG.d("hideProgressDialog()");
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    public boolean isShowProgressDialog() {
        return null != mProgressDialog && mProgressDialog.isShowing();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Skipped while finishing. Without a listener, OK seeks to 0 and starts playback.
     */
    private void showOkDialog(int messageStringRes, DialogInterface.OnClickListener listener) {
        if (isFinishing()) {
            return;
        }
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    seekTo(0);
                    doPlay(false);
                }
            };
        }

        new AlertDialog.Builder(this)
                .setMessage(getString(messageStringRes))
                .setCancelable(false)
                .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), listener)
                .create()
                .show();
    }

    /**
     * Counts as mute only without BGM and with the movie's sound set to MUTE.
     */
    private boolean isMute(BgmType bgmType) {
        MovieEquirectangular movie = getMovie();
        if (movie == null) {
            return false;
        }

        MovieEquirectangular.SoundType soundType = movie.getSoundSourceType();

        return ((BgmType.NONE == bgmType) && (soundType == MovieEquirectangular.SoundType.MUTE));
    }

    /**
     * UTC keeps the time zone offset out of the millisecond value.
     */
    private void setTimeForTextView(TextView textView, int time) {
        if (textView == null) {
            return;
        }

        mSimpleTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        textView.setText(mSimpleTimeFormatter.format(time));
    }

    /**
     * INVISIBLE keeps the views' layout space, so showing them again does not move other views.
     */
    public void visibleHeaderView(boolean visible) {
        View headerView = findViewById(R.id.edit_header);
        View snapshotButton = findViewById(R.id.snapshot_button);
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
            snapshotButton.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
            snapshotButton.setVisibility(View.INVISIBLE);
        }
    }

    public void visiblePreviewHeaderView(boolean visible) {
        View previewHeaderView = findViewById(R.id.preview_header_title);
        if (visible) {
            previewHeaderView.setVisibility(View.VISIBLE);
        } else {
            previewHeaderView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleShareHeaderView(boolean visible) {
        View shareTitleView = findViewById(R.id.share_header_title);
        if (visible) {
            shareTitleView.setVisibility(View.VISIBLE);
        } else {
            shareTitleView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleVideoHeaderView(boolean visible) {
        View headerView = findViewById(R.id.video_header);
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleVideoTelopBackGround(boolean visible) {
        ImageView backgorundView = (ImageView) findViewById(R.id.video_background_image);
        if (visible) {
            backgorundView.setVisibility(View.VISIBLE);
        } else {
            backgorundView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleTextInputHeaderView(boolean visible) {
        View headerView = findViewById(R.id.text_input_header);
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In the preview state only its title is hidden; in other states the header and snapshot
     * button become invisible and the seek frame GONE, and the menu slides out in every case.
     */
    private void hideHeaderAndFooter() {
        if (getState() instanceof PreviewEditState) {
            visiblePreviewHeaderView(false);
        } else {
            visibleHeaderView(false);
            mPlaySeekFrame.setVisibility(View.GONE);
        }
        hideMenuBar(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The seek frame is shown again in every state except TrimEditState.
     */
    private void showHeaderAndFooter() {
        if (getState() instanceof PreviewEditState) {
            visiblePreviewHeaderView(true);
        } else {
            visibleHeaderView(true);
        }

        if (getState() instanceof ProjectionEditState) {
            Projection.ProjectionType projectionType = getProjection();
            if (!Projection.ProjectionType.MIRROR_BALL.equals(projectionType)) {
                Projection.ProjectionType.EQUIRECTANGULAR.equals(projectionType);
            }
        }

        if (!(getState() instanceof TrimEditState)) {
            mPlaySeekFrame.setVisibility(View.VISIBLE);
        }

        showMenuBar(null);
    }

    /**
     * Slides the menu up from its own height; it becomes visible when the animation starts. If it
     * is already visible, the listener gets start and end at once with a null animation.
     */
    @Override
    public void showMenuBar(final Animation.AnimationListener listener) {
        if (mMenuContainer.getVisibility() != View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(
                    0, 0, mMenuContainer.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(mMenuAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mMenuContainer.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                }
            });
            mMenuContainer.startAnimation(animation);
        } else if (listener != null) {
            listener.onAnimationStart(null);
            listener.onAnimationEnd(null);
        }
    }

    /**
     * Slides the menu down by its height and sets it GONE only when the animation ends; an already
     * hidden menu gets the immediate null callbacks.
     */
    @Override
    public void hideMenuBar(final Animation.AnimationListener listener) {
        if (mMenuContainer.getVisibility() == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(
                    0, 0, 0, mMenuContainer.getHeight());
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(mMenuAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMenuContainer.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }

                }
            });
            mMenuContainer.startAnimation(animation);
        } else if (listener != null) {
            listener.onAnimationStart(null);
            listener.onAnimationEnd(null);
        }
    }

    @Override
    public boolean isShowMenuBar() {
        return mMenuContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Toggles based on the menu's current visibility.
     */
    @Override
    public void showOrHideMenuBar(final Animation.AnimationListener listener) {
        if (isShowMenuBar()) {
            hideMenuBar(listener);
        } else {
            showMenuBar(listener);
        }
    }

    public int getMenuWidth() {
        return mMenuWidth;
    }

    /**
     * change layout for seek bar and editing areas
     *
     * @param orientation rotate orientation
     */
    public void changeSeekMenuLayout(int orientation) {

        // Moves the seek frame, menu and play button for the given orientation. Preview, share,
        // both video crop states and the full-screen caption state reset to the portrait layout
        // and return without calling changeCorner.
        EditState state = getState();
        RelativeLayout playFrame = (RelativeLayout) findViewById(R.id.movie_seek_frame);
        LinearLayout menuFrame = (LinearLayout) findViewById(R.id.edit_effect_menu);
        View bottomView = findViewById(R.id.seek_bottom_view);
        SeekBar seekBar = (SeekBar) findViewById(R.id.movie_seek);
        if (state instanceof PreviewEditState ||
                state instanceof ShareEditState ||
                state instanceof VideoCropManualEditState ||
                state instanceof VideoCropSemiAutoEditState ||
                state instanceof VideoTelopFullScreenEditState) {
            playFrame.setTranslationY(0);
            seekBar.setScaleX(1);
            seekBar.setScaleY(1);
            menuFrame.setTranslationY(0);
            bottomView.setVisibility(View.VISIBLE);
            mPlayPauseImageView.setTranslationY(0);
            mPlayPauseImageView.setTranslationX(0);
            return;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // shift down
            int height = menuFrame.getHeight();
            // A state implementing ViewOrientation can supply the height instead of the menu's
            // measured one.
            if (state instanceof EditState.ViewOrientation) {
                height = (int) ((EditState.ViewOrientation) state).getViewHeight(this, orientation);
            }
            // Offsets are in dp rounded to pixels; at density 3 the seek frame sits 30 px less far
            // down, the menu rises 114 px, and the play button moves 69 px down and 15 px left.
            final float scale = getResources().getDisplayMetrics().density;
            int shiftDown = (int) (10 * scale + 0.5f);
            playFrame.setTranslationY(height - shiftDown);
            seekBar.setScaleX((float) 0.9);
            seekBar.setScaleY((float) 0.9);
            int shiftUp = (int) (38 * scale + 0.5f);
            menuFrame.setTranslationY(-shiftUp);
            bottomView.setVisibility(View.INVISIBLE);

            int playPauseDown = (int) (23 * scale + 0.5f);
            mPlayPauseImageView.setTranslationY(playPauseDown);
            int playPauseShift = (int) (5 * scale + 0.5f);
            mPlayPauseImageView.setTranslationX(-playPauseShift);
            mPlayPauseImageView.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // shift up
            playFrame.setTranslationY(0);
            seekBar.setScaleX(1);
            seekBar.setScaleY(1);
            menuFrame.setTranslationY(0);
            bottomView.setVisibility(View.VISIBLE);
            mPlayPauseImageView.setTranslationY(0);
            mPlayPauseImageView.setTranslationX(0);
        }
        // Other states finish with their own corner layout for the orientation.
        if (state instanceof EditState.ViewOrientation) {
            ((EditState.ViewOrientation) state).changeCorner(this, orientation);
        }
    }

    /**
     * Applies changeSeekMenuLayout once after the first layout pass, when view heights are known,
     * and then removes the listener.
     */
    public void firstChangeSeekMenuLayout() {
        // for first time after launch
        final View view = findViewById(R.id.activity_main);
        if (view != null) {
            ViewTreeObserver.OnGlobalLayoutListener layoutListener
                    = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    runOnUiThread(() -> {
                        Resources resources = getResources();
                        Configuration configuration = resources.getConfiguration();
                        changeSeekMenuLayout(configuration.orientation);
                    });
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Restores the container to full size with no scale or offset and constraints on all four
     * sides.
     */
    public void expandViewSize() {
        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        videoMainContainer.setScaleY(1);
        videoMainContainer.setScaleX(1);
        videoMainContainer.setTranslationY(0);
        ConstraintLayout.LayoutParams vmcl = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        vmcl.startToStart = ConstraintSet.PARENT_ID;
        vmcl.topToTop = ConstraintSet.PARENT_ID;
        vmcl.endToEnd = ConstraintSet.PARENT_ID;
        vmcl.bottomToBottom = ConstraintSet.PARENT_ID;
        videoMainContainer.setLayoutParams(vmcl);
    }

    /**
     * Content saved as portrait goes to shrinkPortrait; otherwise it is scaled so the saved width
     * fills 95 % of the short side, e.g. 1080 * 0.95 / 1920 ≈ 0.534, before shrinkRootView
     * positions it.
     */
    public void shrinkViewSize(int menuWidth, int menuHeight) {
        if (isPortrait()) {
            shrinkPortrait(menuWidth, menuHeight);
        } else {
            FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
            float scaleDown = mDisplayShort * 0.95f / saveWidth;
            videoMainContainer.setScaleY(scaleDown);
            videoMainContainer.setScaleX(scaleDown);
            shrinkRootView(menuHeight, scaleDown);
        }
    }

    /**
     * Scales the container so the long side minus the menu height and width fits: with a 2000 px
     * long side, a 400 px menu height and a 200 px menu width the scale is 1400 / 2000 = 0.7. The
     * container is then moved up by half the shrunk amount and down by the menu width, -(600 / 2)
     * + 200 = -100 px. shiftUp is 0 dp.
     */
    private void shrinkPortrait(int menuWidth, int menuHeight) {
        final float scale = getResources().getDisplayMetrics().density;
        int shiftUp = (int) (0 * scale + 0.5f);
        int scaleWidth = mDisplayLong - menuHeight - menuWidth - shiftUp;
        float scaleDown = (float) ((float) scaleWidth / mDisplayLong);

        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        videoMainContainer.setScaleY(scaleDown);
        videoMainContainer.setScaleX(scaleDown);
        // The layout size is set 1 px below the menu width and the long side.
        videoMainContainer.getLayoutParams().width = mMenuWidth - 1;
        videoMainContainer.getLayoutParams().height = mDisplayLong - 1;
        videoMainContainer.requestLayout();

        float distanceY = mDisplayLong - (mDisplayLong * scaleDown);
        videoMainContainer.setTranslationY(-distanceY / 2 + menuWidth);
    }

    /**
     * Orders the saved size so the first value is the longer side, then positions the container
     * for the share layout; isShrinkRootView is set the first time.
     */
    private void shrinkRootView(int menuHeight, float scaleDownRatio) {
        int goodWidth;
        int goodHeight;
        if (saveWidth > saveHeight) {
            goodWidth = saveWidth;
            goodHeight = saveHeight;
        } else {
            goodWidth = saveHeight;
            goodHeight = saveWidth;
        }

        if (!isShrinkRootView) {
            isShrinkRootView = true;
            adjustVideoMainContainerForShare(goodWidth, goodHeight, menuHeight, scaleDownRatio);
        } else {
            adjustVideoMainContainerForShare(goodWidth, goodHeight, menuHeight, scaleDownRatio);
        }
    }

    /**
     * Saves the current params for resetVideoMainContainer, then gives the container a fixed size
     * centred on the parent.
     */
    private void adjustVideoMainContainer(int width, int height) {
        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        mPreviewParams = videoMainContainer.getLayoutParams();
        ConstraintLayout.LayoutParams vmcl
                = new ConstraintLayout.LayoutParams(width, height);
        vmcl.startToStart = ConstraintSet.PARENT_ID;
        vmcl.topToTop = ConstraintSet.PARENT_ID;
        vmcl.endToEnd = ConstraintSet.PARENT_ID;
        vmcl.bottomToBottom = ConstraintSet.PARENT_ID;
        videoMainContainer.setLayoutParams(vmcl);
    }

    /**
     * Keeps the first saved params so repeated calls can still restore the original. The container
     * is centred horizontally and given a top margin: a height of 1080 at scale 0.5 gives 540
     * scaled and a margin of 270 + 270 = 540, so with a 2000 px long side and a 400 px menu the
     * top margin is 1600 / 2 - 540 = 260.
     */
    private void adjustVideoMainContainerForShare(int width, int height, int menuHeight, float scaleDownRatio) {
        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        if (mPreviewParams == null) {
            mPreviewParams = videoMainContainer.getLayoutParams();
        }

        ConstraintLayout.LayoutParams vmcl
                = new ConstraintLayout.LayoutParams(width, height);

        int scaleHeight = (int) (height * scaleDownRatio);
        int scaleDownMargin = (height - scaleHeight) / 2 + scaleHeight / 2;
        vmcl.topMargin = (mDisplayLong - menuHeight) / 2 - scaleDownMargin;
        vmcl.startToStart = ConstraintSet.PARENT_ID;
        vmcl.topToTop = ConstraintSet.PARENT_ID;
        vmcl.endToEnd = ConstraintSet.PARENT_ID;

        videoMainContainer.setLayoutParams(vmcl);
    }

    /**
     * call when exit Share Panel from Share Panel
     */
    public void backShareToPreview() {
        // Undoes the share layout on the UI thread and recomputes the container for the saved
        // size; without a shrunk layout nothing happens.
        if (isShrinkRootView) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isShrinkRootView = false;
                    resetVideoMainContainer();
                    changeConteinerViewSize();
                }
            });
        }
    }

    /**
     * The params are dropped after use, so a second call does nothing.
     */
    private void resetVideoMainContainer() {
        FrameLayout videoMainContainer
                = (FrameLayout) findViewById(R.id.video_main_container);
        if (videoMainContainer != null && mPreviewParams != null) {
            videoMainContainer.setLayoutParams(mPreviewParams);
            mPreviewParams = null;
        }
    }

    /**
     * save video size
     */
    public void saveViewRatio() {
        // Saved values are stored in the entry by saveEditInfoImpl and decide isPortrait and the
        // container scaling.
        View videoMainContainer = findViewById(R.id.video_main_container);
        saveWidth = videoMainContainer.getWidth();
        saveHeight = videoMainContainer.getHeight();
    } // 保存時のheight

    /**
     * Forgets the saved size, undoes a shrunk layout and a landscape layout, and reloads the wipe
     * position after the latter.
     */
    public void resetViewRatio() {
        saveHeight = -1;
        saveWidth = -1;
        if (isShrinkRootView) {
            isShrinkRootView = false;
            resetVideoMainContainer();
            expandViewSize();
        }
        if (isLandscapeRootView) {
            isLandscapeRootView = false;
            FrameLayout layout = findViewById(R.id.video_main_container);
            ConstraintLayout.LayoutParams constraintlayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            constraintlayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.topToTop =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.endToEnd =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.bottomToBottom =ConstraintLayout.LayoutParams.PARENT_ID;
            layout.setLayoutParams(constraintlayoutParams);
            reloadWipeView();
        }
    }

    /**
     * 縮小表示と拡大表示
     */
    public void changeConteinerViewSize() {

        float scale;
        boolean isVertical = isPortrait();

        // Three cases by device orientation and saved content orientation: portrait device with
        // landscape content, landscape device with portrait content, and the rest, which undoes
        // whichever layout was applied.
        Configuration configuration = getResources().getConfiguration();
        FrameLayout layout = findViewById(R.id.video_main_container);
        ConstraintLayout.LayoutParams constraintlayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        if ((configuration.orientation == Configuration.ORIENTATION_PORTRAIT) && (!isVertical)) {
            // 縦画面で横向きの編集データを表示する場合
            if (!isShrinkRootView) {
                isShrinkRootView = true;
                // The container takes the landscape size, longer side first, once; then it is
                // scaled by the shorter saved side over the long display side, e.g. 1080 / 2340 ≈
                // 0.46.
                int adjustWidth = (saveWidth <= saveHeight) ? saveHeight : saveWidth;
                int adjustHeight = (saveWidth <= saveHeight) ? saveWidth : saveHeight;
                adjustVideoMainContainer(adjustWidth, adjustHeight);
            }
            int shrinkLength = (saveWidth <= saveHeight) ? saveWidth : saveHeight;
            scale = (float) shrinkLength / (float) mDisplayLong;
            layout.setScaleY(scale);
            layout.setScaleX(scale);
        } else if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) && (isVertical)) {
            // 横画面で縦向きの編集データを表示する場合
            isLandscapeRootView = true;
            // The container gets the saved portrait size and is scaled so its height fits the
            // short display side: 1080 / 1920 = 0.5625 for a 1080 x 1920 save on a 1080 px short
            // side.
            constraintlayoutParams.width = saveWidth;
            constraintlayoutParams.height = saveHeight;
            scale = (float) mDisplayShort / (float) saveHeight;
            layout.setScaleY(scale);
            layout.setScaleX(scale);
            constraintlayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.endToEnd =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.topToTop =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.bottomToBottom =ConstraintLayout.LayoutParams.PARENT_ID;
            reloadWipeView();
            layout.setLayoutParams(constraintlayoutParams);
        } else {
            // Undo for matching orientations; a landscape layout outside the share state also
            // expands to full size, and the wipe is reloaded after the layout change.
            if (isShrinkRootView) {
                isShrinkRootView = false;
                expandViewSize();
                resetVideoMainContainer();
            }
            if (isLandscapeRootView) {
                isLandscapeRootView = false;
                layout.setLayoutParams(constraintlayoutParams);
                if (!(getState() instanceof ShareEditState)) {
                    expandViewSize();
                }
                reloadWipeView();
            }
        }
    }

    /**
     * Reapplies the wipe rect after 100 ms. Runs alternate: the first captures the renderer's
     * current rect and applies it, the next applies that stored rect and clears it, so a pair of
     * calls restores the rect captured by the first. Nothing happens without a wipe.
     */
    private void reloadWipeView() {
        WipeType wipeType = getWipeType();
        // 比較部分のビューの位置復元
        if ((wipeType != null) && (wipeType != WipeType.NONE)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rect rect;
                    if (mWipeViewRect != null) {
                        rect = mWipeViewRect;
                        mWipeViewRect = null;
                    } else {
                        mWipeViewRect = getWipeRect();
                        rect = mWipeViewRect;
                    }

                    setWipeRect(new RectF(rect));
                }
            }, 100);
        }
    }

    /**
     * Restarts this activity with its intent, dropping in-memory edits, and clears the edited
     * flag.
     */
    public void clearEditState() {
        revertEditInfo();
        Editor.getEditor().setEdited(false);
    }

    public void onBackPreviewSettings(boolean isRevert) {
        if (isRevert) {
            clearEditState();
        }
        // Caption undo history is cleared whenever the preview is entered again, reverted or not.
        TelopEditHistoryStack.getInstance().clear();
        setGestureEnabled(true);
        setSingleTapEnabled(false);
        setPositionSeekerVisibility(false);
        visibleHeaderView(false);
        visiblePreviewHeaderView(true);
        setState(PreviewEditState.getInstance());
    }

    public void stopFling() {
        LOG.i("stopFling()");
        if (renderer != null) {
            renderer.stopFling();
        }
    }

    /**
     * Saving always starts with a thumbnail; the entry itself is written once the thumbnail is
     * ready.
     */
    public void saveEditInfo(Uri movieUri) {
        saveThumbnail(movieUri);
    }

    /**
     * SneakyThrows lets checked exceptions from the retriever pass out unchecked. With an output
     * uri the thumbnail is a frame of that file; without one it is a capture of the rendered view,
     * which arrives asynchronously and saves from the capture callback.
     */
    @SneakyThrows
    private void saveThumbnail(Uri movieUri) {
        Bitmap bitmap = null;
        if (renderer != null) {
            // Seeks to the start first, so the rendered capture shows position 0.
            seekTo(0);
            if (movieUri != null) {
                // 編集中動画のムービーリソースからサムネイルを読み込む
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(this, movieUri);
                int videoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int videoWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int screenLength = Resources.getSystem().getDisplayMetrics().widthPixels;
                // The sample factor is the smaller of the rounded height and width ratios to the
                // screen width: a 3840 x 1920 video on a 1080 px screen gives round(1.78) = 2 and
                // round(3.56) = 4, so factor 2 and a square thumbnail of 2160 px.
                int factor = 1;
                if (videoHeight > screenLength || videoWidth > screenLength) {
                    int inSampleSizeY = Math.round((float) videoHeight / (float) screenLength);
                    int inSampleSizeX = Math.round((float) videoWidth / (float) screenLength);
                    factor = Math.max(1, (inSampleSizeY < inSampleSizeX) ? inSampleSizeY : inSampleSizeX);
                }

                bitmap = mmr.getFrameAtTime();
                mmr.release();

                screenLength = screenLength * factor;
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenLength, screenLength);
                saveEditInfoImpl(movieUri, bitmap);
                bitmap.recycle();
            } else {
                // The capture listener stays set after this; a later capture, such as
                // saveCaptureCurrentFrame, replaces it.
                renderer.setCaptureListener(new PrimeRenderer.CaptureListener() {
                    @Override
                    public void captureStarted(int id) {
                        // 何もしない
                    }

                    @Override
                    public void captureCompleted(Bitmap b, int id) {
                        int screenLength = Resources.getSystem().getDisplayMetrics().widthPixels;
                        int w = b.getWidth();
                        int h = b.getHeight();
                        // 画面幅に収まるように縮小する
                        double scale = 1.0;
                        // The longer side is scaled to the screen width: a 1920 x 1080 capture
                        // with a 1080 px screen becomes 1080 x 607.
                        if (w >= h && w > screenLength) {
                            scale = (double) screenLength / w;
                        } else if (w < h && h > screenLength) {
                            scale = (double) screenLength / h;
                        }
                        Bitmap temp = b;
                        if (scale != 1.0) {
                            temp = Bitmap.createScaledBitmap(b, (int) (w * scale), (int) (h * scale), true);
                            b.recycle();
                        }

                        saveEditInfoImpl(movieUri, temp);
                        temp.recycle();
                        getHandler().postDelayed(() -> hideProgressDialog(), 500);
                    }
                });
                showProgressDialog();
                renderer.capture(true, 0, 0);
            }
        }
    }

    private void saveEditInfoImpl(Uri movieUri, Bitmap thumbnail) {
        // 保存時はMediaEditEntryを必ず生成する
        if (mEditEntry == null) {
            // Saving always needs an entry; creating one marks the result as added, while saving
            // an entry that existed marks it as updated.
            mEditEntry = new MediaEditEntry();
            mIsEditEntryAdded = true;
        } else if (!mIsEditEntryAdded) {
            mIsEditEntryUpdated = true;
        }

        mEditEntry.mediaType = MediaType.Video;
        mEditEntry.updatedAt = new Date();
        // The duration recorded by writeVideo wins; otherwise the movie's play duration is used
        // when positive, else the previous value stays.
        if (mRecordingVideoDuration > 0) {
            // 録画時間がある場合はそれをセットする
            mEditEntry.duration = mRecordingVideoDuration;
        } else if (movie != null) {
            int duration = movie.getPlayDuration();
            if (duration > 0) {
                mEditEntry.duration = duration;
            }
        }

        LOG.d("saving edit data...");
        Context context = getApplicationContext();
        Editor editor = Editor.getEditor();
        MediaEditEntryData entryData = new MediaEditEntryData();

        // The filter comes from the renderer but the projection from the Editor.
        entryData.filterTypeVideo = getFilterType();
        entryData.projectionType = editor.getProjectionType();
        // レンダラーがある場合は視点情報とワイプ情報を記録する
        if (renderer != null) {
            SightPosition sight = renderer.getSight(0);
            entryData.initYaw = sight.getYaw();
            entryData.initPitch = sight.getPitch();
            entryData.initAngle = sight.getAngle();
            entryData.initPosX = sight.getPosX();
            entryData.initPosY = sight.getPosY();

            // Wipe type and rect are stored only when the renderer reports a type.
            WipeType wipeType = getWipeType();
            if (wipeType != null) {
                entryData.wipeType = wipeType;
                entryData.wipeRect = getWipeRect();
            }
            SightPosition sight2 = renderer.getSight(1);
            if (sight2 != null) {
                entryData.initYaw2 = sight2.getYaw();
                entryData.initPitch2 = sight2.getPitch();
                entryData.initAngle2 = sight2.getAngle();
                entryData.initPosX2 = sight2.getPosX();
                entryData.initPosY2 = sight2.getPosY();
            }

            entryData.transformRotation = renderer.getTransformRotation();
        }

        // Bg背景色
        entryData.backgroundType = getBackgroundType();
        // Background, trimming, image correction and BGM are copied from the Editor and this
        // activity as they are now.
        entryData.backgroundColor = getBackgroundColor();
        entryData.trimmingOriginalOrientation = editor.getTrimmingOriginalOrientation();
        entryData.trimmingOrientation = editor.getTrimmingOrientation();

        // トリミング
        entryData.trimmingRect = editor.getTrimmingRect();
        entryData.trimmingType = editor.getTrimmingType();

        // 画像補正
        entryData.imageCorrectionItems = editor.getImageCorrectionItems();

        // bgm情報
        entryData.bgmType = getBgmType();
        entryData.bgmStartTime = getBgmStartTime();
        Bgm bgm = getBgm();
        if (bgm != null) {
            entryData.bgmId = bgm.id;
            entryData.bgmArtist = bgm.artist;
            entryData.bgmTitle = bgm.title;
        }

        // 動画の開始・終了位置
        if (movie != null) {
            // Edit start and end are the cut bounds in cut mode and the trim bounds otherwise,
            // paired with the trim type so restoreEditInfo can tell them apart.
            entryData.startPositionMsec = getVideoEditStart();
            entryData.endPositionMsec = getVideoEditEnd();
            entryData.videoTrimType = editor.getVideoTrimType();
        }

        // -1 values mean no container size was saved.
        entryData.saveWidth = saveWidth;
        entryData.saveHeight = saveHeight;

        mEditEntry.editData = entryData;
        LOG.d("entryData JSON = " + entryData.getEditInfo(this).toString());

        // 編集情報を保存したらisEditedをfalseにする
        editor.setEdited(false);

        // With an output uri this is the export path: old files are deleted, the thumbnail and
        // exported path are stored, the entry is saved, and the screen switches to previewing the
        // exported file. Without one it is a temporary save of the edit on the original file.
        if (movieUri != null) {
            // エクスポートが実行されたときの処理
            try {
                // Deleting all files first leaves only the new thumbnail and the exported file
                // referenced by the entry.
                mEditEntry.deleteAllFile(getApplicationContext());
                mEditEntry.saveThumbFile(this, thumbnail);
                // The entry now counts as exported, so isMediaExported becomes true for the rest
                // of this activity.
                mEditEntry.exportedFilePath = UriUtil.getPath(this, movieUri);
                if (mEditEntry.editData != null) {
                    mEditEntry.editData.teropList = getTelopList();
                }
                MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(context);
                dbAdapter.save(mEditEntry);
                EditState state = getState();
                if (state instanceof ShareEditState) {
                    ShareEditState shareEditState = (ShareEditState) state;
                    shareEditState.reloadShareList();
                    shareEditState.setMenuGlobalLayoutListener();
                    shareEditState.setTempSaveVisible(!isMediaExported());
                }
                // Exportしたファイルを編集ファイルにしておく
                mMovieUri = movieUri;
                // setupPreview replaces the GL preview with a MediaPlayer preview of the exported
                // file.
                if (mEditEntry.editData != null) {
                    runOnUiThread(() -> {
                       setupPreview(false);
                    });
                }

                editor.setEdited(false);
            } catch (IOException e) {
                e.printStackTrace();
                LOG.e("export failed");
            }
            return;
        }

        // A temporary save copies the original file once, keeps a copied music file only for
        // MYMUSIC and removes it otherwise; an exported entry keeps its files.
        try {
            if (!mEditEntry.isExported()) {
                // エクスポートしたファイルでない時の場合
                if ((mMovieUri != null) && (mEditEntry.origFilePath == null)) {
                    // 元ファイルが未保存なら保存する
                    mEditEntry.saveOrigFile(context, mMovieUri);
                }
                if ((mBgm != null) && (mBgmType == BgmType.MYMUSIC) && mBgm.uri != null) {
                    mEditEntry.saveMusicFile(context, mBgm.uri);
                } else {
                    // マイミュージック以外の場合はファイルを消す
                    mEditEntry.removeMusicFile(context);
                }
            }

            // The thumbnail and caption list are refreshed on every save, then the user is told
            // the edit was saved.
            mEditEntry.saveThumbFile(this, thumbnail);
            MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(context);
            if (mEditEntry.editData != null) {
                mEditEntry.editData.teropList = getTelopList();
            }
            dbAdapter.save(mEditEntry);
            runOnUiThread(() -> showSaveTemporallyDialog(mEditEntry.uuid));
            // 編集情報を保存したらisEditedをfalseにする
            editor.setEdited(false);
            LOG.d("saveEditInfo done.");
        } catch (IOException e) {
            e.printStackTrace();
            LOG.e("saving editEntry failed uuid = " + mEditEntry.uuid + " mMovieUri = " + mMovieUri);
        }
    }

    private void restoreEditInfoToGlView() {
        if (mEditEntry == null) {
            return;
        }
        if (mEditEntry.editData == null) {
            return;
        }

        LOG.i("restoreEditInfoToGlView done.");
    }

    /**
     * Restores a saved edit into the movie, Editor and renderer: BGM first, then the Editor's
     * initial memento, viewpoints, wipe, captions and rotation, background, trimming frame, saved
     * size and trim or cut range, and finally image correction.
     */
    private void restoreEditInfo() {
        if (mEditEntry == null) {
            return;
        }
        MediaEditEntryData entryData = mEditEntry.editData;
        if (entryData == null) {
            return;
        }

        LOG.d("restoring edit data...");
        Editor editor = Editor.getEditor();
        // Bgmを復元
        Bgm bgm = null;
        // Sample BGM is rebuilt from the stored sample id; MYMUSIC needs the copied music file,
        // and its Bgm is created with id 0.
        if (entryData.bgmType == BgmType.SAMPLE) {
            BgmVO bgmVO = getSampleBgmVO(entryData.bgmId);
            if (bgmVO != null) {
                bgm = bgmVO.bgm;
            }
        } else if ((entryData.bgmType == BgmType.MYMUSIC) && (mEditEntry.musicFilePath != null)) {
            Uri bgmUri = Uri.fromFile(new File(mEditEntry.musicFilePath));
            bgm = new Bgm(0, bgmUri, entryData.bgmTitle, entryData.bgmArtist);
        }

        // The BGM is set on the movie directly and flagged so onResume rebuilds the movie with it.
        if (bgm != null) {
            movie.setSoundSourceType(MovieEquirectangular.SoundType.BGM);
            try {
                movie.setSoundSource(bgm.uri, (int) entryData.bgmStartTime);
            } catch (IOException e) {
                e.printStackTrace();
                LOG.e("setSoundSource error");
            }
            mIsBgmRestored = true;
        }

        // プレビュー画面を元の状態で設定
        Memento memento = new Memento();
        // The memento becomes the Editor's initial state, so later reverts return to the saved
        // edit rather than to an empty one.
        memento.setEditableReference(this);
        memento.setFromMediaEditEntryData(mEditEntry.editData, bgm);
        editor.clearToInitMemento(memento);
        editor.invalidateForInitMemento();

        // 編集情報を復元
        if (entryData != null) {
            // 視点情報を復元
            if (renderer != null) {
                // Both views get their saved viewpoints, view 1 too, even when no wipe is shown.
                renderer.updateSight(0, entryData.initYaw, entryData.initPitch, entryData.initAngle, entryData.initPosX, entryData.initPosY);
                renderer.updateSight(1, entryData.initYaw2, entryData.initPitch2, entryData.initAngle2, entryData.initPosX2, entryData.initPosY2);

                // ワイプの復元
                if (entryData.wipeType != null) {
                    setWipeType(entryData.wipeType);
                    if ((entryData.wipeType != WipeType.NONE) && (entryData.wipeRect != null)) {
                        setWipeRect(new RectF(entryData.wipeRect));
                    }
                }

                // テロップの復元用
                if (entryData.teropList != null && entryData.teropList.size() > 0) {
                    // Each caption's stamp is recalculated and redrawn to a bitmap, then the
                    // caption is added to this list and its model to the renderer, so both hold
                    // the same captions.
                    for (Telop telop : entryData.teropList) {
                        TextStamp textStamp = telop.getTextStamp();
                        // 座標変換再計算して取得
                        telop.updateTextStamp(textStamp);
                        Bitmap bitmap = TextDecorationView.createBitmap(textStamp);
                        addTelop(telop);
                        TelopModel model = telop.createTelopModel(bitmap);
                        telop.setTelopModel(model);
                        // Renderer側にもモデルを追加
                        renderer.addTelop(model);
                    }
                }

                // 回転情報復元
                if (entryData.transformRotation != null) {
                    renderer.setTransformRotation(entryData.transformRotation);
                }
            }

            // 背景色
            if (entryData.backgroundType == Projection.BackgroundType.COLOR) {
                // Unpacks the stored ARGB colour: 0xFF336699 gives red 0x33, green 0x66 and blue
                // 0x99, and alpha is forced to full.
                int red = (entryData.backgroundColor >> 16) & 0xFF;
                int green = (entryData.backgroundColor >> 8) & 0xFF;
                int blue = entryData.backgroundColor & 0xFF;
                setSphereBackgroundColor(red, green, blue);
            } else {
                setSphereBackgroundImage();
            }

            // トリミンググを復元
            if ((entryData.trimmingType != Trimming.TrimmingType.ORIGINAL) && (entryData.trimmingRect != null)) {
                // The restored frame is display only: touch and the centre handle are disabled.
                TrimmingFrameView sphereMainTrim = findViewById(R.id.sphere_main_trim);
                sphereMainTrim.setTrimmingEnabled(true);
                // タッチイベントは受け付けない
                sphereMainTrim.setTouchEventEnabled(false);
                sphereMainTrim.setCenterHandleEnabled(false);
                sphereMainTrim.setTrimming(entryData.trimmingType, entryData.trimmingOriginalOrientation, entryData.trimmingOrientation, entryData.trimmingRect);
            }

            // 画面サイズ
            if ((entryData.saveWidth >= 0) && (entryData.saveWidth >= 0)) {
                // The saved size is taken when the stored width is not negative.
                saveWidth = entryData.saveWidth;
                saveHeight = entryData.saveHeight;
            }

            // 動画のトリミング設定
            setMinMaxForSeekBar(entryData.startPositionMsec, entryData.endPositionMsec);
            // The movie gets the exact restored positions after the seek bar was ranged; a cut
            // uses the start and end as cut bounds, otherwise they are the trim start and end.
            if (movie != null) {
                if (entryData.videoTrimType == VideoTrimType.CUT) {
                    movie.setCutPosition(entryData.startPositionMsec, entryData.endPositionMsec);
                } else {
                    movie.setStartPosition(entryData.startPositionMsec);
                    movie.setEndPosition(entryData.endPositionMsec);
                }
            }
        }

        applyImageCorrectionItems();

        LOG.d("restoreEditInfo done.");
    }

    /**
     * Captures the rendered frame, crops it to the trimming rectangle when one is set, writes a
     * JPEG to the gallery's Screenshots folder, and plays a shrink effect with a toast. The
     * snapshot overlay with its spinner is shown at once, while the capture arrives later in the
     * callback.
     */
    private void saveCaptureCurrentFrame() {
        LOG.i("saveCaptureCurrentFrame");

        if (renderer == null) {
            return;
        }

        // キャプチャー後保存する

        renderer.setCaptureListener(new PrimeRenderer.CaptureListener() {
            @Override
            public void captureStarted(int id) {
                // 何もしない
            }

            @Override
            public void captureCompleted(final Bitmap bitmap, int id) {
                // リスナーを削除する
                renderer.setCaptureListener(null);
                // The listener removes itself so later captures do not save screenshots.
                Bitmap temp = bitmap;
                int message = R.string.share_finish_saving;

                // 枠を制限してキャプチャ
                Rect bitmapRect;
                // The trimming rectangle is clipped to the bitmap so the crop cannot reach past
                // its edges.
                if (getTrimmingType() != Trimming.TrimmingType.ORIGINAL) {
                    Rect trimmingRect = getTrimmingRect();
                    Rect limitRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // トリミング範囲をオリジナル画像内に制限
                    trimmingRect.intersect(limitRect);
                    bitmapRect = trimmingRect;
                    temp = Bitmap.createBitmap(bitmap, bitmapRect.left, bitmapRect.top, bitmapRect.width(), bitmapRect.height(), null, true);
                } else {
                    bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                }

                // The time-stamped name makes each screenshot a new gallery file.
                String fileName = String.format("ScreenShot_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()));
                File capture = FileUtil.getCacheTempFile(VideoEditMainActivity.this, fileName);
                try {
                    FileOutputStream fos = new FileOutputStream(capture);
                    // Quality 96 JPEG in a cache file; the temporary file is deleted after the
                    // gallery copy.
                    temp.compress(Bitmap.CompressFormat.JPEG, 96, fos);
                    fos.close();

                    FileUtil.saveGalleryFromLocalFile(VideoEditMainActivity.this, capture, capture.getName(), "Screenshots");
                    // 一時ファイル削除
                    capture.delete();
                } catch (FileNotFoundException e) {
                    // A file that cannot be opened reports failure and skips the animation; other
                    // IOExceptions keep the success message.
                    e.printStackTrace();
                    // 保存失敗メッセージ表示
                    message = R.string.failed;
                    temp = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // ビュー表示
                Bitmap finalTemp = temp;
                // The effect starts after 100 ms; with no image the overlay is just hidden.
                getHandler().postDelayed(() -> {
                    if (finalTemp == null) {
                        hideSnapshotView();
                    } else {
                        startSnapshotEffect(finalTemp, bitmapRect);
                    }
                }, 100);
                // The toast waits 1 s when the effect plays, and shows at once otherwise.
                int displayTime = 0;
                if (finalTemp != null) {
                    displayTime = 1000;
                }
                int finalMessage = message;
                getHandler().postDelayed(() -> {
                    Toast toast = Toast.makeText(getApplicationContext(), LocalizationUtil.getLocalizedResource(finalMessage), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }, displayTime);

            }
        });
        renderer.capture(true, 0, 0);

        showSnapshotView();
    }

    /**
     * Shows the overlay with its spinner and no image until the capture arrives.
     */
    private void showSnapshotView() {
        findViewById(R.id.snapshot_view).setVisibility(View.VISIBLE);
        findViewById(R.id.snapshot_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.snapshot_image).setVisibility(View.GONE);
    }

    /**
     * Callback for hint OK buttons and for the tutorial's close, with the hint type that was
     * shown.
     */
    public interface OnHintOKClickListener {
        public void onHintOKClickListener(HintView.HintType hintType);
    }

    private void hideSnapshotView() {
        // 表示領域の非表示
        findViewById(R.id.snapshot_view).setVisibility(View.GONE);
        findViewById(R.id.snapshot_progress).setVisibility(View.GONE);
        findViewById(R.id.snapshot_image).setVisibility(View.GONE);
    }

    /**
     * Shows the captured image where it was taken, then after 500 ms shrinks it over 500 ms to the
     * bottom-left corner at 20 % of the larger surface side, and hides the overlay 500 ms after
     * that. On a 1080 x 1920 surface the end box is 384 px, so a 1080 x 1920 image ends at 216 x
     * 384.
     */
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
        int endDimen = (int)(Math.max(glSurfaceView.getWidth(), glSurfaceView.getHeight()) * 0.2d);
        int endWidth = endDimen;
        int endHeight = (int)((double)endDimen * bmpHeight / bmpWidth);
        if (endHeight > endDimen) {
            endWidth = (int)((double)endDimen * bmpWidth / bmpHeight);
            endHeight = endDimen;
        }
        final int finalEndWidth = endWidth;
        final int finalEndHeight = endHeight;
        // The end top margin puts the shrunk image on the bottom edge; the left margin goes to 0.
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
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The value runs from 1 to 0, so size and margins are interpolated from the start
                // values to the end values.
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
        anim.setStartDelay(500);
        anim.start();
    }

    /**
     * Plain confirmation that the edit was saved temporarily; OK only closes it.
     */
    private void showSaveTemporallyDialog(String fileName) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
        builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.share_temp_saving)));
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

        // Sample ids are 1-based: id 1 is index 0. Ids outside both the title and resource arrays
        // return null.
        int i = (int) sampleId - 1;
        if (i < 0 || i >= max) {
            ta.recycle();
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.mipmap.bgm_icon_samplemusic);
        Uri uri;
        // With expansion files the music comes from the installed file list, otherwise from a raw
        // resource uri.
        if (getResources().getBoolean(R.bool.enable_obb)) {
            uri = Uri.fromFile((File) getObbInstaller().getMusicFileList().get(i));
        } else {
            uri = Uri.parse("android.resource://" + getPackageName() + "/" + ta.getResourceId(i, 0));
        }
        ta.recycle();

        BgmVO vo = new BgmVO(sampleId, uri, titles[i], null, bitmap);
        return vo;
    }

    /**
     * Restarts this screen with the given entry uuid, which onCreate reads from the
     * "MediaEditEntry" extra.
     */
    private void restartWithSavedMediaEntry(String serializedString) {
        Intent intent = new Intent(getApplicationContext(), VideoEditMainActivity.class);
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
            // Releases the renderer, background and movie, hides the GL view, and adds a
            // VideoSurfaceView to the container; the MediaPlayer is created once that surface
            // exists, in surfaceCreated.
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
        // This activity is the surface callback, so surfaceCreated and surfaceDestroyed own the
        // player's lifetime.
        mHolder = mVideoPreviewView.getHolder();
        mHolder.addCallback(this);

        FrameLayout fl = (FrameLayout) findViewById(R.id.video_main_container);
        fl.addView(mVideoPreviewView);

        hideProgressDialog();
    }

    /**
     * The player starts itself once prepared, looping from 0.
     */
    private void createNewPlayer() {
        LOG.i("createNewPlayer()");
        mMediaPlayer = new MediaPlayer();
        // A looping player that completes is seeked to 0 and started, and another start is posted
        // on the UI thread.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                if (mp.isLooping()) {
                    mp.seekTo(0);
                    mp.start();
                    mHandler.post(new InvokeMediaPlayerStartRunnable(mp));
                } else {
                    mp.seekTo(0);
                }
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mMediaPlayer.seekTo(0);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        });
    }

    /**
     * Builds and prepares the player for mMovieUri synchronously on the UI thread, then sizes the
     * view to the video so it keeps its aspect ratio. Failures are only logged and leave the
     * surface empty.
     */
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
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LOG.i("surfaceChanged()");
    }

    /**
     * The player is tied to the surface and released with it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LOG.i("surfaceDestroyed()");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Restarts the activity with the same intent, which discards in-memory edits and reloads the
     * saved entry.
     */
    public void revertEditInfo() {
        finish();
        startActivity(getIntent());
    }

    /**
     * Restarts with the flag to open the entry's original file. setFlags replaces any other intent
     * flags with FLAG_ACTIVITY_FORWARD_RESULT, so the result still reaches the first caller.
     * Without an entry it is a plain restart.
     */
    public void showOriginalMedia() {
        if (mEditEntry != null) {
            Intent intent = getIntent();
            intent.putExtra("MediaEditEntryShowOriginal", true);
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
        // Files and the database row are removed first; only when both succeed is the deletion
        // reported and the screen left.
        if (mEditEntry != null) {
            try {
                Context context = getApplicationContext();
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
        // Releases everything like onDestroy before going back; the render mode is switched to on
        // demand before the renderer is released.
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
        // The back navigation is posted so it runs after this release has returned.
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
        // Only exported media is copied: the source is copied to a random cache file, saved to the
        // gallery under the exporter's file name, and the cache file deleted even when saving
        // fails.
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
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }
    }

    /**
     * Starts recording a new viewpoint timeline for the current projection; doUpdate adds samples
     * while playing.
     */
    public void startVideoCrop() {
        mSightOfTimeSet = new SightOfTimeSet(getProjection(), false);
        mIsRecordingVideoCrop = true;
    }

    public void stopVideoCrop() {
        mIsRecordingVideoCrop = false;
    }

    /**
     * doUpdate applies stored samples while playing, unless recording is also on, which takes
     * priority.
     */
    public void playVideoCrop() {
        mIsPlayingVideoCrop = true;
    }

    /**
     * Drops the timeline and stops both recording and playback of it.
     */
    public void clearVideoCrop() {
        mSightOfTimeSet = null;
        mIsRecordingVideoCrop = false;
        mIsPlayingVideoCrop = false;
    }

    //region VideoCrop AddPoint
    public void setCropPointInit(){
        // Starts a point-edit session: recording and playback are off, and the timeline starts
        // with the current sights of both views.
        setCropPointEditing();
        mSightOfTimeSet = new SightOfTimeSet(getProjection(), false);
        LOG.d("setCropPointInit getVideoStartTime:" + getVideoStartTime() + ", getVideoEditStart:" + getVideoEditStart());
        mSightOfTimeSet.setInitSightOfTime(renderer.getSight(0),renderer.getSight(1));
    }

    /**
     * Stored points are applied during playback instead of recorded.
     */
    public void setCropPointPlayback(){
        mIsRecordingVideoCrop = false;
        mIsPlayingVideoCrop = true;
    }

    public void setCropPointEditing(){
        mIsRecordingVideoCrop = false;
        mIsPlayingVideoCrop = false;
    }

    /**
     * Requires a timeline set to exist.
     */
    public int getCropPointIndex(long position){
        return mSightOfTimeSet.getIndex(position);
    }
    //endregion

    public void setPoints(int startPoint, int endPoint) {
        // Values are stored as given; no range check.
        startPointForVideoCrop = startPoint;
        endPointForVideoCrop = endPoint;
    }

    public int[] getPoints() {
        return new int[]{startPointForVideoCrop, endPointForVideoCrop};
    }

    /**
     * Returns editing parameters when processing video.
     *
     * @return editing parameters dedicated to video processing
     */
    public Exporter.Parameters getExporterParams() {
        // Unlike onFinishEncode, these parameters use the edit bounds, so a cut is passed as its
        // cut start and end rather than as 0 and the full duration.
        BgmType bgmType = getBgmType();
        Uri uri = (getBgm() != null) ? getBgm().uri : null;
        ImageCorrectionItems imageCorrectionItems = Editor.getEditor().getImageCorrectionItems();
        // The times are scaled by 1000L for the exporter, so each product is computed as a long.
        // The movie field must be non-null here.
        Exporter.Parameters p = new Exporter.Parameters(mEditType, getVideoEditStart() * 1000L,
                getVideoEditEnd() * 1000L, getProjection(), getFilterType(),
                bgmType, uri, getBgmStartTime() * 1000L, isMute(bgmType),
                getBackgroundType(), getBackgroundColor(), null, 0, movie.isAudio360(),
                imageCorrectionItems, isCutVideo(), getDuration() * 1000L);
        return p;
    }

    /**
     * @return the URI of the original movie file, or null when editing a sphere
     */
    public Uri getOrgMovieUri() {
        if (mEditType != EditType.SPHERE) {
            return mMovieUri;
        }
        return null;
    }

    /**
     * Wipe methods act on renderer view 1; without a renderer they do nothing or return null.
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

    /**
     * An entry is exported once saveEditInfoImpl has stored an exported file for it.
     */
    public boolean isMediaExported() {
        return mEditEntry != null && mEditEntry.isExported();
    }

    /**
     * Square and unsaved sizes (-1, -1) both count as portrait.
     */
    public boolean isPortrait() {
        if (saveWidth <= saveHeight) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isShrinkRootView() {
        return isShrinkRootView;
    }

    /**
     * Current size of the container, used by the export when the layout is shrunk.
     */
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

    /**
     * Installer for the expansion file holding sample music.
     */
    private ObbInstaller getObbInstaller() {
        return ((CalnoTorApplication) getApplication()).getObbInstaller();
    }

    /**
     * Shows the hint overlay.
     */
    public void showHintView(int imageResId, int msgResId, int textViewId, int buttonTextResId, HintView.HintType hintType, OnHintOKClickListener onHintOKClickListener) {
        // The two public variants differ only in whether the how-to-use buttons are set up.
        showHintView(imageResId, msgResId, textViewId, buttonTextResId, hintType, false, onHintOKClickListener);
    }

    public void showHintViewWithHowtouse(int imageResId, int msgResId, int textViewId, int buttonTextResId, HintView.HintType hintType, OnHintOKClickListener onHintOKClickListener) {
        showHintView(imageResId, msgResId, textViewId, buttonTextResId, hintType, true, onHintOKClickListener);
    }

    /**
     * Locks the current orientation while a hint is shown and releases it in finishHintView. Both
     * OK buttons close the hint and report the hint type; the how-to-use buttons open the tutorial
     * instead.
     */
    private void showHintView(int imageResId, int msgResId, int textViewId, int buttonTextResId, HintView.HintType hintType, boolean has_howtouse, OnHintOKClickListener onHintOKClickListener) {
        final HintView hintView = (HintView) findViewById(R.id.hint_view);
        if (hintView == null) {
            return;
        }

        // Keep the current orientation while the hint is shown
        final Configuration config = getResources().getConfiguration();
        // Orientations other than portrait and landscape leave the requested orientation
        // unchanged.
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

    /**
     * A how-to-use tap shows the tutorial and closes the hint; the hint callback runs only when
     * the tutorial closes.
     */
    private void setupHowToUseBtn(
            View view, final HintView hintView, final HintView.HintType hintType, final OnHintOKClickListener onHintOKClickListener
    ) {
        if (view == null) return;

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHintTutorial(hintType, onHintOKClickListener);
                        finishHintView(hintView);
                    }
                }
        );


    }

    /**
     * Hides the hint and gives orientation control back to the sensor and system.
     */
    public void finishHintView(View hintView) {
        if (hintView == null) return;

        hintView.setVisibility(View.INVISIBLE);

        // Return the screen orientation to the system
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Closing the tutorial reports the hint as done; an error shows a message whose OK releases
     * and hides the tutorial view.
     */
    private void showHintTutorial(final HintView.HintType hintType, final OnHintOKClickListener onHintOKClickListener) {
        final HintTutorialView hintTutorialView = (HintTutorialView) findViewById(R.id.hint_tutorial_view);

        HintTutorialView.Listener listener = new HintTutorialView.Listener() {
            @Override
            public void onHintTutorialViewClose() {
                onHintOKClickListener.onHintOKClickListener(hintType);
            }

            @Override
            public void onHintTutorialViewError() {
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

	/**
	 * A destroyed activity reports no hint; otherwise the tutorial is checked before the hint
	 * view.
	 */
	public boolean isHintVisible() {
		if (isDestroyed()) {
			return false;
		} else {
			HintTutorialView hintTutorialView = (HintTutorialView) findViewById(R.id.hint_tutorial_view);
			if (hintTutorialView != null && hintTutorialView.getVisibility() == View.VISIBLE) {
				return true;
			}
			HintView hintView = (HintView) findViewById(R.id.hint_view);
			if (hintView == null) {
				return false;
			}
			return hintView.getVisibility() == View.VISIBLE;
		}
	}

	/**
	 * A missing view is ignored.
	 */
	public void setCenterCrossVisible(boolean visible) {
		View centerCrossView = findViewById(R.id.center_cross);
		if (centerCrossView != null) {
			centerCrossView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void draw() {
	}

	/**
	 * Exports the edited video off the UI thread and reports progress in a dialog. onPreExecute
	 * keeps the screen on, pauses GL rendering and shows the dialog; doInBackground builds the
	 * parameters and runs the Exporter; its listener callbacks feed progress; onPostExecute or
	 * onCancelled restore the screen and report the result.
	 */
	private class SaveVideoFileTask extends AsyncTask<Void, Integer, Void> implements Exporter.Listener {
		private long mStartTime;
		private Exporter mExporter;
		private ProgressDialog mDialog;
		private Uri mResultUri;

		static final int ESTIMATE_PERCENTAGE = 5;
		/**
		 * Progress budget out of 100: exporting fills 0 to 90, writing 90 to 99, and complete tops
		 * it up to 100.
		 */
		static final int PROGRESS_EXPORT = 90;
		static final int PROGRESS_WITE = 9;
		static final int PROGRESS_MAX = 100;

		/**
		 * PREPARING until the dialog shows, EXPORTING while frames are encoded, ANALYZING between
		 * export and write, during which progress is ignored, and WRITING until the end.
		 */
		private SaveState mSaveState;
		private int mPrevProgress;
		private Exporter.REASON_CODE mReason;

		/**
		 * isEncode2K is the checkbox choice from writeVideo; the reason starts as SUCCESS and only
		 * failed changes it.
		 */
		public SaveVideoFileTask(boolean isEncode2K) {
			mSaveState = SaveState.PREPARING;
			mPrevProgress = 0;
			mIsEncode2K = isEncode2K;
			mReason = Exporter.REASON_CODE.SUCCESS;
		}

		private boolean mIsEncode2K;

		@Override
		protected void onPreExecute() {
			// Start time of the export.
			mStartTime = System.currentTimeMillis();

			// Screen Off Inhibit
			VideoEditMainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// stop GL rendering thread
			getGLSurfaceView().onPause();

			// The dialog stays indeterminate until headComplete and cannot be dismissed by touch
			// or keys.
			mExporter = new Exporter();
			mDialog = new ProgressDialog(VideoEditMainActivity.this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setTitle(getString(LocalizationUtil.getLocalizedResource(R.string.video_in_saving)));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.setProgressNumberFormat(null);
			mDialog.setMax(PROGRESS_MAX);
			mDialog.setProgress(0);

			// Cancel button
			DialogInterface.OnClickListener list = new DialogInterface.OnClickListener() {
				// Cancel stops the exporter, closes the dialog and cancels the task, which leads
				// to onCancelled.
				public void onClick(DialogInterface dialog, int which) {
					LOG.d("***** onClick(cancel) called");
					if (mExporter != null) {
						mExporter.cancel();
					}
					mDialog.cancel();
					SaveVideoFileTask.this.cancel(true);
				}
			};
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), list);

			// don't cancel by back or search button
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			});

			mDialog.show();

			// From here progress updates are counted toward the export part.
			mSaveState = SaveState.EXPORTING;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// All values are read here, on the background thread, at export time.
			FilterType filterType = getFilterType();
			// Edit bounds go to the exporter in microseconds: 1500 ms becomes 1500000.
			long startTimeUs = getVideoEditStart() * 1000L;
			long endTimeUs = getVideoEditEnd() * 1000L;

			BgmType bgmType = getBgmType();
			Uri bgmUri = null;
			boolean isMute = false;
			long bgmStartTimeUs = 0;
			if (getBgm() != null) {
				bgmUri = getBgm().uri;
			}
			bgmStartTimeUs = getBgmStartTime() * 1000L;
			isMute = isMute(bgmType);

			Projection.ProjectionType projectType = getProjection();
			Projection.BackgroundType backgroundType = getBackgroundType();
			int backgroundColor = getBackgroundColor();
			Bitmap backgroundImage = getBackgroundImage();

			EditType editType = getEditType();
			ImageCorrectionItems corrections = Editor.getEditor().getImageCorrectionItems();

			// Stays null when the export throws, which onPostExecute reports as an error.
			Uri param = null;
			if (mEditType == EditType.CROP) {
				// CROP exports render the current view: its size is the display, or the container
				// when the layout is shrunk.
				Display display = getWindowManager().getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				int viewWidth = point.x;
				int viewHeight = point.y;
				if (isShrinkRootView) {
					Point rootPoint = getRootPoint();
					viewWidth = rootPoint.x;
					viewHeight = rootPoint.y;
				}

				// the shorter side of the exported video is 1080
				int exportWidth;
				int exportHeight;
				// The shorter side becomes 1080 and the other keeps the view's aspect ratio: a
				// 2340 x 1080 view exports at 2340 x 1080, and a 720 x 1280 view at 1080 x 1920.
				if (viewWidth > viewHeight) {
					exportHeight = 1080;
					exportWidth = (int) (1080 * ((double) viewWidth / viewHeight));
				} else {
					exportWidth = 1080;
					exportHeight = (int) (1080 * ((double) viewHeight / viewWidth));
				}

				// Bitrate is chosen from the export size and the Editor frame rate.
				int videoBitRate = Mp4Util.videoEncodeBitRate(exportWidth, exportHeight, (int) Editor.getEditor()
						.getFrameRate());
				boolean isSpatialAudio = movie.isAudio360();
				boolean isUseSpatialAudio = true;
				// Spatial audio is kept only when the source has it and neither BGM nor mute
				// replaces the sound.
				if (bgmUri != null || isMute) {
					isUseSpatialAudio = false;
				} else {
					isUseSpatialAudio = isSpatialAudio;
				}

				Exporter.Parameters exportParam = new Exporter.Parameters(editType, startTimeUs, endTimeUs, projectType,
						filterType, bgmType, bgmUri, bgmStartTimeUs, isMute, backgroundType, backgroundColor,
						backgroundImage, videoBitRate, isUseSpatialAudio, corrections, isCutVideo(),
						getDuration() * 1000L);
				Exporter.GLParameters[] glParameters = exportParam.getGlParameters();

				// The viewpoint timeline is told the renderer, screen and export heights so
				// recorded sights can be scaled for the export.
				if (mSightOfTimeSet != null && renderer != null) {
					mSightOfTimeSet.setVerticalHeight(renderer.getVerticalHeight());
					mSightOfTimeSet.setScreenHeight(viewHeight);
					mSightOfTimeSet.setExportHeight(exportHeight);
				}
				// Renderer view 0 parameters are generated for the full view height scaled to the
				// export height.
				int rendererIndex = 0;
				renderer.generateExportRendererParameters(projectType, glParameters, rendererIndex, viewHeight,
						exportHeight, 0);

				// With a wipe, view 1 is scaled by the same ratio: a 300 px wipe with an export
				// height of 1920 and a view height of 1280 becomes 450 px.
				if (getWipeType() != WipeType.NONE) {
					rendererIndex = 1;
					int wipHeight = getWipeRect().height();
					renderer.generateExportRendererParameters(projectType, glParameters, rendererIndex, wipHeight,
							wipHeight * exportHeight / viewHeight, wipHeight);
				}

				try {
					RectF wipeRectF = null;
					Rect wipeRect = getWipeRect();
					if (wipeRect != null) {
						// A wipe rect from a view larger than the export is scaled by the smaller
						// of the two ratios; a 1440 x 3120 view exporting at 1080 x 2340 gives
						// 0.75 for both. Otherwise it is passed unscaled.
						if (viewHeight > exportHeight || viewWidth > exportWidth) {
							float ratioTop = exportHeight / (float) viewHeight;
							float ratioWidth = exportWidth / (float) viewWidth;
							if (ratioTop < ratioWidth) {
								ratioWidth = ratioTop;
							}
							int bottom = (int) ((float) wipeRect.bottom * ratioWidth);
							int top = (int) ((float) wipeRect.top * ratioWidth);
							int right = (int) ((float) wipeRect.right * ratioWidth);
							int left = (int) ((float) wipeRect.left * ratioWidth);
							wipeRectF = new RectF(left, top, right, bottom);
						} else {
							wipeRectF = new RectF(wipeRect.left, wipeRect.top, wipeRect.right, wipeRect.bottom);
						}
					}

					// The trimming rectangle becomes fractions of the view, defaulting to the
					// whole frame when there is none.
					float bottom = 1;
					float top = 0;
					float right = 1;
					float left = 0;
					Rect trimming = getTrimmingRect();
					if (trimming != null) {
						bottom = trimming.bottom / (float) viewHeight;
						top = trimming.top / (float) viewHeight;
						right = trimming.right / (float) viewWidth;
						left = trimming.left / (float) viewWidth;
					}
					RectF trimmingRectF = new RectF(left, top, right, bottom);
					// Passes the recorded viewpoints, wipe, trimming and captions along with the
					// movie's orientation data; exceptions are logged and leave param null.
					param = mExporter
							.export(VideoEditMainActivity.this, mMovieUri, exportWidth, exportHeight, exportParam, this,
									mSightOfTimeSet, renderer.getVerticalHeight(), getWipeType(),
									wipeRectF, movie.getQuaternionDataTable(), trimmingRectF,
									renderer.getTelopList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Other edit types export the whole sphere at the source size, or at 1920 x 960
				// when 2K was chosen, without viewpoint timeline, wipe, trimming or captions.
				int encodeWidth = movie.getVideoWidth();
				int encodeHeight = movie.getVideoHeight();
				if (mIsEncode2K) {
					encodeWidth = VIDEO_2K_WIDTH;
					encodeHeight = VIDEO_2K_HEIGHT;
				}
				int videoBitRate = Mp4Util.videoEncodeBitRate(encodeWidth, encodeHeight, (int) Editor
						.getEditor().getFrameRate());
				boolean isSpatialAudio = movie.isAudio360();

				boolean isUseSpatialAudio = true;
				if (bgmUri != null || isMute) {
					isUseSpatialAudio = false;
				} else {
					isUseSpatialAudio = isSpatialAudio;
				}
				Exporter.Parameters exportParam = new Exporter.Parameters(editType, startTimeUs, endTimeUs, projectType,
						filterType, bgmType, bgmUri, bgmStartTimeUs, isMute, backgroundType, backgroundColor,
						backgroundImage, videoBitRate, isUseSpatialAudio, corrections, isCutVideo(),
						getVideoPlayDuration() * 1000L);
				Exporter.GLParameters[] glParameters = exportParam.getGlParameters();
				int rendererIndex = 0;
				// View 0 parameters here use the activity layout height.
				renderer.generateExportRendererParameters(projectType, glParameters, rendererIndex, displayHeight,
						encodeHeight, 0);
				try {
					param = mExporter.export(VideoEditMainActivity.this, mMovieUri, encodeWidth, encodeHeight,
							exportParam, this, null, 0, null,
							null, movie.getQuaternionDataTable(), null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A successful export leaves its uri for onPostExecute.
			if (param != null) {
				mResultUri = param;
			}
			return null;
		}

		/**
		 * Runs on the UI thread; progress arrives as increments from publishProgress, not totals.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (isFinishing()) {
				return;
			}
			switch (mSaveState) {
			case EXPORTING:
				// During export the bar grows until it reaches 90 and then switches to ANALYZING:
				// at 88 with an increment of 3 it shows 91 and stops counting export progress.
				int currentPorgress = mDialog.getProgress();
				if (currentPorgress < PROGRESS_EXPORT) {
					mDialog.incrementProgressBy(values[0]);
					if (currentPorgress + values[0] >= PROGRESS_EXPORT) {
						mSaveState = SaveState.ANALYZING;
					}
				}
				break;
			case ANALYZING:
				break;
			// Writing adds increments until the bar reaches 100.
			case WRITING:
				currentPorgress = mDialog.getProgress();
				if (currentPorgress < PROGRESS_MAX) {
					mDialog.incrementProgressBy(values[0]);
				}
				break;
			case PREPARING:
			default:
				break;
			}
		}

		/**
		 * GL rendering and thumbnails are resumed first; a finishing activity only drops the task
		 * reference, otherwise the movie is re-enabled, screen-on released and the cancel message
		 * shown.
		 */
		@Override
		protected void onCancelled(Void aVoid) {
			super.onCancelled(aVoid);

			getGLSurfaceView().onResume();
			((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
			if (isFinishing()) {
				mSaveVideoFileTask = null;
				return;
			}
			// video state re-setting
			movieEnabled(true);

			LOG.d("***** VideoEditMainActivity.onCancelled called *****");

			// Screen Off Inhibit
			VideoEditMainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// message display
			showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege), null);

			mSaveVideoFileTask = null;
		}

		/**
		 * A finishing activity only drops the task reference. Otherwise rendering is resumed,
		 * screen-on released and the dialog dismissed before the result is reported.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			if (isFinishing()) {
				mSaveVideoFileTask = null;
				return;
			}

			// resume GL rendering thread
			VideoEditMainActivity.this.getGLSurfaceView().onResume();

			// Screen Off Inhibit
			VideoEditMainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Progress dialog dismiss
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

			// A missing output is treated as an exception even when no failure was reported.
			if (mResultUri == null) {
				mReason = Exporter.REASON_CODE.EXCEPTION_OCCUR;
			}

			// show message
			switch (mReason) {
			// Only success goes to onFinishEncode; UNKNOWN and EXCEPTION_OCCUR show the error and
			// re-enable the movie.
			case SUCCESS:
				onFinishEncode(Activity.RESULT_OK, mResultUri);
				break;
			case UNKNOWN:
			case EXCEPTION_OCCUR:
				// message display for file save failure
				showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege), null);

				// video state re-setting
				movieEnabled(true);

				break;
			// Other reason codes only get the cleanup above.
			default:
				break;
			}
			mSaveVideoFileTask = null;
		}

		//----------------------
		//
		// Exporter.Listener
		//
		//----------------------

		@Override
		public void headComplete() {
			// Switched on the UI thread because the dialog belongs to it.
			VideoEditMainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDialog.setIndeterminate(false);
				}
			});

		}

		/**
		 * Maps export progress to 0..90 and publishes only the increase: current 50 of max 200
		 * gives (int)(0.25 * 90) = 22, so an increment of 22 from 0.
		 */
		@Override
		public void progressExport(long max, long current) {
			int progress = (int) ((current / (double) max) * PROGRESS_EXPORT);
			if (mPrevProgress < progress) {
				publishProgress(progress - mPrevProgress);
				mPrevProgress = progress;
			}
		}

		@Override
		public void progressAnalyze() {
			// Posted to the UI thread so it runs after any pending progress update.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSaveState = SaveState.WRITING;
				}
			});
		}

		@Override
		public void progressWrite(long max, long current) {
			// Maps write progress to 90..99: current 50 of max 100 gives (int)(0.5 * 9) + 90 = 94.
			int progress = (int) ((current / (double) max) * PROGRESS_WITE) + PROGRESS_EXPORT;
			if (mPrevProgress < progress) {
				publishProgress(progress - mPrevProgress);
				mPrevProgress = progress;
			}
		}

		/**
		 * Publishes whatever remains to reach 100.
		 */
		@Override
		public void complete() {
			publishProgress(PROGRESS_MAX - mPrevProgress);
			mPrevProgress = PROGRESS_MAX;
		}

		/**
		 * Only recorded here; onPostExecute reads it once the background work ends.
		 */
		@Override
		public void failed(Exporter.REASON_CODE reason) {
			mReason = reason;
		}
	}

	/**
	 * Stages of SaveVideoFileTask; only onProgressUpdate reads them.
	 */
	private enum SaveState {
		PREPARING, EXPORTING, ANALYZING, WRITING,
	}

	/**
	 * Turns pinch spans into zoom steps for renderer view 0: each event sends the span change
	 * divided by 5, negated, so spreading from 400 to 450 px sends -10. Nothing happens while
	 * gestures are disabled.
	 */
	class SphereScaleGestureListener
			extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		private static final int PINCH_ADJUST = 5;
		private final SightPosition sight;
		private float comparePos = 0;

		SphereScaleGestureListener(SightPosition s) {
			sight = s;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Enable gesture
			if (mIsGestureEnabled) {
				comparePos = detector.getCurrentSpan();
				firstFocusY = detector.getFocusY();
				firstFocusX = detector.getFocusX();
				return super.onScaleBegin(detector);
			}
			return false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Enable gesture
			if (mIsGestureEnabled) {
				float span = detector.getCurrentSpan();

				float scaleFactor = (span - comparePos) / PINCH_ADJUST * -1;
				if (renderer != null) {
					renderer.onScale(0, scaleFactor);
					// The reference span advances only when a renderer took the step.
					comparePos = span;
				}
				return super.onScale(detector);
			}
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Enable gesture
			if (mIsGestureEnabled) {
				comparePos = 0;
				super.onScaleEnd(detector);
			}
		}
	}

	/**
	 * Scroll and fling rotate renderer view 0, scaled by the display diagonal set through
	 * setGestureModifier; onDown stops a running fling. isDown is true only from onDown until the
	 * next callback, so a drag state's onRendererScrollBegin runs on the first scroll event of
	 * each drag.
	 */
	class SphereGestureListener implements GestureDetector.OnGestureListener {
		/**
		 * Stays 1 until the layout listener in onCreate sets the diagonal.
		 */
		private float screenSize = 1;
		private final SightPosition sight;
		boolean isDown = false;

		SphereGestureListener(SightPosition s) {
			sight = s;
		}

		public void setGestureModifier(float display_scale) {
			screenSize = display_scale;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			isDown = false;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
								float dy) {
			// Enable gesture
			if (mIsGestureEnabled) {
				if (renderer != null) {
					// Drag states are told before the renderer scrolls.
					if (isDown && getState() instanceof EditState.OnRendererDragMove) {
						EditState.OnRendererDragMove onDrag = (EditState.OnRendererDragMove) getState();
						onDrag.onRendererScrollBegin(VideoEditMainActivity.this, renderer);
					}
					renderer.onScroll(0, dx, dy, screenSize);
				}
			}
			isDown = false;
			return false;
		}

		/**
		 * Long presses go to tappable states, even while gestures are disabled.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			isDown = false;
			EditState state = getState();
			if (state instanceof EditState.ObjectTappable) {
				((EditState.ObjectTappable) state)
						.longTapped((StateContext) getActivity(), null);
			}
		}

		/**
		 * Fling velocity goes to renderer view 0; a wipe fling uses view 1 through wipeFling.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			// Enable gesture
			if (mIsGestureEnabled) {
				if (renderer != null) {
					renderer.onFling(0, vx, vy, screenSize);
				}
			}
			isDown = false;
			return false;
		}

		/**
		 * Touching down stops any running fling so the view does not keep spinning under the
		 * finger.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			isDown = true;
			if (mIsGestureEnabled) {
				if (renderer != null) {
					renderer.stopFling();
				}
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// Do nothing

		}

	}

	public void preFinishEncode() {
	}

	/**
	 * Throws any Throwable without declaring it, by casting it to the inferred unchecked type T.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}

	/**
	 * The activity acts as its own StateContext and Editable.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Editable getEditable() {
		return this;
	}
}
