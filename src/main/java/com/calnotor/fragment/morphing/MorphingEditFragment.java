/*
 * Shows the panorama of one MorphingItem in an OpenGL sphere view and lets the user place and size
 * a target marker on it. onCreateView shows a progress dialog and posts setupRender, which creates
 * a tilt-corrected temp image in the background if the item has none, then builds the
 * GLSurfaceView and OpenGLRenderer. Renderer callbacks apply the equirectangular projection and
 * saved sight position once, dismiss the dialog, and after each frame move the MorphingEditView
 * marker to the item's position. Taps and marker drags write position and scale into the item,
 * scroll, fling and pinch move the renderer's view, and toolbar Next/Back either save the sight X
 * or restore the initial placement.
 */
package com.calnotor.fragment.morphing;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.object.StampObject;
import com.jalnevo.util.Vector2;
import com.calnotor.R;
import com.calnotor.activity.MorphingEditActivity;
import com.calnotor.filter.ImageFilter;
import com.calnotor.fragment.PhotoViewFragment;
import com.calnotor.model.Projection;
import com.calnotor.model.morphing.MorphingItem;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.MorphingUtil;
import com.calnotor.utils.TiltCorrectedImage;
import com.calnotor.view.MorphingEditView;
import com.calnotor.view.SeamlessProgressDialog;

import java.io.File;
import java.util.ArrayList;

public class MorphingEditFragment extends Fragment implements MorphingEditActivity.ToolbarListener {

    private static final String TAG = "MorphingEditFragment";

    /**
     * Keys written into this fragment's own arguments Bundle; the init values are captured once,
     * so a recreated fragment still restores the placement from its first creation.
     */
    private static final String KEY_INIT_POSITION = "init_position";
    private static final String KEY_INIT_SCALE = "init_scale";
    private static final String KEY_EDIT_MODE = "edit_mode";

    /**
     * Keys supplied by the creator of the fragment: the item index to edit and, optionally, an
     * image count whose absence or negative value selects edit mode.
     */
    public static final String KEY_CURRENT_INDEX = "current_index";
    public static final String KEY_IMAGE_COUNT = "image_count";

    /**
     * Bound to the main looper and used to defer the render setup, the dialog dismissal and the
     * end-of-swipe check.
     */
    private Handler mHandler;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    private PhotoViewFragment.OnSwipeSightMoveListener mOnSwipeSightMoveListener;

    /**
     * Screen diagonal in pixels, handed to the renderer's setupForView; for example 1080x1920
     * gives sqrt(1166400 + 3686400), about 2202.9.
     */
    private float mScreenSize;

    private SeamlessProgressDialog mProgressDialog;

    private GLSurfaceView mGlSurfaceView;
    private OpenGLRenderer mGLRenderer;

    /**
     * Set by the first onChanged so the projection and initial sight X are applied only once; it
     * is not reset in onDestroyView.
     */
    private boolean isInitProjection = false;

    /**
     * True from the first scroll or fling until checkSightMoved reports the end; the 300 ms delay
     * runs from finger lift to that check.
     */
    private boolean mIsStartSightMoved = false;
    private final int CHECK_SIGHT_MOVED_END_TIME = 300;

    /**
     * Runs 300 ms after ACTION_UP. If a fling is still animating it returns before clearing the
     * flag, so the end is reported by a later check instead; the end callback fires only if a
     * start was reported and a listener exists.
     */
    private void checkSightMoved() {
        if(mIsStartSightMoved && mOnSwipeSightMoveListener != null) {
            if (mGLRenderer.isFling()) {
                return;
            }
            Log.d(TAG, "call onEndSwipeSightMove()");
            mOnSwipeSightMoveListener.onEndSwipeSightMove();
        }

        mIsStartSightMoved = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_morphing_edit, container, false);

        mHandler = new Handler(Looper.getMainLooper());

        // Both detectors feed the listeners declared further down; they receive events only from
        // the GLSurfaceView touch listener set up in setupRender(File).
        mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), mSimpleOnScaleGestureListener);


        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            float width = metrics.widthPixels;
            float height = metrics.heightPixels;

            mScreenSize = (float) Math.sqrt((width * width + height * height));
        }

        MorphingEditActivity activity = getMorphingEditActivity();
        activity.setToolbarListener(this);

        mProgressDialog = new SeamlessProgressDialog(activity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Posting delays setup until onCreateView has returned, because setupRender(File) needs
        // getView() to find render_container and getView() is still null while onCreateView runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setupRender();
            }
        });

        Bundle args = getArguments();

        final int index = args.getInt(KEY_CURRENT_INDEX);

        // A missing KEY_IMAGE_COUNT defaults to -1, so the absent case also means edit mode.
        if (args.getInt(KEY_IMAGE_COUNT, -1) < 0) {
            args.putBoolean(KEY_EDIT_MODE, true);
        }
        else {
            args.putBoolean(KEY_EDIT_MODE, false);
        }

        final MorphingItem item = activity.getMorphingItem(index);

        // Stored only on the first creation, which keeps the original values for onPressBack even
        // after the item has been changed.
        if (!args.containsKey(KEY_INIT_POSITION)) {
            args.putDoubleArray(KEY_INIT_POSITION, item.getPosition().toArray());
            args.putFloat(KEY_INIT_SCALE, item.getScale());
        }

        // エフェクト配置用の線の生成
        {
            final MorphingEditView targetView = (MorphingEditView)view.findViewById(R.id.target_view);

            targetView.setListener(new MorphingEditView.Listener() {
                @Override
                public void onSingleTapUp() {
                    Log.d(TAG, "onTap");
                }

                // Receives the marker's centre and width in view pixels. Returning true accepts
                // the new placement and false rejects it, either because the renderer is gone, the
                // point is off the image, or the width converts to an image scale above 1.
                @Override
                public boolean onDrag(int x, int y, int width) {
                    if (mGLRenderer == null) {
                        return false;
                    }

                    // The width becomes an equirectangular scale by measuring how far the image
                    // moves vertically across that many pixels below the screen centre.
                    float scale = convertViewScale2ImageScale(width);
                    if (scale > 1) {
                        return false;
                    }

                    float[] equirectangularPos = new float[2];
                    boolean isEquirectangular =
                            mGLRenderer.getEquirectangularPositionFromViewPosition(
                                    x, y, equirectangularPos);

                    if (isEquirectangular) {
                        item.setPosition(new Vector2(equirectangularPos[0], equirectangularPos[1]));
                        item.setScale(scale);
                        return true;
                    }

                    return false;
                }
            });

            // Hidden until onDrawEnd has placed it and the progress dialog is gone.
            targetView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        {
            // Cleared so the gesture and renderer callbacks, which check mGLRenderer for null,
            // stop acting after the view is destroyed.
            mGlSurfaceView = null;
            mGLRenderer = null;
        }

        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

    }

    /**
     * Uses the item's cached tilt-corrected file when one exists; otherwise creates it on a thread
     * pool and continues in onPostExecute on the UI thread.
     */
    private void setupRender() {
        final MorphingEditActivity activity = getMorphingEditActivity();
        if (activity == null) {
            return;
        }

        final MorphingItem item = activity.getMorphingItem(getArguments().getInt(KEY_CURRENT_INDEX));

        // 傾き補正済み画像の生成
        File imageFile = item.getTempImageFile();
        if(imageFile == null) {
            // バックグラウンドで傾き補正した上でレンダラーにデータを渡す
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    File file = item.getImageFile(activity);
                    if (file == null) {
                        return null;
                    }

                    Bitmap bitmap = TiltCorrectedImage.export(activity, file);
                    if (bitmap == null) {
                        return null;
                    }

                    return MorphingUtil.saveBitmap(activity, bitmap);
                }

                @Override
                protected void onPostExecute(String path) {
                    super.onPostExecute(path);

                    if (path == null) {
                        MorphingEditFragment.this.setupRender(null);
                    }
                    else {
                        final File file = new File(path);
                        // Cached on the item so a later setup for the same item skips the
                        // background conversion.
                        item.setTempImageFile(file);

                        MorphingEditFragment.this.setupRender(file);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            setupRender(imageFile);
        }
    }

    // レンダラーの生成
    private void setupRender(File file) {
        final MorphingEditActivity activity = getMorphingEditActivity();
        if (activity == null || getView() == null) {
            return;
        }

        if (file == null) {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }

            activity.onErrorAndExit();

            return;
        }

        // Passing render_container as the root attaches the inflated layout to it, and the sphere
        // view is then found inside that container.
        mGlSurfaceView = (GLSurfaceView) View.inflate(activity, R.layout.morphing_renderer_view,
                (ViewGroup) getView().findViewById(R.id.render_container)).findViewById(R.id.sphere_main_view);
        // The ES 2 context version has to be set before setRenderer.
        mGlSurfaceView.setEGLContextClientVersion(2);

        final int index = getArguments().getInt(KEY_CURRENT_INDEX);

        mGLRenderer = new OpenGLRenderer(getContext());

        // Setup exceptions are only printed; the renderer is attached to the view either way.
        try {
            mGLRenderer.setFilter(ImageFilter.FilterType.NONE);
            mGLRenderer.setupForView(file, mScreenSize, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mGlSurfaceView.setRenderer(mGLRenderer);

        mGLRenderer.setView(mGlSurfaceView);

        mGLRenderer.setOnRenderInterfaceListener(new OpenGLRenderer.OnRenderInterfaceListener() {
            @Override
            public void onChanged(int id, int bufferSize) {
                // Only the first surface change applies the projection and the item's saved sight
                // X; renderer slot 0 is the one used throughout this fragment.
                if (!isInitProjection) {
                    MorphingEditActivity activity = getMorphingEditActivity();
                    if (activity == null) {
                        return;
                    }

                    isInitProjection = true;
                    mGLRenderer.setProjection(Projection.ProjectionType.EQUIRECTANGULAR);

                    MorphingItem item = activity.getMorphingItem(index);
                    mGLRenderer.setPosX(0, item.getSightPositionX());

                    // The dialog closes 100 ms after the first surface change, and onDrawEnd keeps
                    // the marker hidden while mProgressDialog is still set.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mProgressDialog != null) {
                                if(mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                mProgressDialog = null;
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void onDrawEnd() {
                final View fragmentView = getView();
                final MorphingEditActivity hostActivity = getMorphingEditActivity();
                if (fragmentView == null || hostActivity == null) {
                    return;
                }
                final MorphingEditView morphingEditView = (MorphingEditView) fragmentView.findViewById(R.id.target_view);
                if(morphingEditView.isDragging()) {
                    return;
                }

                // スレッド上での描画アップデートの後にViewのUI操作を行う
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MorphingEditActivity activity = getMorphingEditActivity();
                        if (activity == null || mGLRenderer == null) {
                            return;
                        }

                        morphingEditView.getVisibility();

                        MorphingItem item = activity.getMorphingItem(index);
                        Vector2 targetEquiPos = item.getPosition();

                        float[] centerViewPos = new float[2];
                        // Projects the stored equirectangular position back to view pixels; if it
                        // is not on the visible image the marker is hidden instead.
                        boolean isEquirectangular = mGLRenderer.getViewPositionFromEquirectangularPosition(
                                (float)targetEquiPos.x, (float)targetEquiPos.y, centerViewPos);

                        if (isEquirectangular) {
                            // The marker size is derived from the item scale at the current zoom,
                            // so it follows pinch zoom.
                            int viewScale = convertImageScale2ViewScale(item.getScale());
                            morphingEditView.setPosition((int) centerViewPos[0], (int) centerViewPos[1], viewScale);
                            if (mProgressDialog == null) {
                                morphingEditView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            morphingEditView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onFinish(Bitmap bitmap, ArrayList<StampObject> stampObjects) {
            }
        });

        // Each event goes to both detectors, and the result is true if either consumed it. Every
        // finger lift schedules the end-of-swipe check.
        mGlSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                consumed |= mGestureDetector.onTouchEvent(event);
                consumed |= mScaleGestureDetector.onTouchEvent(event);

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkSightMoved();
                        }
                    }, CHECK_SIGHT_MOVED_END_TIME);
                }

                return consumed;
            }
        });
    }

    /**
     * Reports the start only on the first scroll or fling after the flag was cleared, so one drag
     * that fires many onScroll calls produces one start callback.
     */
    private void sightMoved(){
        if(!mIsStartSightMoved && mOnSwipeSightMoveListener != null){
            Log.d(TAG, "call onStartSwipeSightMove()");
            mOnSwipeSightMoveListener.onStartSwipeSightMove();
        }

        mIsStartSightMoved = true;
    }

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            MorphingEditActivity activity = getMorphingEditActivity();
            if (activity == null) {
                return true;
            }

            if (!CheckClickable.isClickable()) {
                return true;
            }

            if (mGLRenderer == null) {
                return false;
            }

            float x = e.getX();
            float y = e.getY();

            Log.d(TAG, String.format("Tap x:%f y:%f", x, y));

            float[] equirectangularPos = new float[2];
            boolean isEquirectangular = mGLRenderer.getEquirectangularPositionFromViewPosition(
                    (int) x, (int) y, equirectangularPos);

            if (isEquirectangular) {
                Log.d(TAG, String.format("change pos: %f %f", equirectangularPos[0], equirectangularPos[1]));

                // タップ位置にターゲットViewを表示
                MorphingEditView targetView = (MorphingEditView) getView().findViewById(R.id.target_view);
                targetView.setPosition((int) x, (int) y);
                targetView.setVisibility(View.VISIBLE);

                {
                    MorphingItem item = activity.getMorphingItem(getArguments().getInt(KEY_CURRENT_INDEX));
                    item.setPosition(new Vector2(equirectangularPos[0], equirectangularPos[1]));
                }
            }
            else {
                Log.d(TAG, String.format("not equi: %f %f", equirectangularPos[0], equirectangularPos[1]));
            }

            float[] viewPos = new float[2];
            mGLRenderer.getViewPositionFromEquirectangularPosition(equirectangularPos[0], equirectangularPos[1], viewPos);

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (mGLRenderer != null) {
                mGLRenderer.stopFling();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mGLRenderer != null) {
                mGLRenderer.doScroll(0, distanceX, distanceY);
            }

            sightMoved();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mGLRenderer != null) {
                mGLRenderer.doFling(0, velocityX, velocityY);
            }

            sightMoved();
            return true;
        }
    };

    private ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Holds the finger span from the previous scale event.
                float comparePos = 0;

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    comparePos = detector.getCurrentSpan();
                    return super.onScaleBegin(detector);
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The delta is the previous span minus the current one, so it is positive when
                    // the fingers close; for example a span going from 300 to 280 passes 20 to
                    // updateScale.
                    float scaleSpan = detector.getCurrentSpan();
                    float movePos = comparePos - scaleSpan;
                    comparePos = scaleSpan;

                    if (mGLRenderer != null) {
                        mGLRenderer.updateScale(0, movePos);
                    }

                    return super.onScale(detector);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    comparePos = 0;
                    super.onScaleEnd(detector);
                }
            };

    public MorphingEditActivity getMorphingEditActivity() {
        return (MorphingEditActivity)getActivity();
    }

    /**
     * Measures the vertical equirectangular distance between the screen centre and a point width
     * pixels below it. For example, if the centre maps to y 0.50 and centre plus width maps to
     * 0.56, the scale is 0.06. Returns 0 when there is no surface view.
     */
    private float convertViewScale2ImageScale(int width) {
        if (mGlSurfaceView == null) {
            return 0;
        }

        int wCenterX = mGlSurfaceView.getWidth() / 2;
        int wCenterY = mGlSurfaceView.getHeight() / 2;

        float[] viewPosCenter = new float[2];
        mGLRenderer.getEquirectangularPositionFromViewPosition(wCenterX, wCenterY, viewPosCenter);
        float cy = viewPosCenter[1];

        float[] viewPosScale = new float[2];
        mGLRenderer.getEquirectangularPositionFromViewPosition(wCenterX, wCenterY + width, viewPosScale);
        float sy = viewPosScale[1];

        float scale = Math.abs(sy - cy);

        return scale;
    }

    /**
     * Inverse of the method above: it samples the image distance over a fixed 200 px, giving a
     * per-pixel rate, then divides the scale by it. For example, iw 0.1 gives 0.0005 per pixel, so
     * scale 0.05 becomes 100 px.
     */
    private int convertImageScale2ViewScale(float scale) {
        if (mGlSurfaceView == null) {
            return 0;
        }

        int wCenterX = mGlSurfaceView.getWidth() / 2;
        int wCenterY = mGlSurfaceView.getHeight() / 2;

        float[] viewPosCenter = new float[2];
        mGLRenderer.getEquirectangularPositionFromViewPosition(wCenterX, wCenterY, viewPosCenter);
        float cy = viewPosCenter[1];

        float[] viewPosScale = new float[2];
        final int baseValue = 200;
        mGLRenderer.getEquirectangularPositionFromViewPosition(wCenterX, wCenterY+baseValue, viewPosScale);
        float sy = viewPosScale[1];

        float iw = Math.abs(sy - cy);

        return (int) (scale / (iw / (float)baseValue));
    }

    @Override
    public void onPressNext() {
        MorphingEditActivity activity = getMorphingEditActivity();
        if (activity == null) {
            return;
        }

        activity.setToolbarListener(null);

        // 視点位置の保存
        MorphingItem item = activity.getMorphingItem(getArguments().getInt(KEY_CURRENT_INDEX));
        item.setSightPositionX(mGLRenderer.getPosX(0));
    }

    @Override
    public void onPressBack() {
        MorphingEditActivity activity = getMorphingEditActivity();
        if (activity == null) {
            return;
        }

        activity.setToolbarListener(null);

        Bundle args = getArguments();

        final int index = args.getInt(KEY_CURRENT_INDEX);

        if (isEditMode()) {
            double[] initPosition = args.getDoubleArray(KEY_INIT_POSITION);
            float initScale = args.getFloat(KEY_INIT_SCALE);

            MorphingItem item = activity.getMorphingItem(index);
            item.setPosition(new Vector2(initPosition[0], initPosition[1]));
            item.setScale(initScale);
        }
        else {
            MorphingItem item = activity.getMorphingItem(index);
            item.setSightPositionX(mGLRenderer.getPosX(0));
        }
    }

    /**
     * Reads the flag set in onCreateView, and is false if it was never set.
     */
    private boolean isEditMode() {
        return getArguments().getBoolean(KEY_EDIT_MODE, false);
    }
}
