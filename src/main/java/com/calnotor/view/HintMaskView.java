/*
 * Draws a dark overlay over its whole area with a transparent hole that shows what lies beneath,
 * so a hint can highlight one spot. setCenterPoint() sets the hole's centre, radius and hint type,
 * then redraws. The hole is a circle for every type except WIPE, which gets a rounded rectangle
 * sized from the radius and the edit menu height.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calnotor.R;

/**
 * Hint Mask
 */
public class HintMaskView extends View {

    private Paint backgroundPaint = new Paint();
    private Paint paint = new Paint();
    private Point center = new Point(0, 0);
    /**
     * Hole radius in pixels; with zero or less, only the overlay is drawn.
     */
    private int radius = 250;
    private HintView.HintType hintType = HintView.HintType.EDIT_TAB;

    public HintMaskView(Context context) {
        super(context);
    }

    public HintMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HintMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A separate hardware layer lets the CLEAR mode below erase the overlay's own pixels to
        // transparent.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // 背景
        backgroundPaint.setColor(
            ContextCompat.getColor(getContext(), R.color.hint_background_dark));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        // くり抜き
        if (radius > 0) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            if (HintView.HintType.WIPE != hintType) {
                canvas.drawCircle(center.x, center.y, radius, paint);
            } else {
                final float density
                    = getResources().getDisplayMetrics().density;

                final int scaledValue = 10;

                // Converts dp to px with rounding. At density 2 the margin is 20 px, so the
                // rectangle is 2*radius-40 px wide and as tall as the edit menu, its bottom is
                // raised a further 10 px, and its corners have a 30 px radius.
                final int margin = (int) (scaledValue * density + 0.5f);

                final int editMenuHeight = (int) getResources().getDimension(
                    R.dimen.edit_menu_projection_height);

                canvas.drawRoundRect(new RectF(
                    center.x - radius + margin,
                    center.y - ((float) editMenuHeight / 2),
                    center.x + radius - margin,
                    center.y + ((float) editMenuHeight / 2)
                        - (int) ((scaledValue / 2) * density + 0.5f))
                    , 30, 30, paint);
            }
        }
    }

    public void setCenterPoint(int x, int y, int radius, HintView.HintType hintType) {
        center = new Point(x, y);
        this.radius = radius;
        this.hintType = hintType;
        // invalidate() schedules draw() so the overlay is repainted with the new hole.
        invalidate();
    }
}
