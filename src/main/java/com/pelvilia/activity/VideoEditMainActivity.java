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

/**
 * Edit entry activity
 *
 */
public class VideoEditMainActivity extends MovieBaseActivity
        implements StateContext, Editable, MenuBarHideable, SurfaceHolder.Callback {
    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());

    // Video size : 2K
    public static final int VIDEO_2K_WIDTH = 1920;
    public static final int VIDEO_2K_HEIGHT = 960;

    public static final int ACTIVITY_RESULT_ADDED = 300;
    public static final int ACTIVITY_RESULT_UPDATED = 301;
    public static final int ACTIVITY_RESULT_DELETED = 302;
    public static final String ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID = "edit_entry_uuid";

    public static final int REQUEST_TO_SELECT_MUSIC = 201;
    public static final int REQUEST_TO_SELECT_SAMPLE = 202;
    public static final int REQUEST_TO_SELECT_SAVE = 203;
    public static final String PARAM_VIDEO_ORIGINAL = "PARAM_VIDEO_ORIGINAL";
    public static final String PARAM_VIDEO_PARAMETERS = "PARAM_VIDEO_PARAMETERS";
    private static final int DEFAULT_STATUS_BAR_HEIGHT = 25;
    private static final int TIME_WAIT_INTERVAL = 200;

    // JSON keys to save/restore edit entry
    private static final String JSON_TYPE = "type";
    private static final String JSON_VIEW = "view";
    private static final String JSON_FILTER = "filter";
    private static final String JSON_BACKGROUND = "background";
    private static final String JSON_BACKGROUND_COLOR = "background_color";
    private static final String JSON_BGM_TYPE = "bgm_type";
    private static final String JSON_BGM_SAMPLE = "bgm_sample";
    private static final String JSON_MUTE = "mute";
    private static final String JSON_START_TIME = "start_time";
    private static final String JSON_END_TIME = "end_time";
    /**
     * Stored values of the JSON_MUTE key; the restore side compares against these exact strings.
     */
    private static final String JSON_MUTE_OFF = "off";
    private static final String JSON_MUTE_ON = "on";
    private static final String JSON_BGM_START_TIME = "bgm_start_time";

    private GestureDetector simpleGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    private SphereGestureListener simpleGestureListener;
    public PrimeRenderer renderer;
    private SightPosition sight;
    private boolean mIsGestureEnabled = true;
    private boolean mIsSingleTapEnabled = true;
    private boolean mRevertedToOriginal;
    private String mHeaderDate = "";
    private String mAction;
    private Uri mMovieUri;
    private MovieEquirectangular movie;
    private int mMenuWidth;
    private ViewGroup mMenuContainer;
    private int mMenuAnimationDuration;

    private View mPlaySeekFrame;
    private SeekBar mPlaySeekBar;
    private ImageView mPlayPauseImageView;

    private float yawForPreview;
    private float pitchForPreview;
    private float rollForPreview;
    private float angleForPreview;
    private float yawForPreview2;
    private float pitchForPreview2;
    private float rollForPreview2;
    private float angleForPreview2;
    private boolean isAngleSaved = false;
    private float firstFocusX;
    private float firstFocusY;

    /**
     * The "mm" field is minute-of-hour, so a time of an hour or more wraps (61:05 shows as 01:05).
     */
    private final SimpleDateFormat mSimpleTimeFormatter = new SimpleDateFormat("mm:ss");
    private boolean seekBarTracking;
    private EditType mEditType;
    private EditState mEditState;
    private EditState mBeforeEditState;

    private boolean seeking;
    private boolean completed;
    private int displayWidth;
    private int displayHeight;
    private int mDisplayShort;
    private int mDisplayLong;
    private final Handler mHandler = new Handler();
    private View positionSeeker;
    private boolean onPaused;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * A simple AsyncTask to enforce the mediaPlayer to display video while activity
     * is paused.
     */
    private static class DisplayEnforcer extends AsyncTask<Void, Void, Void> {
        private static final int DELAY_TIME_MSEC = 40;
        private final VideoEditMainActivity mActivity;

        public DisplayEnforcer(VideoEditMainActivity a) {
            mActivity = a;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Started only from onPrepared, so the movie is non-null here.
            final MovieEquirectangular movie = mActivity.getMovie();

            // Playback below is muted so the forced frame is silent; the saved sound type is put
            // back at the end.
            final MovieEquirectangular.SoundType soundSourceType = movie.getSoundSourceType();
            movie.setAllMute();

            movie.start();
            try {
                // Plays for DELAY_TIME_MSEC (40 ms) so the player renders at least one frame.
                Thread.sleep(DELAY_TIME_MSEC);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (movie.isPlaying()) {
                movie.pause();
                // Steps back by the 40 ms just played, so the position ends about where it was
                // before. At position 1000 the seek goes to about 960; below 40 ms the target is
                // negative.
                movie.seekTo(movie.getCurrentPosition() - DELAY_TIME_MSEC);
            }

            movie.setSoundSourceType(soundSourceType);

            return null;
        }
    }

    // For video cut
    private VideoSurfaceView mVideoPreviewView = null;
    private SurfaceHolder mHolder = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * -1 means no cut point has been set yet.
     */
    public int startPointForVideoCrop = -1;
    public int endPointForVideoCrop = -1;
    boolean isCutSeeking = false;
    boolean isCutSeeked = false;
    private boolean mIsPlayingVideoCrop;
    private boolean mIsRecordingVideoCrop;
    private int mRecordingVideoDuration;
    private SeamlessProgressDialog mProgressDialog;
    private SaveVideoFileTask mSaveVideoFileTask;
    private boolean mIsTrimmed;
    private Projection.BackgroundType mBackgroundType = Projection.BackgroundType.NONE;
    // Opaque black
    private int mBackgroundColor = 0xFF000000;
    private Bitmap mBackgroundImage = null;
    private BgmType mBgmType = BgmType.NONE;
    private Bgm mBgm = null;
    private long mBgmStartTime = 0;
    private List<Telop> mTelopList;
    private boolean mIsBgmRestored;
    private MediaEditEntry mEditEntry;
    private boolean mIsEditEntryAdded;
    private boolean mIsEditEntryUpdated;
    private boolean mIsEditEntryDeleted;
    private SightOfTimeSet mSightOfTimeSet;
    private String mThetaModelName;

    private final int SOUNDTYPE_SET_TIMEOUT;
    private final int SOUNDTYPE_SET_POLING_TIME;
    private boolean mMovieStarted;
    private ViewGroup.LayoutParams mPreviewParams;
    private boolean isShrinkRootView;
    private boolean isLandscapeRootView;
    private int saveWidth;
    private int saveHeight;
    private Rect mWipeViewRect;

    public VideoEditMainActivity() {
        // Timeout and poll interval for setting the sound type; 1000 / 10 allows up to 100 polls.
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

    public void setContainerSizeGlobalLayoutListener()
    {
        View v = findViewById(R.id.activity_main);
        if(v != null) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // onGlobalLayout already runs on the UI thread, so runOnUiThread runs the
                    // resize at once, before the listener is removed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeConteinerViewSize();
                        }
                    });
                    // Removing itself means the resize runs on the first layout only, not on every
                    // later layout.
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(VideoEditMainActivity.this.mGlobalLayoutListener);
                }
            };
            v.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.i(String.format("onCreate() %d", getTaskId()));
        super.onCreate(savedInstanceState);

        mTelopList = new ArrayList<>();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The dialog stays up while a stored edit entry is restored and is hidden at once
        // otherwise.
        showProgressDialog();
        // Zero resources turn off the enter animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.tpv_activity_video_edit_main);

        Toolbar toolbar = findViewById(R.id.edit_tool_bar);
        toolbar.setVisibility(View.GONE);

        findViewById(R.id.activity_main).getRootView().setBackgroundColor(getResources().getColor(android.R.color.black));

        final View layoutMain = findViewById(R.id.activity_main);
        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                displayWidth = layoutMain.getWidth();
                displayHeight = layoutMain.getHeight();
                // This listener is never removed, so sizes and the gesture modifier follow every
                // layout pass.
                mDisplayLong = displayWidth < displayHeight ? displayHeight : displayWidth;
                mDisplayShort = displayWidth < displayHeight ? displayWidth : displayHeight;
                if(simpleGestureListener != null) {
                    // The gesture modifier is the screen diagonal in pixels: 1080 x 1920 gives
                    // sqrt(1166400 + 3686400), about 2203. The int squares overflow only above
                    // 46340 px a side.
                    simpleGestureListener.setGestureModifier((float)Math.sqrt(displayHeight * displayHeight + displayWidth * displayWidth));
                }
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The menu width is the short side of the display, the same in either orientation.
        mMenuWidth = width < height ? width : height;

        mPlaySeekFrame = findViewById(R.id.movie_seek_frame);

        mPlaySeekBar = (SeekBar) findViewById(R.id.movie_seek);
        mPlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean played;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The 200 ms sleep blocks the UI thread before resuming. Playback resumes only if
                // it was playing when the drag began.
                seekBarTracking = false;
                if (played) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    doPlay(true); // Seekbar for preview
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Records the play state before the pause below, so the end of the drag can
                // restore it.
                played = isPlaying();
                doPause(true);
                completed = false;
                seekBarTracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While a seek is pending, further drag positions are dropped. The seeking flag is
                // cleared in onSeekComplete.
                if (fromUser && !seeking && isPrepared()) {
                    seeking = true;
                    seekTo(progress);

                }
            }
        });

        mPlaySeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SeekBar seekBar = (SeekBar) v;
                // Touches count only within 1.5 thumb widths on each side of the thumb centre. A
                // 40 px thumb at progress 250/1000 on a 1000 px bar accepts x from 190 to 310.
                // Padding is not taken into account.
                float thumbLength = seekBar.getThumb().getIntrinsicWidth() * 1.5f;
                float thumbCenter = seekBar.getWidth() * (seekBar.getProgress() / (float) seekBar.getMax());
                // Consuming the event keeps a tap on the bare track from jumping the thumb. Once
                // dragging, all moves pass through.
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

        mPlayPauseImageView = (ImageView) findViewById(R.id.play_pause);
        mPlayPauseImageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
        mPlayPauseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUi();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("create_image_time")) {
                mHeaderDate = intent.getStringExtra("create_image_time");
            }

            mAction = intent.getAction();
            // A shared video arrives in EXTRA_STREAM; any other action supplies it as the intent
            // data.
            if (mAction != null && mAction.equals(Intent.ACTION_SEND)) {
                mMovieUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else {
                mMovieUri = intent.getData();
            }
            // The type may be absent here; the delayed task below sets CROP anyway.
            setEditType((EditType) intent.getSerializableExtra(EditType.class.getName()));
        }

        // Check if the Edit Entry exists
        String editEntryUuid = intent.getStringExtra("MediaEditEntry");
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
                if (entry.origFilePath != null) {
                    mMovieUri = UriUtil.getUri(this, new File(entry.origFilePath));
                } else {
                    if (entry.exportedFilePath != null) {
                        mMovieUri = UriUtil.getUri(this, new File(entry.exportedFilePath));
                    }
                }
            }

            // The stored entry points to a missing file, so its files and database row are removed
            // before closing.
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

        // Exported media skips movie setup and goes to preview. Movie then stays null, which is
        // why it is checked again before setAutoPlay.
        if (!isMediaExported()) {
            try {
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

                prepareGLView(filterTypeVideo);

                // On a fresh start the editor is reset unless an entry is being restored. After
                // recreation the existing editor state is kept and only rebound to this activity.
                if (savedInstanceState == null) {
                    Editor editor = Editor.getEditor();
                    if (!isOneShot) {
                        // Start with a fresh edit state
                        editor.clear(); // NOPMD
                        editor.initEditStates(); // NOPMD
                        // Reverting counts as an edit, so the original can be saved over the
                        // entry.
                        if (mRevertedToOriginal) {
                            editor.setEdited(true);
                        }
                    }
                    editor.setEditable(this); // NOPMD
                } else {
                    Editor.getEditor().setEditable(this);
                }
                movie.setOnCompletionListener(new MediaPlayerWrapper.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayerWrapper mediaPlayer) {
                        // Position and completion are updated only when not looping. The cut flags
                        // are reset on every completion.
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
                        // Seek callbacks can arrive after the movie is gone, so a null movie
                        // reports position 0.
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

                        // Leaves the player at position 0. The seek to 1 first makes the seek to 0
                        // a real position change.
                        mp.seekTo(1);
                        mp.seekTo(0);

                        videoEditStart = getVideoEditStart();
                        videoEditEnd = getVideoEditEnd();

                        setMinMaxForSeekBar(videoEditStart, videoEditEnd);

                        LOG.d("onPrepared() " + videoEditStart + " - " + videoEditEnd);
                        // Force a frame to be displayed after a pause on devices that need it
                        EnforcerUtil enforcerUtil = new EnforcerUtil();
                        boolean needed = enforcerUtil.needed(Build.MODEL, Build.VERSION.SDK_INT);
                        // Runs at most once per pause, since the flag is cleared before the task
                        // starts.
                        if (onPaused && needed) {
                            onPaused = false;
                            new DisplayEnforcer(VideoEditMainActivity.this).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });

                movie.setOnMovieStartedListener(new MovieEquirectangular.OnMovieStartedListener() {
                    @Override
                    public void onMovieStarted(MovieEquirectangular movie) {
                        setMovieStarted(true);
                        // Inside a cut, a start at or before the cut start clears both cut flags.
                        // A start past the cut end marks the cut as already played through.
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

        // Restoring may load a saved container size. Both saved sizes start at -1, so the resize
        // listener is added only when values were restored.
        if(mEditEntry != null && mRevertedToOriginal == false && !mEditEntry.isExported()) {
            restoreEditInfo();
            if(saveHeight >= 0 && saveWidth >= 0) {
                setContainerSizeGlobalLayoutListener();
            }
        } else {
            hideProgressDialog();
        }
        findViewById(R.id.snapshot_button).setOnClickListener(view -> {
            FAUtil.sendEvent("video_screenshot");
            saveCaptureCurrentFrame();
        });

        // The app exits when an expansion file was delivered but has not finished installing.
        if (getObbInstaller().expansionFileDelivered() && !getObbInstaller().isInstalled()) {
            ((CalnoTorApplication) getApplication()).exitApplicationWithDialog(this, R.string.download_obb_incompleted);
        }
    }
}
