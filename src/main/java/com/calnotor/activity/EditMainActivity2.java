/*
 * Hosts the editor for one spherical photo or animation. It finds the image from the intent or
 * from a stored edit entry and copies it to a cache file. Unless the entry is already exported, it
 * has TiltCorrectedImage produce a display copy, which is then shown in a PhotoViewFragment.
 * Editing screens are EditState objects: setState swaps the current one, builds its menu into the
 * shared menu container and forwards back, menu, height and animation events to it, while this
 * activity supplies the StateContext calls they make. The singleton Editor holds the edit values
 * that saveEditInfoImpl writes into a MediaEditEntry and the database, and that restoreEditInfo
 * reads back when an unexported entry is reopened. Animations run through a ViewPointPlayer built
 * from the current AnimationInfo and can be encoded to video by background tasks, while the
 * captured layout size in saveWidth and saveHeight drives how the image container is resized
 * across orientation changes.
 */
package com.calnotor.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.exifinterface.media.ExifInterface;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.entity.MediaType;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.object.StampObject;
import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;
import com.galvitro.exiflibrary.utils.Xmp;
import com.galvitro.exiflibrary.utils.XmpUtil;
import com.calnotor.R;
import com.calnotor.animation.AnimationInfo;
import com.galvitro.convertlibrary.tween.Tween;
import com.galvitro.convertlibrary.tween.TweenOperation;
import com.calnotor.animation.ViewPoint;
import com.calnotor.animation.ViewPointGenerator;
import com.calnotor.animation.ViewPointPlayer;
import com.calnotor.edit.AnimationEditMainState;
import com.calnotor.edit.AnimationLastEditState;
import com.calnotor.edit.AnimationSelectState;
import com.calnotor.edit.EditState;
import com.calnotor.edit.Editor;
import com.calnotor.edit.FilterEditState;
import com.calnotor.edit.HueEditState;
import com.calnotor.edit.ImageCorrectionEditState;
import com.calnotor.edit.Memento;
import com.calnotor.edit.PreviewEditState;
import com.calnotor.edit.ProjectionEditState;
import com.calnotor.edit.ShareEditState;
import com.calnotor.edit.ShareType;
import com.calnotor.edit.StampTextSelectState;
import com.calnotor.edit.StateContext;
import com.calnotor.edit.TypeCropEditState;
import com.calnotor.filter.ImageFilter;
import com.calnotor.fragment.ColorPickerDialogFragment;
import com.calnotor.fragment.PhotoViewFragment;
import com.calnotor.gestureexclusion.GestureExclusion;
import com.calnotor.model.Projection;
import com.calnotor.model.Stamp;
import com.calnotor.model.TCGComposition;
import com.calnotor.model.Trimming;
import com.calnotor.utils.AnimationUtil;
import com.calnotor.utils.CropUtil;
import com.calnotor.utils.EncodeAnimationAsyncTask;
import com.calnotor.utils.EncodeSurfaceAnimationAsyncTask;
import com.calnotor.utils.ExifUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.ImageSizeUtil;
import com.calnotor.utils.TCGComposition2ViewPointConvertor;
import com.calnotor.utils.TCGUtil;
import com.calnotor.utils.ThetaImageReader;
import com.calnotor.utils.TiltCorrectedImage;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.HintView;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.TrimmingFrameView;
import com.pelvilia.edit.VideoCropManualEditState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.imaging.Imaging;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMainActivity2 extends CalnoTorBaseActivity implements StateContext, MenuBarHideable, ViewTreeObserver.OnGlobalLayoutListener {


    /**
     * Result codes set by setActivityResult. When more than one outcome flag is set, added wins
     * over updated and updated wins over deleted. The added and updated results also carry the
     * entry's uuid under ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID when an entry exists.
     */
    public static final int ACTIVITY_RESULT_ADDED   = 300;
    public static final int ACTIVITY_RESULT_UPDATED = 301;
    public static final int ACTIVITY_RESULT_DELETED = 302;
    public static final String ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID = "edit_entry_uuid";

    private static final Logger LOG = new Logger(EditMainActivity2.class.getSimpleName());

    /**
     * Stored edit entry being reopened, or null for a fresh image until saveEditInfoImpl creates
     * one; isMediaExported, isAnimation and the save and restore paths all branch on it.
     */
    public MediaEditEntry mEditEntry;

    /**
     * Request codes handled in onActivityResult: REQUEST_BLUR comes back from BlurActivity with a
     * file path, and REQUEST_SELECT_IMAGE comes back from the document picker opened by
     * showGallery.
     */
    public static final int REQUEST_BLUR        = 102;
    public static final int REQUEST_SELECT_IMAGE = 103;

    private Uri mImageUri;

    private Bitmap mImageThumbnail;

    private String mAction;

    private PhotoViewFragment mPhotoViewFragment;


    /**
     * Outcome flags read by setActivityResult. saveEditInfoImpl sets added for a newly created
     * entry, and sets updated for an existing entry unless it was added in this session. The
     * deleted flag is set when the source file is missing or deleteMedia succeeds.
     */
    private boolean mIsEditEntryUpdated;
    private boolean mIsEditEntryAdded;
    private boolean mIsEditEntryDeleted;

    private ShareType mShareType;

    private EditState mBeforeEditState;

    /**
     * Visible window frames used by onGlobalLayout. mFullRect is the frame taken on the first
     * layout or after an orientation change, mPrevRect is the frame from the previous layout, and
     * mOrientation is the orientation they were taken in.
     */
    private Rect mFullRect;
    private Rect mPrevRect;
    private int mOrientation;

    private boolean mRevertedToOriginal;

    private SeamlessProgressDialog mProgressDialog;

    /**
     * Angle of view taken from the first view point when an animation is prepared, then reduced by
     * each update's angleOfView.
     */
    private double mCurrentAngleOfView;

    private ViewPointPlayer mViewPointPlayer;
    /**
     * Tween-clock values for the running animation. An end time of 0 means there is no cut-off;
     * otherwise the update callback stops the player once the clock passes the end time.
     */
    private double mAnimationStartTime;
    private double mAnimationEndTime;

    /**
     * Speed factor passed to ViewPointPlayer.updateDuration and saved with the entry as
     * animationDurationFactor.
     */
    private double mAnimationDurationFactor = 1.0f;

    /**
     * mAnimationInfo is the animation that plays and whose id is saved. The custom and auto infos
     * are kept apart so they can be written to and read from their own files even while another
     * animation is current.
     */
    private AnimationInfo mAnimationInfo;
    private AnimationInfo mCustomAnimationInfo;
    private AnimationInfo mAutoAnimationInfo;

    private boolean mIsEditAnimation = false;

    private EditState mEditState;

    /**
     * Longer and shorter sides of the main layout in pixels. The listener registered in onCreate
     * refreshes them on every layout, and the shrink and resize calculations use them.
     */
    private int mDisplayLong;
    private int mDisplayShort;

    private boolean mIsCustomAnimationEditing = false;

    private TiltCorrectedImage mTiltCorrectedImage;

    /**
     * mCopiedOriginalFile is a cache copy of the source image; it is read for XMP and used as the
     * share source for unexported stills. mOriginalTiltedFile is the tilted original produced by
     * the export, and projection detection and automatic animation read it.
     */
    private File mCopiedOriginalFile;
    private File mOriginalTiltedFile;
    /**
     * Orientation request stored by saveRequestedOrientation so that returnRequestedOrientation
     * can restore it after a temporary lock.
     */
    private int mSavedRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    private String mimeType = "image/jpeg";

    /**
     * View angles of renderer slot 0, captured by saveCurrentAgnle and applied again by
     * revertAngle. isAngleSaved stops revertAngle from applying zeros before anything has been
     * captured.
     */
    private float yawForPreview;
    private float rollForPreview;
    private float pitchForPreview;
    private float angleForPreview;
    private boolean isAngleSaved = false;

    /**
     * mOriginalUri keeps the first image URI. mCurrentImageUri follows every sphere texture
     * change. mCurrentJpgUri follows only changes flagged as JPEG, and the library save stores
     * that file as the original.
     */
    private Uri mOriginalUri;
    private Uri mCurrentImageUri;
    private Uri mCurrentJpgUri;
    /**
     * Image picked from the gallery or restored from the entry. While it is set, it is the
     * animation thumbnail, the select-image button stays hidden, and it is preferred as the saved
     * thumbnail.
     */
    private Uri mThumbnailUri;

    /**
     * Container layout parameters saved before the container is resized for share or for a rotated
     * preview, so resetFragment can restore them; null means there is nothing to restore.
     */
    private ViewGroup.LayoutParams mPreviewParams = null;

    private ViewGroup mMenuContainer;
    private int mMenuAnimationDuration;

    private boolean mIsAutoAnimationEditing = false;

    /**
     * Record which kind of container resizing is in effect, so that resetViewRatio and
     * changeConteinerViewSize undo exactly what was applied.
     */
    private boolean isShrinkRootView = false;
    private boolean isLandscapeRootView = false;



    /**
     * Main layout size captured by saveViewRatio, or -1 when not captured. It is saved with the
     * entry and decides isPortrait. Once set, getEditDisplaySize and rotation handling use it
     * instead of the live size. With both values at -1, isPortrait returns true because -1 <= -1.
     */
    private int saveWidth = -1;
    private int saveHeight = -1;

    private boolean isBlured=false;

    /**
     * When true, completionCallback restarts the player instead of ending the animation.
     */
    public boolean mRepeatAnimation = false;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    /**
     * Main-thread handler for posted and delayed state changes, so they run after the current call
     * stack finishes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mModelName;

    /**
     * Sets up the screen and decides which image to edit. With an entry uuid in the extras, it
     * loads that entry and picks, in this order: the no-decoration file when the original was
     * asked for and exists, else the original file, else the exported file. Without a uuid, the
     * intent's URI must point to an existing file. The image is then copied to the cache, and
     * loadImage runs on the UI thread once a displayable URI exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i("onCreate()");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The loading dialog stays up until hideProgressDialog or startShareNormal dismisses it,
        // or until the activity pauses.
        showProgressDialog();

        setContentView(R.layout.activity_edit_main);

        setSupportActionBar((Toolbar) findViewById(R.id.edit_tool_bar));

        ToolBarUtil.initTitleBar(this);

        View contentView = findViewById(R.id.activity_edit_main);
        View rootView = contentView.getRootView();
        int colorID = getResources().getColor(android.R.color.black);
        rootView.setBackgroundColor(colorID);

        // A recreated instance does not restore the editing session; it cleans up and leaves
        // through performBackPressed.
        if (savedInstanceState != null) {
            performBackPressed();
            return;
        }

        // A copy of the launching intent, so the export callback can store the display file in it
        // without changing getIntent().
        final Intent intent = new Intent(getIntent());
        if (intent.hasExtra("create_image_time")) {
            String time = intent.getStringExtra("create_image_time");

            TextView header_title  = (TextView) findViewById(R.id.header_title);
            if (header_title != null) {
                header_title.setText(time);
            }
        }

        mAction = intent.getAction();
        // ACTION_SEND delivers the image as EXTRA_STREAM; every other launch carries it as the
        // intent data.
        if (mAction != null && mAction.equals(Intent.ACTION_SEND)) {
            mImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else {
            mImageUri = intent.getData();
        }

        String editEntryUuid = intent.getStringExtra("MediaEditEntry");
        if (editEntryUuid != null) {
            LOG.d("Loading MediaEditEntry: " + editEntryUuid);
            mRevertedToOriginal = intent.getBooleanExtra("MediaEditEntryShowOriginal", false);
            MediaEditEntry editEntry = MediaEditEntryDbAdapter.getInstance(getApplicationContext()).select(editEntryUuid);
            if (editEntry == null) {
                LOG.w("MediaEditEntry: " + editEntryUuid + " not found");
                finishActivityBecauseDataWasCorrupted();
                return;
            }

            mEditEntry = editEntry;
            if (mRevertedToOriginal && mEditEntry.noDecoFilePath != null) {
                mImageUri = UriUtil.getUri(this, new File(mEditEntry.noDecoFilePath));
            } else if (mEditEntry.origFilePath != null) {
                mImageUri = UriUtil.getUri(this, new File(mEditEntry.origFilePath));
            } else if (mEditEntry.exportedFilePath != null) {
                mImageUri = mEditEntry.getExportedFileUri(this);
            }

            // A stored entry whose chosen file is gone counts as corrupt: its files and database
            // row are removed before the activity closes.
            if (mImageUri == null || !UriUtil.uriFileExists(this, mImageUri)) {
                try {
                    mEditEntry.deleteAllFile(this);
                    MediaEditEntryDbAdapter.getInstance(this).delete(mEditEntry);
                } catch (IOException e) {
                    e.printStackTrace();
                    LOG.e("delete fail failed");
                }

                finishActivityBecauseDataWasCorrupted();
                return;
            }
        } else {

            // For a plain URI launch, a missing file reports ACTIVITY_RESULT_DELETED to the caller
            // before the activity closes.
            if (!UriUtil.uriFileExists(this, mImageUri)) {
                LOG.e("file not found.");
                mIsEditEntryDeleted = true;
                setActivityResult();
                finishActivityBecauseDataWasCorrupted();
                return;
            }
        }

        mOriginalUri = mImageUri;
        mCurrentImageUri = mImageUri;
        GLSurfaceView glSurfaceView = (GLSurfaceView) findViewById(R.id.exportSurfaceView);
        mTiltCorrectedImage = new TiltCorrectedImage(this, glSurfaceView);

        // The cache copy leaves the source untouched. getInitialViewInfo and the unexported share
        // path read this copy.
        String path = UriUtil.getPath(this, mOriginalUri);
        String fileName = new File(path).getName();
        File tempDir = FileUtil.getCacheTempDir(this);
        mCopiedOriginalFile = new File(tempDir, fileName);
        LOG.d(String.format("copy %s -> %s", mOriginalUri, mCopiedOriginalFile));
        FileUtil.copyContent(this, mOriginalUri, mCopiedOriginalFile);
        mModelName = getThetaModelName(mOriginalUri);
        // The extra must name a ShareType constant, because valueOf throws for a null or unknown
        // name.
        ShareType shareType = ShareType.valueOf(intent.getStringExtra(ShareType.getParamName()));
        setShareType(shareType);

        mIsEditAnimation = false;

        // Unexported images go through the tilt-correction export, whose callback gets a display
        // file and the tilted original. On success the URIs are pointed at the display file,
        // loadImage runs on the UI thread, and while isFirstTimeResize holds, a display file
        // narrower than the copied original brings up a notice and a call to
        // setPreferenceIsFirstKey. A null display file ends the activity with a corrupt-data
        // toast. The exporter is released in both cases.
        if (!isMediaExported()) {
            try {
                mTiltCorrectedImage.export(mCopiedOriginalFile, new TiltCorrectedImage.OnTiltCorrectImageListener() {

                    @Override
                    public void onExportComplete(final File forDisplay, final File originalTilted) {
                        LOG.d("onExportComplete()");
                        if (forDisplay != null) {
                            mImageUri = Uri.fromFile(forDisplay);
                            mCurrentImageUri = mImageUri;
                            mCurrentJpgUri = mImageUri;
                            mOriginalTiltedFile = originalTilted;

                            if (mAction != null && mAction.equals(Intent.ACTION_SEND)) {
                                intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                            } else {
                                intent.setData(mImageUri);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadImage(savedInstanceState);
                                    if (TiltCorrectedImage.isFirstTimeResize(EditMainActivity2.this)) {
                                        try {
                                            // Example: a copied original 10000 pixels wide
                                            // exported to a display file 5376 wide gives
                                            // afterResize < beforeResize, so the notice appears;
                                            // equal widths show nothing.
                                            int beforeResize = new ImageSizeUtil(mCopiedOriginalFile).getWidth();
                                            int afterResize = new ImageSizeUtil(forDisplay).getWidth();
                                            if (afterResize < beforeResize) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(EditMainActivity2.this);
                                                builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.dialog_message_notify_resize)));
                                                builder.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), null);
                                                builder.create().show();
                                                TiltCorrectedImage.setPreferenceIsFirstKey(EditMainActivity2.this);
                                            }
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            EditMainActivity2.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(LocalizationUtil.getLocalizedResource(R.string.err_data_corrupt)), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });
                        }

                        mTiltCorrectedImage.release();
                    }
                });
            } catch (IllegalArgumentException e) {
                LOG.e("IllegalArgumentException:", e);
                finishActivityBecauseDataWasCorrupted();
            }
            glSurfaceView.requestRender();
        } else {
            // Exported entries skip conversion. loadImage is still posted to the UI thread from a
            // new thread, so it runs after onCreate has returned.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EditMainActivity2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadImage(savedInstanceState);
                        }
                    });
                }
            }).start();
        }

        ToolBarUtil.setVirticalCenterLayout((Toolbar) findViewById(R.id.edit_tool_bar_light));
        ToolBarUtil.setVirticalCenterLayout((Toolbar) findViewById(R.id.edit_tool_bar));

        final View layoutMain = findViewById(R.id.activity_edit_main);
        // Each layout of the main view refreshes the long and short sides; a 1080×2340 layout
        // gives 2340 and 1080 in either orientation.
        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int width = layoutMain.getWidth();
                int height = layoutMain.getHeight();

                mDisplayLong = width < height ? height : width;
                mDisplayShort = width >= height ? height : width;
            }
        });


    }


    /**
     * Does nothing before the fragment exists, so any earlier capture stays in place.
     */
    public void saveCurrentAgnle() {
        LOG.d("saveCurrentAgnle()");

        if (mPhotoViewFragment != null) {
            isAngleSaved = true;
            yawForPreview = mPhotoViewFragment.getYaw(0);
            rollForPreview = mPhotoViewFragment.getRoll(0);
            pitchForPreview = mPhotoViewFragment.getPitch(0);
            angleForPreview = mPhotoViewFragment.getAngle(0);
        }
    }

    public void revertAngle() {
        LOG.d("revertAngle()");
        if (isAngleSaved && mPhotoViewFragment != null) {
            mPhotoViewFragment.setAngle(0, yawForPreview, rollForPreview, pitchForPreview, angleForPreview);
        }
    }

    /**
     * Second stage of setup, run once a displayable URI exists. A fresh start adds the
     * PhotoViewFragment. New images and reverted entries reset the Editor with the projection from
     * the tilted original's XMP, or MIRROR_BALL when there is no tilted original. mMenuContainer
     * has to be found here before any setState, because setState builds each state's view into it.
     * The first state is share when reopened from the share screen, preview for exported entries,
     * and projection otherwise.
     */
    protected void loadImage(final Bundle savedInstanceState) {
        LOG.i("loadImage()");

        if (mImageUri == null) {
            finishActivityBecauseDataWasCorrupted();
            return;
        }

        setImageThumbnail(mImageUri);

        if (savedInstanceState == null) {
            try {
                mPhotoViewFragment = PhotoViewFragment.newInstance(mImageUri);
                // Committing the fragment transaction throws IllegalStateException after the
                // activity state has been saved; the screen then closes with a failed-to-open
                // toast.
                getFragmentManager().beginTransaction().add(R.id.edit_main_container, mPhotoViewFragment).commit();
            } catch (IllegalStateException e) {
                Toast.makeText(getApplicationContext(),
                        getString(LocalizationUtil.getLocalizedResource(
                                LocalizationUtil.getLocalizedResource(R.string.failed_to_open))),
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            Editor editor = Editor.getEditor();
            if (mEditEntry == null || mRevertedToOriginal) {
                editor.clear(mOriginalTiltedFile != null
                        ? detectProjectionTypeFromXMP(Uri.fromFile(mOriginalTiltedFile))
                        : Projection.ProjectionType.MIRROR_BALL);

                // A reverted entry starts marked as edited, even before any change is made.
                if (mRevertedToOriginal) {
                    editor.setEdited(true);
                }
            }

            editor.setEditable(mPhotoViewFragment);

        } else {

            mPhotoViewFragment = (PhotoViewFragment) getFragmentManager().findFragmentById(R.id.edit_main_container);
            Editor.getEditor().setEditable(mPhotoViewFragment);
        }

        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            // The activity listens to layouts of the content view itself; see onGlobalLayout.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        mMenuContainer = (ViewGroup) findViewById(R.id.edit_effect_image_menu);
        mMenuAnimationDuration = getResources().getInteger(R.integer.edit_menu_animation_duration);

        MediaEditEntry mediaEditEntry = getMediaEditEntry();
        Boolean isShareScreen = getIntent().getBooleanExtra("share_screen",false);

        // A stored animation or an active animation edit forces the ANIMATION share type before
        // the first state is chosen.
        if (isAnimation()) {
            setShareType(ShareType.ANIMATION);
        }

        //再編集from共有画面
        if(isShareScreen) {
            visibleShareHeaderView(true);
            visiblePreviewHeaderView(false);
            // Posted so startImageWrite runs after the current setup pass has finished.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    startImageWrite();
                }
            });
        }
        //再編集＆アニメーション編集
        else if (mediaEditEntry != null && mediaEditEntry.isExported()) {

            setState(PreviewEditState.getInstance());
        } else {
            //初期編集

            setState(ProjectionEditState.getInstance());

            // The posted check runs after the projection state is set up; if animation editing is
            // already on by then, the screen moves on to animation selection.
            getHandler().post(() -> {
                if (isEditAnimation()) {
                    setState(AnimationSelectState.getInstance());
                }
            });

        }


        View animationEditButton = findViewById(R.id.btn_animation_last_edit);
                        if(animationEditButton != null) {

            animationEditButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The last-edit state is told its return state before it becomes current,
                    // because setState replaces what getState() returns.
                    AnimationLastEditState state = AnimationLastEditState.getInstance();
                    state.setReturnState(getState());
                    setState(state);
                }
            });
        }

        ToolBarUtil.setVirticalCenterLayout((Toolbar)findViewById(R.id.edit_tool_bar_light));
    }


    /**
     * Stops a running animation and drops the progress dialog. It deletes the current texture file
     * when that is a different file from the loaded image, such as a blur result; the loaded image
     * itself is not deleted here. Fields are cleared last, so later calls that check them for null
     * take their null branch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.i("onDestroy()");

        if (mViewPointPlayer != null && !mViewPointPlayer.isStoppedAnimation()) {
            mViewPointPlayer.stopAnimation(null);
        }

        if (mProgressDialog != null) {

            if (mProgressDialog.isShowing()) {
               mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        // Delete the temporary texture file if it differs from the loaded image
        if (mImageUri != null && !mImageUri.equals(mCurrentImageUri) && mCurrentImageUri != null) {
            String filePath = UriUtil.getPath(this, mCurrentImageUri);
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        mPhotoViewFragment = null;
        mMenuContainer = null;
        mTiltCorrectedImage = null;
        mImageThumbnail = null;
        mOriginalTiltedFile = null;
    }


    /**
     * Shows the localized corrupt-data toast and finishes; each caller returns right after this so
     * no more setup runs.
     */
    private void finishActivityBecauseDataWasCorrupted() {
        LOG.i("finishActivityBecauseDataWasCorrupted()");
        Toast.makeText(getApplicationContext(), getString(LocalizationUtil.getLocalizedResource(R.string.err_data_corrupt)), Toast.LENGTH_LONG).show();
        finish();
    }


    /**
     * Switches the fragment's GL surface to continuous drawing; pauseRender switches it back to
     * drawing on request. Animation playback and encoding toggle between the two.
     */
    public void startRender() {
        LOG.i("startRender()");
        if (mPhotoViewFragment != null && mPhotoViewFragment.getGLSurfaceView() != null) {
            mPhotoViewFragment.getGLSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }


    public void pauseRender() {
        LOG.i("pauseRender()");
        if (mPhotoViewFragment != null && mPhotoViewFragment.getGLSurfaceView() != null) {
            mPhotoViewFragment.getGLSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }


    /**
     * Any progress dialog is dismissed and dropped on pause; the next showProgressDialog creates a
     * new one.
     */
    @Override
    protected void onPause() {
        LOG.i("onPause()");
        super.onPause();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    /**
     * For an exported animation, the preview movie stops when the activity stops, and onRestart
     * starts it again from the exported file.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LOG.d("onStop()");
        if (mEditEntry != null) {
            if (mEditEntry.editData.isAnimation && isMediaExported()) {
                mPhotoViewFragment.onStopMovie();
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        LOG.d("onRestart()");
        if (mEditEntry != null) {
            if (mEditEntry.editData.isAnimation && isMediaExported()) {
                mPhotoViewFragment.previewAnimation(UriUtil.getUri(this, new File(mEditEntry.exportedFilePath)));
            }
        }
    }
    /**
     * The current state sees back first and returns true when it has handled it. Only otherwise
     * does the activity set its result and close.
     */
    @Override
    public void onBackPressed() {
        LOG.i("onBackPressed()");
        EditState state = getState();
        if (!state.onBackClicked(this, null)) {
            setActivityResult();
            super.onBackPressed();
        }
    }


    /**
     * Full exit path. It removes temporary files and local equirectangular copies. For shared
     * images it then returns to LaunchActivity with CLEAR_TOP and SINGLE_TOP, so an existing
     * instance of that activity is reused; for other launches it sets the result and goes back
     * normally.
     */
    public void performBackPressed() {
        LOG.i("performBackPressed()");

        //for Google Drive
        UriUtil.deleteGoogleDriveTempFile(getApplicationContext());

        TiltCorrectedImage.deleteAllLocalEquirectangular(getApplicationContext());


        if (mAction != null && mAction.equals(Intent.ACTION_SEND)) {
            LOG.d(String.format("start LaunchActivity. %d", getTaskId()));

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
        if (mIsEditEntryAdded) {
            Intent data = new Intent();
            if (mEditEntry != null) {
                data.putExtra(ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID, mEditEntry.uuid);
            }
            setResult(ACTIVITY_RESULT_ADDED, data);
        } else if (mIsEditEntryUpdated) {
            Intent data = new Intent();
            if (mEditEntry != null) {
                data.putExtra(ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID, mEditEntry.uuid);
            }
            setResult(ACTIVITY_RESULT_UPDATED, data);
        } else if (mIsEditEntryDeleted) {
            setResult(ACTIVITY_RESULT_DELETED);
        } else {
            setResult(RESULT_CANCELED);
        }
    }


    /**
     * Menu creation and preparation are delegated to the current state, and the base class result
     * is kept until a state exists. setState calls invalidateOptionsMenu, so both run again after
     * every state change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LOG.i("onCreateOptionsMenu()");
        boolean result = super.onCreateOptionsMenu(menu);
        if (getState() != null) {
            result = getState().onCreateOptionsMenu(this, menu);
        }
        return result;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        boolean result = super.onPrepareOptionsMenu(menu);
        if (getState() != null) {
            result = getState().onPrepareOptionsMenu(this, menu);
        }
        return result;
    }


    /**
     * Requires a current state; loadImage sets one during setup.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.i(String.format("onOptionsItemSelected(item: %s)", item));
        return getState().onMenuItemClicked(this, item);
    }


    /**
     * Hides any visible snapshot image before handling the result. For blur, the returned file
     * becomes the sphere texture whether the result is OK or not. An OK result also sets the
     * blurred flag and refreshes the finish menu of the current state, which must then be a
     * StampTextSelectState.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LOG.i(String.format("onActivityResult(requestCode: %d, resultCode:%d)", requestCode, resultCode));

        ImageView snapShot = (ImageView) findViewById(R.id.sphere_main_view_snapshot);
        if (snapShot.getVisibility() == View.VISIBLE) {
            snapShot.setVisibility(View.GONE);
        }

        switch (requestCode) {
            case REQUEST_BLUR:
                if (resultCode == RESULT_OK){
                    setBlured(true);
                    String path=data.getStringExtra("FilePath");
                    File for_display_file = new File(path);

                    StampTextSelectState stampState = (StampTextSelectState)getState();
                    stampState.updateFinishMenu(this);
                    changeSphereTexture(for_display_file);
                }else{
                    String path=data.getStringExtra("FilePath");
                    File for_display_file = new File(path);
                    changeSphereTexture(for_display_file);

                }
                break;
            // A picked image becomes the animation thumbnail. It is decoded with EXIF rotation and
            // given to the renderer; if decoding fails, mThumbnailUri is cleared and handling
            // stops. From the projection screen the flow moves on to animation selection. In
            // animation selection the sub menu is disabled and playback stops. Elsewhere a default
            // animation is started if none exists. Every path marks the editor as edited.
            case REQUEST_SELECT_IMAGE: {
                if (data == null) {
                    return;
                }

                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }

                mThumbnailUri = uri;
                Bitmap srcBmp = ExifUtil.decodeRotateBitmap(EditMainActivity2.this, mThumbnailUri);
                if (srcBmp == null) {
                    mThumbnailUri = null;
                    return;
                }

                getOpenGLRenderer().setThumbImage(srcBmp);
                getOpenGLRenderer().setThumbTexture();

                EditState current = getState();
                if (current instanceof ProjectionEditState) {
                    LOG.i("currentState instanceof ProjectionEditState");
                    Editor.getEditor().setEdited(true);
                    setEditAnimation(true);
                    setState(AnimationSelectState.getInstance());
                } else if (current instanceof AnimationSelectState) {
                    Editor.getEditor().setEdited(true);
                    ((AnimationSelectState)current).disableSubMenu();
                    stopAnimation();
                } else {
                    Editor.getEditor().setEdited(true);
                    if (!isAnimation()) {
                        AnimationSelectState.getInstance().startDefaultAnimation();
                        setAnimationInfo(AnimationSelectState.getInstance().getCurrentAnimationInfo());
                        setProjection(mAnimationInfo.projectionType, getSphereBackgroundType(), getSphereBackgroundColor());
                    }
                    setEditAnimation(true);
                }

                visibleSelectImageButton(false);
                break;
            }
        }
    }


    public void saveRequestedOrientation() {
        LOG.i("saveRequestedOrientation()");
        mSavedRequestedOrientation = getRequestedOrientation();
    }


    public void returnRequestedOrientation() {
        LOG.i("returnRequestedOrientation()");
        setRequestedOrientation(mSavedRequestedOrientation);
    }


    /**
     * Reads the initial view from the copied original's XMP into five values, in the order pitch,
     * roll, heading, horizontal field of view and camera dolly. With no XMP, a default Xmp
     * supplies them. Any exception is swallowed, so values read before the failure are kept and
     * the rest stay 0.
     */
    public double[] getInitialViewInfo() {
        double[] viewInfos = {0, 0, 0, 0, 0};

        try {
            String xmpXml = Imaging.getXmpXml(mCopiedOriginalFile);
            Xmp xmp;
            if (xmpXml == null) {
                xmp = new Xmp();
            } else {
                xmp = XmpUtil.INSTANCE.parse(xmpXml);
            }

            viewInfos[0] = xmp.getInitialPitchDegrees();
            viewInfos[1] = xmp.getInitialRollDegrees();
            viewInfos[2] = xmp.getInitialHeadDegrees();
            viewInfos[3] = xmp.getInitialHorizontalFovDegrees();
            viewInfos[4] = xmp.getInitialCameraDolly();
        } catch (Exception e) {
        }

        return viewInfos;
    }


    public Bitmap getImageThumbnail() {
        LOG.i("getImageThumbnail()");
        return mImageThumbnail;
    }


    public String getModelName() {
        return mModelName;
    }


    /**
     * Returns the EXIF model string. An IOException gives "no data", while a readable image
     * without the tag gives the null that getAttribute returns.
     */
    private String getThetaModelName(Uri imageUri) {
        String model = "no data";
        try (InputStream inputStream = UriUtil.openUriInputStream(this, imageUri)) {
            ExifInterface exif = new ExifInterface(inputStream);
            model = exif.getAttribute(ExifInterface.TAG_MODEL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return model;
    }


    /**
     * Builds the square menu thumbnail at the filter icon size. File URIs use their path, and
     * content URIs use a path resolved by UriUtil. The full bitmap is decoded and then
     * centre-cropped by extractThumbnail. Any other scheme gets a plain white square of the same
     * size.
     */
    private void setImageThumbnail(Uri imageUri) {
        LOG.i(String.format("setImageThumbnail(uri:%s)", imageUri));
        String path;

        int px = (int) getResources().getDimension(R.dimen.edit_filter_menu_icon_size);
        String scheme = imageUri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = imageUri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            path = UriUtil.getPath(this, imageUri);
        } else {
            mImageThumbnail = Bitmap.createBitmap(px, px, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mImageThumbnail);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, px, px, paint);
            return;
        }

        Bitmap bmp = BitmapFactory.decodeFile(path);
        mImageThumbnail = ThumbnailUtils.extractThumbnail(bmp, px, px);
    }


    /**
     * Takes 0–255 channel values and passes them on as 0–1 floats with full alpha; 51, 102, 204
     * becomes 0.2, 0.4, 0.8.
     */
    public void setSphereBackgroundColor(int red, int green, int blue) {
        LOG.i(String.format("setSphereBackgroundColor(r:%d, g:%d, b:%d)", red, green, blue));
        mPhotoViewFragment.setBackgroundColor(red / 255.0f, green / 255.0f, blue / 255.0f, 1.0f);
    }


    public void setSphereBackgroundImage() {
        LOG.i("setSphereBackgroundImage()");
        mPhotoViewFragment.applyBackgroundImage();
    }


    public void setOnBackgroundImageCompleteListener(PhotoViewFragment.OnBackgroundImageCompleteListener listener) {
        LOG.i("setOnBackgroundImageCompleteListener()");
        mPhotoViewFragment.setOnBackgroundImageCompleteListener(listener);
    }


    /**
     * Opens the background colour picker on the current background; it reports back to
     * BackgroundEditState.
     */
    public void showDialog() {
        ColorPickerDialogFragment.newInstance(getSphereBackgroundType(), getSphereBackgroundColor())
                .show(getFragmentManager(), ColorPickerDialogFragment.class.getSimpleName());
    }

    public int getSphereBackgroundColor() {
        LOG.i("getSphereBackgroundColor()");
        return mPhotoViewFragment.getBackgroundColor();
    }


    public Projection.BackgroundType getSphereBackgroundType() {
        LOG.i("getSphereBackgroundType()");
        return mPhotoViewFragment.getBackgroundType();
    }


    public void resetSphereBackground() {
        LOG.i("resetSphereBackground()");
        mPhotoViewFragment.resetBackground();
    }


    public void deleteBackgroundImage() {
        LOG.i("deleteBackgroundImage()");
        mPhotoViewFragment.deleteBackgroundImage();
    }


    public boolean existsBackgroundImage() {
        LOG.i("existsBackgroundImage()");
        return mPhotoViewFragment.existsBackgroundImage();
    }


    /**
     * These setters change only the view. Code that also needs the Editor in step updates it
     * separately, as clearFilterType and clearBackground do.
     */
    public void setFilter(ImageFilter.FilterType type) {
        LOG.i(String.format("setFilter(type:%s)", type));
        mPhotoViewFragment.setFilter(type);
    }


    public ImageFilter.FilterType getFilter() {
        LOG.i("getFilter()");
        return mPhotoViewFragment.getFilter();
    }


    public void setProjection(Projection.ProjectionType type, Projection.BackgroundType backgroundType, int backgroundColor) {
        LOG.i("setProjection()");
        mPhotoViewFragment.setProjection(type, backgroundType, backgroundColor);
    }


    public void setGestureEnabled(boolean enabled) {
        if (mPhotoViewFragment != null) {
            mPhotoViewFragment.setGestureEnabled(enabled);
        }
    }

    public void setTrimming(Trimming.TrimmingType type, int orientation, int originalOrientation, Rect rect) {
        LOG.i("setTrimming()");
        mPhotoViewFragment.setTrimming(type, orientation, originalOrientation, rect);
    }


    /**
     * Returns 0.0 when no fragment exists.
     */
    public double getStampScaleRad(int w, int h, int x, int y) {
        LOG.i("getStampScaleRad()");
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.getStampScaleRad(w, h, x, y);
        }
        return 0.0;
    }


    public void addStamp(Stamp stamp) {
        LOG.i("addStamp()");
        getState();
        mPhotoViewFragment.addStamp(stamp, true);
    }


    /**
     * The renderer reports removal through a listener. runOnUiThread moves the state notification
     * onto the main thread, and only states that implement RemoveStampListener receive it.
     */
    public void removeStamp(Stamp stamp) {
        LOG.i("removeStamp()");
        mPhotoViewFragment.removeStamp(stamp, new OpenGLRenderer.RemoveStampListener() {
            @Override
            public void onRemoveStamp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mEditState instanceof RemoveStampListener) {
                            ((RemoveStampListener)mEditState).onRemoveStamp(EditMainActivity2.this);
                        }
                    }
                });
            }
        });
    }


    /**
     * Undoes the scale and vertical shift set by shrinkViewSize or by the resize paths; layout
     * parameters are left as they are.
     */
    public void expandViewSize() {
        FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);
        container.setScaleY(1f);
        container.setScaleX(1f);
        container.setTranslationY(0f);
    }


    /**
     * In a portrait capture, the container is scaled to fit above a bar of barHeight with a 23dp
     * top gap. Because scaling works around the default centre pivot, it is then shifted up by
     * half the size lost and down by the gap. Example: mDisplayLong 2000, density 3 and barHeight
     * 300 give offset 69, length 1631, ratio about 0.816, and a shift of -184.5 + 69 = -115.5. In
     * a landscape capture, the ratio is 95% of the short side over saveWidth (1080 and 2000 give
     * 0.513), and the share layout is applied as well.
     */
    public void shrinkViewSize(int barHeight) {
        if (isPortrait()) {
            float logicalDensity = getResources().getDisplayMetrics().density;
            int offset = (int) (23 * logicalDensity + 0.5f);
            int sideDiff = (int) (0 * logicalDensity + 0.5f);
            int length = mDisplayLong - barHeight - offset - sideDiff;
            float ratio = (float) length / mDisplayLong;

            FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);
            container.setScaleY(ratio);
            container.setScaleX(ratio);


            float ty = -((mDisplayLong - mDisplayLong * ratio) / 2f) + offset;
            container.setTranslationY(ty);
        } else {
            float ratio = (mDisplayShort * 0.95f) / saveWidth;
            shrinkRootView(barHeight, ratio);

            FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);
            container.setScaleY(ratio);
            container.setScaleX(ratio);
        }
    }
    /**
     * Marks the container as resized and applies the share layout built from the captured long and
     * short sides; the call is the same whether or not it was already resized.
     */
    private void shrinkRootView(int barHeight, float ratio) {
        int longSide = saveWidth > saveHeight ? saveWidth : saveHeight;
        int shortSide = saveWidth > saveHeight ? saveHeight : saveWidth;

        if (!isShrinkRootView) {
            isShrinkRootView = true;
            adjustFragmentForShare(longSide, shortSide, barHeight, ratio);
        } else {
            adjustFragmentForShare(longSide, shortSide, barHeight, ratio);
        }
    }
    /**
     * Gives the container a fixed size centred in the parent. Unlike the share variant, it
     * overwrites mPreviewParams on every call.
     */
    private void adjustFragment(int width, int height) {

        FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(width, height);
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        mPreviewParams = container.getLayoutParams();
        container.setLayoutParams(layoutParams);
    }
    /**
     * Lays the container out at the captured long-by-short size, anchored at the top. The top
     * margin puts its centre halfway down the area above the bar, and the scale around that centre
     * keeps it there. Example: shortSide 1000, ratio 0.5, mDisplayLong 2000 and barHeight 400 give
     * containerHeight 500, topMarginPx 500 and topMargin 800 - 500 = 300, so the centre lands at
     * 800. mPreviewParams is taken only when empty, so repeated calls keep the first parameters.
     */
    private void adjustFragmentForShare(int longSide, int shortSide, int barHeight, float ratio) {
        FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(longSide, shortSide);
        int containerHeight = (int) (shortSide * ratio);
        int topMarginPx = containerHeight / 2 + (shortSide - containerHeight) / 2;
        layoutParams.topMargin = (mDisplayLong - barHeight)/2 - topMarginPx;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

        if (mPreviewParams == null )
            mPreviewParams = container.getLayoutParams();

        container.setLayoutParams(layoutParams);
    }

    /**
     * Leaving share restores the saved parameters, then reapplies the size for the current
     * orientation.
     */
    public void backShareToPreview(){
        if (isShrinkRootView) {
            isShrinkRootView = false;
            resetFragment();
            changeConteinerViewSize();
        }
    }

    /**
     * Restores the parameters saved before resizing, once, and then forgets them.
     */
    private void resetFragment() {
        FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);
        if (container != null && mPreviewParams != null) {
            container.setLayoutParams(mPreviewParams);
            mPreviewParams = null;
        }
    }

    /**
     * Opens the system document picker for any image type; the result arrives as
     * REQUEST_SELECT_IMAGE.
     */
    public void showGallery(){
        LOG.i("showGallery()");
        Intent i = new Intent();
        i.setAction(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_SELECT_IMAGE);
    }

    /**
     * Returns the captured size once saveViewRatio has run, otherwise the live activity size from
     * CropUtil.
     */
    public Point getEditDisplaySize() {
        CropUtil.getActivitySize(this);
        if (saveWidth >= 0 && saveHeight >= 0) {
            return new Point(saveWidth, saveHeight);
        }
        return CropUtil.getActivitySize(this);
    }

    /**
     * Captures the main layout's current pixel size. From then on, isPortrait, getEditDisplaySize
     * and rotation handling use it until resetViewRatio.
     */
    public void saveViewRatio() {
        View activityEditMain = findViewById(R.id.activity_edit_main);
        saveWidth = activityEditMain.getWidth();
        saveHeight = activityEditMain.getHeight();
    }

    /**
     * Forgets the captured size and undoes both kinds of resizing: saved parameters are restored,
     * or a full match-parent layout is set, and the scale and shift are cleared.
     */
    public void resetViewRatio() {
        saveWidth = saveHeight = -1;
        if(isShrinkRootView) {
            isShrinkRootView = false;
            resetFragment();
            expandViewSize();

        }
        if (isLandscapeRootView) {
            isLandscapeRootView = false;
            FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            container.setLayoutParams(layoutParams);
            expandViewSize();
        }
    }

    /**
     * Keeps the layout that was captured while the device turns. With the device in portrait and a
     * landscape capture, the container gets the captured long-by-short size once and is scaled by
     * the short side over mDisplayLong, e.g. 1000 / 2000 = 0.5. With the device in landscape and a
     * portrait capture, it is sized to the capture and scaled by mDisplayShort over the captured
     * height, e.g. 1080 / 2000 = 0.54. When the two orientations agree, earlier resizing is
     * undone, except that the share state keeps its scale.
     */
    public void changeConteinerViewSize() {
        boolean isPortrait = isPortrait();
        final Configuration config = getResources().getConfiguration();
        FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);
        ConstraintLayout.LayoutParams rootParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT && !isPortrait) {

            if (!isShrinkRootView) {
                isShrinkRootView = true;
                int longSide = saveWidth > saveHeight ? saveWidth : saveHeight;
                int shortSide = saveWidth > saveHeight ? saveHeight : saveWidth;
                adjustFragment(longSide, shortSide);
            }

            int shortSide = saveWidth > saveHeight ? saveHeight : saveWidth;
            float ratio = (float) shortSide / mDisplayLong;
            container.setScaleY(ratio);
            container.setScaleX(ratio);


        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && isPortrait) {

            isLandscapeRootView = true;
            rootParams.width = saveWidth;
            rootParams.height = saveHeight;

            float ratio2 = (float) mDisplayShort / rootParams.height;
            container.setScaleY(ratio2);
            container.setScaleX(ratio2);

            rootParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            rootParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            rootParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            rootParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            container.setLayoutParams(rootParams);
        } else {
            if (isShrinkRootView) {
                isShrinkRootView = false;
                resetFragment();
                expandViewSize();
            }

            if (isLandscapeRootView) {
                isLandscapeRootView = false;
                if (!(mEditState instanceof ShareEditState)) {
                    expandViewSize();
                }

                container.setLayoutParams(rootParams);
            }
        }
    }

    /**
     * Runs only for a trimmed image. The trimming frame is set to GONE; 1000 ms later its current
     * type is applied again and a 500 ms alpha animation from 0 to 1 is started on it.
     */
    private void fadeTrimView() {
        LOG.i("fadeTrimView()");
        if (mPhotoViewFragment.isTrimmed()) {
            final TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            trimView.setVisibility(View.GONE);
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            trimView.setTrimmingType(trimView.getTrimmingType());
                            Animation fadeInAnim = new AlphaAnimation(0f, 1f);
                            fadeInAnim.setDuration(500);
                            trimView.startAnimation(fadeInAnim);
                            trimView.invalidate();
                        }
                    },
                    1000);
        }
    }

    /**
     * Resets the Editor with MIRROR_BALL as the projection; the view is not touched.
     */
    public void clearEditState() {
        Editor.getEditor().clear(Projection.ProjectionType.MIRROR_BALL);
    }

    /**
     * The view and the Editor are both set to NONE, so the displayed filter and the saved one
     * agree.
     */
    public void clearFilterType() {
        LOG.i("clearFilterType()");
        setFilter(ImageFilter.FilterType.NONE);
        Editor.getEditor().setFilter(ImageFilter.FilterType.NONE);
    }

    /**
     * Unlike removeStamp, this notifies the state at once, on the calling thread.
     */
    public void removeStampAll() {
        LOG.i("removeStampAll()");
        mPhotoViewFragment.removeStampAll();
        if (mEditState instanceof RemoveStampListener) {
            ((RemoveStampListener)mEditState).onRemoveStamp(this);
        }
    }


    /**
     * Resets the trimming frame to ORIGINAL, disables it and hides it, using the activity from the
     * given context.
     */
    public void clearTrimmingMode(StateContext stateContext) {
        LOG.i("clearTrimmingMode()");
        final Activity activity = stateContext.getActivity();
        final TrimmingFrameView trimView = (TrimmingFrameView) activity.findViewById(R.id.sphere_main_trim);
        trimView.setTrimmingType(Trimming.TrimmingType.ORIGINAL);
        trimView.setTrimmingEnabled(false);
        trimView.setVisibility(View.GONE);
    }

    /**
     * Clears the background on the view and in the Editor together, keeping the current projection
     * type in both.
     */
    public void clearBackground() {
        LOG.i("clearBackground()");
        Editor editor = Editor.getEditor();
        setProjection(editor.getProjectionType(), Projection.BackgroundType.NONE, 0);
        editor.setProjection(editor.getProjectionType(), Projection.BackgroundType.NONE, 0);
    }

    public void setDecorEnabled(boolean enabled) {
        LOG.i(String.format("setDecorEnabled(enabled:%b)", enabled));
        mPhotoViewFragment.setDecorEnabled(enabled);
    }


    /**
     * Enters the share screen by one of three paths. An exported entry goes straight to
     * ShareEditState with its exported URI and the current MIME type. An animation edit sets MP4
     * write data with no source URI. A still edit passes the cache copy of the original as a JPEG
     * source, together with the current texture URI. Both edit paths then go through startShare,
     * and every path passes the size from getEditDisplaySize.
     */
    public void startImageWrite() {
        LOG.i("startImageWrite()");
        ShareEditState state = ShareEditState.getInstance();

        if (isMediaExported()) {
            visibleShareHeaderView(true);
            visiblePreviewHeaderView(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setMimeType(isAnimation());
            setState(state);
            Point size = getEditDisplaySize();

            state.setWriteData(mAction, mimeType, mEditEntry.getExportedFileUri(this), ShareType.fromOrdinal(getShareType().ordinal()), mImageUri, mCurrentImageUri, size);
        } else if (isEditAnimation()) {
            Point size = getEditDisplaySize();
            state.setAnimationData("video/mp4", null, ShareType.fromOrdinal(ShareType.ANIMATION.ordinal()), size);
            startShare();
        } else {
            CropUtil.Orientation orientation = isPortrait()
                    ? CropUtil.Orientation.PORTRAIT
                    : CropUtil.Orientation.LANDSCAPE;
            Point size = getEditDisplaySize();

            state.setWriteData(mAction, "image/jpeg", null, ShareType.fromOrdinal(getShareType().ordinal()), Uri.fromFile(mCopiedOriginalFile), mCurrentImageUri, size);
            startShare();
        }
    }


    /**
     * Marks the editor as edited before switching to share.
     */
    public void startShare() {
        LOG.i("startShare()");
        Editor.getEditor().setEdited(true);
        startShareNormal();
    }


    /**
     * Closes any progress dialog, shows the share header, locks portrait and sets the MIME type
     * from isAnimation, and only then enters the share state.
     */
    public void startShareNormal() {
        LOG.i("startShareNormal()");

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        visibleShareHeaderView(true);
        visiblePreviewHeaderView(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ShareEditState state = ShareEditState.getInstance();

        setMimeType(isAnimation());
        setState(state);
    }


    /**
     * Writes a placeholder JPEG before opening BlurActivity. The placeholder is the menu thumbnail
     * stretched to its width by half that width (a 120 px thumbnail gives 120×60), or a blank 8×4
     * bitmap when there is no thumbnail, saved at quality 10 as a cache file. BlurActivity
     * receives the current texture URI, and the sphere shows the placeholder until
     * onActivityResult swaps in the returned file. Write errors are only printed, so the texture
     * change still happens.
     */
    public void jumpToBlur() {
        Bitmap bitmap;
        if (mImageThumbnail == null) {
            bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createScaledBitmap(mImageThumbnail, mImageThumbnail.getWidth(), mImageThumbnail.getWidth() / 2, true);
        }
        File saveFile = FileUtil.getCacheTempFile(this, "empty.jpg");
        try {
            FileOutputStream out = new FileOutputStream(saveFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setData(mCurrentImageUri);
        intent.setClass(getApplicationContext(), BlurActivity.class);
        startActivityForResult(intent, EditMainActivity2.REQUEST_BLUR);
        changeSphereTexture(saveFile);
    }


    /**
     * Nothing is shown once the activity is destroyed.
     */
    private void showOkDialog(int messageId) {
        LOG.i("showOkDialog()");
        if (isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(messageId))
                .setCancelable(false)
                .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), null)
                .create()
                .show();
    }


    @Override
    public ShareType getShareType() {
        LOG.i("getShareType()");
        return mShareType;
    }


    @Override
    public void setShareType(ShareType shareType) {
        LOG.i("setShareType()");
        mShareType = shareType;
    }


    @Override
    public EditState getState() {
        return mEditState;
    }


    @Override
    public EditState getBeforeState() {
        LOG.i("getBeforeState()");
        return mBeforeEditState;
    }


    /**
     * MP4 for animations and JPEG otherwise; startImageWrite passes this value to ShareEditState
     * for exported entries.
     */
    public void setMimeType(boolean isVideo) {
        if (isVideo) {
            mimeType = "video/mp4";
        } else {
            mimeType = "image/jpeg";
        }
    }

    /**
     * True while animation editing is on; otherwise the stored entry's flag, and false for a new
     * image.
     */
    public boolean isAnimation() {

        if (isEditAnimation()) {
            return true;
        } else if (mEditEntry != null) {
            return mEditEntry.editData.isAnimation;
        }
        return false;
    }


    /**
     * The order matters. The old state is recorded as the before state and gets onExit before the
     * new state builds its view into the menu container. Gesture exclusion rects are cleared so
     * each state starts with none. The container is made visible, and invalidateOptionsMenu
     * rebuilds the menus from the new state. Passing the current state again still runs onExit and
     * onCreateView on it.
     */
    @Override
    public void setState(EditState state) {
        LOG.i("setState()");

        mBeforeEditState = mEditState;
        if (mBeforeEditState != null) {
            mBeforeEditState.onExit(this);
        }

        mEditState = state;
        GestureExclusion.setSystemGestureExclusionRects(getWindow(), Collections.emptyList());
        getState().onCreateView(this, mMenuContainer);
        mMenuContainer.setVisibility(View.VISIBLE);

        // Call onCreateOptionsMenu and onPrepareOptionsMenu
        invalidateOptionsMenu();
    }


    /**
     * The switch runs later on the main handler; getState() returns the old state until then.
     */
    @Override
    public void setStateDelay(final EditState state, long delayMillis) {
        LOG.i("setStateDelay()");
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(state);
            }
        }, delayMillis);
    }


    @Override
    public Activity getActivity() {
        LOG.i("getActivity()");
        return this;
    }


    /**
     * Animated state switch: the title bar and menu bar hide first, and the new state is installed
     * when the hide animation ends. stateIn assigns the state directly, so unlike setState it
     * neither calls onExit nor records the before state.
     */
    private void stateOut(EditState state) {
        LOG.i("stateOut()");
        ToolBarUtil.hideTitleBar(this);

        hideMenuBar(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stateIn(state);
            }
        });

    }


    private void stateIn(EditState state) {
        LOG.i("stateIn()");
        mEditState = state;
        getState().onCreateView(this, mMenuContainer);
        ToolBarUtil.showTitleBar(this);
        showMenuBar(null);
    }


    @Override
    public void showOrHideMenuBar(Animation.AnimationListener listener) {
        LOG.i("showOrHideMenuBar()");
        if (mMenuContainer.getVisibility() == View.VISIBLE) {
            hideMenuBar(listener);
        } else {
            showMenuBar(listener);
        }
    }


    /**
     * Slides the menu up from its own height below. Header and edit buttons reappear for the
     * preview state or for the listed editing states, and the container becomes visible when the
     * animation starts. If the menu is already visible, the listener gets start and end at once
     * with a null animation, so callers can chain work on it either way.
     */
    @Override
    public void showMenuBar(final Animation.AnimationListener listener) {
        LOG.i("showMenuBar()");
        if (mMenuContainer.getVisibility() != View.VISIBLE) {
            EditState current = getState();
            Editor.getEditor().getProjectionType();
            if(getState() instanceof PreviewEditState){
                visiblePreviewHeaderView(true);

            }else if (current instanceof ProjectionEditState || current instanceof FilterEditState ||
                    current instanceof TypeCropEditState || current instanceof AnimationSelectState ||
                    current instanceof ImageCorrectionEditState || current instanceof HueEditState){
                visibleHeaderView(true);
                visibleStampTextButton(true);
                visibleSelectImageButton(true);
            }

            TranslateAnimation animation = new TranslateAnimation(0, 0, mMenuContainer.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(mMenuAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    LOG.i("showMenuBar() onAnimationStart()");
                    mMenuContainer.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LOG.i("showMenuBar() onAnimationEnd()");
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    LOG.i("showMenuBar() onAnimationRepeat()");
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
     * Mirror of showMenuBar: the menu slides down by its height and becomes INVISIBLE only when
     * the animation ends, so isShowMenuBar still returns true while it is moving.
     */
    @Override
    public void hideMenuBar(final Animation.AnimationListener listener) {
        LOG.i("hideMenuBar()");
        if (mMenuContainer.getVisibility() == View.VISIBLE) {
            EditState current = getState();
            if (current instanceof PreviewEditState) {
                visiblePreviewHeaderView(false);
            } else if (current instanceof ProjectionEditState || current instanceof FilterEditState ||
                    current instanceof TypeCropEditState || current instanceof AnimationSelectState ||
                    current instanceof ImageCorrectionEditState || current instanceof HueEditState) {
                visibleHeaderView(false);
                visibleStampTextButton(false);
                visibleSelectImageButton(false);
            }

            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, mMenuContainer.getHeight());
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(mMenuAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    LOG.i("hideMenuBar() onAnimationStart()");
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LOG.i("hideMenuBar() onAnimationEnd()");
                    mMenuContainer.setVisibility(View.INVISIBLE);
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    LOG.i("hideMenuBar() onAnimationRepeat()");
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
        LOG.i("isShowMenuBar()");
        return mMenuContainer.getVisibility() == View.VISIBLE;
    }


    /**
     * Stamp queries return false or 0 before the fragment exists.
     */
    public boolean isAppendStamp() {
        LOG.i("isAppendStamp()");
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.isAppendStamp();
        }
        return false;
    }


    public int getStampCount() {
        LOG.i("getStampCount()");
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.getStampCount();
        }
        return 0;
    }


    public int getStampCountMax() {
        LOG.i("getStampCountMax()");
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.getStampCountMax();
        }
        return 0;
    }


    /**
     * On every configuration change the menu is moved for the new orientation; once a size has
     * been captured, the container is also resized to keep that layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOG.i("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        changeMenuLayout(newConfig.orientation);

        if (saveHeight >= 0 && saveWidth >= 0) {
            changeConteinerViewSize();
        }
    }


    /**
     * Shows a fixed literal notice with a localized OK button.
     */
    public void showOkDialogForProto() {
        LOG.i("showOkDialogForProto()");
        new AlertDialog.Builder(this)
                .setMessage("現在こちらの機能は使用できません")
                .setCancelable(false)
                .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), null)
                .create()
                .show();
    }


    /**
     * Reports changes in the visible frame's height to the state. The frame counts as full on the
     * first layout and after each orientation change; each layout then passes the bottom
     * difference from the full frame and from the previous layout. Example: with full and previous
     * bottoms at 2000 and the current bottom at 1200, the state gets -800 and -800; a next layout
     * back at 2000 gives 0 and +800. AnimationEditMainState also receives the stored orientation.
     */
    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        int orientation = getResources().getConfiguration().orientation;
        if (mFullRect == null || mOrientation != orientation) {
            mPrevRect = rect;
            mFullRect = rect;
            mOrientation = orientation;
        }

        EditState state = getState();
        if (state != null) {
            state.onHeightChanged(this, rect.bottom - mFullRect.bottom, rect.bottom - mPrevRect.bottom);
        }
        mPrevRect = rect;

        if (state == AnimationEditMainState.getInstance()) {
            AnimationEditMainState animationMainState = (AnimationEditMainState) state;
            animationMainState.onOrientation(mOrientation);
        }
    }


    public void applyImageCorrectionItems() {
        mPhotoViewFragment.applyImageCorrectionItems();
    }


    public void setDetectionLongTapResetFilterEnable(boolean detectLongTap) {
        LOG.i("setDetectionLongTapResetFilterEnable()");
        mPhotoViewFragment.setDetectionLongTapResetFilterEnable(detectLongTap);
    }


    public Handler getHandler() {
        LOG.i("getHandler()");
        return mHandler;
    }


    public Rect getPrevRect() {
        return mPrevRect;
    }


    /**
     * When there is no fragment or the renderer is already gone, the listener is called at once,
     * so gotoTop continues either way.
     */
    public void releaseRenderer(OpenGLRenderer.OnRenderReleaseListener listener) {
        LOG.i(String.format("releaseRenderer()"));
        if (mPhotoViewFragment != null && !mPhotoViewFragment.isRendererGone()) {
            mPhotoViewFragment.releaseRenderer(listener);
        } else if (listener != null) {
            listener.onnRenderRelease();
        }
    }


    /**
     * Maps the XMP initial-view projection name to a ProjectionType; missing image info or an
     * unknown name gives MIRROR_BALL.
     */
    private Projection.ProjectionType detectProjectionTypeFromXMP(Uri uri) {
        LOG.i("detectProjectionTypeFromXMP()");
        Projection.ProjectionType type = Projection.ProjectionType.MIRROR_BALL;

        ThetaImageReader.ImageInfo info = ThetaImageReader.readThetaImageInfo(this, uri);
        if (info != null) {
            Xmp xmp = info.xmp;

            String xmpProjection = xmp.getInitialViewProjectionType();
            type = Projection.ProjectionType.fromXmp(xmpProjection);
            if (type == null) {
                type = Projection.ProjectionType.MIRROR_BALL;
            }
        }

        return type;
    }


    public void setViewPoosition(float x, float y, float fovY) {
        if (mPhotoViewFragment != null) {
            mPhotoViewFragment.setViewPoosition(x, y, fovY);
        }
    }


    /**
     * Converts a view point to the view's units: rotations go from radians to degrees with y
     * negated, and the animation's angle of view is converted for the fragment's current
     * projection.
     */
    public void setViewPoosition(ViewPoint item) {
        LOG.i("setViewPoosition()");
        setViewPoosition((float) MathUtil.radianToDegree(item.rotation.x),
                (float) (MathUtil.radianToDegree(item.rotation.y) * -1),
                (float) AnimationUtil.getAngleOfViewAtAnimationToView(item.angleOfView, mPhotoViewFragment.getProjectionType()));
    }


    public float getViewPositionAngle() {
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.getViewPositionAngle();
        }
        return 0.0f;
    }


    /**
     * Without a fragment, a default Vector2 is returned.
     */
    public Vector2 getViewRotation() {
        LOG.i("getViewRotation()");
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.getViewRotation();
        }
        return new Vector2();
    }


    /**
     * Without a fragment, each call builds a new renderer, so callers get an object rather than
     * null.
     */
    public OpenGLRenderer getOpenGLRenderer() {
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.getOpenGLRenderer();
        }
        return new OpenGLRenderer(this);
    }


    public ViewPointPlayer getViewPointPlayer() {
        return mViewPointPlayer;
    }


    public AnimationInfo getAnimationInfo() {
        LOG.i("getAnimationInfo()");
        return mAnimationInfo;
    }


    public AnimationInfo getCustomAnimationInfo() {
        LOG.i("getCustomAnimationInfo()");
        return mCustomAnimationInfo;
    }


    public AnimationInfo getAutoAnimationInfo() {
        LOG.i("getAutoAnimationInfo()");
        return mAutoAnimationInfo;
    }


    /**
     * Replacing the animation stops and drops the old player and builds a new one; a null or
     * disabled info leaves no player.
     */
    public void setAnimationInfo(AnimationInfo animationInfo) {
        LOG.i("setAnimationInfo()");
        mAnimationInfo = animationInfo;
        if (mViewPointPlayer != null) {
            mViewPointPlayer.stopAnimation(null);
            mViewPointPlayer = null;
        }
        mViewPointPlayer = createViewPointPlayer(mAnimationInfo);
    }


    public void setCustomAnimationInfo(AnimationInfo animationInfo) {
        LOG.i("setCustomAnimationInfo()");
        mCustomAnimationInfo = animationInfo;
    }


    public void setAutoAnimationInfo(AnimationInfo animationInfo) {
        LOG.i("setAutoAnimationInfo()");
        mAutoAnimationInfo = animationInfo;
    }


    public double getAnimationDurationFactor() {
        return mAnimationDurationFactor;
    }


    /**
     * An existing player picks up the new factor at once.
     */
    public void setAnimationDurationFactor(double durationFactor) {
        LOG.i(String.format("setAnimationDurationFactor(value:%s)", durationFactor));
        mAnimationDurationFactor = durationFactor;

        if (mViewPointPlayer != null) {
            mViewPointPlayer.updateDuration(mAnimationDurationFactor);
        }
    }


    /**
     * Wires a ViewPointPlayer to this screen through four callbacks. Each callback converts view
     * points to degrees in the same way as setViewPoosition, moves the view, and then forwards the
     * event to the current state when that state implements the same callback interface. Returns
     * null for a null or disabled info.
     */
    private ViewPointPlayer createViewPointPlayer(AnimationInfo animationInfo) {
        LOG.i(String.format("createViewPointPlayer()"));

        if (animationInfo != null && animationInfo.isEnabled()) {

            List<ViewPoint> viewPoints = animationInfo.getViewPoints();
            final Projection.ProjectionType projectionType = animationInfo.projectionType;

            // Prepare moves the view to the first point, stores its angle, then on the main thread
            // hides the play button and passes the point on to the state.
            ViewPointPlayer.ViewPointPrepareCallback prepareCallback = new ViewPointPlayer.ViewPointPrepareCallback() {
                @Override
                public void prepareCallback(final ViewPoint item) {
                    double x = MathUtil.radianToDegree(item.rotation.x);
                    double y = MathUtil.radianToDegree(item.rotation.y) * -1;
                    double fovY = AnimationUtil.getAngleOfViewAtAnimationToView(item.angleOfView, projectionType);
                    LOG.d(String.format("prepareCallback() %f %f %f", item.rotation.y, item.rotation.x, fovY));

                    setViewPoosition((float) x, (float) y, (float) fovY);
                    mCurrentAngleOfView = fovY;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditState current = getState();
                            showAnimationPlayButton(false);
                            if (current instanceof ViewPointPlayer.ViewPointPrepareCallback) {
                                ((ViewPointPlayer.ViewPointPrepareCallback) current).prepareCallback(item);
                            }
                        }
                    });
                }
            };

            // Each update disables gestures and moves the view. With an end time set, the
            // animation stops once the tween clock passes it. Updates arriving after destroy are
            // dropped.
            ViewPointPlayer.ViewPointUpdateCallback updateCallback = new ViewPointPlayer.ViewPointUpdateCallback() {
                @Override
                public void updateCallback(final ViewPoint item) {
                    if (isDestroyed()) {
                        return;
                    }
                    double x = MathUtil.radianToDegree(item.rotation.x);
                    double y = MathUtil.radianToDegree(item.rotation.y) * -1;
                    mCurrentAngleOfView -= item.angleOfView;
                    double fovY = AnimationUtil.getAngleOfViewAtAnimationToView(item.angleOfView, projectionType);
                    setViewPoosition((float) x, (float) y, (float) fovY);

                    setGestureEnabled(false);

                    if (mAnimationEndTime > 0
                            && (Tween.Companion.newInstance().getTimeOffset() > mAnimationEndTime)) {
                        stopAnimation();
                    }
                }
            };

            // Relay continues the player immediately and notifies the state on the main thread
            // afterwards.
            ViewPointPlayer.ViewPointRelayCallback relayCallback = new ViewPointPlayer.ViewPointRelayCallback() {
                @Override
                public void relayCallback(ViewPointPlayer player) {
                    LOG.d("relayCallback()");
                    player.continueAnimation();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditState current = getState();
                            if (current instanceof ViewPointPlayer.ViewPointRelayCallback) {
                                ((ViewPointPlayer.ViewPointRelayCallback) current).relayCallback(mViewPointPlayer);
                            }
                        }
                    });
                }
            };

            // Completion unlocks orientation outside the share state and leaves the view on the
            // last point. With repeat on, the player restarts through the handler and the state is
            // told of completion directly. Otherwise, on the main thread, rotation limits are
            // restored, the play button is shown for animation edits outside the main animation
            // editor, and then the state is notified.
            ViewPointPlayer.ViewPointCompletionCallback completionCallback = new ViewPointPlayer.ViewPointCompletionCallback() {
                @Override
                public void completionCallback() {
                    LOG.d("completionCallback()");

                    if (isDestroyed()) {
                        return;
                    }

                    if (!(mEditState instanceof ShareEditState)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }

                    setViewPoosition(mAnimationInfo.viewPoints.get(mAnimationInfo.viewPoints.size() - 1));

                    final EditState current = getState();
                    if (mRepeatAnimation) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mViewPointPlayer.animate();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mPhotoViewFragment != null) {
                                    mPhotoViewFragment.getOpenGLRenderer().setLimitViewRotation(true);
                                }
                                if (isEditAnimation() && !AnimationEditMainState.getInstance().equals(mEditState)) {
                                    showAnimationPlayButton(true);
                                }

                                EditState currentState = getState();
                                if (currentState instanceof ViewPointPlayer.ViewPointCompletionCallback) {
                                    ((ViewPointPlayer.ViewPointCompletionCallback) currentState).completionCallback();
                                }
                            }
                        });
                    }

                    if (mRepeatAnimation && current instanceof ViewPointPlayer.ViewPointCompletionCallback) {
                        ((ViewPointPlayer.ViewPointCompletionCallback) current).completionCallback();
                    }
                }
            };

            return new ViewPointPlayer(viewPoints, prepareCallback, updateCallback, relayCallback, completionCallback);
        }
        return null;
    }


    /**
     * Plays the whole animation from its first point with no end time; a set thumbnail image also
     * refreshes the trimming frame.
     */
    public void playAnimation(AnimationInfo animationInfo) {
        LOG.i("playAnimation()");
        playAnimationWithEndTime(animationInfo, 0f, 0);

        if (mThumbnailUri != null) {
            fadeTrimView();
        }
    }


    /**
     * Starts playback with a new player. Orientation is locked to the sensor variant of the
     * current one, rendering pauses during setup, and rotation limits are lifted. For custom
     * editing the thumbnail image is hidden; otherwise its alpha is reset and it fades in. The
     * projection is applied to both the Editor and the view before the view jumps to the first
     * point. endTime counts in tween-clock units from the start, so a start of 12.0 with endTime
     * 3.0 stops once the clock passes 15.0, and 0 plays to the end.
     */
    public void playAnimationWithEndTime(AnimationInfo animationInfo, final double endTime, final int indexInterval) {
        LOG.i(String.format("playAnimationWithEndTime(endTime:%s, index:%d)", endTime, indexInterval));
        if (animationInfo == null) {
            return;
        }

        if (!animationInfo.equals(mAnimationInfo)) {
            mAnimationInfo = animationInfo;
        }

        if (mViewPointPlayer != null) {
            if (!mViewPointPlayer.isStoppedAnimation()) {
                mViewPointPlayer.stopAnimation(null);
            }
            mViewPointPlayer = null;
        }

        mViewPointPlayer = createViewPointPlayer(mAnimationInfo);

        if (mViewPointPlayer != null) {
            Configuration newConfig = getResources().getConfiguration();

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            pauseRender();
            mPhotoViewFragment.getOpenGLRenderer().setLimitViewRotation(false);


            if (mIsCustomAnimationEditing) {
                mPhotoViewFragment.getOpenGLRenderer().fadeThumbImage(false);
                mPhotoViewFragment.getOpenGLRenderer().setThumbAlpha(0f);
            } else {
                mPhotoViewFragment.getOpenGLRenderer().resetThumbAlpha();
                mPhotoViewFragment.getOpenGLRenderer().fadeThumbImage(true);
            }

            if (mThumbnailUri != null) {
                LOG.i(String.format("mThumbnailUri != null"));

                if (!mIsCustomAnimationEditing) {
                    mViewPointPlayer.setWithDelay(true);
                }

                fadeTrimView();
            }

            mViewPointPlayer.updateDuration(getAnimationDurationFactor());

            Editor.getEditor().setProjection(mAnimationInfo.projectionType, getSphereBackgroundType(), getSphereBackgroundColor());
            setProjection(mAnimationInfo.projectionType, getSphereBackgroundType(), getSphereBackgroundColor());
            setViewPoosition(mAnimationInfo.viewPoints.get(0));

            mAnimationStartTime = Tween.Companion.newInstance().getTimeOffset();
            if (endTime > 0) {
                mAnimationEndTime = mAnimationStartTime + endTime;
            } else {
                mAnimationEndTime = 0f;
            }

            startRender();
            mViewPointPlayer.animate(indexInterval);

        }
    }


    /**
     * Unlocks orientation outside share, hides the thumbnail image at once and asks the player to
     * stop. When the player reports invalidation, the main thread restores rotation limits, sets
     * the play button (shown for animation edits outside the main animation editor, hidden in the
     * last-edit state) and forwards the event to a listening state. Without a player, only the
     * orientation changes.
     */
    public void stopAnimation() {
        LOG.i("stopAnimation()");
        if (!(mEditState instanceof ShareEditState)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (mViewPointPlayer != null) {

            if (mPhotoViewFragment != null) {
                mPhotoViewFragment.getOpenGLRenderer().fadeThumbImage(false);
                mPhotoViewFragment.getOpenGLRenderer().setThumbAlpha(0.0f);
            }

            mViewPointPlayer.stopAnimation(new TweenOperation.OnInvalidationListener() {
                @Override
                public void onInvalidation() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mPhotoViewFragment != null) {
                                LOG.i("stopAnimation(runOnUiThread)");
                                mPhotoViewFragment.getOpenGLRenderer().setLimitViewRotation(true);
                            }
                            //EditAnimationState以外ならば表示
                            if (isEditAnimation() && !AnimationEditMainState.getInstance().equals(mEditState)) {
                                showAnimationPlayButton(true);
                            }

                            // アニメーション最終調整時は非表示のまま
                            if (mEditState instanceof AnimationLastEditState) {
                                showAnimationPlayButton(false);
                            }


                            EditState current = getState();
                            if (current instanceof TweenOperation.OnInvalidationListener) {
                                ((TweenOperation.OnInvalidationListener) current).onInvalidation();
                            }
                        }
                    });

                }
            });

        }
    }


    /**
     * No player counts as stopped.
     */
    public boolean isStopAnimation() {
        LOG.i("isStopAnimation()");
        if (mViewPointPlayer == null) {
            return true;
        } else {
            return mViewPointPlayer.isStoppedAnimation();
        }
    }


    /**
     * GONE rather than INVISIBLE, so the hidden button takes no layout space.
     */
    public void showAnimationPlayButton(boolean isShow) {
        LOG.i(String.format("showAnimationPlayButton(visible:%b)", isShow));
        View animationPlayImage = findViewById(R.id.sphere_main_play);
        if (animationPlayImage != null) {
            animationPlayImage.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }


    }


    /**
     * Encodes the current animation on the thread pool, using the current texture file as the
     * source. The parameters are encode width, encode height, clip left, clip top, clip width and
     * clip height. Without clipping, the clip is the whole frame and the surface encoder runs;
     * otherwise the clipping encoder runs. Example: 1280×720 with Rect(100, 50, 740, 410) sends
     * 1280, 720, 100, 50, 640, 360. Rendering pauses here and resumes in onFinishEncode.
     */
    public void encodeAnimationVideo(Size encodeSize, Rect clipping, final EncodeAnimationVideoCompletionCallback completionCallback) {
        LOG.i("encodeAnimationVideo()");
        if (mAnimationInfo == null) {
            return;
        }

        pauseRender();

        int encodeWidth = encodeSize.getWidth();
        int encodeHeight = encodeSize.getHeight();
        int clipLeft = 0;
        int clipTop = 0;
        int clipWidth = encodeWidth;
        int clipHeight = encodeHeight;

        if (clipping != null) {
            clipWidth = clipping.width();
            clipHeight = clipping.height();
            clipLeft = clipping.left;
            clipTop = clipping.top;
        }
        Trimming.TrimmingType trimmingType = Editor.getEditor().getTrimmingType();
        LOG.d(String.format("writeAnimationVideo crop:%s width:%d height:%d rate:%f", trimmingType.getLabel(), clipWidth, clipHeight, (float) clipWidth / clipHeight));


        File tiltCorrectedImage = new File(UriUtil.getPath(this, mCurrentImageUri));
        Integer[] params = {encodeWidth, encodeHeight, clipLeft, clipTop, clipWidth, clipHeight};
        if (clipping == null) {
            mEncodeSurfaceAnimationAsyncTask = new EncodeSurfaceAnimationAsyncTask(this, mPhotoViewFragment.getOpenGLRenderer(), mAnimationInfo, tiltCorrectedImage, mThumbnailUri, (result, exportedUri) -> {
                onFinishEncode(result, exportedUri, completionCallback);
            });
            mEncodeSurfaceAnimationAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            mEncodeAnimationAsyncTask = new EncodeAnimationAsyncTask(this, mPhotoViewFragment.getOpenGLRenderer(), mAnimationInfo, tiltCorrectedImage, mThumbnailUri, (result, exportedUri) -> {
                onFinishEncode(result, exportedUri, completionCallback);
            });
            mEncodeAnimationAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
    /**
     * The most recently started encode tasks of each kind.
     */
    EncodeAnimationAsyncTask mEncodeAnimationAsyncTask;
    EncodeSurfaceAnimationAsyncTask mEncodeSurfaceAnimationAsyncTask;


    /**
     * A result of -1 means a file was exported; the caller gets its URI with isCanceled false, but
     * only if that file exists. Any other result gives a null URI, with isCanceled true only for
     * 0.
     */
    public void onFinishEncode(Integer result, Uri exportedUri, EncodeAnimationVideoCompletionCallback completionCallback) {
        LOG.i(String.format("onFinishEncode(result:%d, exportedUri:%s)", result, exportedUri));
        startRender();

        if (result == -1) {
            if (UriUtil.uriFileExists(this, exportedUri)) {
                setMimeType(isAnimation());
                completionCallback.completion(exportedUri, false);
            }
        } else {
            completionCallback.completion(null, result == 0 ? true : false);
        }
    }


    public boolean isEditAnimation() {
        LOG.i("isEditAnimation()");
        return mIsEditAnimation;
    }


    public void setEditAnimation(boolean isEditAnimation) {
        LOG.i(String.format("setEditAnimation(value:%s)", isEditAnimation));
        mIsEditAnimation = isEditAnimation;
    }


    /**
     * Reuses or creates a single non-cancelable dialog; a state implementing ShowProgressListener
     * is told each time it is shown.
     */
    public void showProgressDialog() {
        LOG.i("showProgressDialog()");
        if (isShowProgressDialog()) {
            LOG.d("showProgressDialog() already showing");
            return;
        }

        if (mProgressDialog == null) {
            mProgressDialog = new SeamlessProgressDialog(this);

        }

        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        EditState current = getState();
        if (current instanceof ShowProgressListener) {
            ((ShowProgressListener)current).onShowProgressDialog();
        }
    }


    /**
     * The state is told about hiding even when no dialog was showing.
     */
    public void hideProgressDialog() {
        LOG.i("hideProgressDialog()");
        if (mProgressDialog != null) {

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        EditState current = getState();
        if (current instanceof ShowProgressListener) {
            ((ShowProgressListener)current).onHideProgressDialog();
        }
    }
    /**
     * Reloads the picked animation image saved with the entry and gives it to the renderer, faded
     * in; an undecodable file clears mThumbnailUri. Needs mEditEntry, which
     * onPhotoViewFragmentCreated checks before calling.
     */
    public void restorAnimationPhotoThumb() {
        LOG.i("restorAnimationPhotoThumb");
        Bitmap srcBmp;
        OpenGLRenderer renderer = getOpenGLRenderer();
        if(mEditEntry.animationPhotoThumbFilePath != null) {
            mThumbnailUri = UriUtil.getUri(this, new File(mEditEntry.animationPhotoThumbFilePath));
            LOG.i("mThumbnailUri: " + mThumbnailUri);
            srcBmp = ExifUtil.decodeRotateBitmap(EditMainActivity2.this, mThumbnailUri);
            if (srcBmp == null) {
                mThumbnailUri = null;
                return;
            }

            if (renderer != null) {
                renderer.setThumbImage(srcBmp);
                renderer.fadeThumbImage(true);
            }

            visibleSelectImageButton(false);
        }
    }

    public boolean isShowProgressDialog() {
        LOG.i("isShowProgressDialog()");
        return mProgressDialog != null && mProgressDialog.isShowing();
    }


    /**
     * Formats that render a millisecond count as a duration; updateAnimationDulationText sets them
     * to UTC first, so the local time zone offset does not shift the result.
     */
    private final SimpleDateFormat mSimpleTimeFormatterSec = new SimpleDateFormat("ss:SS");
    private final SimpleDateFormat mSimpleTimeFormatterMin = new SimpleDateFormat("mm:ss:SS");


    public void showAnimationDulationText(boolean isShow) {
        LOG.i(String.format("showAnimationDulationText(isShow:%b)", isShow));

        TextView animationTimeTextView = (TextView) findViewById(R.id.animation_time_text);
        if (animationTimeTextView == null) {
            return;
        }
        animationTimeTextView.setVisibility(isShow ? View.VISIBLE : View.GONE);

        if (isShow) {
            updateAnimationDulationText();
        }
    }


    /**
     * Estimates the video size in megabytes from the 30 fps bit rate for the given size and the
     * duration truncated to whole seconds; dividing by 8 turns bits into bytes. Example: a rate of
     * 2,000,000 over 10.9 s uses 10 s, giving 2,500,000 bytes, about 2.38 MB. With no player the
     * estimate is 0.
     */
    private double getAnimationVideoSize(ViewPointPlayer player, int width, int height) {
        if (player == null) {
            return 0f;
        }

        int durationSec = (int) player.getAnimationDuration();

        int avc_bit_rate_100k_200k = EncodeAnimationAsyncTask.videoEncodeBitRate(width, height, 30);
        // Size in megabytes
        double filesize = (double) avc_bit_rate_100k_200k * durationSec / 8 / 1024 / 1024;
        return filesize;
    }


    /**
     * Shows the duration and the estimated size. The size uses the GL surface, or the trimming
     * rectangle when trimmed, halved on each side; the megabyte figure is truncated and raised to
     * at least 1. From 60 s up the duration uses minutes, so 75.25 s shows 01:15:250. Without an
     * animation or player, the text reads 00:00 / 0MB.
     */
    public void updateAnimationDulationText() {
        TextView animationTimeTextView = (TextView) findViewById(R.id.animation_time_text);
        if (animationTimeTextView == null) {
            return;
        }

        if (mAnimationInfo == null || mViewPointPlayer == null) {
            animationTimeTextView.setText("00:00 / 0MB");
            return;
        }

        GLSurfaceView glSurfaceView = mPhotoViewFragment.getGLSurfaceView();

        int width = glSurfaceView.getWidth();
        int height = glSurfaceView.getHeight();
        TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
        if (trimView != null) {
            if (!Trimming.TrimmingType.ORIGINAL.equals(trimView.getTrimmingType())) {
                Rect trimmingRect = trimView.getTrimmingRect();
                width = trimmingRect.width();
                height = trimmingRect.height();
            }
        }

        width = (int) (width * 0.5);
        height = (int) (height * 0.5);

        int filesize = (int) getAnimationVideoSize(mViewPointPlayer, width, height);
        if (filesize <= 0) {
            filesize = 1;
        }

        double duration = mViewPointPlayer.getAnimationDuration();
        mSimpleTimeFormatterSec.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleTimeFormatterMin.setTimeZone(TimeZone.getTimeZone("UTC"));
        animationTimeTextView.setText(
                String.format(
                        "%s / %dMB",
                        duration >= 60 ? mSimpleTimeFormatterMin.format((int) (duration * 1000.0)) : mSimpleTimeFormatterSec.format((int) (duration * 1000.0)),
                        filesize));
    }


    /**
     * Gives the renderer one rotation per view point for drawing the path: x and negated y in
     * degrees, with mIsReverse set for points going the long direction. A null info clears the
     * path.
     */
    public void setDrawAnimationViewPoints(AnimationInfo animationInfo) {
        LOG.i("setDrawAnimationViewPoints()");
        if (mPhotoViewFragment == null) {
            return;
        }

        if (animationInfo == null) {
            mPhotoViewFragment.getOpenGLRenderer().setViewRotations(null);
            return;
        }

        int size = animationInfo.viewPoints.size();
        OpenGLRenderer.ViewRotation[] viewRotations = new OpenGLRenderer.ViewRotation[size];
        for (int i = 0; i < size; i++) {
            ViewPoint point = animationInfo.viewPoints.get(i);
            float rx = (float) MathUtil.radianToDegree(point.rotation.x);
            float ry = (float) MathUtil.radianToDegree(-point.rotation.y);
            Vector3 rotation = new Vector3(rx, ry, 0.0);
            OpenGLRenderer.ViewRotation viewRotation = new OpenGLRenderer.ViewRotation();
            viewRotation.mRotation = rotation;
            viewRotation.mIsReverse = point.direction == ViewPoint.AnimationDirection.kDirectionLong ? true : false;
            viewRotations[i] = viewRotation;
        }

        mPhotoViewFragment.getOpenGLRenderer().setViewRotations(viewRotations);
    }


    public void setVisibleAnimationViewPoints(boolean isVisible) {
        LOG.i(String.format("setVisibleAnimationViewPoints(isVisible:%s)", isVisible));
        if (mPhotoViewFragment == null) {
            return;
        }

        mPhotoViewFragment.getOpenGLRenderer().setIsVisibleAnimationLine(isVisible);
    }


    /**
     * A request to show is honoured only in the projection, filter, image correction and animation
     * selection states; otherwise the button stays INVISIBLE and keeps its space.
     */
    public void visibleStampTextButton(boolean visible) {
        LOG.i(String.format("visibleStampTextButton(isVisible:%b)", visible));
        View stampTextButton = findViewById(R.id.btn_stamp_text_edit);

        if (visible) {
            List<Object> states = new ArrayList<>();
            states.add(ProjectionEditState.getInstance());
            states.add(FilterEditState.getInstance());
            states.add(ImageCorrectionEditState.getInstance());
            states.add(AnimationSelectState.getInstance());

            boolean hasState = states.contains(this.getState());
            if (hasState) {
                stampTextButton.setVisibility(View.VISIBLE);
            } else {
                stampTextButton.setVisibility(View.INVISIBLE);
            }
        } else {
            stampTextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as the stamp button, and the button also stays hidden once an image has been
     * picked.
     */
    public void visibleSelectImageButton(boolean visible) {
        LOG.i(String.format("visibleSelectImageButton(isVisible:%b)", visible));
        View selectImageButton = findViewById(R.id.btn_select_image);

        if (visible) {
            List<Object> states = new ArrayList<>();
            states.add(ProjectionEditState.getInstance());
            states.add(FilterEditState.getInstance());
            states.add(ImageCorrectionEditState.getInstance());
            states.add(AnimationSelectState.getInstance());

            boolean hasState = states.contains(this.getState());
            if (hasState && mThumbnailUri == null) {
                selectImageButton.setVisibility(View.VISIBLE);
            } else {
                selectImageButton.setVisibility(View.INVISIBLE);
            }
        } else {
            selectImageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 編集画面のヘッダーの表示非表示のセット
     */
    public void visibleHeaderView(boolean vis) {
        View headerView = findViewById(R.id.edit_header);
        if (vis) {

            headerView.setVisibility(View.VISIBLE);
        } else {

            headerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * プレビュー画面のヘッダーの表示非表示のセット
     */
    public void visiblePreviewHeaderView(boolean vis) {
        View headerView = findViewById(R.id.preview_header_title);
        if (vis) {

            headerView.setVisibility(View.VISIBLE);
        } else {

            headerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 共有画面のヘッダーの表示非表示のセット
     */
    public void visibleShareHeaderView(boolean vis) {
        View headerView = findViewById(R.id.share_header_title);
        if (vis) {
            headerView.setVisibility(View.VISIBLE);
        } else {

            headerView.setVisibility(View.INVISIBLE);
        }
    }

    public Uri getCurentImageUri() {
        LOG.i("getCurentImageUri()");
        return mCurrentImageUri;
    }


    public ArrayList<StampObject> getStamps() {
        LOG.i("getStamps()");
        if (mPhotoViewFragment != null) {
            return mPhotoViewFragment.getStamps();
        }
        return null;
    }


    public void stopFling() {
        LOG.i("stopFling()");
        if (mPhotoViewFragment != null) {
            mPhotoViewFragment.stopFling();
        }
    }


    /**
     * With no fragment the listener is called at once with null, so the caller always gets a
     * callback.
     */
    public void captureSpherebitmap(final OpenGLRenderer.OnCaptureBitmapListener listener) {
        LOG.i("captureSpherebitmap()");
        if (mPhotoViewFragment == null) {
            listener.onCaptureBitmap(null);
            return;
        }

        mPhotoViewFragment.captureSpherebitmap(listener);
    }


    public void getSphereViewSnapShot(PhotoViewFragment.OnFragmentInteractionListener listener, Point bitmapSize) {
        if (mPhotoViewFragment == null) {
            listener.onRenderFinish(null, null);
            return;
        }

        mPhotoViewFragment.getSphereViewSnapShot(listener, bitmapSize);
    }


    public void setOnSwipeSightMoveListener(PhotoViewFragment.OnSwipeSightMoveListener listener) {
        LOG.i("setOnSwipeSightMoveListener()");
        if (mPhotoViewFragment != null) {
            mPhotoViewFragment.setOnSwipeSightMoveListener(listener);
        }
    }


    public void setLimitViewRotation(boolean isLimitViewRotation) {
        LOG.i(String.format("setLimitViewRotation(isLimitViewRotation:%b)", isLimitViewRotation));
        if (mPhotoViewFragment != null) {
            mPhotoViewFragment.getOpenGLRenderer().setLimitViewRotation(isLimitViewRotation);
        }
    }


    /**
     * Swaps the sphere texture to file. For a JPEG change, the previous current file is deleted
     * first unless it is the loaded image, and the new file also becomes mCurrentJpgUri. Other
     * changes, such as blur placeholders, only move mCurrentImageUri, so the earlier file is kept.
     */
    public void changeSphereTexture(File file, boolean isChangeJpg) {
        LOG.i("changeSphereTexture()");

        if (!mImageUri.equals(mCurrentImageUri) && isChangeJpg) {
            String filePath = UriUtil.getPath(this, mCurrentImageUri);
            File file2 = new File(filePath);
            if (file2.exists()) {
                LOG.i("delete: " + file2.getAbsolutePath());
                file2.delete();
            }
        }

        mCurrentImageUri = Uri.fromFile(file);
        if (isChangeJpg) {
            mCurrentJpgUri = mCurrentImageUri;
        }

        if (mPhotoViewFragment != null) {
            mPhotoViewFragment.getOpenGLRenderer().changeSphereTexture(file);
        }
    }

    public void changeSphereTexture(File file){
        changeSphereTexture(file, false);
    }
    public void setBlured(boolean isBlured) {
        this.isBlured = isBlured;
    }

    public boolean isBlured() {
        return isBlured;
    }

    /**
     * Returns the shorter display side, which is the same in both orientations.
     */
    public int getMenuWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return width < height ? width : height;
    }
    /**
     * Outside preview, share and manual video crop, landscape lifts the menu by 30dp and portrait
     * resets it; a density of 2.75 gives (int)(82.5 + 0.5) = 83 px up. The editing state then
     * repositions its corner controls. The excluded states always get 0.
     */
    private void changeMenuLayout(int orientation) {
        EditState state = getState();
        LinearLayout menuBar = (LinearLayout) findViewById(R.id.edit_effect_image_menu);
        if (!(state instanceof PreviewEditState) && !(state instanceof ShareEditState) && !(state instanceof VideoCropManualEditState)) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                float logicalDensity = getResources().getDisplayMetrics().density;
                int offset = (int) (30 * logicalDensity + 0.5f);
                menuBar.setTranslationY(-offset);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                menuBar.setTranslationY(0);
            }
            if (state instanceof ProjectionEditState) {
                ProjectionEditState editState = (ProjectionEditState) state;
                editState.changeCorner(this, orientation);
            } else if (state instanceof FilterEditState) {
                FilterEditState state1 = (FilterEditState) state;
                state1.changeCorner(this, orientation);
            } else if (state instanceof AnimationSelectState) {
                AnimationSelectState state1 = (AnimationSelectState) state;
                state1.changeCorner(this, orientation);
            } else if (state instanceof TypeCropEditState) {
                TypeCropEditState state1 = (TypeCropEditState) state;
                state1.changeCorner(this, orientation);
            } else if (state instanceof ImageCorrectionEditState) {
                ImageCorrectionEditState state1 = (ImageCorrectionEditState) state;
                state1.changeCorner(this, orientation);
            } else if (state instanceof HueEditState) {
                HueEditState state1 = (HueEditState) state;
                state1.changeCorner(this, orientation);
            }
        } else {
            menuBar.setTranslationY(0);
        }
    }

    /**
     * Only unexported entries are saved again; saving starts with making the thumbnail.
     */
    public void saveEditInfo(final Uri exportedUri) {
        if (!isMediaExported()) {
            saveThumbnail(exportedUri);
        }
    }

    /**
     * Scales the bitmap so its longer side is at most the system display width, keeping the aspect
     * ratio; 4000×2000 on a 1080 px display becomes 1080×540. When a scaled copy is made, the
     * input is recycled, so callers must use only the returned bitmap.
     */
    private Bitmap resizeBitmap(Bitmap srcBmp) {
        int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        double t = 1.0;

        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();
        if (width >= height && width > displayWidth) {
            t = (double) displayWidth/width;
        } else if (width < height && height > displayWidth ){
            t = (double) displayWidth/height;
        }

        if (t!= 1.0) {
            Bitmap bmp = Bitmap.createScaledBitmap(srcBmp, (int) (width * t), (int) (height * t), true);
            srcBmp.recycle();
            srcBmp = bmp;
        }
        return srcBmp;
    }

    /**
     * A picked animation image is preferred as the thumbnail and is decoded on the calling thread;
     * otherwise the sphere is snapshotted at the small crop size. In both cases saving runs on the
     * main thread, and the bitmap is recycled afterwards.
     */
    private void saveThumbnail(Uri exportedUri) {

        CropUtil.Orientation orientation = !isPortrait() ? CropUtil.Orientation.LANDSCAPE : CropUtil.Orientation.PORTRAIT;
        Point size = CropUtil.getCropScaleSize(getEditDisplaySize(), orientation, CropUtil.CropScale.SMALL);
        // アニメーション編集時は最初にセットした画像をサムネイルにする
        if (mThumbnailUri != null) {
            final Bitmap srcBmp =
                    resizeBitmap(ExifUtil.decodeRotateBitmap(EditMainActivity2.this, mThumbnailUri));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveEditInfoImpl(exportedUri, srcBmp);

                    srcBmp.recycle();
                }
            });
        } else {
            mPhotoViewFragment.getSphereViewSnapShot(new PhotoViewFragment.OnFragmentInteractionListener() {

                @Override
                public void onRenderFinish(Bitmap bitmap, ArrayList<StampObject> stamps) {
                    final Bitmap srcBmp = resizeBitmap(bitmap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveEditInfoImpl(exportedUri, srcBmp);
                            srcBmp.recycle();
                        }
                    });
                }
            }, size);
        }
    }


    /**
     * Fills MediaEditEntryData from the Editor, both renderer view slots, the background,
     * trimming, animation state and captured size. With an exported URI, the entry's old files are
     * deleted, the thumbnail and export path are stored, the share state is refreshed and the
     * result is previewed. Without one, source files are stored where needed, animation files are
     * saved or removed, and a confirmation dialog is shown. Success clears the editor's edited
     * mark; an IOException is only logged.
     */
    private void saveEditInfoImpl(Uri exportedUri, Bitmap thumbnail) {
        if (mEditEntry == null) {
            mEditEntry = new MediaEditEntry();
            mIsEditEntryAdded = true;
        } else {
            // An entry created earlier in this session stays reported as added rather than
            // updated.
            if (!mIsEditEntryAdded) {
                mIsEditEntryUpdated = true;
            }
        }

        mEditEntry.mediaType = MediaType.Photo;
        mEditEntry.updatedAt = new Date();

        LOG.d("saving edit data...");
        Context context = getApplicationContext();

        Editor editor = Editor.getEditor();
        MediaEditEntryData data = new MediaEditEntryData();
        data.shareType = mShareType;
        data.filterType = editor.getFilterType();
        data.projectionType = editor.getProjectionType();

        OpenGLRenderer renderer = mPhotoViewFragment.getOpenGLRenderer();
        if (renderer != null) {
            data.initYaw = renderer.getYaw(0);
            data.initPitch = renderer.getPitch(0);
            data.initAngle = renderer.getAngle(0);
            data.initPosX = renderer.getPosX(0);
            data.initPosY = renderer.getPosY(0);
            data.initYaw2 = renderer.getYaw(1);
            data.initPitch2 = renderer.getPitch(1);
            data.initAngle2 = renderer.getAngle(1);
            data.initPosX2 = renderer.getPosX(1);
            data.initPosY2 = renderer.getPosY(1);
            data.transformRotation = renderer.getTransformRotation();
        }

        data.backgroundType = getSphereBackgroundType();
        data.backgroundColor = getSphereBackgroundColor();

        data.trimmingType = editor.getTrimmingType();
        data.trimmingOriginalOrientation = editor.getTrimmingOriginalOrientation();
        data.trimmingOrientation = editor.getTrimmingOrientation();
        data.trimmingRect = editor.getTrimmingRect();
        data.imageCorrectionItems = editor.getImageCorrectionItems();

        if (isEditAnimation() && mAnimationInfo != null) {
            data.isAnimation = true;
            data.animationId = mAnimationInfo.animationId;
            data.animationDurationFactor = mAnimationDurationFactor;
        } else {
            data.isAnimation = false;
            data.animationId = 0;
            data.animationDurationFactor = 0.0f;
        }
        data.saveWidth = saveWidth;
        data.saveHeight = saveHeight;
        mEditEntry.editData = data;
        LOG.d("entryData JSON = " + mEditEntry.editData.getEditInfo(this).toString());

        // シェア時
        if (exportedUri != null) {
            try {
                mEditEntry.deleteAllFile(getApplicationContext());
                mEditEntry.saveThumbFile(this, thumbnail);
                mEditEntry.exportedFilePath = UriUtil.getPath(this, exportedUri);

                MediaEditEntryDbAdapter.getInstance(context).save(mEditEntry);

                EditState state = getState();
                if (state instanceof ShareEditState) {
                    ShareEditState shareState = (ShareEditState) state;
                    shareState.reloadShareList();
                    shareState.setMenuGlobalLayoutListener();
                    shareState.setTempSaveVisible(!isMediaExported());
                }

                if(mEditEntry.editData != null && mEditEntry.editData.isAnimation) {
                    mPhotoViewFragment.previewAnimation(exportedUri);
                }else{

                    mPhotoViewFragment.previewImage(exportedUri);
                }

                editor.setEdited(false);
            } catch (IOException e) {
                e.printStackTrace();
                LOG.e("export failed");
            }
        }

        // ライブラリ保存など
        else {
            try {
                String originalFileName = mCurrentImageUri.getLastPathSegment();
                int extensionPos = originalFileName.lastIndexOf(".");
                // isJpg is an exact, case-sensitive ".jpg" suffix test on the current texture's
                // last path segment: "a.jpg" passes, while "a.JPG" and "a" do not. A JPEG texture
                // stores the unedited original once as the no-decoration file and the current JPEG
                // as the original. Otherwise the unedited original is stored once as the original.
                boolean isJpg = (extensionPos >= 0) && originalFileName.substring(extensionPos).equals(".jpg");
                if (!mEditEntry.isExported()) {
                    if (isJpg) {
                        if (mEditEntry.noDecoFilePath == null) {
                            mEditEntry.saveNoDecoFile(context, mOriginalUri);
                        }
                        mEditEntry.saveOrigFile(context, mCurrentJpgUri);
                    } else {
                        if (mEditEntry.origFilePath == null) {
                            mEditEntry.saveOrigFile(context, mOriginalUri);
                        }
                    }

                    // The custom animation file is written only while animation editing is on; the
                    // auto file is written whenever an auto animation exists.
                    if (isEditAnimation() && mCustomAnimationInfo != null) {
                        JSONObject animationObject = mCustomAnimationInfo.getJSONObject();
                        LOG.d("animation info = " + animationObject.toString());
                        mEditEntry.saveAnimationInfoFile(getApplicationContext(), animationObject.toString());
                    } else {
                        mEditEntry.removeAnimationInfoFile(getApplicationContext());
                    }

                    if (mAutoAnimationInfo != null) {
                        JSONObject animationObject = mAutoAnimationInfo.getJSONObject();
                        LOG.d("animation_auto info = " + animationObject.toString());
                        mEditEntry.saveAutoAnimationInfoFile(getApplicationContext(), animationObject.toString());
                    } else {
                        mEditEntry.removeAutoAnimationInfoFile(getApplicationContext());
                    }
                }
                mEditEntry.saveThumbFile(this, thumbnail);

                // The picked image is stored with the entry so restorAnimationPhotoThumb can load
                // it again.
                if (UriUtil.uriFileExists(this, mThumbnailUri)) {
                    mEditEntry.saveAnimationPhotoThumbFile(this, mThumbnailUri);
                }

                MediaEditEntryDbAdapter.getInstance(context).save(mEditEntry);
                showSaveTemporallyDialog(mEditEntry.uuid);

                editor.setEdited(false);

                LOG.d("saveEditInfo done.");
            } catch (IOException e) {
                e.printStackTrace();
                LOG.e("saving editEntry failed uuid = " + mEditEntry.uuid + " mOriginalUri = " + mOriginalUri);
            }
        }
    }

    /**
     * Confirms the temporary save with a title, a message and an OK button that only closes the
     * dialog.
     */
    private void showSaveTemporallyDialog(String uuid) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EditMainActivity2.this);
        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
        builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.share_temp_saving)));
        builder.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.create().show();
    }


    /**
     * Runs once the fragment exists. Exported entries show their exported file and reset the
     * Editor. Unexported entries restore their edit data, apply the captured size again after the
     * next layout, and reload the picked image. New images need nothing here.
     */
    public void onPhotoViewFragmentCreated() {
        if (mEditEntry != null) {
            if (mEditEntry.isExported()) {
                setupPreview();
                Editor.getEditor().clear(Projection.ProjectionType.MIRROR_BALL);
            } else {
                restoreEditInfo();
                if (saveHeight >= 0 && saveWidth >=0) {
                    setContainerSizeGlobalLayoutListener();
                }
                restorAnimationPhotoThumb();
            }
        }
    }

    /**
     * One-shot listener: after the next layout it posts changeConteinerViewSize and removes
     * itself, so later layouts do not trigger a resize.
     */
    public void setContainerSizeGlobalLayoutListener() {
        final View v = findViewById(R.id.activity_edit_main);
        if (v != null) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    EditMainActivity2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeConteinerViewSize();
                        }
                    });
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            };
            v.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        }
    }
    /**
     * Restores an entry unless the original was asked for. A Memento built from the stored data
     * resets the Editor against the fragment; then image correction, view, background, trimming,
     * animation, captured size and transform are applied in that order.
     */
    private void restoreEditInfo() {
        if (mEditEntry != null && !mRevertedToOriginal) {
            LOG.d("restoring edit data...");

            Editor editor = Editor.getEditor();
            Memento memento = new Memento();
            memento.setEditableReference(mPhotoViewFragment);
            memento.setFromMediaEditEntryData(mEditEntry.editData);

            editor.clearToInitMemento(memento);
            editor.invalidateForInitMemento();

            applyImageCorrectionItems();

            MediaEditEntryData data = mEditEntry.editData;
            if (data != null) {
                OpenGLRenderer renderer = mPhotoViewFragment.getOpenGLRenderer();
                // A stored pitch of exactly 0 skips every view value, including yaw, angle and
                // positions. Otherwise both view slots are set after the XMP initial view is
                // replaced with zeros.
                if (!(data.initPitch == 0) && renderer != null) {
                    double[] initialViewInfo = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                    renderer.setInitialViewInfo(initialViewInfo);
                    renderer.setYaw(0, data.initYaw);
                    renderer.setPitch(0, data.initPitch);
                    renderer.setAngle(0, data.initAngle);
                    renderer.setPosX(0, data.initPosX);
                    renderer.setPosY(0, data.initPosY);
                    renderer.setYaw(1, data.initYaw2);
                    renderer.setPitch(1, data.initPitch2);
                    renderer.setAngle(1, data.initAngle2);
                    renderer.setPosX(1, data.initPosX2);
                    renderer.setPosY(1, data.initPosY2);

                    renderer.setIsInitSightSet(true);
                }

                // The colour is stored as 0xRRGGBB in the low bits, so 0xFF3366CC gives 51, 102,
                // 204. Any other background type applies the background image.
                if (data.backgroundType == Projection.BackgroundType.COLOR) {
                    int r = (data.backgroundColor >> 16) & 0xFF;
                    int g = (data.backgroundColor >> 8) & 0xFF;
                    int b = data.backgroundColor & 0xFF;
                    setSphereBackgroundColor(r, g, b);
                } else {
                    setSphereBackgroundImage();
                }

                if (data.trimmingType != Trimming.TrimmingType.ORIGINAL && data.trimmingRect != null) {
                    TrimmingFrameView trimView;
                    trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
                    trimView.setTrimmingEnabled(true);
                    trimView.setTouchEventEnabled(false);
                    trimView.setCenterHandleEnabled(false);
                }

                // A preset animation is rebuilt from its id only when no custom animation file
                // exists.
                if (data.isAnimation) {
                    mAnimationDurationFactor = data.animationDurationFactor;

                    if (mEditEntry.animationInfoFilePath == null) {

                        AnimationInfo animationInfo = ViewPointGenerator.sharedInstance().getPresetAnimation(data.animationId);
                        if (animationInfo != null) {
                            setAnimationInfo(animationInfo);
                            setEditAnimation(true);
                            playAnimation(mAnimationInfo);
                        }
                    }
                }
                EditState state = getState();
                // The captured size is restored only in the preview or share state, and only when
                // neither stored value is negative.
                if (state == PreviewEditState.getInstance() || state == ShareEditState.getInstance()) {
                    if (data.saveWidth >= 0 && data.saveHeight >=0) {
                        saveWidth = data.saveWidth;
                        saveHeight = data.saveHeight;

                    }
                }

                if (data.transformRotation != null && renderer != null) {
                    renderer.setTransformRotation(data.transformRotation);
                }

            }

            // The custom file is always restored as the custom info and becomes current only for
            // animation id 100; the auto file is handled the same way with ANIMATION_AUTO_ID. Each
            // of these restores then plays whichever info is current at that point.
            if (mEditEntry.animationInfoFilePath != null) {
                try {
                    JSONObject jsonObject = FileUtil.readJsonFile(new File(mEditEntry.animationInfoFilePath));
                    AnimationInfo animationInfo = new AnimationInfo(-1, AnimationInfo.AnimationType.kAnimationTypeManual);
                    animationInfo.setJSONObject(jsonObject);

                    if (100 == mEditEntry.editData.animationId) {
                        setAnimationInfo(animationInfo);
                    }
                    setCustomAnimationInfo(animationInfo);
                    setEditAnimation(true);
                    playAnimation(mAnimationInfo);
                } catch (IOException e) {
                    e.printStackTrace();
                    LOG.w("reading animation info failed");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LOG.w("parsing animation info failed");
                }
            }

            if (mEditEntry.autoAnimationInfoFilePath != null) {
                try {
                    JSONObject jsonObject = FileUtil.readJsonFile(new File(mEditEntry.autoAnimationInfoFilePath));
                    AnimationInfo animationInfo = new AnimationInfo(-1, AnimationInfo.AnimationType.kAnimationTypeAuto);
                    animationInfo.setJSONObject(jsonObject);

                    if (AnimationInfo.ANIMATION_AUTO_ID == mEditEntry.editData.animationId) {
                        setAnimationInfo(animationInfo);
                    }
                    setAutoAnimationInfo(animationInfo);
                    setEditAnimation(true);
                    playAnimation(mAnimationInfo);
                } catch (IOException e) {
                    e.printStackTrace();
                    LOG.w("reading auto animation info failed");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LOG.w("parsing auto animation info failed");
                }
            }
            LOG.d("restoreEditInfo done.");
        }
    }


    /**
     * Shows the exported file as a movie or a still, according to the stored animation flag.
     */
    private void setupPreview() {
        Uri uri = mEditEntry.getExportedFileUri(this);
        if(mEditEntry.editData.isAnimation) {
            mPhotoViewFragment.previewAnimation(uri);
        }else{
            mPhotoViewFragment.previewImage(uri);
        }
    }


    /**
     * Restarts the screen with the same intent, discarding edits held in memory.
     */
    public void revertEditInfo() {
        finish();
        startActivity(getIntent());
    }


    /**
     * Relaunches with the original requested, so onCreate picks the no-decoration file. When
     * FORWARD_RESULT is missing, setFlags replaces all intent flags with it, so the new instance
     * returns its result to this instance's caller. Without an entry the screen simply restarts.
     */
    public void showOriginalMedia() {
        if (mEditEntry != null) {
            final Intent intent = getIntent();
            intent.putExtra("MediaEditEntryShowOriginal", true);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != Intent.FLAG_ACTIVITY_FORWARD_RESULT) {
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }

            startActivity(intent);
            finish();
        } else {
            this.startActivity(getIntent());
            finish();
        }
    }


    /**
     * Deletes the entry's files and database row, reports ACTIVITY_RESULT_DELETED and leaves
     * through gotoTop. On an IOException the flag stays unset and the screen stays open.
     */
    public void deleteMedia() {
        if (mEditEntry != null) {
            try {
                final Context context = getApplicationContext();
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
     * Releases the renderer first; the release listener then posts the exit path to the handler.
     */
    public void gotoTop() {
        releaseRenderer(new OpenGLRenderer.OnRenderReleaseListener() {
            @Override
            public void onnRenderRelease() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        performBackPressed();
                    }
                });
            }
        });
    }


    public MediaEditEntry getMediaEditEntry() {
        return mEditEntry;
    }


    public boolean isMediaExported() {
        return (mEditEntry != null && mEditEntry.isExported());
    }


    /**
     * Decided by the captured size, not by the device: 1080×2000 is portrait, 2000×1080 is not,
     * and the uncaptured -1×-1 counts as portrait.
     */
    public boolean isPortrait() {
        return saveWidth <= saveHeight;
    }

    public boolean isShrinkRootView() {return isShrinkRootView;}

    public Point getRootPoint(){
        FrameLayout container = (FrameLayout) findViewById(R.id.edit_main_container);
        return new Point(container.getWidth(), container.getHeight());
    }

    public Uri getmThumbnailUri() {
        return mThumbnailUri;
    }

    public void setIsCustomAnimationEditing(boolean isCustomAnimationEditing) {
        mIsCustomAnimationEditing = isCustomAnimationEditing;
    }

    /**
     * Builds an automatic animation from the tilted original. TCGUtil receives half the display
     * width in portrait, or half the height in landscape, plus the long-to-short aspect ratio;
     * 1080×2340 in portrait gives 540 and about 2.17. The compositions become view points under
     * ANIMATION_AUTO_ID with MIRROR_BALL projection. A read failure returns null. The auto-editing
     * flag is set before reading starts.
     */
    public AnimationInfo generateAutoAnimationInfo() {

        TCGComposition[] compositions;
        mIsAutoAnimationEditing = true;

        try {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);

            int displayWidthHalf = 0;
            float aspectRatio = 0f;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                displayWidthHalf = dm.widthPixels / 2;
                aspectRatio = (float)dm.heightPixels / (float)dm.widthPixels;
            } else {
                displayWidthHalf = dm.heightPixels / 2;
                aspectRatio = (float)dm.widthPixels / (float)dm.heightPixels;
            }

            compositions = TCGUtil.getTCGCompositionArray(this, mOriginalTiltedFile.getAbsolutePath(), displayWidthHalf, aspectRatio);
        } catch (IOException e) {
            e.printStackTrace();
            LOG.w("failed");
            return null;
        }

        List<ViewPoint> viewPoints = TCGComposition2ViewPointConvertor.execute(compositions);

        AnimationInfo animationInfo = new AnimationInfo(AnimationInfo.ANIMATION_AUTO_ID, "",
                AnimationInfo.AnimationType.kAnimationTypeAuto, Projection.ProjectionType.MIRROR_BALL, viewPoints);

        return animationInfo;
    }


    public boolean getIsAutoAnimationEditing() {
        return mIsAutoAnimationEditing;
    }


    /**
     * ガイド表示
     */
    public void showHintView(int leftX, int leftY, int rightX, int rightY, HintView.HintType portraitType, HintView.HintType landSpaceType, Runnable okClick) {

        // The hint is laid out for the current orientation, which stays locked while the hint
        // shows. Either OK button closes it, unlocking orientation, and then runs okClick.
        HintView view = (HintView) findViewById(R.id.hint_view);

        if (view != null) {

            Configuration newConfig = getResources().getConfiguration();
            view.setVisibility(View.VISIBLE);

            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                view.setCenterPoint(leftX, leftY, rightX, rightY,portraitType);

            } else if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
               view.setCenterPoint(leftX, leftY, rightX, rightY,landSpaceType);

            }

            View topHint = findViewById(R.id.hint_ok_button_top);
            if (topHint != null) topHint.setOnClickListener(v -> {
                closeHintView();
                okClick.run();
            });
            View bottomHint = findViewById(R.id.hint_ok_button_bottom);
            if (bottomHint != null) bottomHint.setOnClickListener(v -> {
                closeHintView();
                okClick.run();
            });
        }
    }

    /**
     * Hides the hint and unlocks orientation; without the view, nothing changes.
     */
    public void closeHintView() {

       HintView view = (HintView) findViewById(R.id.hint_view);
       if (view != null) {
           view.setVisibility(View.INVISIBLE);
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
       }
    }

    /**
     * commit writes synchronously, so the value is stored before the method returns.
     */
    public void setPreferencesBoolean(String key, boolean value) {
        SharedPreferences sharedPreferences = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Implemented by edit states that need to know when showProgressDialog or hideProgressDialog
     * runs.
     */
    public interface ShowProgressListener {
        void onShowProgressDialog();
        void onHideProgressDialog();
    }

    /**
     * Implemented by edit states that refresh after removeStamp or removeStampAll.
     */
    public interface RemoveStampListener {
        void onRemoveStamp(StateContext stateContext);
    }


    /**
     * onFinishEncode passes the exported URI with isCanceled false on success. Otherwise it passes
     * null, with isCanceled true when the result is 0 and false for other failures.
     */
    public interface EncodeAnimationVideoCompletionCallback {
        public void completion(Uri uri, boolean isCanceled);
    }
}
