/*
 * Scrolls horizontally like HorizontalScrollView but lets a scroll run up to 100 pixels past
 * either horizontal end.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class OverHorizontalScrollView extends HorizontalScrollView {
    public OverHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);;
    }

    private int mOverscrollDistance = 100;
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Replaces only the horizontal over-scroll limit passed in; the vertical one is used as
        // given.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, mOverscrollDistance, maxOverScrollY, isTouchEvent);
    }
}
