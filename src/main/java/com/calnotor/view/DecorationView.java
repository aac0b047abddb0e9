/*
 * An abstract Android view that overlays one editable object with a white frame and three corner
 * handles (delete, scaling, rotation), and turns touches on it into scale, angle and position
 * changes. addObject attaches the object and makes the view editable; fixObject or cancelObject
 * detach it and reset rect, scale and angle. onTouchEvent decides on ACTION_DOWN which handle or
 * body area was hit, then routes later events to handle dragging or to the scale, rotation and
 * translation gesture detectors. onDraw rebuilds mRect from the scale, pushes center, angle and
 * scale into the Stamp and hands it to an optional renderer, while subclasses supply the object's
 * size, default rect and drawing.
 */
package com.calnotor.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.model.Stamp;

/**
 * T is cast to Stamp in onDraw and onSizeChanged, so whenever the view is editable or has a rect
 * the attached object must be a Stamp.
 */
abstract public class DecorationView<T> extends View
        implements ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.RotationGestureListener,
        TranslationGestureDetector.TranslationGestureListener {

    private static final String TAG = "DecorationView";
    // dp単位の寸法
    private static final int FRAME_DP_WIDTH = 2;
    /**
     * Extra margin in dp added on every side of the object rect, so a touch slightly outside the
     * frame still counts as a hit.
     */
    private static final int TOUCH_RANGE_DP_WIDTH = 16;
    /**
     * Half the side, in dp, of the square hit area centered on each corner handle.
     */
    private static final int HANDLE_CIRCLE_DP_RADIUS = 16;
    private static final int MINIMUM_WIDTH_FACTOR = 2;
    // 画像のbitmap
    private Bitmap mEditDeleteIcon;
    private Bitmap mEditScalingIcon;
    private Bitmap mEditRotationIcon;
    // 画面の解像度に対する密度
    private float mDensity;

    /**
     * object is the attached item; stamp is the same object cast to Stamp. stamp is refreshed in
     * onDraw and onSizeChanged and is what the drag-edit listener receives, so it stays null until
     * one of those has run.
     */
    protected T object;
    protected Stamp stamp;


    // 画像の外枠の線描
    private Paint mFramePaint;
    private int mDensityFrameWidth;
    private int mDensityTouchRange;
    private int mDensityHandleCircleRadius;
    private int mScreenWidth;
    private int mScreenHeight;
    // OpenGLへのコンバータ格納用
    DecorationViewUpdateStamp renderer;

    // ユーザーのもっているセットされているものを判断
    private boolean mIsObjectEditable;
    private boolean mIsObjectVisible;

    /**
     * Chosen on ACTION_DOWN from the touch position and reset to EDIT_NONE on up or cancel; every
     * change goes through setEditType so the drag-edit listener sees the transitions.
     */
    private EnumEdit mEdiType = EnumEdit.EDIT_NONE;

    private float mAngle;
    /**
     * Copies of angle and scale taken at each ACTION_DOWN.
     */
    private float mAngleBackup;
    private float mScale;
    private float mScaleBackup;
    /**
     * Unrotated on-screen rect of the object in view pixels; rotation by mAngle is applied around
     * its center when drawing and hit-testing. It is null while no object is attached.
     */
    private Rect mRect;
    /**
     * Set only on ACTION_DOWN: true when the down lands inside the expanded rect, and it gates all
     * gesture handling until up or cancel.
     */
    private boolean mTouching;

    private int mOrientation;
    private int mOriginalOrientation;
    private DecorationViewListener mDecorationViewListener;
    private DecorationViewDragEditListener mDecorationViewDragEditListener;

    // 不可視状態を維持するかどうか。
    private boolean mIsVisibilityFixed;
    /**
     * Read only in the text branch of onDraw, where true forces the stamp's edit-view scale to 1.0
     * before drawing.
     */
    private boolean mIs360Degree = true;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private RotationGestureDetector mRotationDetector;
    private TranslationGestureDetector mTranslationDetector;

    private final Logger LOG = new Logger(DecorationView.class.getSimpleName());

    protected enum EnumEdit {
        EDIT_NONE,
        EDIT_DELETE,
        EDIT_SCALING,
        EDIT_ROTATION,
        EDIT_OTHER
    }

    /**
     * Called on ACTION_UP when the gesture started on the delete handle.
     */
    public interface DecorationViewListener {
        void onClickEditDelete(View v, Object object);
    }

    /**
     * onStartDragEdit fires when the edit type leaves EDIT_NONE; onEndDragEdit fires whenever it
     * is set to EDIT_NONE.
     */
    public interface DecorationViewDragEditListener {
        void onEndDragEdit(Stamp stamp);
        void onStartDragEdit(Stamp stamp);
    }

    /**
     * getStampScaleRad's result is stored as a text stamp's base angle, prepareStampObject runs on
     * every visible draw, and resetStampObject runs on cancelObject.
     */
    public interface DecorationViewUpdateStamp {

        double getStampScaleRad(int view_view_width, int view_view_height, int preview_display_width, int preview_display_height);
        void prepareStampObject(Stamp stamp);
        void resetStampObject();
    }


    public DecorationView(Context context) {
        super(context);
        init(context);
    }

    public DecorationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public DecorationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Converts the dp constants to pixels with the display density; for example a density of 3.0
     * gives a 6 px frame, a 48 px touch margin and a 48 px handle radius. The screen size starts
     * from display metrics and is replaced by the view size in onSizeChanged.
     */
    private void init(Context context) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        mDensity = metrics.density;
        mDensityFrameWidth = (int) (mDensity * FRAME_DP_WIDTH);
        setTouchSensitivity(TOUCH_RANGE_DP_WIDTH, HANDLE_CIRCLE_DP_RADIUS);

        mFramePaint = new Paint();
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(mDensityFrameWidth);

        // Only confirmed single taps are forwarded, to the overridable onSingleTapConfirmed; if
        // that returns true, onTouchEvent skips the other detectors for that event.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return DecorationView.this.onSingleTapConfirmed(e);
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mRotationDetector = new RotationGestureDetector(this);
        mTranslationDetector = new TranslationGestureDetector(this);

        mScale = 1.0f;
        mAngle = 0f;

        mScreenWidth = resources.getDisplayMetrics().widthPixels;
        mScreenHeight = resources.getDisplayMetrics().heightPixels;
    }

    /**
     * Both dp values are multiplied by the density and truncated, so 10 dp at density 2.625
     * becomes 26 px; call after init so mDensity is set.
     */
    public void setTouchSensitivity(int touchRange, int handleCircleRadius) {
        mDensityTouchRange = (int) (touchRange * mDensity);
        mDensityHandleCircleRadius = (int) (handleCircleRadius * mDensity);
    }
    public void setDecorationViewListener(DecorationViewListener listener) {
        mDecorationViewListener = listener;
    }
    public void setDecorationViewDragEditListener(DecorationViewDragEditListener listener) {
        mDecorationViewDragEditListener = listener;
    }
    public boolean isVisibilityFixed() {
        return mIsVisibilityFixed;
    }
    public void setVisibilityFixed(boolean isVisibilityFixed) {
        mIsVisibilityFixed = isVisibilityFixed;
    }
    public void setOpenGLRenderer(DecorationViewUpdateStamp renderer) {
        this.renderer = renderer;
    }
    public int getFrameWidth() {
        return mDensityFrameWidth;
    }
    public int getFrameColor() {
        return (mFramePaint != null) ? mFramePaint.getColor() : Color.WHITE;
    }
    public void setFrameColor(int frameColor) {
        if(mFramePaint != null) mFramePaint.setColor(frameColor);
    }
    public float getDensity() {
        return mDensity;
    }
    public float getScale() {
        return mScale;
    }
    public void setScale(float scale) {
        mScale = scale;
    }
    public float getAngle() {
        return mAngle;
    }
    public void setAngle(float angle) {
        mAngle = angle;
    }
    /**
     * Returns the live rect, so changing it moves the object directly.
     */
    public Rect getRect() {
        return mRect;
    }
    /**
     * Stores a copy, so later changes to the caller's Rect do not move the object.
     */
    public void setRect(Rect rect) {
        mRect = new Rect(rect);
    }
    public int getScreenWidth() {
        return mScreenWidth;
    }
    public int getScreenHeight() {
        return mScreenHeight;
    }
    public void setIs360Degree(boolean is360Degree) {
        mIs360Degree = is360Degree;
    }
    protected abstract boolean attachObject(T object);
    protected abstract void detachObject();

    /**
     * Only the first call while not editable attaches and shows the object; visibility comes from
     * attachObject's result. Later calls just swap the object reference without attachObject. A
     * rect set earlier with setRect is kept; otherwise the subclass default is used.
     */
    public void addObject(T object) {
        if (!isObjectEditable()) {
            boolean draw = attachObject(object);
            setEditable(true);
            if (!isVisibilityFixed())
                setVisibility(View.VISIBLE);
            setObjectVisible(draw, true);
        }

        this.object = object;
        if (mRect == null) {
            mRect = getDefaultObjectRect();
        }


    }
    /**
     * Commits the edit: detaches, hides and resets rect, scale and angle, and also drops the
     * delete listener, so it must be set again after the next addObject. It does not call the
     * renderer's resetStampObject. When not editable it only returns the current object.
     */
    public T fixObject(){
        if (isObjectEditable()) {
            setEditable(false);
            if (!isVisibilityFixed())
                setVisibility(View.GONE);
            setObjectVisible(false, true);
            detachObject();

            mDecorationViewListener = null;
            mRect = null;
            mScale = 1.0f;
            mAngle = 0f;
        }
        return object;
    }
    /**
     * Returns the held object without changing any state, exactly like getObject.
     */
    public T setObject(){
        return object;
    }

    /**
     * Like fixObject but discards the edit: it also resets the renderer's stamp and keeps the
     * delete listener.
     */
    public void cancelObject() {
        if (isObjectEditable()) {
            setEditable(false);
            if (!isVisibilityFixed())
                setVisibility(View.GONE);
            setObjectVisible(false, true);
            detachObject();
            // Stampを無効にするため
            if(this.renderer != null ) this.renderer.resetStampObject();

            mRect = null;
            mScale = 1.0f;
            mAngle = 0f;
        }
    }

    public T getObject() {
        return object;
    }

    public boolean isObjectEditable() {
        return mIsObjectEditable;
    }

    public void setEditable(boolean ObjectEditable) {
        mIsObjectEditable = ObjectEditable;
    }

    public boolean isObjectVisible() {
        return mIsObjectVisible;
    }

    /**
     * Making the object visible loads the handle icons first, which onDraw relies on being
     * non-null; pass false for invalidate to batch a redraw with other changes.
     */
    public void setObjectVisible(boolean objectVisible, boolean invalidate) {
        mIsObjectVisible = objectVisible;
        if (mIsObjectVisible)
            loadEditIcon();
        if (invalidate)
            invalidate();
    }

    /**
     * Each icon is decoded once on first need and cached for the life of the view.
     */
    private void loadEditIcon() {
        if (mEditDeleteIcon == null)
            mEditDeleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.object_delete);
        if (mEditScalingIcon == null)
            mEditScalingIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.object_scaling);
        if (mEditRotationIcon == null)
            mEditRotationIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.object_rotation);
    }

    /**
     * From here on the view's own size, not the display size, bounds translation in onTranslation.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScreenWidth = w;
        mScreenHeight = h;
        // The stamp gets the current center together with the new view size.
        if(mRect != null) {
            stamp = (Stamp) object;
            stamp.setPositionInEditView(mRect.centerX(), mRect.centerY(),
                    w, h);
        }
    }
    /**
     * Runs only while editable; draws the object through a matrix that rotates it about mRect's
     * center, then the frame and handles in the same rotated space.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isObjectEditable()) {
            stamp = (Stamp) object;

            int cx, cy, width, height, hw, hh;
            // On the first draw with no rect, the default rect is used at its own size, ignoring
            // mScale.
            if (mRect == null) {
                mRect = getDefaultObjectRect();
                cx = mRect.centerX();
                cy = mRect.centerY();
                width = mRect.width();
                height = mRect.height();
            } else {
                cx = mRect.centerX();
                cy = mRect.centerY();
                // Otherwise the rect is rebuilt around the old center at object size times scale;
                // for a 200x100 object, scale 1.5 and center (300,400) this gives
                // (150,325)-(450,475). Integer halving drops a pixel from odd sizes.
                width = (int) (getObjectWidth() * mScale);
                height = (int) (getObjectHeight() * mScale);
                mRect = new Rect(
                        cx - width / 2,
                        cy - height / 2,
                        cx + width / 2,
                        cy + height / 2
                );
                // Only the center changes here; the stamp's stored edit-view width and height are
                // passed back unchanged.
                stamp.setPositionInEditView(cx,cy,
                        stamp.getWidthInEditView(),  stamp.getHeightInEditView());
            }

            stamp.setRotateAngleInEditView(getAngle()); // 画面回転に対応したAngle
            stamp.setScaleInEditView(getScale());

            // Move the rect's center to the origin, rotate by mAngle, then move it to the rect
            // center on screen, so content drawn at (0,0)-(w,h) appears rotated about its center.
            Matrix m = new Matrix();
            m.reset();
            m.postTranslate(-mRect.width() / 2,-mRect.height() / 2);
            m.postRotate(mAngle);
            m.postTranslate(mRect.centerX(),mRect.centerY());
            canvas.setMatrix(m);

            // drawnRect is the object's area in the rotated local coordinates, with its top-left
            // at the origin.
            Rect drawnRect = new Rect(mRect);
            drawnRect.offsetTo(0, 0);
            if (isObjectVisible()) {
                Rect oldRect = new Rect(drawnRect);
                // テキストの場合はここで描画してStampに反映する
                if (this.getClass().getName().equals("com.calnotor.view.TextDecorationView")) {
                    // Text views draw here and copy the result into the stamp: first the local
                    // rect, then a bitmap of it, then the on-screen rect centered on cx, cy with
                    // the drawn size.
                    if (mIs360Degree) this.stamp.setScaleInEditView(1.0);
                    drawnRect = drawObject(canvas, oldRect);
                    this.stamp.setRect(drawnRect);
                    this.stamp.setWidthPerScale(getObjectWidth());
                    this.stamp.setBitmap(returnBitmap(canvas, drawnRect));
                    this.stamp.setRect(new Rect(cx - drawnRect.width() / 2, cy - drawnRect.height() / 2,
                            cx + drawnRect.width() / 2, cy + drawnRect.height() / 2));
                    if(this.renderer != null ) {
                        // DefaultのScale値をセットする
                        double scaleRad = this.renderer.getStampScaleRad(getRect().width(), getRect().height(), mScreenWidth, mScreenHeight);
                        this.stamp.setBaseAngleRad(scaleRad);
                    }
                }
                // ImageView - > Flat Stamp
                if(this.renderer != null ) {
                    // Renderer failures are printed and swallowed so the frame and handles are
                    // still drawn.
                    try {
                        // TextStampの時にImageViewは書き換わる
                        this.renderer.prepareStampObject(this.stamp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the text branch can change drawnRect; if its size differs, mRect is rebuilt
                // around the same center with that size, so hit tests match what was drawn.
                if (!drawnRect.equals(oldRect)) {
                    cx = mRect.centerX();
                    cy = mRect.centerY();
                    width = drawnRect.width();
                    height = drawnRect.height();
                    mRect = new Rect(
                            cx - width / 2,
                            cy - height / 2,
                            cx + width / 2,
                            cy + height / 2
                    );
                }
                // The frame sits outside the drawn area by one stroke width on each side.
                int frameLineWidth = (int) mFramePaint.getStrokeWidth();
                canvas.drawRect(
                        drawnRect.left - frameLineWidth,
                        drawnRect.top - frameLineWidth,
                        drawnRect.right + frameLineWidth,
                        drawnRect.bottom + frameLineWidth,
                        mFramePaint);

                // Each icon is centered on a corner: delete at top-left, scaling at top-right,
                // rotation at bottom-right, matching the hit areas in containsEdit.
                float x = drawnRect.left - mEditDeleteIcon.getWidth() / 2;
                float y = drawnRect.top - mEditDeleteIcon.getHeight() / 2;
                canvas.drawBitmap(mEditDeleteIcon, x, y, null);

                x = drawnRect.right - mEditScalingIcon.getWidth() / 2;
                y = drawnRect.top - mEditScalingIcon.getHeight() / 2;
                canvas.drawBitmap(mEditScalingIcon, x, y, null);

                x = drawnRect.right - mEditRotationIcon.getWidth() / 2;
                y = drawnRect.bottom - mEditRotationIcon.getHeight() / 2;
                canvas.drawBitmap(mEditRotationIcon, x, y, null);
            }
        }
    }

    // Stamp + DecorationView に細分化する．そのさいのOverrideするメソッド
    public abstract int getObjectWidth();
    public abstract int getObjectHeight();
    
    protected abstract Rect getDefaultObjectRect();

    /**
     * No limit by default; subclasses override this and getScaleMin to clamp pinch and handle
     * scaling.
     */
    public float getScaleMax() {
        return Float.MAX_VALUE;
    }

    /**
     * The smallest positive normal float keeps the default lower limit above zero.
     */
    public float getScaleMin() {
        return Float.MIN_NORMAL;
    }

    /**
     * Draws the object inside rect on the already rotated canvas and returns the rect it actually
     * used, which may resize mRect.
     */
    protected abstract Rect drawObject(Canvas canvas, Rect rect);
    protected abstract Bitmap returnBitmap(Canvas canvas, Rect rect);


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (isObjectEditable()) {
            int action = event.getActionMasked();
            // The coordinates come from the pointer that caused this action, not always the first
            // finger.
            int index = event.getActionIndex();
            int x = (int) event.getX(index);
            int y = (int) event.getY(index);

            // The hit test happens only on ACTION_DOWN; its result holds for the whole gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                mTouching = contains(mRect, mAngle, x, y);
                EnumEdit type = containsEdit(mRect, mAngle, x, y);
                setEditType(type);

                mAngleBackup = mAngle;
                mScaleBackup = mScale;

                Log.d(TAG, String.format("containsEdit: %s", mEdiType.toString()));
            }

            if (mTouching) {
                // The tap detector runs first; if it consumes the event, the other detectors do
                // not see it. The single | makes the rotation and translation detectors both
                // receive every remaining event.
                result = mGestureDetector.onTouchEvent(event);
                if (!result) {
                    result = mScaleGestureDetector.onTouchEvent(event);
                    result |= mRotationDetector.onTouchEvent(event)
                            | mTranslationDetector.onTouchEvent(event);
                }

                // Handle drags are computed straight from the finger position, alongside whatever
                // the detectors do.
                if (action == MotionEvent.ACTION_MOVE) {
                    if (mEdiType == EnumEdit.EDIT_SCALING) {
                        editScale(x, y);
                        result |= true;
                    }
                    if (mEdiType == EnumEdit.EDIT_ROTATION) {
                        editRotation(x, y);
                        result |= true;
                    }
                }
            }

            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {

                // Delete fires only on a real up, not a cancel, and only when the gesture began on
                // the delete handle.
                if (mEdiType == EnumEdit.EDIT_DELETE
                        && action == MotionEvent.ACTION_UP) {
                    if (mDecorationViewListener != null) {
                        mDecorationViewListener.onClickEditDelete(this, object);
                        result |= true;
                    }
                }

                // The cast requires the view to have been created with an Activity context.
                final Activity activity = (Activity) getContext();
                final DecorationView view = this;
                // 少し待ってから再描画する
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            LOG.e(e);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.invalidate();
                            }
                        });
                    }
                }).start();

                // Resetting to EDIT_NONE also fires onEndDragEdit through setEditType.
                mTouching = false;
                setEditType(EnumEdit.EDIT_NONE);
            }

        }
        return result;
    }

    /**
     * Start fires only on a change from EDIT_NONE to another type; end fires on every set to
     * EDIT_NONE, even from EDIT_NONE. So a down outside all handles followed by an up gives two
     * end calls and no start.
     */
    private void setEditType(EnumEdit type) {
        EnumEdit oldType = mEdiType;
        mEdiType = type;

        LOG.d(String.format("setEditType() %s", mEdiType.toString()));

        if (mDecorationViewDragEditListener != null) {
            if (oldType == EnumEdit.EDIT_NONE && mEdiType != EnumEdit.EDIT_NONE)
                mDecorationViewDragEditListener.onStartDragEdit(stamp);
            else if (mEdiType == EnumEdit.EDIT_NONE)
                mDecorationViewDragEditListener.onEndDragEdit(stamp);
        }
    }

    /**
     * Maps the finger into the object's unrotated frame and sets the scale so the finger's
     * horizontal offset from the center is half the scaled width.
     */
    private void editScale(int x, int y) {
        Rect r = mRect;
        int cx = r.centerX();
        int cy = r.centerY();

        // 4隅の座標取得
        // ▼ 左下（BL） ▼ 右下（BR）
        //　　　　　　|---------------|
        //　　　　　　|　　　　　　　　|
        //　　　　　　|　　　　　　　　|
        //　　　　　　|---------------|
        // ▲ 左上（TL）　▲ 右上（TR）

        float[] v = new float[]{
                x - cx,
                y - cy
        };

        // Rotating by -mAngle undoes the object's rotation, giving the offset along the object's
        // own axes.
        Matrix m = new Matrix();
        m.setRotate(mAngle * -1);
        m.mapVectors(v);

        // For an object 200 px wide with the finger 150 px right of center, scale is 300/200 =
        // 1.5; a finger left of center gives a negative value, which the clamp raises to
        // getScaleMin().
        float scaleA = (v[0] * 2) / getObjectWidth();//BL-TL
        float scaleB = (v[0] * 2) / getObjectWidth();//BL-BR

        float tlx = cx + ((v[0] * scaleA));
        float tly = cy - ((v[1] * scaleA));
        float brx = cx + ((v[0] * scaleB));
        float bry = cy - ((v[1] * scaleB));

        double a = Math.sqrt((tlx - x) * (tlx - x) + (tly - y) * (tly - y));
        double b = Math.sqrt((brx - x) * (brx - x) + (bry - y) * (bry - y));
        if (b < a)
            scaleA = scaleB;

        if (scaleA > getScaleMax())
            scaleA = getScaleMax();
        else if (scaleA < getScaleMin())
            scaleA = getScaleMin();

        setScale(scaleA);

        invalidate();
    }

    /**
     * Sets the angle absolutely: the angle of the finger around the center minus the angle of the
     * unrotated bottom-right corner, so a finger on that corner gives 0.
     */
    private void editRotation(int x, int y) {
        Rect r = mRect;
        int cx = r.centerX();
        int cy = r.centerY();

        // For a square rect the corner direction is -135 degrees; a finger straight below the
        // center gives -90, so the angle becomes 45 degrees clockwise on screen.
        double theta = Math.atan2(cy - r.bottom, cx - r.right);
        double angle = MathUtil.radianToDegree(Math.atan2(cy - y, cx - x) - theta);

        angle = MathUtil.in360Degree(angle);
        mAngle = (float) angle;

        invalidate();
    }

    /**
     * Tests whether a point lies inside rect grown by the touch margin, after undoing rotation
     * about its center; points on the border count as outside.
     */
    protected boolean contains(Rect rect, float angle, int x, int y) {
        if (rect == null) {
            Log.d(TAG, "contains() rect is null.");
            return false;
        }
        rect = new Rect(
                rect.left - mDensityTouchRange,
                rect.top - mDensityTouchRange,
                rect.right + mDensityTouchRange,
                rect.bottom + mDensityTouchRange);

        int cx = rect.centerX();
        int cy = rect.centerY();

        float[] v = new float[]{
                x - cx,
                y - cy
        };

        // The offset from the center is rotated by -angle and the center added back, which puts
        // the point into the rect's unrotated frame.
        Matrix m = new Matrix();
        m.setRotate(angle * -1);
        m.mapVectors(v);
        v[0] += cx;
        v[1] += cy;

        return (v[0] > (cx - rect.width() / 2)
                && v[0] < (cx + rect.width() / 2)
                && v[1] > (cy - rect.height() / 2)
                && v[1] < (cy + rect.height() / 2));
    }

    /**
     * Convenience form that tests the current pointer against the current rect and angle.
     */
    protected EnumEdit containsEdit(MotionEvent event) {
        int index = event.getActionIndex();
        int x = (int) event.getX(index);
        int y = (int) event.getY(index);
        return containsEdit(mRect, mAngle, x, y);
    }

    /**
     * The handles are tested in order delete, scaling, rotation, and only then the body, so a
     * touch near a corner picks the handle. Each handle area is a square of side twice the handle
     * radius, centered on a corner of the unexpanded rect.
     */
    protected EnumEdit containsEdit(Rect rect, float angle, int x, int y) {
        if (rect == null) {
            Log.d(TAG, "containsEdit() rect is null.");
            return EnumEdit.EDIT_NONE;
        }
        Rect touchRect = new Rect(
                rect.left - mDensityTouchRange,
                rect.top - mDensityTouchRange,
                rect.right + mDensityTouchRange,
                rect.bottom + mDensityTouchRange);

        int cx = touchRect.centerX();
        int cy = touchRect.centerY();

        float[] v = new float[]{
                x - cx,
                y - cy
        };

        Matrix m = new Matrix();
        m.setRotate(angle * -1);
        m.mapVectors(v);
        v[0] += cx;
        v[1] += cy;

        // 削除
        if (v[0] > (rect.left - mDensityHandleCircleRadius)
                && v[0] < (rect.left + mDensityHandleCircleRadius)
                && v[1] > (rect.top - mDensityHandleCircleRadius)
                && v[1] < (rect.top + mDensityHandleCircleRadius))
            return EnumEdit.EDIT_DELETE;

        // 拡大縮小
        if (v[0] > (rect.right - mDensityHandleCircleRadius)
                && v[0] < (rect.right + mDensityHandleCircleRadius)
                && v[1] > (rect.top - mDensityHandleCircleRadius)
                && v[1] < (rect.top + mDensityHandleCircleRadius))
            return EnumEdit.EDIT_SCALING;
        
        // 回転
        if (v[0] > (rect.right - mDensityHandleCircleRadius)
                && v[0] < (rect.right + mDensityHandleCircleRadius)
                && v[1] > (rect.bottom - mDensityHandleCircleRadius)
                && v[1] < (rect.bottom + mDensityHandleCircleRadius))
            return EnumEdit.EDIT_ROTATION;

        // Anything else inside the expanded rect counts as the body, which is the only type that
        // enables translation.
        if (v[0] > (cx - touchRect.width() / 2)
                && v[0] < (cx + touchRect.width() / 2)
                && v[1] > (cy - touchRect.height() / 2)
                && v[1] < (cy + touchRect.height() / 2))
            return EnumEdit.EDIT_OTHER;

        return EnumEdit.EDIT_NONE;
    }

    /**
     * Pinch scaling multiplies the current scale, then clamps it; the redraw rebuilds mRect at the
     * new size.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mScale *= detector.getScaleFactor();
        if (mScale > getScaleMax())
            mScale = getScaleMax();
        else if (mScale < getScaleMin())
            mScale = getScaleMin();

        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Adds the detector's delta to the angle; unlike editRotation, the sum is not normalized.
     */
    @Override
    public void onRotation(RotationGestureDetector rotationDetector) {
        mAngle += rotationDetector.getDeltaAngle();

        invalidate();
    }
    /**
     * Moves the rect only while the body is being dragged, clamping each delta so the center stays
     * within 0 to the view width and 0 to the view height.
     */
    @Override
    public void onTranslation(TranslationGestureDetector translationGestureRecognizer) {
        if (mEdiType != EnumEdit.EDIT_OTHER)
            return;

        int x = (int) translationGestureRecognizer.getDeltaX();
        // For example, with the center at x 20, a delta of -50 is clamped to -20, which puts the
        // center on the left edge.
        if (x < 0) {
            x = Math.max(x, -mRect.centerX());
        } else if (x > 0) {
            x = Math.min(x, mScreenWidth - mRect.centerX());
        }

        int y = (int) translationGestureRecognizer.getDeltaY();
        if (y < 0) {
            y = Math.max(y, -mRect.centerY());
        } else if (y > 0) {
            y = Math.min(y, mScreenHeight - mRect.centerY());
        }

        mRect.offset(x, y);

        invalidate();
    }

    /**
     * The default returns false so every event also reaches the scale, rotation and translation
     * detectors; override and return true to consume a tap.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

}
