/*
 * Shows a crop frame over an image area. It dims everything outside the frame, can draw a grid
 * inside it, and outlines the frame with optional corner handles and a center handle. Touch
 * gestures drag single edges, corners (two edges at once) or the whole frame. A fixed-ratio type
 * keeps the frame at its ratio, while FREE resizes each edge on its own. Every size limit comes
 * from the view's size through onSizeChanged and onLayout into setFrameRect(), which also centers
 * a new frame or turns the existing one when orientation changes. After a delay on a Handler, the
 * center handle hides with a fade-out that onDraw and a frame runnable drive together.
 */
package com.calnotor.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calnotor.R;
import com.calnotor.model.Trimming.TrimmingType;
import com.calnotor.utils.ViewUtil;

public class TrimmingFrameView extends View {

    /**
     * Half-width, in dp, of the band around an edge that still counts as touching it.
     */
    private static final int TOUCH_RANGE_DP_WIDTH = 16;
    private static final int FRAME_DP_WIDTH = 2;
    /**
     * Smallest frame side in dp; setFrameRect() turns it into pixel minimums and derives the other
     * side from the ratio.
     */
    private static final int MINIMUM_DP_SIZE = 90;
    /**
     * Milliseconds the center handle stays visible after it is shown or released, before the fade
     * starts.
     */
    private static final int CROSS_VISIBLE_TIME = 2000;
    /**
     * Number of fade-out steps; each step scales the alpha by the remaining count divided by this
     * value.
     */
    private static final int ANIMATION_FRAME_MAX = 15;

    private float mDensity;
    /**
     * Touch band in pixels, e.g. 16 dp at density 2 gives 32 px.
     */
    private int mDensityTouchRange;
    private int mDensityFrameWidth;

    private Bitmap mBitmapHandleLT;
    private Bitmap mBitmapHandleLB;
    private Bitmap mBitmapHandleRT;
    private Bitmap mBitmapHandleRB;
    private Bitmap mBitmapHandleCR;
    private Paint mFramePaint;
    private Paint mDisablePaint;

    /**
     * Screen size is the view size; the Max and Border fields are the area inside a
     * frame-stroke-wide margin that the frame must stay within.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mMaxWidth;
    private int mMaxHeight;
    private int mBorderLeft;
    private int mBorderTop;
    private int mBorderRight;
    private int mBorderBottom;
    private int mOriginalOrientation;
    private int mOrientation;
    private TrimmingType mTrimmingType;

    /**
     * Largest frame that fits the type's ratio inside the max area, and the smallest allowed
     * frame; both are set by setFrameRect().
     */
    private double mFrameWidth;
    private double mFrameHeight;
    private double mMinFrameWidth;
    private double mMinFrameHeight;
    /**
     * Current frame in view pixels. It is null until a frame is built, and it is cleared when the
     * type is set to ORIGINAL.
     */
    private Rect mRect;

    private boolean mIsTouchEventEnabled;
    /**
     * Which edges, or the whole frame, the current gesture grabbed; ACTION_DOWN sets them and UP
     * or CANCEL clears them all.
     */
    private boolean mIsMovableLeft;
    private boolean mIsMovableTop;
    private boolean mIsMovableRight;
    private boolean mIsMovableBottom;
    private boolean mIsMovableRect;
    private boolean mIsTrimmingEnabled;
    private boolean mIsTrimmingFrameChange;
    /**
     * Position of the last handled touch event, used to get per-move deltas.
     */
    private int mPrevX;
    private int mPrevY;
    private boolean mIsCenterHandleEnabled;
    /**
     * Alpha applied to the center handle while a fade-out runnable exists, stepping down from 255
     * toward 0.
     */
    private int mCenterHandleAlpha;
    private Runnable mCenterHandlerFadeOutRunnable;
    private Handler mTapTimerHandler;


    private Paint gridPaint;
    private Paint gridMinorPaint;
    private static final int GRID_LINE_WIDTH = 3;


    public TrimmingFrameView(Context context) {
        super(context);
        init(context);
    }

    public TrimmingFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrimmingFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();

        mDensity = res.getDisplayMetrics().density;
        mDensityTouchRange = (int) (TOUCH_RANGE_DP_WIDTH * mDensity);
        mDensityFrameWidth = (int) (FRAME_DP_WIDTH * mDensity);

        mFramePaint = new Paint();
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(mDensityFrameWidth);

        mDisablePaint = new Paint();
        // Starting mask color; onDraw sets it again on every frame from the enabled state.
        mDisablePaint.setColor(res.getColor(R.color.edit_disable_gesture_background));
        mDisablePaint.setStyle(Paint.Style.FILL);

        mBitmapHandleLT = BitmapFactory.decodeResource(res, R.mipmap.trimming_handle_left_top);
        mBitmapHandleLB = BitmapFactory.decodeResource(res, R.mipmap.trimming_handle_left_bottom);
        mBitmapHandleRT = BitmapFactory.decodeResource(res, R.mipmap.trimming_handle_right_top);
        mBitmapHandleRB = BitmapFactory.decodeResource(res, R.mipmap.trimming_handle_right_bottom);
        mBitmapHandleCR = BitmapFactory.decodeResource(res, R.mipmap.trimming_handle_center);

        mTrimmingType = TrimmingType.ORIGINAL;
        mOriginalOrientation = Configuration.ORIENTATION_UNDEFINED;
        mOrientation = Configuration.ORIENTATION_UNDEFINED;
        mRect = null;

        mIsTouchEventEnabled = true;


        gridPaint = new Paint();
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth((float) GRID_LINE_WIDTH);

        gridMinorPaint = new Paint();
        gridMinorPaint.setColor(GridLineView.colorMinor);
        gridMinorPaint.setStrokeWidth((float)GRID_LINE_WIDTH);
    }


    public boolean isTrimmingEnabled() {
        return mIsTrimmingEnabled;
    }

    public void setTrimmingEnabled(boolean isTrimmingEnabled) {
        // Redraws only when the flag actually changes; the draw runs later, so setting the field
        // after invalidate() is still seen.
        if (mIsTrimmingEnabled != isTrimmingEnabled) {
            invalidate();
        }
        mIsTrimmingEnabled = isTrimmingEnabled;
    }

    public void setTouchEventEnabled(boolean enabled) {
        mIsTouchEventEnabled = enabled;
    }

    public void setTrimmingFrameChange(boolean change){
        mIsTrimmingFrameChange = change;
    }

    public boolean isCenterHandleEnabled() {
        return mIsCenterHandleEnabled;
    }

    public void setCenterHandleEnabled(boolean enabled) {
        // When the handle is already shown, calling this again restarts the timer, giving it
        // another CROSS_VISIBLE_TIME before it fades.
        boolean isEqual = mIsCenterHandleEnabled == enabled;
        if (!isEqual) {
            mIsCenterHandleEnabled = enabled;
            if (mIsCenterHandleEnabled) {
                switchTapTimer(true);
            } else {
                switchTapTimer(false);
            }
            invalidate();
        } else {
            if (mIsCenterHandleEnabled) {
                switchTapTimer(true);
            }
        }
    }

    public void toggleCenterHandleEnabled() {
        setCenterHandleEnabled(!isCenterHandleEnabled());
    }

    private void switchTapTimer(boolean enabled) {
        // A new Handler binds to the calling thread's Looper; any pending hide on the old one is
        // removed first, so only one timer is ever live.
        if (enabled) {
            if (mTapTimerHandler != null) {
                mTapTimerHandler.removeCallbacks(mTapTimerRunnable);
            }
            mTapTimerHandler = new Handler();
            mTapTimerHandler.postDelayed(mTapTimerRunnable, CROSS_VISIBLE_TIME);
        } else {
            if (mTapTimerHandler != null) {
                mTapTimerHandler.removeCallbacks(mTapTimerRunnable);
                mTapTimerHandler = null;
            }
        }
        // In both cases any running fade-out stops. If the handle is still enabled it draws at
        // full opacity, otherwise it vanishes at once.
        if (mCenterHandlerFadeOutRunnable != null) {
            removeCallbacks(mCenterHandlerFadeOutRunnable);
            mCenterHandlerFadeOutRunnable = null;
        }
    }

    /**
     * Restores a saved frame with its orientations and makes the view visible. ORIGINAL instead
     * stops the timer, drops the frame and hides the view.
     */
    public void setTrimming(TrimmingType trimmingType, int originalOrientation, int orientation,
                            Rect rect) {
        if (trimmingType != TrimmingType.ORIGINAL) {
            setFrameRect(trimmingType, originalOrientation, orientation, rect);
            if (getVisibility() == View.VISIBLE) {
                invalidate();
            } else {
                setVisibility(View.VISIBLE);
            }
            setCenterHandleEnabled(true);

        } else {
            mTrimmingType = trimmingType;
            switchTapTimer(false);
            mRect = null;
            setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fresh frame for the type from the current view orientation. ORIGINAL hides the view
     * just as in setTrimming.
     */
    public void setTrimmingType(TrimmingType trimmingType) {
        if (trimmingType != TrimmingType.ORIGINAL) {
            setFrameRect(trimmingType);
            if (getVisibility() == View.VISIBLE) {
                invalidate();
            } else {
                setVisibility(View.VISIBLE);
            }
            setCenterHandleEnabled(true);

        } else {
            mTrimmingType = trimmingType;
            switchTapTimer(false);
            mRect = null;
            setVisibility(View.GONE);
        }
    }

    public TrimmingType getTrimmingType() {
        return mTrimmingType;
    }

    public int getTrimmingOriginalOrientation() {
        return mOriginalOrientation;
    }

    public int getTrimmingOrientation() {
        return mOrientation;
    }

    public Rect getTrimmingRect() {
        return mRect;
    }

    /**
     * Needs mRect set. It clamps right and bottom to the image size, then for a fixed ratio
     * shrinks from the top-left corner to fit. Example with ratio 4:3, mRect (0,0,1000,600) and
     * image 900x600: width = min(900, 600*4/3 = 800) = 800 and height = min(600, 900*3/4 = 675) =
     * 600, giving (0,0,800,600).
     */
    public Rect getTrimmingRectInDisplay(Point imageSize) {
        int imageWidth = Math.min(mRect.right, imageSize.x);
        int imageHeight = Math.min(mRect.bottom, imageSize.y);
        Rect rect;
        if (mTrimmingType == TrimmingType.ORIGINAL || mTrimmingType == TrimmingType.FREE) {
            rect = new Rect(mRect.left, mRect.top, imageWidth, imageHeight);
        } else {
            // The ratio is requested for the reversed case when the frame's orientation differs
            // from the one it was created in.
            boolean isReverse = (mOrientation != mOriginalOrientation);
            double[] aspectRatio = mTrimmingType.getAspectRatio(isReverse);
            double width = Math.min(imageWidth - mRect.left,
                    (imageHeight - mRect.top) * aspectRatio[0] / aspectRatio[1]);
            double height = Math.min(imageHeight - mRect.top,
                    (imageWidth - mRect.left) * aspectRatio[1] / aspectRatio[0]);
            rect = new Rect(mRect.left, mRect.top, mRect.left + (int) width, mRect.top + (int) height);
        }
        return rect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScreenWidth = w;
        mScreenHeight = h;
        // Leaves a margin of one frame stroke on each side so the outline is not clipped. Example
        // at density 2 with w = 1080: the stroke is 4, mMaxWidth is 1072 and the borders are 4 and
        // 1076.
        mMaxWidth = w - mDensityFrameWidth * 2;
        mMaxHeight = h - mDensityFrameWidth * 2;
        mBorderLeft = (w - mMaxWidth) / 2;
        mBorderRight = mBorderLeft + mMaxWidth;
        mBorderTop = (h - mMaxHeight) / 2;
        mBorderBottom = mBorderTop + mMaxHeight;
        setFrameRect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        switchTapTimer(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int viewOrientation = getViewOrientation();
        int l = right - left;
        int h = bottom - top;

        // Skips layouts whose new bounds disagree with the orientation reported by
        // getWidth/getHeight, so limits are not rebuilt from mismatched sizes.
        if ((viewOrientation == Configuration.ORIENTATION_PORTRAIT && l > h) || (viewOrientation == Configuration.ORIENTATION_LANDSCAPE && l < h)) {
            return;
        }

        // Runs only for a frame that already has an orientation, once the view has rotated. It
        // refreshes the limits when the size changed, then rebuilds or turns the frame.
        if (mOrientation != Configuration.ORIENTATION_UNDEFINED && mOrientation != viewOrientation) {
            if (mScreenWidth != l || mScreenHeight != h) {
                mScreenWidth = l;
                mScreenHeight = h;
                mMaxWidth = l - mDensityFrameWidth * 2;
                mMaxHeight = h - mDensityFrameWidth * 2;
                mBorderLeft = (l - mMaxWidth) / 2;
                mBorderRight = mBorderLeft + mMaxWidth;
                mBorderTop = (h - mMaxHeight) / 2;
                mBorderBottom = mBorderTop + mMaxHeight;
            }
            setFrameRect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int v;
        // Nothing is drawn until there is a non-ORIGINAL type, a measured size and a frame.
        if (getTrimmingType() == TrimmingType.ORIGINAL || mScreenWidth == 0 || mScreenHeight == 0 || mRect == null) {
            return;
        }

        // Grows the frame by one dp (density truncated to an int) so the mask and corner handles
        // sit just outside the stroke.
        int left = mRect.left - (int) mDensity;
        int top = mRect.top - (int) mDensity;
        int right = mRect.right + (int) mDensity;
        int bottom = mRect.bottom + (int) mDensity;

        if (mIsTrimmingEnabled) {
            mDisablePaint.setColor(getResources().getColor(R.color.edit_disable_gesture_background));
        } else {
            mDisablePaint.setColor(getResources().getColor(R.color.edit_trim_background));
        }
        // Four bands cover the outside area: full-width strips above and below, then left and
        // right strips between them, with no overlap.
        canvas.drawRect(0, 0, mScreenWidth, top, mDisablePaint);
        canvas.drawRect(0, bottom, mScreenWidth, mScreenHeight, mDisablePaint);
        canvas.drawRect(0, top, left, bottom, mDisablePaint);
        canvas.drawRect(right, top, mScreenWidth, bottom, mDisablePaint);


        if (isVisibleGrid) {
            PointF scale = ViewUtil.getParentTraverseScale(this);
            // Divides the line width by the smaller ancestor scale from ViewUtil, with a floor of
            // 0.1 so a tiny scale cannot make the width huge.
            float w = ((float) GRID_LINE_WIDTH) / Math.max(Math.min(scale.x, scale.y), 0.1f);
            gridPaint.setStrokeWidth(w);
            gridMinorPaint.setStrokeWidth(w);

            int x0 = mRect.left;
            int y0 = mRect.top;
            int width = mRect.width();
            int height = mRect.height();
            int canvasWidth = getWidth();
            int canvasHeight = getHeight();
            // Clips the grid area to the view bounds so lines never extend past the canvas.
            x0 = Math.max(0, x0);
            y0 = Math.max(0, y0);
            if (canvasWidth < x0 + width) {
                width = canvasWidth - x0;
            }
            if (canvasHeight < y0 + height) {
                height = canvasHeight - y0;
            }

            // Minor lines go first so the major set is painted over them.
            canvas.drawLines(GridLineView.makeLinesArray(x0, y0, width, height, 9, w, false), gridMinorPaint);
            canvas.drawLines(GridLineView.makeLinesArray(x0, y0, width, height, 3, w, true), gridPaint);

        }

        if (mIsTouchEventEnabled && mIsTrimmingEnabled) {
            float frameLineWidth = mFramePaint.getStrokeWidth();
            canvas.drawRect(mRect.left, mRect.top, mRect.right, mRect.bottom, mFramePaint);


            if(mIsTrimmingFrameChange){

                // All four corner bitmaps are centered using the left-top bitmap's half size.
                v = mBitmapHandleLT.getWidth() / 2;
                int h = mBitmapHandleLT.getHeight() / 2;
                canvas.drawBitmap(mBitmapHandleLT, left - v, top - h, null);
                canvas.drawBitmap(mBitmapHandleLB, left - v, bottom - h, null);
                canvas.drawBitmap(mBitmapHandleRT, right - v, top - h, null);
                canvas.drawBitmap(mBitmapHandleRB, right - v, bottom - h, null);
            }


            if (mIsCenterHandleEnabled || mCenterHandlerFadeOutRunnable != null) {
                Paint paint = null;
                // During a fade, each draw applies the current alpha and schedules the next fade
                // step about 33 ms later (1000/30). Steps therefore advance only while redraws
                // keep coming, and each step asks for the next redraw.
                if (mCenterHandlerFadeOutRunnable != null) {
                    paint = new Paint();
                    paint.setAlpha(mCenterHandleAlpha);
                    postOnAnimationDelayed(mCenterHandlerFadeOutRunnable, 1000 / 30);
                }
                canvas.drawBitmap(mBitmapHandleCR, mRect.centerX() - mBitmapHandleCR.getWidth() / 2,
                        mRect.centerY() - mBitmapHandleCR.getHeight() / 2, paint);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false lets the gesture pass to other views when touch or trimming is off.
        if (!mIsTouchEventEnabled) {
            return false;
        }

        if (!mIsTrimmingEnabled) {
            return false;
        }

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With frame change off, the edge flags keep their last values, which are false
                // after any finished gesture, so only the center handle can be grabbed. A touch
                // near a corner sets two flags, one horizontal and one vertical.
                if(mIsTrimmingFrameChange)
                {
                    mIsMovableLeft = isWithinRangeOf(eventX, mRect.left, mRect.left) && isWithinRangeOf(eventY, mRect.top, mRect.bottom);
                    mIsMovableTop = isWithinRangeOf(eventY, mRect.top, mRect.top) && isWithinRangeOf(eventX, mRect.left, mRect.right);
                    mIsMovableRight = isWithinRangeOf(eventX, mRect.right, mRect.right) && isWithinRangeOf(eventY, mRect.top, mRect.bottom);
                    mIsMovableBottom = isWithinRangeOf(eventY, mRect.bottom, mRect.bottom) && isWithinRangeOf(eventX, mRect.left, mRect.right);
                }

                // The center handle is grabbed only when no edge was hit and the touch is inside a
                // box the size of its bitmap around the frame center. Grabbing it stops the timer
                // so it does not fade mid-drag.
                if (mIsCenterHandleEnabled && (!mIsMovableLeft) && (!mIsMovableTop) && (!mIsMovableRight) && (!mIsMovableBottom)) {
                    Rect rect = new Rect(mRect.centerX() - mBitmapHandleCR.getWidth() / 2, mRect.centerY() - mBitmapHandleCR.getHeight() / 2,
                            mRect.centerX() + mBitmapHandleCR.getWidth() / 2, mRect.centerY() + mBitmapHandleCR.getHeight() / 2);
                    mIsMovableRect = rect.contains(eventX, eventY);
                    if (mIsMovableRect) {
                        switchTapTimer(false);
                    }
                }
                mPrevX = eventX;
                mPrevY = eventY;
                // Returns true only when something was grabbed, so the rest of the gesture comes
                // here only in that case.
                return (mIsMovableLeft) || (mIsMovableTop) || (mIsMovableRight) || (mIsMovableBottom) || mIsMovableRect;
            case MotionEvent.ACTION_MOVE:
                if ((mIsMovableLeft) || (mIsMovableTop) || (mIsMovableRight) || (mIsMovableBottom) || mIsMovableRect) {
                    int diffX = eventX - mPrevX;
                    int diffY = eventY - mPrevY;
                    if (mIsMovableRect) {
                        // Clamps the move so the frame stays inside the borders. Example: right at
                        // 1070 with border 1076 and diffX 20 gives a move of 6.
                        if (diffX != 0) {
                            if (diffX > 0) {
                                diffX = Math.min(diffX, mBorderRight - mRect.right);
                            } else {
                                diffX = Math.max(diffX, mBorderLeft - mRect.left);
                            }
                        }
                        if (diffY != 0) {
                            if (diffY > 0) {
                                diffY = Math.min(diffY, mBorderBottom - mRect.bottom);
                            } else {
                                diffY = Math.max(diffY, mBorderTop - mRect.top);
                            }
                        }
                        if (diffX != 0 || diffY != 0) {
                            mRect.offset(diffX, diffY);
                        }
                    } else if (mTrimmingType == TrimmingType.FREE) {
                        // FREE moves each grabbed edge on its own, clamped to its border and so
                        // that the frame keeps at least its minimum width and height.
                        if (mIsMovableLeft) {
                            mRect.left = (int) Math.min(Math.max(mRect.left + diffX, mBorderLeft), mRect.right - mMinFrameWidth);
                        }
                        if (mIsMovableTop) {
                            mRect.top = (int) Math.min(Math.max(mRect.top + diffY, mBorderTop), mRect.bottom - mMinFrameHeight);
                        }
                        if (mIsMovableRight) {
                            mRect.right = (int) Math.max(Math.min(mRect.right + diffX, mBorderRight), mRect.left + mMinFrameWidth);
                        }
                        if (mIsMovableBottom) {
                            mRect.bottom = (int) Math.max(Math.min(mRect.bottom + diffY, mBorderBottom), mRect.top + mMinFrameHeight);
                        }
                    } else {
                        boolean isReverse = (mOrientation != mOriginalOrientation);
                        double[] aspectRatio = mTrimmingType.getAspectRatio(isReverse);
                        // At a corner, the axis with the smaller or equal movement drives the
                        // resize; the other side is then derived from the ratio.
                        if (diffX != 0 && (mIsMovableLeft || mIsMovableRight) && ((!(mIsMovableTop || mIsMovableBottom)) || (diffY == 0) || Math.abs(diffX) <= Math.abs(diffY))) {
                            double wh;
                            // wh first holds the height available from the fixed edge up to the
                            // border, capped at the frame limit. It then becomes the widest width
                            // that height allows under the ratio.
                            if (mIsMovableTop) {
                                wh = Math.min(mRect.bottom - mBorderTop, mFrameHeight);
                            } else {
                                wh = Math.min(mBorderBottom - mRect.top, mFrameHeight);
                            }

                            wh = Math.min(wh * aspectRatio[0] / aspectRatio[1], mFrameWidth);
                            if (mIsMovableLeft) {
                                // The new left keeps at least the minimum width, stays inside the
                                // border and stays within mFrameWidth of the right edge, then is
                                // pulled in if it passes wh.
                                mRect.left = (int) Math.max(Math.min(mRect.left + diffX, mRect.right - mMinFrameWidth),
                                        Math.max(mBorderLeft, mRect.right - mFrameWidth));
                                if (mRect.width() > wh) {
                                    mRect.left = (int) (mRect.right - wh);
                                }
                            } else {
                                mRect.right = (int) Math.min(Math.max(mRect.right + diffX, mRect.left + mMinFrameWidth),
                                        Math.min(mBorderRight, mRect.left + mFrameWidth));
                                if (mRect.width() > wh) {
                                    mRect.right = (int) (mRect.left + wh);
                                }
                            }

                            // Example with ratio 4:3, rect (100,100,500,400), bottom border 600
                            // and large frame limits: dragging the right edge by +300 gives wh =
                            // 500*4/3 ≈ 666, so right becomes 766, not 800. Then hh = 499.5 and
                            // bottom becomes 599.
                            double hh = Math.min(mRect.width() * aspectRatio[1] / aspectRatio[0], mFrameHeight);
                            if (mIsMovableTop) {
                                // The top moves only when a top corner is held; for a plain side
                                // edge the bottom follows the new height.
                                mRect.top = (int) Math.max(mRect.bottom - Math.max(hh, mMinFrameHeight),
                                        Math.max(mBorderTop, mRect.bottom - hh));
                            } else {
                                mRect.bottom = (int) Math.min(mRect.top + Math.max(hh, mMinFrameHeight),
                                        Math.min(mBorderBottom, mRect.top + hh));
                            }
                        } else if (diffY != 0 && (mIsMovableTop || mIsMovableBottom) && ((!(mIsMovableLeft || mIsMovableRight)) || (diffX == 0) || Math.abs(diffY) <= Math.abs(diffX))) {
                            double wh;
                            if (mIsMovableLeft) {
                                wh = Math.min(mRect.right - mBorderLeft, mFrameWidth);
                            } else {
                                wh = Math.min(mBorderRight - mRect.left, mFrameWidth);
                            }

                            wh = Math.min(wh * aspectRatio[1] / aspectRatio[0], mFrameHeight);
                            if (mIsMovableTop) {
                                mRect.top = (int) Math.max(Math.min(mRect.top + diffY, mRect.bottom - mMinFrameHeight),
                                        Math.max(mBorderTop, mRect.bottom - mFrameHeight));
                                if (mRect.height() > wh) {
                                    mRect.top = (int) (mRect.bottom - wh);
                                }
                            } else {
                                mRect.bottom = (int) Math.min(Math.max(mRect.bottom + diffY, mRect.top + mMinFrameHeight),
                                        Math.min(mBorderBottom, mRect.top + mFrameHeight));
                                if (mRect.height() > wh) {
                                    mRect.bottom = (int) (mRect.top + wh);
                                }
                            }

                            double ww = Math.min(mRect.height() * aspectRatio[0] / aspectRatio[1], mFrameWidth);
                            if (mIsMovableLeft) {
                                mRect.left = (int) Math.max(mRect.right - Math.max(ww, mMinFrameWidth),
                                        Math.max(mBorderLeft, mRect.right - ww));
                            } else {
                                mRect.right = (int) Math.min(mRect.left + Math.max(ww, mMinFrameWidth),
                                        Math.min(mBorderRight, mRect.left + ww));
                            }
                        }
                    }
                    // Each move becomes the base for the next delta.
                    invalidate();
                    mPrevX = eventX;
                    mPrevY = eventY;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if ((mIsMovableLeft) || (mIsMovableTop) || (mIsMovableRight) || (mIsMovableBottom) || mIsMovableRect) {
                    // Releasing the center handle restarts the timer, so it fades
                    // CROSS_VISIBLE_TIME after the drag ends.
                    if (mIsMovableRect) {
                        switchTapTimer(true);
                    }
                    mIsMovableRect = mIsMovableBottom = mIsMovableRight = mIsMovableTop = mIsMovableLeft = false;
                    return true;
                }
                break;
            default:
        }
        return false;
    }

    private void setFrameRect(TrimmingType trimmingType) {
        // When leaving ORIGINAL while the stored orientation no longer matches the view, the size
        // is zeroed. The frame is then built on the next size change, not from stale dimensions.
        if ((mTrimmingType == TrimmingType.ORIGINAL) && (mTrimmingType != trimmingType) && (mOrientation != getViewOrientation())) {
            mScreenWidth = 0;
            mScreenHeight = 0;
        }
        // The old frame is kept only when switching to FREE from another non-ORIGINAL type; every
        // other case starts a new centered frame.
        if (mTrimmingType == TrimmingType.ORIGINAL || trimmingType != TrimmingType.FREE) {
            mRect = null;
        }
        mTrimmingType = trimmingType;
        mOrientation = getViewOrientation();
        mOriginalOrientation = mOrientation;
        if (mScreenWidth != 0 && mScreenHeight != 0) {
            setFrameRect();
        }
    }

    private void setFrameRect(TrimmingType trimmingType, int originalOrientation, int orientation,
                              Rect rect) {
        mTrimmingType = trimmingType;
        mOriginalOrientation = originalOrientation;
        mOrientation = orientation;
        // Copies the caller's Rect so later drags do not change it. The limits are applied only
        // once the view has a size.
        mRect = new Rect(rect);
        if (mScreenWidth != 0 && mScreenHeight != 0) {
            setFrameRect();
        }
    }

    private void setFrameRect() {
        int viewOrientation = getViewOrientation();
        boolean isReverse = false;
        // Asks for the unreversed ratio; when the view is turned from the original orientation,
        // the branch below applies it with sides swapped.
        double[] aspectRatio = mTrimmingType.getAspectRatio(isReverse);

        // Fits the width first, then the height if the frame is too tall. Example at density 2,
        // max 1072x1800, ratio 4:3: the frame is 1072x804, the minimum height is 180 and the
        // minimum width is 240.
        if (viewOrientation == mOriginalOrientation) {
            mFrameWidth = mMaxWidth;
            mFrameHeight = mFrameWidth * aspectRatio[1] / aspectRatio[0];
            mMinFrameHeight = (int) (MINIMUM_DP_SIZE * mDensity);
            mMinFrameWidth = mMinFrameHeight * aspectRatio[0] / aspectRatio[1];
            if (mFrameHeight > mMaxHeight) {
                mFrameHeight = mMaxHeight;
                mFrameWidth = mFrameHeight * aspectRatio[0] / aspectRatio[1];
                mMinFrameWidth = (int) (MINIMUM_DP_SIZE * mDensity);
                mMinFrameHeight = mMinFrameWidth * aspectRatio[1] / aspectRatio[0];
            }
        } else {
            mFrameHeight = mMaxHeight;
            mFrameWidth = mFrameHeight * aspectRatio[1] / aspectRatio[0];
            mMinFrameWidth = (int) (MINIMUM_DP_SIZE * mDensity);
            mMinFrameHeight = mMinFrameWidth * aspectRatio[0] / aspectRatio[1];
            if (mFrameWidth > mMaxWidth) {
                mFrameWidth = mMaxWidth;
                mFrameHeight = mFrameWidth * aspectRatio[0] / aspectRatio[1];
                mMinFrameHeight = (int) (MINIMUM_DP_SIZE * mDensity);
                mMinFrameWidth = mMinFrameHeight * aspectRatio[1] / aspectRatio[0];
            }
        }

        // A new frame is centered inside the max area at the full frame size.
        if (mRect == null) {
            mRect = new Rect();
            mRect.left = (int) (mBorderLeft + (mMaxWidth - mFrameWidth) / 2);
            mRect.right = (int) (mRect.left + mFrameWidth);
            mRect.top = (int) (mBorderTop + (mMaxHeight - mFrameHeight) / 2);
            mRect.bottom = (int) (mRect.top + mFrameHeight);
        } else if (mOrientation != viewOrientation) {
            // Rotate the existing frame to follow the new view orientation
            if (viewOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Turns the frame a quarter turn into landscape: new left = old top, top = height
                // - old right, right = old bottom, bottom = height - old left. If the top goes
                // negative, the frame is shifted down.
                int l = mRect.top;
                mRect.top = mScreenHeight - mRect.right;
                mRect.right = mRect.bottom;
                mRect.bottom = mScreenHeight - mRect.left;
                mRect.left = l;
                if (mRect.top < 0) {
                    mRect.offset(0, -mRect.top);
                }
            } else if (viewOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // The reverse turn into portrait, measured against the view width.
                int l = mRect.top;
                mRect.top = mRect.left;
                mRect.left = mScreenWidth - mRect.bottom;
                mRect.bottom = mRect.right;
                mRect.right = mScreenWidth - l;
            }
        }
        mOrientation = viewOrientation;
    }

    /**
     * True when val lies between bottom - margin and top + margin. Example with a 32 px margin and
     * an edge at 100: 68 through 132 count as hits.
     */
    private boolean isWithinRangeOf(int val, int bottom, int top) {
        int margin = mDensityTouchRange;
        if (bottom - margin <= val && val <= top + margin) {
            return true;
        }
        return false;
    }

    public void setVisibleGrid(final boolean visible) {
        isVisibleGrid = visible;
        invalidate();
    }

    private boolean isVisibleGrid = false;


    // Hides the center handle with a fade-out once the tap timer expires
    private Runnable mTapTimerRunnable = new Runnable() {

        @Override
        public void run() {
            // Starts the fade at full opacity. Example: the steps give 255*14/15 = 238, then
            // 238*13/15 = 206, and so on down to 0. At count 0 the runnable clears itself, so
            // onDraw stops drawing the handle.
            if (mIsCenterHandleEnabled) {
                mIsCenterHandleEnabled = false;
                mCenterHandleAlpha = 255;
                mCenterHandlerFadeOutRunnable = new Runnable() {
                    private int mCountDown = ANIMATION_FRAME_MAX;
                    @Override
                    public void run() {
                        mCenterHandleAlpha = (int) (((double) mCenterHandleAlpha) * --mCountDown / ANIMATION_FRAME_MAX);
                        TrimmingFrameView.this.postInvalidate();
                        if (mCountDown <= 0) {
                            mCenterHandlerFadeOutRunnable = null;
                        }
                    }
                };
                TrimmingFrameView.this.postInvalidate();
            }
            // Cleared in every case, so switchTapTimer later finds no pending timer to remove.
            mTapTimerHandler = null;
        }
    };

    private int getViewOrientation() {
        // A square view counts as portrait.
        if (getWidth() > getHeight()) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }
}
