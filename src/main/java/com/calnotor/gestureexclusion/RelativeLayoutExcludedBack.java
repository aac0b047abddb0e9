/*
 * A RelativeLayout that, from API level 29 on, excludes a strip down each side edge from system
 * gestures. Each layout pass hands its bounds to a private GestureExclusion, which rebuilds and
 * applies the strips, and each draw applies the strips stored by the last layout.
 */
package com.calnotor.gestureexclusion;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutExcludedBack extends RelativeLayout {

    /**
     * Holds the strips between layout and draw; before the first layout its list is empty.
     */
    private GestureExclusion gestureExclusion = new GestureExclusion();

    public RelativeLayoutExcludedBack(Context context) {
        super(context);
    }

    public RelativeLayoutExcludedBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutExcludedBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RelativeLayoutExcludedBack(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super.onLayout has finished arranging the children; the strips depend only on
        // this view's width and height.
        gestureExclusion.onLayout(this, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        gestureExclusion.onDraw(this);
    }
}
