/*
 * Paints a white rounded box with a triangular arrow beneath the children of a FrameLayout, and
 * pads the children so they sit inside the box, clear of the corners and the arrow. Sizes come
 * from dp values scaled by density in the constructor. Direction, arrow position and arrow height
 * can be changed later: each setter redraws, and those that change the arrow's space also
 * recompute padding. onDraw builds one path from the box and the triangle, fills it, then lets the
 * FrameLayout draw.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A speech balloon: a rounded box holding its children, with an arrow on one side. The arrow
 * position is measured along that side from the box's left (or top) edge.
 */
public class BalloonLayout extends FrameLayout {
    /**
     * Sizes in dp, converted to px once in the constructor by multiplying by density.
     */
    private static final float ARROW_WIDTH_DP = 16f;
    private static final float ARROW_HEIGHT_DP = 8f;
    private static final float CORNER_RADIUS_DP = 8f;
    private static final int BALLOON_COLOR = Color.WHITE;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private ArrowDirection mArrowDirection = ArrowDirection.BOTTOM;
    private float mArrowWidth;
    private float mArrowHeight;
    private float mArrowPosition;
    private float mCornerRadius;

    public BalloonLayout(Context context) {
        this(context, null);
    }

    public BalloonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalloonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mArrowWidth = ARROW_WIDTH_DP * density;
        mArrowHeight = ARROW_HEIGHT_DP * density;
        mCornerRadius = CORNER_RADIUS_DP * density;
        mPaint.setColor(BALLOON_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
        // A ViewGroup skips onDraw by default, so without this the balloon would never be painted.
        setWillNotDraw(false);
        // Must come after the sizes are set, since the padding is built from them.
        updatePadding();
    }

    public float getArrowWidth() {
        return mArrowWidth;
    }

    public void setArrowDirection(ArrowDirection direction) {
        mArrowDirection = direction;
        updatePadding();
        invalidate();
    }

    /**
     * The position is the arrow's leading edge in px along its side, not its centre, and it is not
     * clamped to the box.
     */
    public void setArrowPosition(float position) {
        mArrowPosition = position;
        invalidate();
    }

    public void setArrowHeight(float height) {
        mArrowHeight = height;
        updatePadding();
        invalidate();
    }

    /**
     * Every side gets the corner radius as padding, and the arrow side also gets the arrow height;
     * at density 2 with BOTTOM that is 16, 16, 16 and 32.
     */
    private void updatePadding() {
        int base = (int) mCornerRadius;
        int arrow = (int) mArrowHeight;
        setPadding(base + (mArrowDirection == ArrowDirection.LEFT ? arrow : 0),
                base + (mArrowDirection == ArrowDirection.TOP ? arrow : 0),
                base + (mArrowDirection == ArrowDirection.RIGHT ? arrow : 0),
                base + (mArrowDirection == ArrowDirection.BOTTOM ? arrow : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The box shrinks by the arrow height on the arrow side only, leaving a strip between the
        // box edge and the view edge where the triangle's tip reaches.
        mRect.set(mArrowDirection == ArrowDirection.LEFT ? mArrowHeight : 0,
                mArrowDirection == ArrowDirection.TOP ? mArrowHeight : 0,
                w - (mArrowDirection == ArrowDirection.RIGHT ? mArrowHeight : 0),
                h - (mArrowDirection == ArrowDirection.BOTTOM ? mArrowHeight : 0));
        mPath.reset();
        mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // With zero height no triangle is added and only the box is filled.
        if (mArrowHeight > 0) {
            switch (mArrowDirection) {
                case TOP:
                    // The base lies on the box edge from the position to the position plus width,
                    // and the tip is halfway along at the view edge; position 40 and width 32 give
                    // a base from 40 to 72 and a tip at 56.
                    mPath.moveTo(mArrowPosition, mRect.top);
                    mPath.lineTo(mArrowPosition + mArrowWidth / 2, 0);
                    mPath.lineTo(mArrowPosition + mArrowWidth, mRect.top);
                    break;
                case BOTTOM:
                    mPath.moveTo(mArrowPosition, mRect.bottom);
                    mPath.lineTo(mArrowPosition + mArrowWidth / 2, h);
                    mPath.lineTo(mArrowPosition + mArrowWidth, mRect.bottom);
                    break;
                case LEFT:
                    mPath.moveTo(mRect.left, mArrowPosition);
                    mPath.lineTo(0, mArrowPosition + mArrowWidth / 2);
                    mPath.lineTo(mRect.left, mArrowPosition + mArrowWidth);
                    break;
                case RIGHT:
                    mPath.moveTo(mRect.right, mArrowPosition);
                    mPath.lineTo(w, mArrowPosition + mArrowWidth / 2);
                    mPath.lineTo(mRect.right, mArrowPosition + mArrowWidth);
                    break;
            }
            mPath.close();
        }
        // Children are drawn after onDraw, so the balloon stays beneath them.
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }
}
