/*
 * A GridView that measures itself to its full content height, so every row shows inside a
 * scrolling parent.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * 全ての項目を含める（スクロール無しの）GridView
 */
public class NonScrollGridView extends GridView {

	public NonScrollGridView(Context context) {
		super(context);
	}

	public NonScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// AT_MOST with MEASURED_SIZE_MASK, the largest size a measure spec can carry, lets the
		// grid take all the height its rows need.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Writes the measured height into the layout params so later layout passes keep it; layout
		// params must already be set.
		lp.height = getMeasuredHeight();
	}

}
