/*
 * Shows one image in an OpenGL sphere view through an OpenGLRenderer and exposes that renderer's
 * editing operations (filter, projection, trimming, stamps, background, snapshots) through the
 * Editable interface. Touches on the root view go to a GestureDetector and a ScaleGestureDetector,
 * which rotate, fling and zoom the renderer and then offer each event to the host activity's
 * current EditState. mGLRenderer and mGlSurfaceView are created in onCreateView and nulled in
 * onDestroyView, so most public methods return early when the renderer is null. A blurred
 * background bitmap is built by an AsyncTask that starts when texture loading starts. The preview
 * methods release the renderer, hide the GL view, and then show either a still bitmap in an
 * ImageView or a looping MediaPlayer on a VideoSurfaceView.
 */
package com.calnotor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.object.StampObject;
import com.jalnevo.util.ImageUtility;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector2;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.activity.MenuBarHideable;
import com.calnotor.animation.AnimationInfo;
import com.calnotor.edit.AnimationLastEditState;
import com.calnotor.edit.EditState;
import com.calnotor.edit.Editable;
import com.calnotor.edit.Editor;
import com.calnotor.edit.ShareType;
import com.calnotor.edit.StateContext;
import com.calnotor.edit.ToolStateContext;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.SightPosition;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;
import com.calnotor.model.Trimming;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.CropUtil;
import com.calnotor.utils.InvokeMediaPlayerStartRunnable;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.TrimmingFrameView;
import com.calnotor.view.VideoSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class PhotoViewFragment extends Fragment implements Editable, SurfaceHolder.Callback {
    /**
     * Key under which newInstance stores the image URI and onCreate reads it back.
     */
    private static final String ARG_PATH = "path";

    /**
     * Strength value handed to ImageUtility.ImageBlurFilter when the background bitmap is built.
     */
    private static final double BLUR_PARAM = 15.0;
    private static final Logger LOG = new Logger(PhotoViewFragment.class.getSimpleName());

    /**
     * Keys written by getSettingJson. The crop type and background keys appear only for the NORMAL
     * share type, and the background keys only for mirror ball, equirectangular or split
     * projections.
     */
    private static final String JSON_TYPE = "type";
    private static final String JSON_VIEW = "view";
    private static final String JSON_FILTER = "filter";
    private static final String JSON_CORRECTION = "correction";
    private static final String JSON_STAMP = "stamp";
    private static final String JSON_TEXT = "text";
    private static final String JSON_BACKGROUND = "background";
    private static final String JSON_BACKGROUND_COLOR = "background_color";
    private static final String JSON_CROP_TYPE = "crop_type";

    /**
     * Local file resolved from mImagePath in onCreateView. It stays null when the URI scheme is
     * neither file nor content, or when the content lookup yields no path. A null here blocks
     * background generation and applyBackgroundImage.
     */
    private File photoFile;
    private Uri mImagePath;
    private GLSurfaceView mGlSurfaceView;
    /**
     * Diagonal in pixels of the edit root view, or of the display outside the edit activity,
     * passed to setupForView. For example, 1080x1920 gives sqrt(1166400 + 3686400), about 2202.9.
     */
    private float mScreenSize;
    /**
     * Blurred bitmap stored by MakeBackgroundImageTask.onPostExecute. It is null until the task
     * finishes, and is cleared by deleteBackgroundImage, generateBackgroundImage and onDestroy.
     */
    private Bitmap mBackgroundImage;
    /**
     * Set by setTrimming: true for any trimming type other than ORIGINAL. It picks the value
     * getEditableType returns.
     */
    private boolean mIsTrimmed;

    private OpenGLRenderer mGLRenderer;
    private OnFragmentInteractionListener mListener = null;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * When false, scroll, fling, pinch and the stopFling on touch-down no longer move the
     * renderer. Events are still forwarded to the edit state's own gesture listener.
     */
    private boolean mIsGestureEnabled = true;
    /**
     * Last color applied by setBackgroundColor, starting at black. getSettingJson reports it only
     * while the background type is COLOR.
     */
    private int mBackgroundColor = Color.BLACK;

    /**
     * Filter that was active when the long press fired, restored on ACTION_UP.
     */
    private ImageFilter.FilterType mCurrentFilterType;
    /**
     * Copy of the editor's correction values taken when the long press fires and written back on
     * release.
     */
    ImageCorrectionItems mBackupImageCorrectionItems = new ImageCorrectionItems();

    /**
     * Milliseconds between ACTION_DOWN and mDetectionLongPress running, unless the press is
     * cancelled first.
     */
    private final int LONG_PRESS_TIME = 300;
    /**
     * Squared scaled touch slop, so movement can be checked against squared distance without a
     * square root.
     */
    private int mTouchSlopSquare;
    /**
     * Integer down point, written by the root touch listener and by detectionLongTapResetFilter.
     * It is read by the long-press move check and by the scale listener to choose a split side.
     */
    private int mDownX, mDownY;
    /**
     * True from the moment the long-press runnable fires until ACTION_UP restores the filter and
     * corrections.
     */
    boolean mIsLogPressing = false;
    /**
     * When false, the touch listener never calls detectionLongTapResetFilter, so holding a finger
     * does not show the unfiltered image.
     */
    private boolean mDetectionLongTapResetFilterEnable = true;
    /**
     * Fields for preview mode: the container that receives the video surface, its holder (with
     * this fragment registered as callback), the URI read in surfaceCreated, and the player
     * created by createNewPlayer and released in onStopMovie or onDestroy.
     */
    private FrameLayout mPreviewContainer = null;
    private ImageView mImagePreviewView = null;
    private VideoSurfaceView mAnimPreviewView = null;
    private SurfaceHolder mHolder = null;
    private Uri mPreviewAnimFileUri = null;
    private MediaPlayer mMediaPlayer = null;
    private String mPreviewImageFilePath = null;

    /**
     * True from the first scroll or fling of a gesture until checkSightMoved reports the end, so
     * onStartSwipeSightMove fires once per gesture.
     */
    private boolean mIsStartSightMoved = false;
    /**
     * Delay in milliseconds after ACTION_UP or a fling stop before checkSightMoved runs.
     */
    private final int CHECK_SIGHT_MOVED_END_TIME = 300;


    public PhotoViewFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment showing the given image.
     *
     * @param imagePath URI of the image to show.
     * @return A new instance of fragment PhotoViewFragment.
     */
    public static PhotoViewFragment newInstance(Uri imagePath) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        // The URI travels in the fragment arguments, which the framework keeps when it recreates
        // the fragment.
        args.putParcelable(ARG_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mImagePath is only set when arguments exist; onCreateView reads its scheme.
            mImagePath = getArguments().getParcelable(ARG_PATH);
        }

        // Both detectors are built once here and fed by the root view's touch listener in
        // onCreateView; onDestroy drops them.
        mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), mSimpleOnScaleGestureListener);
        int touchSlopSquare = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
        // For example, a scaled slop of 24 px is stored as 576.
        mTouchSlopSquare = touchSlopSquare * touchSlopSquare;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Drops the detectors and the background bitmap, detaches this fragment from the preview
        // surface and releases the media player, so the player's resources are not held after the
        // fragment is gone.
        mGestureDetector = null;
        mScaleGestureDetector = null;

        mBackgroundImage = null;

        mAnimPreviewView = null;
        if(mHolder != null){
            mHolder.removeCallback(PhotoViewFragment.this);
            mHolder = null;
        }
        if(mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Called on each scroll and fling. The start callback fires only while the flag is still
     * false, so a gesture with many scroll events notifies once.
     */
    private void sightMoved(){
        if(!mIsStartSightMoved && mOnSwipeSightMoveListener != null){
            LOG.d("call onStartSwipeSightMove()");
            mOnSwipeSightMoveListener.onStartSwipeSightMove();
        }
        mIsStartSightMoved = true;
    }

    /**
     * Runs after a delay on ACTION_UP and on fling stop. If the renderer is still flinging it
     * returns without clearing the flag, so the check posted later from onStopFling reports the
     * end. For example, on a swipe that ends in a fling, the ACTION_UP check finds isFling true
     * and returns; once the fling stops, the second check calls onEndSwipeSightMove.
     */
    private void checkSightMoved(){
        if(mIsStartSightMoved && mOnSwipeSightMoveListener != null){
            if(mGLRenderer != null && mGLRenderer.isFling()){
                return;
            }
            LOG.d("call onEndSwipeSightMove()");
            mOnSwipeSightMoveListener.onEndSwipeSightMove();
        }
        mIsStartSightMoved = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sphere_view, container, false);
        // Order on each event: record the down point, feed both detectors, let the current edit
        // state handle the touch, then run long-press reset detection unless the finger is on a
        // stamp the state can tap.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    mDownX = (int)event.getX();
                    mDownY = (int)event.getY();
                }
                // The non-short-circuit | makes the scale detector see every event even when the
                // gesture detector has already consumed it; || would starve pinch tracking.
                boolean result = mGestureDetector.onTouchEvent(event) | mScaleGestureDetector.onTouchEvent(event);
                Activity activity = getActivity();
                if(activity instanceof StateContext){
                    StateContext context = (StateContext) activity;
                    EditState editState = context.getState();
                    if(editState instanceof View.OnTouchListener){
                        result |= ((View.OnTouchListener)editState).onTouch(v, event);
                    }
                    if(mDetectionLongTapResetFilterEnable){
                        // A touch on a stamp in an ObjectTappable state skips long-press reset,
                        // leaving the long press to onLongPress's stamp handling.
                        if(mGLRenderer.getStamp(event.getX(), event.getY()) != null &&
                                editState instanceof EditState.ObjectTappable){

                        }
                        else{
                            result |= detectionLongTapResetFilter(event);
                        }
                    }
                }

                if(event.getAction() == MotionEvent.ACTION_UP){
                    // The delayed check lets a fling that begins at lift-off register first, so
                    // checkSightMoved can tell that motion is still going.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkSightMoved();
                        }
                    }, CHECK_SIGHT_MOVED_END_TIME);
                }

                return result;
            }
        });

        Activity activity = getActivity();
        // Inside the edit activity the diagonal comes from the activity_edit_main view's current
        // width and height; elsewhere it comes from the display metrics.
        if(activity instanceof EditMainActivity2){
            EditMainActivity2 editActivity = (EditMainActivity2)activity;
            View activityEditMain = editActivity.findViewById(R.id.activity_edit_main);
            mScreenSize = (float) Math.sqrt(activityEditMain.getWidth()*activityEditMain.getWidth() + activityEditMain.getHeight()*activityEditMain.getHeight());
        }
        else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            mScreenSize = (float) Math.sqrt(displayMetrics.widthPixels * displayMetrics.widthPixels + displayMetrics.heightPixels * displayMetrics.heightPixels);
        }
        String scheme = mImagePath.getScheme();
        String filePath = null;
        // A file URI gives its path directly and a content URI is resolved through UriUtil. Any
        // other scheme leaves filePath null, so photoFile stays null.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = mImagePath.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            filePath = UriUtil.getPath(getActivity(), mImagePath);
        }

        // The renderer is created even when media is exported, so the getters that forward to it
        // still have an object.
        mGLRenderer = new OpenGLRenderer(getContext());
        try {
            photoFile = null;
            mBackgroundImage = null;
            if (filePath != null) {
                photoFile = new File(filePath);
            }

            // In exported mode the GL view is hidden and the renderer is neither set up nor
            // attached to a view.
            if (!isMediaExported()) {
                mGlSurfaceView = (GLSurfaceView) v.findViewById(R.id.sphere_main_view);

                if(activity instanceof EditMainActivity2){
                    EditMainActivity2 editMainActivity2 = (EditMainActivity2) activity;
                    mGLRenderer.setInitialViewInfo(editMainActivity2.getInitialViewInfo());
                }
                // Loads the image for the given screen diagonal; an IOException here ends in the
                // catch below, which finishes the activity.
                mGLRenderer.setupForView(photoFile, mScreenSize, false);
                // GLSurfaceView needs the client version set before setRenderer is called further
                // down.
                mGlSurfaceView.setEGLContextClientVersion(2);
            } else {
                GLSurfaceView glSurfaceView = (GLSurfaceView) v.findViewById(R.id.sphere_main_view);
                if(glSurfaceView != null) {
                    glSurfaceView.setVisibility(View.GONE);
                }
            }
            mImagePreviewView = (ImageView)v.findViewById(R.id.sphere_preview);
            mPreviewContainer = (FrameLayout) v.findViewById(R.id.preview_container);
            mImagePreviewView.setVisibility(View.GONE);

            if(!isMediaExported()){
                // The listener shows progress and starts background blurring when textures begin
                // loading, and hides progress when they finish.
                TextureListener texutreLisnter = new TextureListener();
                mGLRenderer.setTexutreLoadingListener(texutreLisnter);

                mGlSurfaceView.setRenderer(mGLRenderer);
                mGLRenderer.setView(mGlSurfaceView);
                // Starts with no filter; this call can throw the OpenGLException caught below.
                mGLRenderer.setFilter(ImageFilter.FilterType.NONE);
                applyImageCorrectionItems();
                // The fling-stop callback posts the same delayed check as ACTION_UP, so the end of
                // a sight move is reported after inertial motion ends.
                mGLRenderer.setSightPositionListener(new SightPosition.SightPositionListener() {
                    @Override
                    public void onStartFling() {
                        LOG.d("onStartFling()");
                    }

                    @Override
                    public void onStopFling() {
                        LOG.d("onStopFling()");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkSightMoved();
                            }
                        }, CHECK_SIGHT_MOVED_END_TIME);
                    }
                });
                // Marker bitmaps the renderer draws for animation targets and points.
                mGLRenderer.setAnimationTargetBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.custom_center_cross));
                mGLRenderer.setAnimationPointBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.animation_point));
            }
        } catch (IOException ignored) {
            // On a load failure the user sees a corrupt-data toast, the host activity is finished,
            // and the view is returned without the play button listener.
            Toast.makeText(getActivity(), getString(LocalizationUtil.getLocalizedResource(R.string.err_data_corrupt)), Toast.LENGTH_LONG).show();
            LOG.e("failed to open sphere view", ignored);
            ignored.printStackTrace();
            getActivity().finish();
            return v;
        }
        catch(OpenGLException ignored){
            // A renderer failure finishes the activity the same way, but without a toast.
            LOG.e("failed to set default filter", ignored);
            ignored.printStackTrace();
            getActivity().finish();
            return v;
        }
        View play = v.findViewById(R.id.sphere_main_play);
        if(play != null) {
            // Play works only in the edit activity, with animation info present and the animation
            // stopped. The current state may consume the click through OnPlayButtonListener;
            // otherwise the animation plays.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    if (activity instanceof EditMainActivity2) {
                        EditMainActivity2 activityEditMain = (EditMainActivity2) activity;
                        AnimationInfo animationInfo = activityEditMain.getAnimationInfo();
                        if (animationInfo != null) {
                            if (activityEditMain.isStopAnimation()) {
                                EditState state = activityEditMain.getState();
                                boolean isHandled = false;
                                if (state instanceof OnPlayButtonListener) {
                                    OnPlayButtonListener onPlayButtonListener = (OnPlayButtonListener) state;
                                    isHandled = onPlayButtonListener.onClickPlayButton();
                                }
                                if (!isHandled) {
                                    activityEditMain.playAnimation(animationInfo);
                                }
                            }
                        }
                    }
                }
            });
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the renderer and GL view are null, so every null-guarded method becomes a
        // no-op until a new view is created.
        mGLRenderer = null;
        mGlSurfaceView = null;
    }

    /**
     * The angle accessors pass the display index straight to the renderer and need it to exist,
     * that is, between onCreateView and onDestroyView.
     */
    public float getYaw(int display){
        return mGLRenderer.getYaw(display);
    }
    public float getRoll(int display){
        return mGLRenderer.getRoll(display);
    }
    public float getPitch(int display){
        return mGLRenderer.getPitch(display);
    }
    public float getAngle(int display){
        return mGLRenderer.getAngle(display);
    }
    public void setAngle(int display, float angle, float roll, float pitch, float yaw){
        mGLRenderer.updateAngle(display, angle, roll, pitch, yaw);
    }

    public void setImage(Bitmap thumb){
        if(mGLRenderer != null) {
            mGLRenderer.setThumbImage(thumb);
        }
    }

    public void setThumbAlpha(float alpha){
        if(mGLRenderer != null) {
            mGLRenderer.setThumbAlpha(alpha);
        }
    }

    private boolean isEditing(){
        // True only when the host is EditMainActivity2. Background generation and correction
        // copying depend on it.
        return (getActivity() instanceof EditMainActivity2) ? true : false;
    }

    public void setDetectionLongTapResetFilterEnable(boolean enable){
        mDetectionLongTapResetFilterEnable = enable;
    }

    /**
     * Runs LONG_PRESS_TIME ms after down unless it is cancelled. It backs up the editor's
     * correction values, resets them with init, remembers the current filter and switches to NONE,
     * so the image shows without edits while the finger stays down.
     */
    Runnable mDetectionLongPress = new Runnable() {
        @Override
        public void run() {
            mIsLogPressing = true;
            ImageCorrectionItems imageCorrectionItems = Editor.getEditor().getImageCorrectionItems();
            mBackupImageCorrectionItems.setValues(imageCorrectionItems);
            imageCorrectionItems.init();
            // The cast requires an EditMainActivity2 host. A detached fragment gets null and skips
            // the filter change, but the corrections have already been reset.
            EditMainActivity2 activity = (EditMainActivity2)getActivity();
            if(activity != null){
                mCurrentFilterType = activity.getFilter();
                activity.setFilter(ImageFilter.FilterType.NONE);
                activity.applyImageCorrectionItems();
            }
        }
    };

    /**
     * Returns true only on the ACTION_UP that ends a fired long press, consuming that event.
     * Without a GL view there is no queue to post to, so it returns false at once.
     */
    private boolean detectionLongTapResetFilter(MotionEvent event){
        if(mGlSurfaceView == null){
            return false;
        }

        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Removing before posting keeps at most one pending runnable when downs arrive in
                // quick succession.
                mGlSurfaceView.removeCallbacks(mDetectionLongPress);
                int pointerIndex = event.getActionIndex();
                mDownX = (int)event.getX(pointerIndex);
                mDownY = (int)event.getY(pointerIndex);

                mGlSurfaceView.postDelayed(mDetectionLongPress, LONG_PRESS_TIME);
                break;

            case MotionEvent.ACTION_MOVE:
                // For ACTION_MOVE the action index is 0, so the first pointer is measured. For
                // example, with 576 as squared slop, a move of (20, 20) gives 800 and cancels the
                // press, while (10, 15) gives 325 and keeps it.
                pointerIndex = event.getActionIndex();
                int x = (int)event.getX(pointerIndex);
                int y = (int)event.getY(pointerIndex);
                int diffX = x - mDownX;
                int diffY = y - mDownY;
                // Moving past the slop only cancels a pending long press; one that has already
                // fired stays active until ACTION_UP.
                if(diffX * diffX + diffY * diffY > mTouchSlopSquare){
                    mGlSurfaceView.removeCallbacks(mDetectionLongPress);
                }
                break;

            case MotionEvent.ACTION_UP:
                mGlSurfaceView.removeCallbacks(mDetectionLongPress);
                if(mIsLogPressing){
                    // Writes the backed-up values back into the editor's items, then re-applies
                    // the saved filter and the corrections through the activity.
                    Editor.getEditor().getImageCorrectionItems().setValues(mBackupImageCorrectionItems);

                    EditMainActivity2 activity = (EditMainActivity2)getActivity();
                    if(activity != null){
                        activity.setFilter(mCurrentFilterType);
                        activity.applyImageCorrectionItems();
                    }

                    mIsLogPressing = false;
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once the activity exists, the editor is invalidated (edit mode only) and the edit
        // activity is told the fragment is ready.
        if (isEditing()) {
            Editor editor = Editor.getEditor();
            editor.invalidate();
        }

        if (getActivity() instanceof EditMainActivity2) {
            EditMainActivity2 editActivity = (EditMainActivity2) getActivity();
            editActivity.onPhotoViewFragmentCreated();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Hosts that do not implement the interface leave mListener null.
            if (activity instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setBackgroundColor(int color){
        if(mGLRenderer == null){
            LOG.d("setBackgroundColor() render is null.");
            return;
        }
        // Builds a 64x64 bitmap filled with one color and uses it as the renderer's background
        // texture. The type and color are recorded only after the bitmap is created.
        int[] pixel= new int[64 * 64];
        Arrays.fill(pixel, color);
        Bitmap bitmap = Bitmap.createBitmap(pixel,64, 64, Bitmap.Config.ARGB_8888);
        if(bitmap != null){
            mBackgroundType = Projection.BackgroundType.COLOR;
            mBackgroundColor = color;
            mGLRenderer.applyBackground(bitmap);
        }
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha){
        // Float components in 0..1 are scaled by 255 and truncated; for example, red 0.5 becomes
        // 127 and alpha 1.0 becomes 255.
        setBackgroundColor(Color.argb((int)(alpha*255), (int)(red*255), (int)(green*255), (int)(blue*255)));
    }

    public int getBackgroundColor(){
        return mBackgroundColor;
    }

    /**
     * NONE at start. It becomes COLOR through setBackgroundColor or resetBackground during
     * animation editing, and IMAGE through applyBackgroundImage; getSettingJson reports it.
     */
    private Projection.BackgroundType mBackgroundType = Projection.BackgroundType.NONE;

    public Projection.BackgroundType getBackgroundType(){
        return mBackgroundType;
    }

    public void resetBackground(){
        if(mGLRenderer == null){
            LOG.d("resetBackground() render is null.");
            return;
        }
        // The host must be EditMainActivity2. During animation editing the recorded type is COLOR
        // even though the renderer's background is reset.
        EditMainActivity2 editActivity = (EditMainActivity2) getActivity();
        if (editActivity.isEditAnimation()) {
            mBackgroundType = Projection.BackgroundType.COLOR;
        } else {
            mBackgroundType = Projection.BackgroundType.NONE;
        }
        mGLRenderer.resetBackground();
    }

    /**
     * Non-null while a blur task is running; cleared in onPostExecute or when cancelled.
     */
    private MakeBackgroundImageTask mMakeBackgroundImageTask = null;

    public void deleteBackgroundImage() {
        if (mMakeBackgroundImageTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old task
            // never stores its bitmap or calls its listener.
            mMakeBackgroundImageTask.cancel(true);
            mMakeBackgroundImageTask = null;
        }
        mBackgroundImage = null;
    }

    public boolean existsBackgroundImage() {
        return mBackgroundImage != null;
    }

    public ImageFilter.FilterType getFilter(){
        // NONE is returned when there is no renderer.
        if(mGLRenderer != null){
            return mGLRenderer.getFilter();
        }
        return ImageFilter.FilterType.NONE;
    }

    public Projection.ProjectionType getProjectionType(){
        // Without a renderer this returns null; getSettingJson then fails on toString and returns
        // null from its catch.
        if(mGLRenderer != null){
            return mGLRenderer.getProjection();
        }
        return null;
    }

    public void setGestureEnabled(boolean isEnabled){
        mIsGestureEnabled = isEnabled;
    }

    @Override
    public int getEditableType() {
        // Editable-type bit flags; fewer edits are allowed once trimmed
        return mIsTrimmed ? 51 : 55;
    }

    @Override
    public void setFilter(ImageFilter.FilterType filter) {
        if(mGLRenderer == null){
            LOG.d("setFilter() render is null.");
            return;
        }
        try {
            mGLRenderer.setFilter(filter);
        } catch (IOException e) {
            LOG.e(e.getMessage());
        }
        catch(OpenGLException ignored){
            LOG.e(ignored.getMessage());
        }
    }

    @Override
    public void setProjection(Projection.ProjectionType type, Projection.BackgroundType backgroundType, int backgroundColor) {
        if(mGLRenderer == null){
            LOG.d("setProjection() render is null.");
            return;
        }
        // The projection is set first. The background is then applied only for the three
        // projections that show one.
        mGLRenderer.setProjection(type);

        if (Projection.ProjectionType.MIRROR_BALL.equals(type)
                || Projection.ProjectionType.EQUIRECTANGULAR.equals(type)
                || Projection.ProjectionType.SPLIT.equals(type)) {
            // A null background type is treated the same as NONE.
            if (backgroundType == null || backgroundType == Projection.BackgroundType.NONE) {
                resetBackground();
            } else if (backgroundType == Projection.BackgroundType.COLOR) {
                setBackgroundColor(backgroundColor);
            } else if (backgroundType == Projection.BackgroundType.IMAGE) {
                applyBackgroundImage();
            }
        }
    }

    @Override
    public void setTrimming(Trimming.TrimmingType type, int width, int height, Rect trimming) {
        // Any type other than ORIGINAL counts as trimmed, which changes getEditableType's result.
        mIsTrimmed = (type != Trimming.TrimmingType.ORIGINAL);
        View view = getView();
        if(view != null){
            TrimmingFrameView trimmingFrame = (TrimmingFrameView)view.findViewById(R.id.sphere_main_trim);
            if(trimmingFrame != null){
                // The frame overlay receives the pixel rectangle unchanged.
                trimmingFrame.setTrimming(type, width, height, trimming);
            }
        }
        if(mGLRenderer != null) {
            // ORIGINAL clears the renderer's trim rect. Other types divide the pixel rect by the
            // GL view size, giving 0..1 fractions. For example, (100, 200, 900, 1800) in a
            // 1000x2000 view becomes (0.1, 0.1, 0.9, 0.9). This is skipped when the GL view is
            // null.
            if (type == Trimming.TrimmingType.ORIGINAL){
                mGLRenderer.setTrimRect(null);
            }
            else if(mGlSurfaceView != null){
                double glWidth = mGlSurfaceView.getWidth();
                double glHeight = mGlSurfaceView.getHeight();
                RectF trimRect = new RectF((float)(trimming.left / glWidth), (float)(trimming.top / glHeight), (float)(trimming.right / glWidth), (float)(trimming.bottom / glHeight));
                mGLRenderer.setTrimRect(trimRect);
            }
        }
    }

    public void getSphereViewSnapShot(OnFragmentInteractionListener listener, Point screenSize){
        if(mGLRenderer == null){
            LOG.d("getSphereViewSnapShot() render is null.");
            return;
        }
        // The whole screen size is used with the full 0..1 texture rect.
        getSphereViewSnapShot(listener, new Size(screenSize.x, screenSize.y), new RectF(0, 0, 1, 1));
    }

    /**
     * Steps: record the view size, queue snapshot mode and the requested viewport on the GL
     * thread, register a one-shot listener, then request a render. onFinish restores the original
     * viewport, hands the bitmap and stamps to the caller, unregisters itself, and asks for a
     * fresh frame.
     */
    public void getSphereViewSnapShot(OnFragmentInteractionListener listener, Size linePowSize, RectF texturePowRect){
        LOG.i("getSphereViewSnapShot()");
        if(mGLRenderer == null){
            LOG.e("getSphereViewSnapShot() render is null.");
            return;
        }
        // The size is captured before the viewport changes so onFinish can restore it.
        Size orgSize = new Size(mGlSurfaceView.getWidth(), mGlSurfaceView.getHeight());
        mGLRenderer.runOnDraw(() -> {
            mGLRenderer.enableSnapShot();
            mGLRenderer.setScreenViewportSize(linePowSize, texturePowRect);
        });
        mGLRenderer.setOnRenderInterfaceListener(new OpenGLRenderer.OnRenderInterfaceListener() {

            @Override
            public void onChanged(int screenWidth, int screenHeight) {
            }

            @Override
            public void onDrawEnd() {
            }

            @Override
            public void onFinish(Bitmap bitmap, ArrayList<StampObject> stapmObjects) {
                if(mGLRenderer == null){
                    LOG.d("onFinish() render is null.");
                    return;
                }
                // The restoring viewport change is queued to run inside the renderer's draw, like
                // the change it undoes.
                mGLRenderer.runOnDraw(() -> mGLRenderer.setScreenViewportSize(orgSize, new RectF(0, 0, 1, 1)));
                if(listener != null){
                    // The result reaches the caller through mHandler rather than on the thread
                    // running onFinish.
                    mHandler.post(() -> listener.onRenderFinish(bitmap, stapmObjects));
                }
                // Unregistering stops later frames from delivering another snapshot.
                mGLRenderer.setOnRenderInterfaceListener(null);
                // The thread that called onFinish pauses 500 ms before the UI thread requests the
                // redraw.
                try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mGLRenderer == null){
                            LOG.d("onFinish() render is null.");
                            return;
                        }
                        mGlSurfaceView.requestRender();
                    }
                });
            }
        });
        mGlSurfaceView.requestRender();
    }

    public void captureSpherebitmap(OpenGLRenderer.OnCaptureBitmapListener listener){
        if(mGLRenderer == null){
            // Without a renderer the listener receives null at once, so callers always get a
            // callback.
            listener.onCaptureBitmap(null);
            return;
        }
        mGLRenderer.captureBitmap(listener);
    }

    public boolean isTrimmed() {
        return mIsTrimmed;
    }

    public Rect getTrimRect() {
        // Returns null unless the host is the edit activity with share type NORMAL. A visible
        // trimming frame gives its rect in display coordinates, using the root point when the root
        // view is shrunk or the edit main view size otherwise. With no visible frame, the GL
        // view's bounds are returned.
        TrimmingFrameView trimmingFrame = (TrimmingFrameView) getView().findViewById(R.id.sphere_main_trim);

        Activity activity = getActivity();
        if (activity instanceof EditMainActivity2) {
            EditMainActivity2 editActivity = (EditMainActivity2) activity;
            if (editActivity.getShareType() != ShareType.NORMAL) {
                return null;
            }

            if (trimmingFrame != null && trimmingFrame.getVisibility() == View.VISIBLE) {
                if (editActivity.isShrinkRootView()) {
                    return trimmingFrame.getTrimmingRectInDisplay(editActivity.getRootPoint());
                } else {
                    Point point = new Point();
                    View editMainView = getActivity().findViewById(R.id.activity_edit_main);
                    point.set(editMainView.getWidth(), editMainView.getHeight());
                    return trimmingFrame.getTrimmingRectInDisplay(point);
                }
            } else {
                GLSurfaceView glSurfaceView = (GLSurfaceView) getView().findViewById(R.id.sphere_main_view);
                return new Rect(glSurfaceView.getLeft(), glSurfaceView.getTop(), glSurfaceView.getRight(), glSurfaceView.getBottom());
            }
        }
        return null;
    }

    @Override
    public ArrayList<StampObject> getStamps(){
        // null is returned, not an empty list, when there is no renderer.
        if(mGLRenderer != null){
            return mGLRenderer.getStamps();
        }
        return null;
    }

    @Override
    public void addStamp(Stamp stamp, boolean isMoveToCenter){
        if(mGLRenderer != null){
            try {
                // Load and renderer errors are printed and the stamp is not added; the caller is
                // not told.
                mGLRenderer.addStamp(stamp, isMoveToCenter);
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch(OpenGLException ignored){
                ignored.printStackTrace();
            }
        }
    }

    @Override
    public void removeStamp(Stamp stamp){
        if(mGLRenderer != null){
            mGLRenderer.removeStamp(stamp);
        }
    }

    public void removeStamp(Stamp stamp, OpenGLRenderer.RemoveStampListener removeStampListener){
        if(mGLRenderer != null){
            mGLRenderer.removeStamp(stamp, removeStampListener);
        }
    }

    public void removeStampAll(){
        if(mGLRenderer != null){
            mGLRenderer.removeStampAll();
        }
    }

    public double getStampScaleRad(int webViewWidth, int stampMinSize, int webViewHeight, int stampMaxSize){
        // 0.0 is returned when there is no renderer.
        if(mGLRenderer != null) {
            return mGLRenderer.getStampScaleRad(webViewWidth, stampMinSize, webViewHeight, stampMaxSize);
        }
        return 0.0;
    }

    public void setDecorEnabled(boolean enable){
        if(mGLRenderer == null){
            LOG.d("setDecorEnabled() render is null.");
            return;
        }
        mGLRenderer.setDecorEnabled(enable);
    }

    public boolean isAppendStamp(){
        if(mGLRenderer == null){
            LOG.d("isAppendStamp() render is null.");
            return false;
        }
        return mGLRenderer.isAppendStamp();
    }

    public int getStampCount(){
        if(mGLRenderer == null){
            LOG.d("getStampCount() render is null.");
            return 0;
        }
        return mGLRenderer.getStampCount();
    }

    public int getStampCountMax(){
        if(mGLRenderer == null){
            LOG.d("getStampCountMax() render is null.");
            return 0;
        }
        return mGLRenderer.getStampCountMax();
    }

    private void applyBackgroundImage(final Bitmap bitmap){
        if (mGLRenderer != null) {
            mGLRenderer.applyBackground(bitmap);
        }
    }

    public void applyBackgroundImage() {
        // Marks the type IMAGE and passes whatever mBackgroundImage holds, which is null until the
        // blur task has finished.
        if (mGLRenderer != null && photoFile != null) {
            mBackgroundType = Projection.BackgroundType.IMAGE;
            applyBackgroundImage(mBackgroundImage);
        }
    }

    public interface OnBackgroundImageCompleteListener {
        void onCompleted(Bitmap bitmap);
    }

    public interface OnPlayButtonListener {
        boolean onClickPlayButton();
    }

    public void setOnBackgroundImageCompleteListener(OnBackgroundImageCompleteListener listener) {
        // While a task runs, the listener is stored on it and called from onPostExecute; a second
        // call replaces the first listener. With no task, the listener is called at once with the
        // current bitmap, which may be null.
        if (mMakeBackgroundImageTask != null) {
            mMakeBackgroundImageTask.setCompleteListener(listener);
        } else {
            listener.onCompleted(mBackgroundImage);
        }
    }

    /**
     * 360画像の縦横幅からディスプレイの縦横幅を縮小したサイズで背景用の画像を作成し、プロパティに格納する。
     */
    private class MakeBackgroundImageTask extends AsyncTask<Void, Void, Bitmap> {
        private OnBackgroundImageCompleteListener mListener;

        public void setCompleteListener(OnBackgroundImageCompleteListener listener) {
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs off the UI thread and returns null when there is no file or the fragment is
            // detached.
            if (photoFile == null) {
                return null;
            }
            Activity activity = getActivity();
            if (activity == null) {
                LOG.d("MakeBackgroundImageTask activity is null.");
                return null;
            }

            return createBlurImage(photoFile.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            LOG.d("MakeBackgroundImageTask.onPostExecute()");
            super.onPostExecute(bitmap);
            mBackgroundImage = bitmap;
            if (mListener != null) {
                mListener.onCompleted(mBackgroundImage);
            }
            mMakeBackgroundImageTask = null;
        }

        private Bitmap createBlurImage(final String fileName) {
            Activity activity = getActivity();
            if (activity == null) {
                LOG.d("createBlurImage activity is null.");
                return null;
            }

            // A bounds-only decode reads the image size without loading pixels.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, opt);
            int trimmingWidth = opt.outWidth;
            int trimmingHeight = opt.outHeight;
            int sourceWidth = trimmingWidth;
            // The target width comes from CropUtil's small landscape size, and the height keeps
            // the image's aspect ratio. For example, a 5376x2688 image with a limit width of 1344
            // gets height 2688 * 1344 / 5376 = 672. Both are within the original, so the target is
            // 1344x672.
            Point scaleSize = CropUtil.getCropScaleSize(CropUtil.getActivitySize(activity), CropUtil.Orientation.LANDSCAPE, CropUtil.CropScale.SMALL);
            int imageLimitWidth = scaleSize.x;
            int imageLimitHeight = (int)(trimmingHeight * ((float)imageLimitWidth / trimmingWidth));
            // Shrink only when the image is larger than the limit; otherwise keep its own size
            if (imageLimitWidth <= trimmingWidth && imageLimitHeight <= trimmingHeight) {
                trimmingWidth = imageLimitWidth;
                trimmingHeight = imageLimitHeight;
            }

            Bitmap result = null;
            // Non-positive sizes, as when the bounds decode fails, yield a null result.
            // Larger-than-limit example: inSampleSize = round(5376 / 1344) = 4. An image narrower
            // than the limit, such as 1000x500, keeps its size with inSampleSize 1.
            if(trimmingWidth > 0 && trimmingHeight > 0){
                opt.inSampleSize = Math.round((float)sourceWidth/(float)trimmingWidth);
                opt.inJustDecodeBounds = false;
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(fileName, opt);

                // The decoder may not hit the target exactly, so the sampled bitmap is scaled onto
                // a canvas of the exact target size.
                Bitmap newBitmap = Bitmap.createBitmap(trimmingWidth, trimmingHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(0, 0, trimmingWidth, trimmingHeight);
                canvas.drawBitmap(bitmap, src, dst, null);

                // The blur writes into a separate bitmap of the same size; newBitmap is only its
                // input.
                Bitmap blurImage = Bitmap.createBitmap(trimmingWidth, trimmingHeight,
                        Bitmap.Config.ARGB_8888);
                ImageUtility.ImageBlurFilter(newBitmap, blurImage, BLUR_PARAM);
                result = blurImage;
            }
            return result;
        }
    }

    /**
     * Cancels any running task and clears the old image first, so a stale result cannot replace
     * the new one. A new task starts only in the edit activity and only with a file.
     */
    public void generateBackgroundImage() {
        if (mMakeBackgroundImageTask != null) {
            mMakeBackgroundImageTask.cancel(true);
            mMakeBackgroundImageTask = null;
        }
        mBackgroundImage = null;
        if (photoFile == null) {
            return;
        }
        if (isEditing() == false) {
            return;
        }
        mMakeBackgroundImageTask = new MakeBackgroundImageTask();
        mMakeBackgroundImageTask.execute();
    }

    public void releaseRenderer(OpenGLRenderer.OnRenderReleaseListener listener){
        if(mGLRenderer == null){
            // With no renderer the listener is called at once, so callers waiting for release
            // still continue.
            if(listener != null){
                listener.onnRenderRelease();
            }
            return;
        }

        if (mGlSurfaceView != null) {
            // In RENDERMODE_WHEN_DIRTY the GL thread draws only on request; the requestRender
            // after release gives it a frame to run in.
            mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        mGLRenderer.release(listener);
        if (mGlSurfaceView != null) {
            mGlSurfaceView.requestRender();
        }
    }

    public void setViewPoosition(float x, float y, float z){
        if(mGLRenderer != null) {
            mGLRenderer.setViewPoosition(x, y, z);
        }
    }

    public float getViewPositionAngle(){
        if(mGLRenderer != null) {
            return mGLRenderer.getViewPositionAngle();
        }
        return 0;
    }

    public Vector2 getViewRotation(){
        if(mGLRenderer != null) {
            return mGLRenderer.getViewRotation();
        }
        // A default Vector2 is returned when there is no renderer.
        return new Vector2();
    }

    @Override
    public void draw() {

    }

    public void applyImageCorrectionItems(){
        // Copies the editor's correction values into the renderer's own items, and only in the
        // edit activity.
        if(!isEditing()){
            return;
        }

        if(mGLRenderer == null){
            LOG.d("applyImageCorrectionItems() render is null.");
            return;
        }
        mGLRenderer.getImageCorrectionItems().setValues(Editor.getEditor().getImageCorrectionItems());
    }

    @Override
    public JSONObject getSettingJson(ShareType shareType) {
        Activity activity = getActivity();
        if (activity instanceof StateContext) {
            StateContext editActivity = (StateContext) activity;
            JSONObject json;
            try {
                json = new JSONObject();

                json.put(JSON_TYPE, shareType.toString());

                Projection.ProjectionType type = getProjectionType();
                json.put(JSON_VIEW, type.toString());

                ImageFilter.FilterType filter = getFilter();
                json.put(JSON_FILTER, filter.toString());

                JSONObject setting = Editor.getEditor().getImageCorrectionItems().getSettingJson();
                if (setting != null) {
                    json.put(JSON_CORRECTION, setting);
                }

                ArrayList<StampObject> stampObjects = getStamps();
                // Text stamps are counted apart from the rest, and each key is written only when
                // its count is above zero. For example, 5 objects with 2 text stamps write stamp 3
                // and text 2.
                int textCount = 0;
                for (StampObject stampObject : stampObjects) {
                    Stamp stamp = stampObject.getStamp();
                    if (stamp instanceof TextStamp) {
                        textCount++;
                    }
                }
                int stampCount = stampObjects.size() - textCount;
                if (stampCount > 0) {
                    json.put(JSON_STAMP, stampObjects.size() - textCount);
                }
                if (textCount > 0) {
                    json.put(JSON_TEXT, textCount);
                }

                if (ShareType.NORMAL.equals(shareType)) {
                    // Only the NORMAL share type adds the crop label and, for the three
                    // background-capable projections, the background details.
                    json.put(JSON_CROP_TYPE, Editor.getEditor().getTrimmingType().getLabel());

                    if(Projection.ProjectionType.MIRROR_BALL.equals(type)
                            || Projection.ProjectionType.EQUIRECTANGULAR.equals(type)
                            || Projection.ProjectionType.SPLIT.equals(type)){
                        Projection.BackgroundType backgroundType = getBackgroundType();
                        json.put(JSON_BACKGROUND, backgroundType.getLabel());
                        if (Projection.BackgroundType.COLOR.equals(backgroundType)) {
                            int color = getBackgroundColor();
                            // Alpha is dropped and the color is written as #RRGGBB; for example,
                            // opaque red 255, green 128, blue 0 becomes "#FF8000".
                            json.put(JSON_BACKGROUND_COLOR, String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color)));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
            return json;
        }

        return null;
    }

    public OpenGLRenderer getOpenGLRenderer(){
        return mGLRenderer;
    }
    public GLSurfaceView getGLSurfaceView(){
        return mGlSurfaceView;
    }
    public ImageView getImagePreviewView(){
        return mImagePreviewView;
    }
    public SurfaceView getAnimPreviewView() { return mAnimPreviewView; }

    /**
     * Receives the snapshot rendered by this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onRenderFinish(Bitmap bitmap, ArrayList<StampObject> stapmObjects);
    }

    /**
     * Receives start and end notices from sightMoved and checkSightMoved; null means nobody is
     * notified.
     */
    private OnSwipeSightMoveListener mOnSwipeSightMoveListener = null;
    public interface OnSwipeSightMoveListener {
        public void onStartSwipeSightMove();
        public void onEndSwipeSightMove();
    }

    public void setOnSwipeSightMoveListener(OnSwipeSightMoveListener listener){
        mOnSwipeSightMoveListener = listener;
    }

    /**
     * Each callback first drives the renderer (when gestures are enabled), then offers the event
     * to the current edit state's gesture listener. It returns true only when that listener
     * reports it handled the event.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        private final boolean USE_VIBRATION = true;
        // These float fields shadow the fragment's int down point within this listener. They are
        // set in onDown and pick the split side in onScroll and onFling.
        private float mDownX, mDownY;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Activity activity = getActivity();

            mDownX = motionEvent.getX();
            mDownY = motionEvent.getY();
            if (mIsGestureEnabled) {
                // A new touch halts any running fling so the finger takes control of the view.
                mGLRenderer.stopFling();
            }
            if (activity instanceof StateContext) {
                StateContext editActivity = (StateContext) activity;
                EditState editState = editActivity.getState();
                GestureDetector.OnGestureListener listener = editState.getOnGestureListener(editActivity);
                if (listener != null) {
                    boolean handled = listener.onDown(motionEvent);
                    if (handled) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float vx, float vy) {
            Activity activity = getActivity();
            if (mIsGestureEnabled) {
                if (activity instanceof EditMainActivity2) {
                    EditMainActivity2 editActivity = (EditMainActivity2) activity;
                    if (editActivity.getState() instanceof AnimationLastEditState) {
                        // In AnimationLastEditState vertical velocity is zeroed, so a fling only
                        // rotates horizontally.
                        vy = 0;
                    }
                }

                // In split projection, side 1 is chosen when the down point lies in the bottom
                // half (vertical layout) or the right half (horizontal); otherwise side 0. For
                // example, with a 2000 px tall view, a down y of 1200 is above 1000 and gives side
                // 1.
                boolean frontSide = false;
                View view;
                if (Projection.ProjectionType.SPLIT.equals(mGLRenderer.getProjection())
                        && (view = getView()) != null) {
                    if (Projection.Orientation.VERTICAL.equals(mGLRenderer.getOrientation())) {
                        int height = view.getHeight();
                        frontSide = mDownY > height / 2.0f;
                    } else {
                        int width = view.getWidth();
                        frontSide = mDownX > width / 2.0f;
                    }
                }
                mGLRenderer.doFling(frontSide ? 1 : 0, vx, vy);

                sightMoved();
            }

            if (activity instanceof StateContext) {
                StateContext editActivity = (StateContext) activity;
                EditState editState = editActivity.getState();
                GestureDetector.OnGestureListener listener = editState.getOnGestureListener(editActivity);
                if (listener != null) {
                    boolean handled = listener.onFling(event1, event2, vx, vy);
                    if (handled) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Activity activity = getActivity();
            if (activity instanceof StateContext) {
                StateContext editActivity = (StateContext) activity;
                EditState editState = editActivity.getState();
                GestureDetector.OnGestureListener listener = editState.getOnGestureListener(editActivity);
                if (listener != null) {
                    listener.onLongPress(motionEvent);
                }
                if (editState instanceof EditState.ObjectTappable) {
                    // In an ObjectTappable state, a stamp under the finger causes a 50 ms
                    // vibration (when the device has a vibrator) and then longTapped.
                    Stamp stamp = mGLRenderer.getStamp(motionEvent.getX(), motionEvent.getY());
                    if (stamp != null) {
                        if (USE_VIBRATION) {
                            Vibrator vibrator = (Vibrator) getActivity().getSystemService(getContext().VIBRATOR_SERVICE);
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(50);
                            }
                        }
                        ((EditState.ObjectTappable) editState).longTapped(editActivity, stamp);
                    }
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float dx, float dy) {
            // Mirrors onFling with scroll deltas. Here the half size uses integer division, so a
            // width of 1081 gives 540 and a down x of 540.5 counts as the right side.
            Activity activity = getActivity();
            if (mIsGestureEnabled) {
                if (activity instanceof EditMainActivity2) {
                    EditMainActivity2 editActivity = (EditMainActivity2) activity;
                    if (editActivity.getState() instanceof AnimationLastEditState) {
                        dy = 0;
                    }
                }

                boolean frontSide = false;
                if (Projection.ProjectionType.SPLIT.equals(mGLRenderer.getProjection())) {
                    if (Projection.Orientation.VERTICAL.equals(mGLRenderer.getOrientation())) {
                        int height = getView().getHeight();
                        frontSide = mDownY > height / 2;
                    } else {
                        int width = getView().getWidth();
                        frontSide = mDownX > width / 2;
                    }
                }
                mGLRenderer.doScroll(frontSide ? 1 : 0, dx, dy);

                sightMoved();
            }
            if (activity instanceof StateContext) {
                StateContext editActivity = (StateContext) activity;
                EditState editState = editActivity.getState();
                GestureDetector.OnGestureListener listener = editState.getOnGestureListener(editActivity);
                if (listener != null) {
                    boolean handled = listener.onScroll(event1, event2, dx, dy);
                    if (handled) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Activity activity = getActivity();
            if (activity instanceof StateContext) {
                StateContext editActivity = (StateContext) activity;
                EditState editState = editActivity.getState();
                GestureDetector.OnGestureListener listener = editState.getOnGestureListener(editActivity);
                if (listener != null) {
                    listener.onShowPress(motionEvent);
                }
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // While CheckClickable reports taps blocked, the tap is consumed and nothing else
            // runs.
            if (!CheckClickable.isClickable()) {
                return true;
            }

            Activity activity = getActivity();
            if (activity instanceof StateContext) {
                StateContext editActivity = (StateContext) activity;
                EditState editState = editActivity.getState();
                GestureDetector.OnGestureListener listener = editState.getOnGestureListener(editActivity);
                if (listener != null) {
                    boolean handled = listener.onSingleTapUp(motionEvent);
                    if (handled) {
                        return true;
                    }
                }

                if (editState instanceof ToolStateContext) {
                    // The stamp under the tap, or null, is passed so the tool state can react to a
                    // tap outside it.
                    Stamp stamp = mGLRenderer.getStamp(motionEvent.getX(), motionEvent.getY());
                    boolean handled = ((ToolStateContext) editState).onOutsideSingleTapped(motionEvent, stamp);
                    if (handled) {
                        return true;
                    }
                }
            }
            if (activity instanceof EditMainActivity2) {
                EditMainActivity2 editActivity = (EditMainActivity2) activity;
                AnimationInfo animationInfo = editActivity.getAnimationInfo();
                EditState editState = editActivity.getState();
                if (animationInfo != null) {
                    // A tap during a running animation only stops it.
                    if (!editActivity.isStopAnimation()) {
                        editActivity.stopAnimation();
                        return true;
                    }
                }
            }

            // The cast requires the host to be an AppCompatActivity. The tap then toggles the
            // title bar and, for MenuBarHideable hosts, the menu bar to match.
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (ToolBarUtil.isShowing(appCompatActivity)) {
                ToolBarUtil.hideTitleBar(appCompatActivity);
                if (activity instanceof MenuBarHideable) {
                    MenuBarHideable menuBarHideable = (MenuBarHideable) activity;
                    menuBarHideable.hideMenuBar(null);
                }
            } else {
                ToolBarUtil.showTitleBar(appCompatActivity);
                if (activity instanceof MenuBarHideable) {
                    MenuBarHideable menuBarHideable = (MenuBarHideable) activity;
                    menuBarHideable.showMenuBar(null);
                }
            }

            return false;
        }
    };

    /**
     * comparePos holds the previous finger span. Each onScale passes the negative change to the
     * renderer, so spreading fingers gives a negative amount. For example, a span going from 300
     * to 340 calls updateScale(side, -40).
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        float comparePos = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean result = false;
            if (mIsGestureEnabled) {
                float currentSpan = detector.getCurrentSpan();
                float scaleAmount = currentSpan - comparePos;

                boolean frontSide = false;
                if (Projection.ProjectionType.SPLIT.equals(mGLRenderer.getProjection())) {
                    // These mDownX/mDownY are the fragment's int fields, which the view's touch
                    // listener sets on ACTION_DOWN. The gesture listener's
                    // float fields of the same name are not visible here.
                    Point downPoint = new Point(mDownX, mDownY);
                    if (Projection.Orientation.VERTICAL.equals(mGLRenderer.getOrientation())) {
                        int height = getView().getHeight();
                        frontSide = downPoint.y > height / 2;
                    } else {
                        int width = getView().getWidth();
                        frontSide = downPoint.x > width / 2;
                    }
                }
                // The baseline is updated before the renderer call, so the next event measures
                // only its own change.
                comparePos = currentSpan;
                mGLRenderer.updateScale(frontSide ? 1 : 0, -scaleAmount);
                result = super.onScale(detector);
            }

            return result;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean result = false;
            if (mIsGestureEnabled) {
                // The baseline starts at the span at pinch start; without it the first onScale
                // would measure from 0.
                comparePos = detector.getCurrentSpan();
                result = super.onScaleBegin(detector);
            }
            return result;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mIsGestureEnabled) {
                // Reset so a later scale cannot read a stale baseline.
                comparePos = 0;
                super.onScaleEnd(detector);
            }
        }
    };

    private boolean isMediaExported() {
        Activity activity = getActivity();
        if (activity instanceof EditMainActivity2) {
            EditMainActivity2 editActivity = (EditMainActivity2) activity;
            // Outside the edit activity media is never treated as exported, so the GL view is
            // always set up there.
            return editActivity.isMediaExported();
        }
        return false;
    }

    /**
     * Created with the looper of the thread that constructs the fragment. It carries the delayed
     * sight checks, snapshot results and texture-progress updates.
     */
    private Handler mHandler = new Handler();

    private class TextureListener implements OpenGLRenderer.OnTextureLoadingListener {
        SeamlessProgressDialog mProgressDialog = null;

        @Override
        public void start() {
            // In the edit activity, load start shows the activity's progress and starts background
            // blurring; elsewhere this listener shows its own non-cancelable dialog.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity instanceof EditMainActivity2) {
                        EditMainActivity2 editActivity = (EditMainActivity2) getActivity();
                        editActivity.showProgressDialog();
                        generateBackgroundImage();
                    } else {
                        mProgressDialog = new SeamlessProgressDialog(getActivity());
                        if (mProgressDialog != null) {
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }
                    }
                }
            });
        }

        @Override
        public void complete() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LOG.d("TextureListener.complete()");
                    Activity activity = getActivity();
                    if (activity instanceof EditMainActivity2) {
                        EditMainActivity2 editActivity = (EditMainActivity2) activity;
                        // For NORMAL sharing, progress stays up until the background image is
                        // ready. The activity is then told to use it unless its background is a
                        // color. Other share types hide progress at once.
                        if (ShareType.NORMAL.equals(editActivity.getShareType())) {
                            editActivity.setOnBackgroundImageCompleteListener(new OnBackgroundImageCompleteListener() {
                                @Override
                                public void onCompleted(Bitmap bitmap) {
                                    LOG.d("OnBackgroundImageCompleteListener.onCompleted()");
                                    EditMainActivity2 editActivity = (EditMainActivity2) getActivity();
                                    if(editActivity != null) {
                                        if (editActivity.getSphereBackgroundType() != Projection.BackgroundType.COLOR) {
                                            LOG.d("OnBackgroundImageCompleteListener.onCompleted(setSphereBackgroundImage)");
                                            editActivity.setSphereBackgroundImage();
                                        }
                                        editActivity.hideProgressDialog();
                                    }
                                }
                            });
                        } else {
                            editActivity.hideProgressDialog();
                        }
                    } else {
                        // Outside the edit activity, the dialog created in start is dismissed and
                        // dropped.
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;
                        }
                    }
                }
            });
        }
    }

    public void stopFling(){
        if(mGLRenderer != null){
            mGLRenderer.stopFling();
        }
    }

    public void previewAnimation(Uri fileUri){
        mPreviewAnimFileUri = fileUri;
        // The renderer is released and the GL, snapshot, trim and play views are hidden before a
        // full-size, centered video surface is added to the preview container.
        releaseRenderer(null);
        if(mGlSurfaceView != null){
            mGlSurfaceView.setVisibility(View.GONE);
        }
        View snapShot = getView().findViewById(R.id.sphere_main_view_snapshot);
        if(snapShot != null){
            snapShot.setVisibility(View.GONE);
        }
        View trim = getView().findViewById(R.id.sphere_main_trim);
        if(trim != null){
            trim.setVisibility(View.GONE);
        }
        mAnimPreviewView = new VideoSurfaceView(mPreviewContainer.getContext());
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParam.gravity = Gravity.CENTER;
        mAnimPreviewView.setLayoutParams(layoutParam);
        mHolder = mAnimPreviewView.getHolder();
        // Registering this fragment means surfaceCreated starts playback once the new surface
        // exists.
        mHolder.addCallback(this);
        mPreviewContainer.addView(mAnimPreviewView);
        View play = getView().findViewById(R.id.sphere_main_play);
        if (play != null) {
            play.setVisibility(View.GONE);
        }

        // The player must exist before the surface is created, because surfaceCreated resets it
        // and sets its data source.
        createNewPlayer();

        hideActivityProgressDialog();
    }

    public void previewImage(String imagePath){
        mPreviewImageFilePath = imagePath;
        // The file path is remembered and the image is decoded at full size.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        previewImage(bitmap);
    }

    public void previewImage(Uri uri){
        // When the stream cannot be opened the method returns without showing anything. Otherwise
        // the stream is closed after decoding.
        mPreviewImageFilePath = uri.getPath();
        InputStream inputStream = null;
        try {
            inputStream = UriUtil.openUriInputStream(getContext(), uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        previewImage(bitmap);
    }

    public void previewImage(Bitmap bitmap){
        if (mGlSurfaceView != null) {
            // The GL view is hidden before the renderer is released, then the bitmap is shown in
            // the ImageView.
            mGlSurfaceView.setVisibility(View.GONE);
        }
        releaseRenderer(null);
        View snapShot = getView().findViewById(R.id.sphere_main_view_snapshot);
        if(snapShot != null){
            snapShot.setVisibility(View.GONE);
        }
        View trim = getView().findViewById(R.id.sphere_main_trim);
        if(trim != null){
            trim.setVisibility(View.GONE);
        }
        mImagePreviewView.setImageBitmap(bitmap);
        mImagePreviewView.setVisibility(View.VISIBLE);
        hideActivityProgressDialog();
    }

    public boolean isRendererGone(){
        // True when there is no GL view or it has been hidden by a preview.
        return mGlSurfaceView == null || mGlSurfaceView.getVisibility() == View.GONE;
    }

    private void hideActivityProgressDialog(){
        Activity activity = getActivity();
        if(activity instanceof EditMainActivity2){
            ((EditMainActivity2)activity).hideProgressDialog();
        }
    }

    public void onStopMovie(){
        // Stops and releases the player; a later preview needs createNewPlayer again.
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void createNewPlayer(){
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A looping player is rewound and restarted, and a start runnable is also posted
                // to mHandler. A non-looping one only rewinds.
                if(mp.isLooping()){
                    mp.seekTo(0);
                    mp.start();
                    mHandler.post(new InvokeMediaPlayerStartRunnable(mp));
                }
                else {
                    mp.seekTo(0);
                }
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation starts looping playback from the beginning.
                mMediaPlayer.seekTo(0);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Resets the player, points it at the preview URI and the new surface, keeps the
            // screen on during playback, and prepares synchronously. The view is then sized to the
            // video. Failures are only printed.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(getActivity(), mPreviewAnimFileUri);
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepare();
            if (mAnimPreviewView != null) {
                mAnimPreviewView.setVideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            }
        }
        catch (IllegalArgumentException e) { e.printStackTrace();}
        catch (IllegalStateException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the view reference is dropped; the player lives on until onStopMovie or onDestroy.
        mAnimPreviewView = null;
    }

}
